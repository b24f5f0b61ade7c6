/*
 * Reads a received handshake message body as big-endian integers of one, two or three bytes, and
 * as byte strings led by such a length. Every read first calls need, so a body that ends early
 * raises an SSLException instead of the -1 or short reads of ByteArrayInputStream.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;

import javax.net.ssl.SSLException;

/**
 * A received handshake message body, read from its bytes. Reading past the
 * end is an SSLException.
 */
final class HandshakeInput extends ByteArrayInputStream
{
    HandshakeInput(byte[] body)
    {
        super(body);
    }

    HandshakeInput(byte[] body, int offset, int length)
    {
        super(body, offset, length);
    }

    int getInt8() throws SSLException
    {
        need(1);
        return read();
    }

    int getInt16() throws SSLException
    {
        need(2);
        // Java evaluates the operands left to right, so the first byte becomes the high byte:
        // 0x01, 0x02 gives 258.
        return (read() << 8) | read();
    }

    int getInt24() throws SSLException
    {
        need(3);
        return (read() << 16) | (read() << 8) | read();
    }

    byte[] getBytes8() throws SSLException
    {
        return getBytes(getInt8());
    }

    byte[] getBytes16() throws SSLException
    {
        return getBytes(getInt16());
    }

    /**
     * A three-byte length can claim up to 16777215 bytes; need rejects it before the array is
     * allocated when the body is shorter.
     */
    byte[] getBytes24() throws SSLException
    {
        return getBytes(getInt24());
    }

    private byte[] getBytes(int length) throws SSLException
    {
        need(length);
        // Zero is a valid length and gives an empty array.
        byte[] bytes = new byte[length];
        read(bytes, 0, length);
        return bytes;
    }

    private void need(int length) throws SSLException
    {
        // available() is the count of unread bytes left in the range given to the constructor.
        if (available() < length)
        {
            throw new SSLException("Handshake message too short: " + length + " bytes wanted, "
                    + available() + " left");
        }
    }
}
