/*
 * Signs a CertificateVerify over a handshake transcript with RSA and EC keys using SHA-256.
 * Written.body serializes it, and it is parsed back against a list of offered hash and signature
 * pairs. The parsed message must verify with the matching public key over the same transcript and
 * fail when one byte of the transcript differs. A message whose pair is not in the offered list is
 * refused while it is being parsed.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;

public class SignaturesTest
{
    private static final HashAndSignature SHA256_RSA = HashAndSignature.valueOf(4, 1, 0);
    private static final HashAndSignature SHA256_ECDSA = HashAndSignature.valueOf(4, 3, 1);

    /**
     * Feeds the ASCII bytes of the text in as the transcript, then sets the hash up for TLS 1.2.
     */
    private static HandshakeHash transcript(String messages)
    {
        HandshakeHash hash = new HandshakeHash(true);
        byte[] bytes = messages.getBytes(StandardCharsets.US_ASCII);
        hash.update(bytes, 0, bytes.length);
        hash.init(ProtocolVersion.TLS12);
        return hash;
    }

    private static KeyPair keyPair(String algorithm, int size) throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(size);
        return generator.generateKeyPair();
    }

    @Test
    public void certificateVerifyIsSignedReadBackAndVerifiedOverTheTranscript() throws Exception
    {
        Object[][] cases = { { keyPair("RSA", 2048), SHA256_RSA }, { keyPair("EC", 256), SHA256_ECDSA } };
        for (Object[] c : cases)
        {
            KeyPair keys = (KeyPair)c[0];
            HashAndSignature algorithm = (HashAndSignature)c[1];
            // Each case gets a fresh transcript, so the hash state from one signing does not carry
            // into the next.
            HandshakeHash hash = transcript("ClientHello ServerHello Certificate");
            HandshakeMessage.CertificateVerify made = new HandshakeMessage.CertificateVerify(
                    ProtocolVersion.TLS12, hash, keys.getPrivate(), null, new SecureRandom(), algorithm);

            // Both pairs are offered, so parsing accepts either case.
            HandshakeMessage.CertificateVerify read = new HandshakeMessage.CertificateVerify(
                    Written.body(made), List.of(SHA256_RSA, SHA256_ECDSA), ProtocolVersion.TLS12);
            assertEquals(algorithm, read.getHashAndSignature());
            assertTrue(read.verify(ProtocolVersion.TLS12, hash, keys.getPublic(), null));
            // One changed letter in the transcript makes verify return false rather than throw.
            assertFalse(read.verify(ProtocolVersion.TLS12, transcript("ClientHello ServerHello Certificatf"),
                    keys.getPublic(), null));
        }
    }

    @Test
    public void certificateVerifyWithAPairNotOfferedIsRefused() throws Exception
    {
        KeyPair keys = keyPair("EC", 256);
        HandshakeMessage.CertificateVerify made = new HandshakeMessage.CertificateVerify(ProtocolVersion.TLS12,
                transcript("ClientHello"), keys.getPrivate(), null, new SecureRandom(), SHA256_ECDSA);
        HandshakeInput body = Written.body(made);
        // Only the RSA pair is offered, so an ECDSA message is refused on parsing, before any
        // verification.
        assertThrows(SSLHandshakeException.class,
                () -> new HandshakeMessage.CertificateVerify(body, List.of(SHA256_RSA), ProtocolVersion.TLS12));
    }
}
