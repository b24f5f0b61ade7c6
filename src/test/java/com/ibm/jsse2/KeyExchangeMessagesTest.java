/*
 * Tests key exchange messages. A DH ServerKeyExchange signed with RSA is verified against the
 * client and server randoms and fails with SSLKeyException once one bit of it changes; an unsigned
 * one reads back p, g and Y. An ECDHE ServerKeyExchange is parsed by hand to check its curve,
 * point and ECDSA signature over randoms and parameters. A CertificateRequest must carry the
 * certificate's subject and the algorithms, and one without algorithms is refused whether built or
 * read.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.List;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;

import org.junit.Test;

public class KeyExchangeMessagesTest
{
    private static final HashAndSignature SHA256_RSA = HashAndSignature.valueOf(4, 1, 0);
    private static final HashAndSignature SHA256_ECDSA = HashAndSignature.valueOf(4, 3, 0);
    /**
     * Fixed randoms, all 1s and all 2s, so the signer and the verifier use the same input.
     */
    private static final byte[] CLIENT_RANDOM = new byte[32];
    private static final byte[] SERVER_RANDOM = new byte[32];

    static
    {
        Arrays.fill(CLIENT_RANDOM, (byte)1);
        Arrays.fill(SERVER_RANDOM, (byte)2);
    }

    private static KeyPair keyPair(String algorithm, int size) throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(size);
        return generator.generateKeyPair();
    }

    // the JDK's own 2048-bit group
    private static DHParameters dhParameters() throws Exception
    {
        // Only the group is taken from the generated pair; its keys are not used.
        DHParameterSpec group = ((DHPublicKey)keyPair("DH", 2048).getPublic()).getParams();
        return new DHParameters(group, new SecureRandom());
    }

    @Test
    public void signedDHServerKeyExchangeIsVerifiedAgainstTheRandoms() throws Exception
    {
        KeyPair rsa = keyPair("RSA", 2048);
        DHParameters dh = dhParameters();
        HandshakeMessage.DHServerKeyExchange made = new HandshakeMessage.DHServerKeyExchange(dh, rsa.getPrivate(),
                CLIENT_RANDOM, SERVER_RANDOM, new SecureRandom(), SHA256_RSA, ProtocolVersion.TLS12);
        // Written.fragment includes the 4-byte handshake header, which the reader skips with
        // offset 4.
        byte[] fragment = Written.fragment(made);

        HandshakeMessage.DHServerKeyExchange read = new HandshakeMessage.DHServerKeyExchange(
                new HandshakeInput(fragment, 4, fragment.length - 4), rsa.getPublic(), CLIENT_RANDOM,
                SERVER_RANDOM, 0, List.of(SHA256_RSA), ProtocolVersion.TLS12, false);
        // Y read back equals the public value the writer sent.
        assertEquals(dh.getPublicValue(), read.getY());
        // the message read back keeps its signature
        assertArrayEquals(fragment, Written.fragment(read));

        // Flips the lowest bit of the message's last byte, which lies in the signature, so
        // verification must fail.
        fragment[fragment.length - 1] ^= 1;
        assertThrows(SSLKeyException.class, () -> new HandshakeMessage.DHServerKeyExchange(
                new HandshakeInput(fragment, 4, fragment.length - 4), rsa.getPublic(), CLIENT_RANDOM,
                SERVER_RANDOM, 0, List.of(SHA256_RSA), ProtocolVersion.TLS12, false));
    }

    @Test
    public void unsignedDHServerKeyExchangeIsReadBack() throws Exception
    {
        DHParameters dh = dhParameters();
        // Parsed straight back from the written body; available() then shows nothing was left
        // unread.
        HandshakeInput body = Written.body(new HandshakeMessage.DHServerKeyExchange(dh, ProtocolVersion.TLS12));
        HandshakeMessage.DHServerKeyExchange read = new HandshakeMessage.DHServerKeyExchange(body,
                ProtocolVersion.TLS12, false);
        assertEquals(dh.getModulus(), read.getP());
        assertEquals(dh.getBase(), read.getG());
        assertEquals(dh.getPublicValue(), read.getY());
        assertEquals(0, body.available());
    }

    @Test
    public void ecdhServerKeyExchangeCarriesTheNamedCurveAndPoint() throws Exception
    {
        KeyPair ec = keyPair("EC", 256);
        ECPublicKey key = (ECPublicKey)ec.getPublic();
        ECKeyExchange exchange = new ECKeyExchange(ec.getPrivate(), key);
        for (boolean signed : new boolean[] { false, true })
        {
            HandshakeInput body = Written.body(new HandshakeMessage.ECDHServerKeyExchange(exchange,
                    signed ? ec.getPrivate() : null, CLIENT_RANDOM, SERVER_RANDOM, new SecureRandom(),
                    SHA256_ECDSA, ProtocolVersion.TLS12));
            // A curve-type byte and a 16-bit curve id come first, before the point.
            assertEquals(3, body.getInt8());
            assertEquals(23, body.getInt16());
            // The point carries a one-byte length prefix and must decode back to the public point
            // W.
            byte[] point = body.getBytes8();
            assertEquals(key.getW(), CryptoFactory.decodePoint(point, key.getParams().getCurve()));
            if (!signed)
            {
                // Unsigned, the message ends right after the point.
                assertEquals(0, body.available());
                continue;
            }
            // Hash and signature bytes come next, then the signature with a 16-bit length.
            assertEquals(4, body.getInt8());
            assertEquals(3, body.getInt8());
            byte[] signature = body.getBytes16();
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(CLIENT_RANDOM);
            verifier.update(SERVER_RANDOM);
            // The signature covers client random, server random, then the parameters exactly as
            // sent: type byte, curve id as 0 and 23, point length byte and point.
            verifier.update(new byte[] { 3, 0, 23, (byte)point.length });
            verifier.update(point);
            assertTrue(verifier.verify(signature));
        }
    }

    @Test
    public void certificateRequestCarriesAuthoritiesAndSignatureAlgorithms() throws Exception
    {
        X509Certificate certificate;
        // The path is relative to the working directory.
        try (FileInputStream in = new FileInputStream("src/test/resources/com/ibm/jsse2/util/certs.pem"))
        {
            certificate = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        List<HashAndSignature> algorithms = List.of(SHA256_ECDSA, SHA256_RSA);
        HandshakeMessage.CertificateRequest read = new HandshakeMessage.CertificateRequest(
                Written.body(new HandshakeMessage.CertificateRequest(new X509Certificate[] { certificate }, null,
                        algorithms, ProtocolVersion.TLS12)), ProtocolVersion.TLS12);
        // The authorities read back are the subject of the certificate that was given.
        assertArrayEquals(new Object[] { certificate.getSubjectX500Principal() }, read.getAuthorityPrincipals());
        // The algorithm list comes back equal and in the order written.
        assertEquals(algorithms, read.getSignatureAlgorithms());
    }

    @Test
    public void certificateRequestWithoutSignatureAlgorithmsIsRefused()
    {
        // Under TLS 1.2 an empty algorithm list is refused already when the message is built; the
        // five zero bytes below carry an empty type list, a zero algorithm length and a zero
        // authority length, and reading them is refused too.
        assertThrows(SSLProtocolException.class, () -> new HandshakeMessage.CertificateRequest(
                new X509Certificate[0], null, List.of(), ProtocolVersion.TLS12));
        // types (none), an empty algorithm list, no authorities
        assertThrows(SSLProtocolException.class, () -> new HandshakeMessage.CertificateRequest(
                new HandshakeInput(new byte[] { 0, 0, 0, 0, 0 }), ProtocolVersion.TLS12));
    }
}
