package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Arrays;

/**
 * Test helper: writes a handshake message, or a part of one, the way the
 * program does, through a HandshakeOutputStream into one record of an
 * SSLEngineImpl, and gives back the record's fragment or the message body to
 * read back.
 */
final class Written
{
    private Written()
    {
    }

    // what writes itself to a HandshakeOutput: a message, or a part of one
    interface Part
    {
        void write(HandshakeOutput output) throws IOException;
    }

    static byte[] fragment(HandshakeMessage message) throws IOException
    {
        return fragment(message::write);
    }

    static byte[] fragment(Part message) throws IOException
    {
        SSLEngineImpl engine = new SSLEngineImpl(ProtocolVersion.TLS12, new OutgoingFragment(),
                GcmCipher.NULL_INSTANCE);
        HandshakeOutputStream output = new HandshakeOutputStream(ProtocolVersion.TLS12,
                ProtocolVersion.TLS12, new HandshakeHash(true), engine);
        message.write(output);
        output.flush();
        byte[] record = engine.outbound.toByteArray();
        return Arrays.copyOfRange(record, 5, record.length);
    }

    static HandshakeInput body(HandshakeMessage message) throws IOException
    {
        byte[] fragment = fragment(message);
        int length = ((fragment[1] & 0xFF) << 16) | ((fragment[2] & 0xFF) << 8) | (fragment[3] & 0xFF);
        assertEquals(message.getType(), fragment[0]);
        assertEquals(fragment.length - 4, length);
        return new HandshakeInput(fragment, 4, length);
    }
}
