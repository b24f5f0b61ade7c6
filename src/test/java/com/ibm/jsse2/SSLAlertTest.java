/*
 * Checks that SSLAlert.createException gives an SSLHandshakeException for a fixed set of alert
 * descriptions and a plain SSLException for the others. Either way the message passes through
 * unchanged, a given cause is attached, and when the message is null the cause's text becomes the
 * message.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;

public class SSLAlertTest
{
    /**
     * Alert descriptions that must map to SSLHandshakeException.
     */
    private static final byte[] HANDSHAKE_KINDS = { 40, 41, 42, 43, 44, 45, 46, 48, 49, 51, 60, 71, 110, 111,
        112, 113, 114 };

    /**
     * Alert descriptions that must map to a plain SSLException.
     */
    private static final byte[] OTHER_KINDS = { 0, 10, 20, 21, 22, 30, 47, 50, 70, 80, 90, 100 };

    @Test
    public void handshakeAlertsGiveHandshakeExceptionsOthersPlainOnes()
    {
        for (byte kind : HANDSHAKE_KINDS)
        {
            SSLException e = SSLAlert.createException(kind, "alert");
            assertTrue("alert " + kind, e instanceof SSLHandshakeException);
            assertEquals("alert", e.getMessage());
            // Without a cause argument, no cause is attached.
            assertNull(e.getCause());
        }
        for (byte kind : OTHER_KINDS)
        {
            SSLException e = SSLAlert.createException(kind, "alert");
            assertFalse("alert " + kind, e instanceof SSLHandshakeException);
            assertEquals("alert", e.getMessage());
        }
    }

    @Test
    public void causeIsAttachedAndGivesTheTextWhenNoMessage()
    {
        IOException cause = new IOException("broken pipe");
        SSLException handshake = SSLAlert.createException(SSLAlert.HANDSHAKE_FAILURE, cause, null);
        assertTrue(handshake instanceof SSLHandshakeException);
        // A null message falls back to cause.toString().
        assertEquals(cause.toString(), handshake.getMessage());
        assertSame(cause, handshake.getCause());
        SSLException other = SSLAlert.createException(SSLAlert.INTERNAL_ERROR, cause, "failed");
        assertEquals("failed", other.getMessage());
        assertSame(cause, other.getCause());
    }
}
