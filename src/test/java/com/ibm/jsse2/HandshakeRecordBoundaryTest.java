/*
 * Tests both handshake output streams, one into an SSLEngineImpl buffer and one into a socket
 * through ConnectionHandler. After a full 16384 bytes of data, a putBytes8 field must go into the
 * next record, and no record may carry more than 16384 bytes of fragment; joining the fragments
 * must give the field back intact.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.Test;

public class HandshakeRecordBoundaryTest
{
    @Test
    public void putInt8OnAFullRecordStartsTheNextRecord() throws Exception
    {
        SSLEngineImpl engine = new SSLEngineImpl(ProtocolVersion.TLS12, new OutgoingFragment(),
                GcmCipher.NULL_INSTANCE);
        ByteArrayOutputStream socketBytes = new ByteArrayOutputStream();
        // The socket is never connected; getOutputStream is overridden so the stream writes land
        // in socketBytes.
        Socket socket = new Socket()
        {
            @Override
            public OutputStream getOutputStream()
            {
                return socketBytes;
            }
        };
        ConnectionHandler connection = new ConnectionHandler(socket, ProtocolVersion.TLS12, new OutgoingFragment(),
                GcmCipher.NULL_INSTANCE);
        OutputStream[] outputs = { new HandshakeOutputStream(ProtocolVersion.TLS12,
                ProtocolVersion.TLS12, new HandshakeHash(true), engine),
            new SocketHandshakeOutputStream(ProtocolVersion.TLS12, ProtocolVersion.TLS12, new HandshakeHash(true),
                connection) };
        ByteArrayOutputStream[] sent = { engine.outbound, socketBytes };
        for (int i = 0; i < outputs.length; i++)
        {
            // 16384 bytes fill a record's fragment to the limit checked below.
            outputs[i].write(new byte[16384]);
            ((HandshakeOutput)outputs[i]).putBytes8(new byte[] { 1, 2, 3 });
            outputs[i].flush();
            byte[] records = sent[i].toByteArray();
            ByteArrayOutputStream fragments = new ByteArrayOutputStream();
            for (int at = 0; at < records.length;)
            {
                // Each record is a 5-byte header ending in a big-endian 16-bit length; only the
                // fragments are joined.
                int length = ((records[at + 3] & 0xFF) << 8) | (records[at + 4] & 0xFF);
                assertTrue(length <= 16384);
                fragments.write(records, at + 5, length);
                at += 5 + length;
            }
            // The field starts after the 16384 filler bytes and takes 4: one length byte and three
            // data bytes.
            HandshakeInput input = new HandshakeInput(fragments.toByteArray(), 16384, 4);
            assertArrayEquals(new byte[] { 1, 2, 3 }, input.getBytes8());
            assertEquals(0, input.available());
        }
    }
}
