/*
 * Checks that a public value is written as a two-byte length followed by its unsigned bytes, that
 * reading it back gives the same number and uses up the whole body, and that a body too short for
 * the length prefix is refused with a handshake exception.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;

public class KeyExchangeValueTest
{
    @Test
    public void dhPublicValueIsReadBackAsWritten() throws Exception
    {
        // top bit set: written as 256 unsigned bytes, without a sign byte
        BigInteger y = BigInteger.ONE.shiftLeft(2047).add(BigInteger.valueOf(0xCAFE));
        HandshakeInput body = Written.body(new KeyExchangeValue(y));
        // 2^2047 + 0xCAFE needs 2048 bits, which is 256 bytes, and the two-byte length prefix
        // brings the body to 258.
        assertEquals(2 + 256, body.available());
        assertEquals(y, new KeyExchangeValue(body).getValue());
        // Reading consumes exactly the written bytes and leaves nothing behind.
        assertEquals(0, body.available());
    }

    @Test
    public void bodyUnderTwoBytesIsRefused()
    {
        assertThrows(SSLHandshakeException.class, () -> new KeyExchangeValue(new HandshakeInput(new byte[1])));
    }
}
