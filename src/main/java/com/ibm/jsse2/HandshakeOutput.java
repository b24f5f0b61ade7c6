package com.ibm.jsse2;

import java.io.IOException;

/**
 * What a handshake message writes itself to. putBytes8/16/24 write a length
 * of 1, 2 or 3 bytes, then the bytes; null is written as length 0.
 */
interface HandshakeOutput
{
    void write(int b) throws IOException;

    void write(byte[] b) throws IOException;

    void putInt8(int value) throws IOException;

    void putInt16(int value) throws IOException;

    void putInt24(int value) throws IOException;

    void putBytes8(byte[] value) throws IOException;

    void putBytes16(byte[] value) throws IOException;

    void putBytes24(byte[] value) throws IOException;
}
