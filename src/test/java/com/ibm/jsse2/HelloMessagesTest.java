/*
 * Writes a ClientHello and a ServerHello with Written.body, parses them with HandshakeMessage's
 * reading constructors and compares field by field, down to the raw bytes of the server-name and
 * signature-algorithm extensions. The refusal tests feed the ServerHello reader an over-long
 * session ID, a cut-short body and an extension list length that ends inside an extension, each
 * expected to raise SSLProtocolException, and build an SNIExtension with two host names.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLProtocolException;

import org.junit.Test;

/**
 * ClientHello and ServerHello written the program's way and read back, and
 * the malformed hellos the reading refuses.
 */
public class HelloMessagesTest
{
    private static final String HOST = "www.example.com";

    @Test
    public void clientHelloIsWrittenAndReadBack() throws IOException
    {
        // 32 bytes is the longest session ID accepted; 33 is refused below.
        byte[] id = new byte[32];
        Arrays.fill(id, (byte)7);
        HandshakeMessage.ClientHello hello = new HandshakeMessage.ClientHello(new SecureRandom(),
                ProtocolVersion.TLS12, new SessionId(id), new CipherSuiteList(new String[] {
                    "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA" }));
        hello.setServerNames(List.of(new SNIHostName(HOST)));
        hello.setSignatureAlgorithms(List.of(HashAndSignature.valueOf(4, 1, 0),
                HashAndSignature.valueOf(4, 3, 1)));
        HandshakeInput input = Written.body(hello);
        HandshakeMessage.ClientHello read = new HandshakeMessage.ClientHello(input, input.available());
        // The length given must consume the whole body.
        assertEquals(0, input.available());
        assertEquals(ProtocolVersion.TLS12, read.protocolVersion);
        assertArrayEquals(hello.clientRandom.randomBytes, read.clientRandom.randomBytes);
        assertArrayEquals(id, read.sessionId.getId());
        assertArrayEquals(hello.cipherSuites.getNames(), read.cipherSuites.getNames());
        assertArrayEquals(new byte[] { 0 }, read.cookie);
        // Extensions come back in the order they were set: server name, type 0, then signature
        // algorithms, type 13.
        assertEquals(2, read.extensions.list.size());
        HelloExtension serverName = read.extensions.list.get(0);
        HelloExtension signatures = read.extensions.list.get(1);
        byte[] host = HOST.getBytes(StandardCharsets.US_ASCII);
        // Expected data: a 2-byte list length of 3 plus the name length, a name-type byte 0, a
        // 2-byte name length and the ASCII name; for the 15-byte host that is a list length of 18
        // in 20 bytes.
        ByteBuffer names = ByteBuffer.allocate(5 + host.length).putShort((short)(3 + host.length))
                .put((byte)0).putShort((short)host.length).put(host);
        assertEquals(0, serverName.type);
        assertArrayEquals(names.array(), serverName.data);
        assertEquals(13, signatures.type);
        // A 2-byte length of 4, then two bytes per algorithm, 4,1 and 4,3; the third valueOf
        // argument does not appear on the wire.
        assertArrayEquals(new byte[] { 0, 4, 4, 1, 4, 3 }, signatures.data);
    }

    @Test
    public void serverHelloIsWrittenAndReadBack() throws IOException
    {
        HandshakeMessage.ServerHello hello = serverHello(new byte[] { 1, 2, 3 });
        HandshakeInput input = Written.body(hello);
        HandshakeMessage.ServerHello read = new HandshakeMessage.ServerHello(input, input.available());
        assertEquals(0, input.available());
        assertEquals(ProtocolVersion.TLS12, read.protocolVersion);
        assertArrayEquals(hello.serverRandom.randomBytes, read.serverRandom.randomBytes);
        assertArrayEquals(new byte[] { 1, 2, 3 }, read.sessionId.getId());
        // assertSame shows the reader returns the very CipherSuite instance the writer used.
        assertSame(hello.cipherSuite, read.cipherSuite);
        assertEquals(1, read.compressionMethod);
        assertEquals(1, read.extensions.list.size());
        assertEquals(0xFF01, read.extensions.list.get(0).type);
        assertArrayEquals(new byte[] { 0 }, read.extensions.list.get(0).data);
    }

    @Test
    public void malformedHellosAreRefused() throws IOException
    {
        // 33 bytes is one more than a session ID may hold.
        HandshakeInput longId = Written.body(serverHello(new byte[33]));
        refused(longId, longId.available());
        byte[] fragment = Written.fragment(serverHello(new byte[0]));
        // The fragment's first 4 bytes are the handshake header.
        byte[] body = Arrays.copyOfRange(fragment, 4, fragment.length);
        // a random cut short
        refused(new HandshakeInput(body, 0, 20), 20);
        // an extension list length that ends inside an extension
        body[39] = 4;
        // With an empty session ID the body holds 2 version bytes, 32 random, 1 ID length, 2 suite
        // and 1 compression, 38 bytes, so bytes 38 and 39 give the extension list length; the one
        // extension takes 5 bytes, and a length of 4 ends inside it.
        refused(new HandshakeInput(body), body.length);
        try
        {
            // SNIExtension refuses the second name already at construction.
            new SNIExtension(List.of(new SNIHostName("a.example"), new SNIHostName("b.example")));
            fail("two host names");
        }
        catch (SSLProtocolException expected)
        {
        }
    }

    private static HandshakeMessage.ServerHello serverHello(byte[] sessionId)
    {
        HandshakeMessage.ServerHello hello = new HandshakeMessage.ServerHello();
        hello.protocolVersion = ProtocolVersion.TLS12;
        hello.serverRandom = new RandomCookie(new SecureRandom());
        hello.sessionId = new SessionId(sessionId);
        hello.cipherSuite = CipherSuite.forName("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA");
        hello.compressionMethod = 1;
        // One extension of type 0xFF01 with a single zero byte.
        hello.extensions.add(new HelloExtension(0xFF01, new byte[] { 0 }));
        return hello;
    }

    private static void refused(HandshakeInput input, int length) throws IOException
    {
        try
        {
            // Any other exception, or none, fails the test.
            new HandshakeMessage.ServerHello(input, length);
            fail();
        }
        catch (SSLProtocolException expected)
        {
        }
    }
}
