package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cipher-suite lists: from names, to the wire and back, the lists of all and
 * of strong suites, and the rules of CipherSuite they rest on.
 */
public class CipherSuiteListTest
{
    private static final String ECDHE_GCM = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
    private static final String RSA_CBC = "TLS_RSA_WITH_AES_128_CBC_SHA";
    private static final String RSA_DES = "TLS_RSA_WITH_DES_CBC_SHA";

    @BeforeClass
    public static void disableRc4AndDhAnon()
    {
        // read once, when CipherSuiteList loads; the pom gives this class its own JVM
        Security.setProperty("jdk.tls.disabledAlgorithms", "RC4, DH_anon");
    }

    @Test
    public void namesGoToTheWireAndBack() throws IOException
    {
        CipherSuiteList list = new CipherSuiteList(new String[] { ECDHE_GCM, RSA_CBC });
        byte[] wire = Written.fragment(list::write);
        assertArrayEquals(new byte[] { 0, 4, (byte)0xC0, 0x2F, 0x00, 0x2F }, wire);
        CipherSuiteList read = new CipherSuiteList(new HandshakeInput(wire));
        assertArrayEquals(new String[] { ECDHE_GCM, RSA_CBC }, read.getNames());
    }

    @Test
    public void strongSuitesAreTheAllowedSuitesOfHighPriority()
    {
        List<String> all = Arrays.asList(CipherSuiteList.getAll().getNames());
        List<String> strong = Arrays.asList(CipherSuiteList.getStrong().getNames());
        assertTrue(all.containsAll(strong));
        assertTrue(strong.contains(ECDHE_GCM));
        assertTrue(all.contains(RSA_DES));
        assertFalse(strong.contains(RSA_DES));
        // disabled by its cipher, by its key exchange, or never negotiated
        for (String name : new String[] { "TLS_RSA_WITH_RC4_128_SHA", "TLS_DH_anon_WITH_AES_128_GCM_SHA256",
            "TLS_NULL_WITH_NULL_NULL" })
        {
            assertFalse(name, all.contains(name));
        }
        // most preferred first
        assertTrue(all.indexOf(ECDHE_GCM) < all.indexOf(RSA_CBC));
        assertTrue(all.indexOf(RSA_CBC) < all.indexOf(RSA_DES));
    }

    @Test
    public void namesAndListsOutsideTheTableAreRefused() throws IOException
    {
        // a name not in the table; a suite in the table that is never available
        for (String name : new String[] { "TLS_AES_128_GCM_SHA256", "TLS_NULL_WITH_NULL_NULL" })
        {
            try
            {
                new CipherSuiteList(new String[] { RSA_CBC, name });
                fail(name);
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
        try
        {
            new CipherSuiteList(new HandshakeInput(new byte[] { 0, 3, (byte)0xC0, 0x2F, 0x00 }));
            fail("odd length");
        }
        catch (SSLException expected)
        {
        }
    }

    @Test
    public void anUnknownIdIsKeptAsAnUnavailableSuite() throws IOException
    {
        CipherSuite unknown = CipherSuite.valueOf(0x13, 0x01);
        assertFalse(unknown.isAvailable());
        assertFalse(CipherSuite.isSupported(unknown));
        // a peer's list with it is still searched for EC suites
        byte[] withEC = { 0, 4, 0x13, 0x01, (byte)0xC0, 0x2F };
        byte[] withoutEC = { 0, 4, 0x13, 0x01, 0x00, 0x2F };
        assertTrue(new CipherSuiteList(new HandshakeInput(withEC)).containsEC());
        assertFalse(new CipherSuiteList(new HandshakeInput(withoutEC)).containsEC());
    }
}
