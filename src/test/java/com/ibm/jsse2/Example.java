/*
 * Writes a TLS 1.2 ClientHello with a server name and two signature algorithms through a
 * HandshakeOutputStream over a ConnectionHandler on a loopback socket, reads the raw record from
 * the accepting socket, prints its header and bytes, then parses the handshake body back into a
 * ClientHello and prints it. Only one record is read, so the hello has to fit in one.
 */
package com.ibm.jsse2;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SNIHostName;

/**
 * The example: a ClientHello is written as a TLS record through a
 * HandshakeOutputStream and a ConnectionHandler over a loopback socket, read
 * at the other end, read back with HandshakeInput and printed.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        // ClientHello.print shows its fields only while debug output is on
        System.setProperty("javax.net.debug", "all");
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the one
        // connection; try-with-resources closes all three sockets.
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
                Socket client = new Socket(loopback, server.getLocalPort());
                Socket peer = server.accept())
        {
            // With the null cipher the record goes out unencrypted, which is what lets the peer
            // side read the fragment as plain bytes.
            ConnectionHandler connection = new ConnectionHandler(client, ProtocolVersion.TLS12,
                    new OutgoingFragment(), GcmCipher.NULL_INSTANCE);
            HandshakeOutputStream output = new HandshakeOutputStream(ProtocolVersion.TLS12,
                    ProtocolVersion.TLS12, new HandshakeHash(true), connection);
            HandshakeMessage.ClientHello hello = new HandshakeMessage.ClientHello(new SecureRandom(),
                    ProtocolVersion.TLS12, new SessionId(new byte[0]), new CipherSuiteList(new String[] {
                        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA" }));
            hello.setServerNames(List.of(new SNIHostName("www.example.com")));
            hello.setSignatureAlgorithms(List.of(HashAndSignature.valueOf(4, 1, 0),
                    HashAndSignature.valueOf(4, 3, 1)));
            hello.write(output);
            // Flushing pushes the buffered message out as a record before the peer side starts
            // reading.
            output.flush();

            DataInputStream in = new DataInputStream(peer.getInputStream());
            // A TLS record header is 5 bytes: content type, two version bytes, then a big-endian
            // 16-bit fragment length.
            byte[] header = new byte[5];
            in.readFully(header);
            // Example: length bytes 0x00 and 0x5A give a 90-byte fragment; masking with 0xFF keeps
            // a byte above 127 from turning negative.
            byte[] fragment = new byte[((header[3] & 0xFF) << 8) | (header[4] & 0xFF)];
            in.readFully(fragment);
            System.out.println("Record received: type " + header[0] + ", version "
                    + ProtocolVersion.valueOf(header[1], header[2]) + ", length " + fragment.length);
            System.out.println("Fragment: " + Arrays.toString(fragment));

            // The fragment begins with the handshake header, one type byte and a three-byte
            // length, so the body is 4 bytes shorter and starts at offset 4.
            int bodyLength = fragment.length - 4;
            HandshakeInput input = new HandshakeInput(fragment, 4, bodyLength);
            System.out.println("ClientHello read back:");
            new HandshakeMessage.ClientHello(input, bodyLength).print(System.out);
        }
    }
}
