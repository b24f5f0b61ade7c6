/*
 * Tests HandshakeHash: under TLS 1.2, handshake messages written before and after init both end up
 * in the transcript and in the SHA-256 of the whole. reset drops what came before init but throws
 * once the hash is running, and finish can be called again with updates in between.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;

public class HandshakeHashTest
{
    private static byte[] sha256(byte[] data) throws Exception
    {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    @Test
    public void tls12TranscriptTakesMessagesWrittenBeforeAndAfterInit() throws Exception
    {
        HandshakeHash hash = new HandshakeHash(true);
        // The engine's outbound buffer collects the record bytes, so each written message can be
        // read back.
        SSLEngineImpl engine = new SSLEngineImpl(ProtocolVersion.TLS12, new OutgoingFragment(),
                GcmCipher.NULL_INSTANCE);
        HandshakeOutputStream output = new HandshakeOutputStream(ProtocolVersion.TLS12,
                ProtocolVersion.TLS12, hash, engine);
        ByteArrayOutputStream messages = new ByteArrayOutputStream();
        for (int i = 0; i < 2; i++)
        {
            if (i == 1)
            {
                hash.init(ProtocolVersion.TLS12);
                hash.initPrf("SHA-256");
            }
            // Cleared each round so the record holds only this round's message.
            engine.outbound.reset();
            new KeyExchangeValue(BigInteger.valueOf(1000 + i)).write(output);
            output.flush();
            byte[] record = engine.outbound.toByteArray();
            // Skipping the 5-byte record header leaves the handshake message exactly as the hash
            // should have seen it.
            messages.write(record, 5, record.length - 5);
        }
        assertArrayEquals(messages.toByteArray(), hash.getTranscript());
        assertArrayEquals(sha256(messages.toByteArray()), hash.finish());
    }

    @Test
    public void resetOnlyBeforeInitAndFinishLeavesTheHashRunning() throws Exception
    {
        HandshakeHash hash = new HandshakeHash(false);
        hash.update(new byte[] { 9, 9, 9 }, 0, 3);
        hash.reset();
        // Only bytes 1 and 2 of the array count, from offset 1 with length 2.
        hash.update(new byte[] { 0, 1, 2, 3 }, 1, 2);
        hash.init(ProtocolVersion.TLS12);
        hash.initPrf("SHA-256");
        assertArrayEquals(sha256(new byte[] { 1, 2 }), hash.finish());
        // finish does not end the hash: a later update still extends both digest and transcript.
        hash.update(new byte[] { 3 }, 0, 1);
        assertArrayEquals(sha256(new byte[] { 1, 2, 3 }), hash.finish());
        assertArrayEquals(new byte[] { 1, 2, 3 }, hash.getTranscript());
        assertThrows(RuntimeException.class, hash::reset);
    }
}
