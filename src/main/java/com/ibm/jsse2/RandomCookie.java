/*
 * Builds or reads the 32-byte hello random. A fresh one is filled with random bytes, and then its
 * first four bytes are overwritten with the current Unix time in seconds, big-endian. One read
 * from input must fill all 32 bytes. write sends the bytes unchanged, and print decodes the time
 * back for debug output.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

import javax.net.ssl.SSLProtocolException;

/**
 * The 32-byte random of a hello message: the time in seconds, then 28
 * random bytes.
 */
final class RandomCookie
{
    final byte[] randomBytes = new byte[32];

    RandomCookie(SecureRandom random)
    {
        random.nextBytes(randomBytes);
        // The cast to int keeps the low 32 bits of the seconds count, the size of the time field.
        int seconds = (int)(System.currentTimeMillis() / 1000);
        for (int i = 0; i < 4; i++)
        {
            randomBytes[i] = (byte)(seconds >> (24 - 8 * i));
        }
    }

    RandomCookie(HandshakeInput input) throws IOException
    {
        if (input.read(randomBytes) != randomBytes.length)
        {
            throw new SSLProtocolException("Hello random too short");
        }
    }

    void write(HandshakeOutput output) throws IOException
    {
        output.write(randomBytes);
    }

    void print(PrintStream s)
    {
        // The first byte is widened to long so that a value of 0x80 or more is not read as
        // negative; the other shifts stay below bit 31.
        long seconds = ((randomBytes[0] & 0xFFL) << 24) | ((randomBytes[1] & 0xFF) << 16)
                | ((randomBytes[2] & 0xFF) << 8) | (randomBytes[3] & 0xFF);
        s.print("GMT: " + new Date(seconds * 1000) + " ");
        Debug.println(s, "random_bytes", Arrays.copyOfRange(randomBytes, 4, 32));
    }
}
