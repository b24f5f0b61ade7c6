/*
 * Tests that HandshakeInput reads back, in order, every integer width and length-prefixed byte
 * field HandshakeOutput writes, with a null field written as empty, and that a read beyond the
 * data, beyond a declared length or beyond a window fails with SSLException.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.PrintStream;

import javax.net.ssl.SSLException;

import org.junit.Test;

public class HandshakeInputTest
{
    private static final byte[] THREE = { 1, 2, 3 };
    private static final byte[] LONG = new byte[300];

    @Test
    public void readsWhatHandshakeOutputStreamWrote() throws Exception
    {
        // Marks the last of the 300 bytes, so a read that drops or shifts the end of the field
        // would not match.
        LONG[299] = 7;
        HandshakeMessage message = new HandshakeMessage()
        {
            @Override
            int getType()
            {
                return 99;
            }

            @Override
            int getBodyLength()
            {
                // Must equal what writeBody writes: 1+2+3 for the integers, 1+3 for THREE, 2 for
                // the empty 16-bit field, 3+300 for LONG, then 1 and 3 for the two empty fields,
                // 319 in all.
                return 1 + 2 + 3 + 1 + 3 + 2 + 3 + 300 + 1 + 3;
            }

            @Override
            void writeBody(HandshakeOutput output) throws IOException
            {
                output.putInt8(0xAB);
                output.putInt16(0xBEEF);
                output.putInt24(0xABCDEF);
                output.putBytes8(THREE);
                output.putBytes16(null);
                // 300 exceeds 255, so this field needs its three-byte length prefix.
                output.putBytes24(LONG);
                output.putBytes8(null);
                output.putBytes24(null);
            }

            @Override
            void print(PrintStream out)
            {
            }
        };
        HandshakeInput input = Written.body(message);
        assertEquals(0xAB, input.getInt8());
        assertEquals(0xBEEF, input.getInt16());
        assertEquals(0xABCDEF, input.getInt24());
        assertArrayEquals(THREE, input.getBytes8());
        assertArrayEquals(new byte[0], input.getBytes16());
        assertArrayEquals(LONG, input.getBytes24());
        assertArrayEquals(new byte[0], input.getBytes8());
        assertArrayEquals(new byte[0], input.getBytes24());
        // Every byte has been consumed, so one more read must fail.
        assertThrows(SSLException.class, input::getInt8);
    }

    @Test
    public void readingPastTheEndIsRefused() throws Exception
    {
        // The length prefix says 5 but only 2 bytes follow.
        HandshakeInput declaredTooLong = new HandshakeInput(new byte[] { 0, 5, 1, 2 });
        assertThrows(SSLException.class, declaredTooLong::getBytes16);
        // Two bytes cannot hold a 24-bit value.
        assertThrows(SSLException.class, () -> new HandshakeInput(new byte[] { 1, 2 }).getInt24());
        // A one-byte window at offset 1: 9 is read, and the next byte, though present in the
        // array, lies outside the window.
        HandshakeInput window = new HandshakeInput(new byte[] { 8, 9, 9 }, 1, 1);
        assertEquals(9, window.getInt8());
        assertThrows(SSLException.class, window::getInt8);
    }
}
