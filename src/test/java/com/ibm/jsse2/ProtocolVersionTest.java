package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ProtocolVersionTest
{
    @Test
    public void valueOfNameRefusesUnknownNames()
    {
        assertSame(ProtocolVersion.TLS11, ProtocolVersion.valueOf("TLSv1.1"));
        assertThrows(IllegalArgumentException.class, () -> ProtocolVersion.valueOf("TLSv1.3"));
        assertThrows(IllegalArgumentException.class, () -> ProtocolVersion.valueOf((String)null));
    }

    @Test
    public void valueOfUnlistedPairIsAVersionWithThatNumber()
    {
        assertSame(ProtocolVersion.TLS12, ProtocolVersion.valueOf(3, 3));
        ProtocolVersion next = ProtocolVersion.valueOf(3, 4);
        assertEquals(0x0304, next.version);
        assertEquals(ProtocolVersion.valueOf(3, 4), next);
        assertNotEquals(ProtocolVersion.TLS12, next);
        assertTrue(next.compareTo(ProtocolVersion.TLS12) > 0);
        // header bytes as read from a record: signed
        ProtocolVersion high = ProtocolVersion.valueOf((byte)0xFE, (byte)0xFD);
        assertEquals(0xFEFD, high.version);
        assertEquals((byte)0xFE, high.major);
        assertEquals((byte)0xFD, high.minor);
    }

    @Test
    public void versionsOrderByNumber()
    {
        List<ProtocolVersion> versions = new ArrayList<>(List.of(ProtocolVersion.TLS12, ProtocolVersion.SSL30,
                ProtocolVersion.NONE, ProtocolVersion.TLS11, ProtocolVersion.SSL20Hello, ProtocolVersion.TLS10));
        Collections.sort(versions);
        assertEquals(List.of(ProtocolVersion.NONE, ProtocolVersion.SSL20Hello, ProtocolVersion.SSL30,
                ProtocolVersion.TLS10, ProtocolVersion.TLS11, ProtocolVersion.TLS12), versions);
    }
}
