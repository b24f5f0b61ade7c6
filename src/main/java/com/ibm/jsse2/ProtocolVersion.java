/*
 * Represents protocol versions as immutable values identified by one number, with the major
 * version in the high byte and the minor version in the low byte. Fixed instances cover the known
 * versions. valueOf(int, int) maps wire bytes onto those instances or builds a new one for an
 * unlisted pair, while valueOf(String) accepts only the known names. Since equals, hashCode and
 * compareTo all use that number, a version read from the wire equals the matching constant and
 * sorts by its number.
 */
package com.ibm.jsse2;

/**
 * An SSL/TLS protocol version: the major and minor bytes of the wire format,
 * the two combined as one number, and the standard name.
 */
final class ProtocolVersion implements Comparable<ProtocolVersion>
{
    /**
     * With -1, NONE compares below every real version, and its major and minor bytes both come out
     * as 0xFF.
     */
    static final ProtocolVersion NONE = new ProtocolVersion(-1, "NONE");
    static final ProtocolVersion SSL20Hello = new ProtocolVersion(0x0002, "SSLv2Hello");
    static final ProtocolVersion SSL30 = new ProtocolVersion(0x0300, "SSLv3");
    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
    static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");
    static final ProtocolVersion TLS12 = new ProtocolVersion(0x0303, "TLSv1.2");

    // the version records are sent with, and the version of the first hello
    static final ProtocolVersion DEFAULT = TLS12;
    static final ProtocolVersion DEFAULT_HELLO = TLS10;

    /**
     * The lookup table for both valueOf methods leaves NONE out, so its name is refused and no
     * wire pair maps to it.
     */
    private static final ProtocolVersion[] KNOWN = { SSL20Hello, SSL30, TLS10, TLS11, TLS12 };

    final int version;
    final byte major;
    final byte minor;
    final String name;

    private ProtocolVersion(int version, String name)
    {
        this.version = version;
        this.name = name;
        this.major = (byte)(version >>> 8);
        this.minor = (byte)version;
    }

    static ProtocolVersion valueOf(int major, int minor)
    {
        // Masking makes negative byte arguments count as 0 to 255; for example, major 3 and minor
        // 3 give 0x0303, which returns TLS12.
        int version = ((major & 0xFF) << 8) | (minor & 0xFF);
        for (ProtocolVersion known : KNOWN)
        {
            if (known.version == version)
            {
                return known;
            }
        }
        // An unlisted pair such as 3, 4 gets a new instance named "Unknown-3.4"; it is not cached,
        // so an identity check with == fails for it.
        return new ProtocolVersion(version, "Unknown-" + (major & 0xFF) + "." + (minor & 0xFF));
    }

    static ProtocolVersion valueOf(String name)
    {
        if (name != null)
        {
            for (ProtocolVersion known : KNOWN)
            {
                // Case is ignored, so "tlsv1.2" gives TLS12; a null name skips the loop and ends
                // in the exception.
                if (known.name.equalsIgnoreCase(name))
                {
                    return known;
                }
            }
        }
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof ProtocolVersion && ((ProtocolVersion)other).version == version;
    }

    @Override
    public int hashCode()
    {
        return version;
    }

    @Override
    public int compareTo(ProtocolVersion other)
    {
        return Integer.compare(version, other.version);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
