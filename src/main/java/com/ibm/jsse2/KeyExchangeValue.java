/*
 * Holds one handshake message whose body is a single unsigned big-integer value, kept as raw
 * bytes. It can be built from a BigInteger, left empty, or read from handshake input. The same
 * byte array then drives getValue, the body length, the written body and the debug output. An
 * empty message, with bytes null, has a zero-length body and writes nothing.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

import javax.net.ssl.SSLHandshakeException;

final class KeyExchangeValue extends HandshakeMessage {

    /**
     * Null for an empty message; otherwise the magnitude bytes as converted or read.
     */
    private byte[] bytes;

    private static final String[] STRINGS;

    // Decodes the string constants, each XORed with a five-value key
    static {
        String string = "";
        int step = -1;
        String strings[] = new String[4];
        int index = 0;
        // Step -1 fills slot 0, then steps 0 to 2 fill slots 1 to 3, and step 2 ends the loop.
        decoding:
        while (true) {
            int current = step;
            char[] cs = string.toCharArray();
            int length = cs.length;
            int pos = 0;
            while (pos < length) {
                cs[pos] = ((char)
                           (((cs[pos])
                             ^
                             ((pos % 5 == 0) ? 4
                              : pos % 5 == 1 ? 93
                              : pos % 5 == 2 ? 45
                              : pos % 5 != 3 ? 122 : 35))));
                pos++;
            }
            String decoded = new String(cs).intern();
            switch (current) {
            case 0:
                strings[index] = decoded;
                index = 2;
                string = "";
                step = 1;
                break;
            case 1:
                strings[index] = decoded;
                index = 3;
                string = "";
                step = 2;
                break;
            case 2:
                strings[index] = decoded;
                break decoding;
            default:
                strings[index] = decoded;
                index = 1;
                string = "";
                step = 0;
            }
        }
        STRINGS = strings;
    }

    @Override
    int getType() {
        return TYPE_CLIENT_KEY_EXCHANGE;
    }

    BigInteger getValue() {
        // Signum 1 reads the bytes as a non-negative magnitude, so a single byte 0xFF gives 255,
        // not -1.
        return bytes == null ? null : new BigInteger(1, bytes);
    }

    KeyExchangeValue(BigInteger bigInteger) {
        bytes = toUnsignedBytes(bigInteger);
    }

    KeyExchangeValue() {
        bytes = null;
    }

    KeyExchangeValue(HandshakeInput handshakeInput)
            throws IOException {
        // Input with fewer than two available bytes is rejected as a handshake failure before any
        // read is attempted.
        if (handshakeInput.available() < 2)
            throw new SSLHandshakeException(STRINGS[3]);
        bytes = handshakeInput.getBytes16();
    }

    @Override
    int getBodyLength() {
        // Two extra bytes are counted on top of the value, so a 32-byte value gives a body length
        // of 34.
        return bytes == null ? 0 : bytes.length + 2;
    }

    @Override
    void writeBody(HandshakeOutput handshakeOutput) throws IOException {
        if (bytes == null)
            return;
        if (bytes.length != 0)
            handshakeOutput.putBytes16(bytes);
    }

    @Override
    void print(PrintStream printStream) throws IOException {
        printStream.println(STRINGS[0]);
        // The header line is printed even when debug is null; the byte dump needs debug to be set
        // and the named option to be on.
        if (debug == null)
            return;
        if (Debug.isOn(STRINGS[2]))
            Debug.println(printStream, STRINGS[1], bytes);
    }
}
