package com.ibm.jsse2;

/**
 * The provider settings, each read once from a system property (see README).
 */
final class ProtocolConstants
{
    // only TLS 1.0 may be used
    private static final boolean tls10Only = Boolean.getBoolean("jsse.tls10Only");
    // 1: TLS 1.2 only, 2: TLS 1.0 to 1.2, 0: no limit
    private static final int protocolLevel = Integer.getInteger("jsse.protocolLevel", 0);
    // not 0: TLS 1.2 only
    private static final int tls12Mode = Integer.getInteger("jsse.tls12Mode", 0);
    // 1 or 2: a server asks for ECDSA client certificates
    static final int certificateMode = Integer.getInteger("jsse.certificateMode", 0);
    // 1 or 2: the cipher suite preference that CipherSuiteList.applyPreference applies
    static final int preferenceMode = Integer.getInteger("jsse.preferenceMode", 0);
    // protocol aliases expand to all the protocol versions
    static final boolean expandAliases = Boolean.getBoolean("jsse.expandAliases");
    // SSLv3 is taken out of the protocol lists
    static final boolean disableSSLv3 = Boolean.getBoolean("jsse.disableSSLv3");
    // strict checks of the peer's keys
    private static final boolean strict = Boolean.getBoolean("jsse.strict");
    // weak cipher suites are not supported
    private static final boolean restricted = Boolean.getBoolean("jsse.restricted");

    private ProtocolConstants()
    {
    }

    static boolean isTls10Only()
    {
        return tls10Only;
    }

    static int getProtocolLevel()
    {
        return protocolLevel;
    }

    static int getTls12Mode()
    {
        return tls12Mode;
    }

    static boolean isStrict()
    {
        return strict;
    }

    static boolean isRestricted()
    {
        return restricted;
    }
}
