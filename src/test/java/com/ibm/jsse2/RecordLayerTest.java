/*
 * Exercises the outgoing record layer over a real loopback socket pair, which each test sets up
 * fresh in connect and closes in disconnect. The client socket's stream is wrapped so that the
 * length of every array write lands in writes. The peer end is read through a DataInputStream, and
 * readRecord parses each five-byte TLS header from it. The tests cover handshake bytes split into
 * records of 16384 bytes and copied into the transcript, engine mode writing to an in-memory
 * outbound buffer, application data with close_notify, AES records carrying an HMAC-SHA1 that the
 * peer opens after a held ChangeCipherSpec, and a ClientHello in SSL 2.0 form.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.ProtocolVersion.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class RecordLayerTest
{
    /**
     * A blocked socket read fails the test after 30 seconds instead of hanging the whole run.
     */
    @Rule
    public final Timeout timeout = Timeout.seconds(30);
    private ServerSocket server;
    private Socket client;
    private Socket peer;
    private DataInputStream in;
    // the length of each write the record layer makes on the client socket
    private final List<Integer> writes = new ArrayList<>();
    /**
     * The fixed seed gives the same payloads and keys on every run.
     */
    private final Random random = new Random(6);

    @Before
    public void connect() throws IOException
    {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, the backlog is one, and only loopback is bound.
        server = new ServerSocket(0, 1, loopback);
        server.setSoTimeout(5000);
        // Each call to getOutputStream returns a new filter that logs len for every array write
        // and then passes the array on whole. Single-byte writes go through
        // FilterOutputStream.write(int) and are not logged.
        client = new Socket(loopback, server.getLocalPort())
        {
            @Override
            public OutputStream getOutputStream() throws IOException
            {
                return new FilterOutputStream(super.getOutputStream())
                {
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException
                    {
                        writes.add(len);
                        out.write(b, off, len);
                    }
                };
            }
        };
        // Accepts the connection the client constructor has just opened, so peer is the server end
        // that reads what the record layer sends.
        peer = server.accept();
        peer.setSoTimeout(5000);
        in = new DataInputStream(peer.getInputStream());
    }

    @After
    public void disconnect() throws IOException
    {
        peer.close();
        client.close();
        server.close();
    }

    private ConnectionHandler plainConnection() throws IOException
    {
        // A TLS 1.2 connection with no encryption and no MAC, so record fragments arrive as plain
        // bytes.
        return new ConnectionHandler(client, TLS12, new OutgoingFragment(), GcmCipher.NULL_INSTANCE);
    }

    private byte[] readRecord(int type, ProtocolVersion version) throws IOException
    {
        byte[] header = new byte[5];
        in.readFully(header);
        assertEquals(type, header[0]);
        assertEquals(version.major, header[1]);
        assertEquals(version.minor, header[2]);
        // The last two header bytes are a big-endian length, so 0x40 0x00 gives 16384.
        byte[] fragment = new byte[((header[3] & 0xFF) << 8) | (header[4] & 0xFF)];
        in.readFully(fragment);
        return fragment;
    }

    private byte[] randomBytes(int length)
    {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static HandshakeMessage.ClientHello hello(byte[] sessionId, int... suiteIds)
    {
        ArrayList<CipherSuite> suites = new ArrayList<>();
        for (int id : suiteIds)
        {
            // The first argument is the high byte: for 0xC009 it is 0xC0.
            suites.add(CipherSuite.valueOf(id >> 8, id));
        }
        return new HandshakeMessage.ClientHello(new SecureRandom(), TLS12, new SessionId(sessionId),
                new CipherSuiteList(suites));
    }

    @Test
    public void handshakeBytesGoOutInRecordsOfAtMost16384AndIntoTheTranscript() throws Exception
    {
        ConnectionHandler connection = plainConnection();
        HandshakeMessage.ClientHello hello = hello(new byte[0], 0x002F);
        byte[] data = randomBytes(20000);
        // Each output kind gets its own hash so that each transcript can be checked alone.
        HandshakeHash[] hashes = { new HandshakeHash(true), new HandshakeHash(true) };
        HandshakeOutput[] outputs = { new HandshakeOutputStream(TLS12, TLS12, hashes[0], connection),
            new SocketHandshakeOutputStream(TLS12, TLS12, hashes[1], connection) };
        for (int i = 0; i < outputs.length; i++)
        {
            OutputStream out = (OutputStream)outputs[i];
            hello.write(outputs[i]);
            // Flushing after the hello puts it in a record of its own, ahead of the data.
            out.flush();
            out.write(data);
            out.flush();
            byte[] message = readRecord(22, TLS12);
            // The first fragment byte is the handshake type, 1 for ClientHello. The length is the
            // 4-byte handshake header plus the body.
            assertEquals(1, message[0]);
            assertEquals(4 + hello.getBodyLength(), message.length);
            // The 20000 data bytes split into 16384 and 3616.
            assertArrayEquals(Arrays.copyOf(data, 16384), readRecord(22, TLS12));
            assertArrayEquals(Arrays.copyOfRange(data, 16384, 20000), readRecord(22, TLS12));
            byte[] transcript = hashes[i].getTranscript();
            assertArrayEquals(message, Arrays.copyOf(transcript, message.length));
            // The transcript holds the hello and then the raw data with no record headers, so the
            // hash sees handshake bytes only.
            assertArrayEquals(data, Arrays.copyOfRange(transcript, message.length, transcript.length));
        }
    }

    @Test
    public void engineRecordsGoToOutboundAndTheFinishedRecordIsMarked() throws Exception
    {
        // The engine collects its records in outbound rather than sending them on a socket.
        SSLEngineImpl engine = new SSLEngineImpl(TLS12, new OutgoingFragment(), GcmCipher.NULL_INSTANCE);
        HandshakeHash hash = new HandshakeHash(true);
        HandshakeOutputStream out = new HandshakeOutputStream(TLS12, TLS12, hash, engine);
        hello(new byte[0], 0x002F).write(out);
        out.flush();
        // A second flush with nothing pending adds no record; expected holds only two records.
        out.flush();
        byte[] message = hash.getTranscript();
        byte[] finished = randomBytes(16);
        // finishedWritten stays false until finishEngineRecord marks the record that carries the
        // Finished bytes.
        assertFalse(engine.finishedWritten);
        out.write(finished);
        out.finishEngineRecord();
        out.flush();
        assertTrue(engine.finishedWritten);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The version bytes 3,3 stand for TLS 1.2. The length goes in the low byte alone, so this
        // expects the hello to be under 256 bytes.
        expected.write(new byte[] { 22, 3, 3, 0, (byte)message.length });
        expected.write(message);
        expected.write(new byte[] { 22, 3, 3, 0, 16 });
        expected.write(finished);
        assertArrayEquals(expected.toByteArray(), engine.outbound.toByteArray());
    }

    @Test
    public void applicationDataGoesOutInRecordsAndCloseSendsCloseNotify() throws Exception
    {
        AppDataOutputStream out = new AppDataOutputStream(plainConnection());
        byte[] data = randomBytes(20000);
        out.write(data);
        assertArrayEquals(Arrays.copyOf(data, 16384), readRecord(23, TLS12));
        assertArrayEquals(Arrays.copyOfRange(data, 16384, 20000), readRecord(23, TLS12));
        out.close();
        // Closing sends an alert record, type 21, of level 1 and description 0, which is
        // close_notify.
        assertArrayEquals(new byte[] { 1, 0 }, readRecord(21, TLS12));
        // End of stream shows that close also shut the client socket.
        assertEquals(-1, in.read());
        assertTrue(client.isClosed());
        assertThrows(IOException.class, () -> out.write(1));
    }

    // decrypts a record as the peer does and checks its HMAC over sequence number, type,
    // version, length and content; gives back the content
    private static byte[] open(byte[] fragment, int type, GcmCipher cipher, Mac mac, long sequence,
            ProtocolVersion version) throws Exception
    {
        // The returned length still counts the 20-byte HMAC-SHA1 tag that follows the content, so
        // subtracting 20 gives the content length.
        int length = cipher.decryptArray(fragment, 0, fragment.length, 20, (byte)type) - 20;
        // The MAC input is 13 bytes: an 8-byte sequence number, 1 byte of type, 2 bytes of version
        // and a 2-byte content length.
        mac.update(ByteBuffer.allocate(13).putLong(sequence).put((byte)type).put(version.major)
                .put(version.minor).putShort((short)length).array());
        mac.update(fragment, 0, length);
        assertArrayEquals(mac.doFinal(), Arrays.copyOfRange(fragment, length, length + 20));
        return Arrays.copyOf(fragment, length);
    }

    @Test
    public void protectedRecordsOpenAtThePeerWithTheHeldChangeCipherSpecInFront() throws Exception
    {
        SecretKey macKey = new SecretKeySpec(randomBytes(20), "HmacSHA1");
        SecretKey aesKey = new SecretKeySpec(randomBytes(16), "AES");
        IvParameterSpec iv = new IvParameterSpec(randomBytes(16));
        byte[] finished = randomBytes(12);
        // Each version gets a new connection and new cipher states, so the sequence numbers start
        // again at 0 each round.
        for (ProtocolVersion version : new ProtocolVersion[] { TLS10, TLS11 })
        {
            ConnectionHandler connection = new ConnectionHandler(client, version,
                    new CompressibleFragment(version, "SHA-1", macKey),
                    GcmCipher.getInstance(version, CipherSuite.B_AES_128, aesKey, iv, new SecureRandom(), true));
            OutputRecord changeCipherSpec = new OutputRecord(SSLAlert.CHANGE_CIPHER_SPEC_RECORD);
            // The ChangeCipherSpec body is the single byte 1.
            changeCipherSpec.write(1);
            // Clearing here means only the writes that follow are counted.
            writes.clear();
            connection.writeRecord(changeCipherSpec);
            // The ChangeCipherSpec record is held back rather than written to the socket at once.
            assertEquals("nothing sent before the next record", 0, writes.size());
            HandshakeOutputStream out = new HandshakeOutputStream(version, version, new HandshakeHash(true),
                    connection);
            out.write(finished);
            out.flush();

            // The peer's cipher is built from the same key and IV, with false for the reading side
            // and no random source.
            GcmCipher reader = GcmCipher.getInstance(version, CipherSuite.B_AES_128, aesKey, iv, null, false);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(macKey);
            byte[] first = readRecord(20, version);
            byte[] second = readRecord(22, version);
            // The held ChangeCipherSpec and the Finished record leave in one socket write: two
            // 5-byte headers plus both fragments.
            assertEquals(List.of(10 + first.length + second.length), writes);
            // The ChangeCipherSpec record is also protected and uses sequence 0; the Finished
            // record uses sequence 1.
            assertArrayEquals(new byte[] { 1 }, open(first, 20, reader, mac, 0, version));
            assertArrayEquals(finished, open(second, 22, reader, mac, 1, version));
        }
    }

    @Test
    public void firstClientHelloGoesOutInSsl2Form() throws Exception
    {
        ConnectionHandler connection = plainConnection();
        HandshakeHash hash = new HandshakeHash(true);
        // SSL20Hello as the second version makes the first hello go out in SSL 2.0 form.
        HandshakeOutputStream out = new HandshakeOutputStream(TLS12, SSL20Hello, hash, connection);
        // only a suite whose high byte is 0 has an SSL 2.0 kind
        HandshakeMessage.ClientHello hello = hello(new byte[0], 0x000A, 0xC009, 0x002F);
        hello.write(out);
        out.flush();
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The bytes are message type 1, version 3,3, a spec list of 12 bytes, an empty session id,
        // a 32-byte challenge, then four 3-byte specs. 0x000A gives its own 00 00 0A and an extra
        // 07 00 C0 entry, while 0xC009 and 0x002F give one entry each.
        expected.write(new byte[] { 1, 3, 3, 0, 12, 0, 0, 0, 32, 0, 0, 0x0A, 7, 0, (byte)0xC0,
                0, (byte)0xC0, 0x09, 0, 0, 0x2F });
        expected.write(hello.clientRandom.randomBytes);
        // The two-byte SSL 2.0 header has its top bit set and the length in the low 15 bits: 9 +
        // 12 + 32 = 53 gives 0x8035.
        assertEquals(0x8000 | expected.size(), in.readUnsignedShort());
        byte[] body = new byte[expected.size()];
        in.readFully(body);
        assertArrayEquals(expected.toByteArray(), body);
        // The transcript holds the SSL 2.0 body without its two-byte header.
        assertArrayEquals(expected.toByteArray(), hash.getTranscript());

        // a later hello goes out as a TLS record
        hello.write(out);
        out.flush();
        assertEquals(4 + hello.getBodyLength(), readRecord(22, TLS12).length);
    }
}
