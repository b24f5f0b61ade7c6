/*
 * Builds a fixed table of TLS cipher suites in preference order when the class loads, and looks
 * suites up by name or by the two bytes of their wire id. The static block calls add for each
 * suite. add composes the suite's name, takes its priority from one of two counters and registers
 * it in byId and byName; addEC adds three RFC 4492 suites at once. An unknown name throws, but an
 * unknown wire id yields a disabled placeholder. isAvailable probes the JCE once per bulk cipher
 * and caches the answer, while isSupported filters by the protocol settings.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cipher suite: its registry id and name (RFC 5246, 4492, 5288, 5289), key
 * exchange, bulk cipher, MAC and TLS 1.2 PRF. priority orders the suites by
 * preference; weak ciphers (NULL, DES, RC4) rank under 300.
 */
final class CipherSuite implements Comparable<CipherSuite>
{
    /**
     * The key exchange of a cipher suite.
     */
    enum KeyExchange
    {
        /**
         * The first argument is the registry spelling that add puts into suite names; isEC is true
         * only for the elliptic curve exchanges.
         */
        K_NULL("NULL", false),
        K_RSA("RSA", false),
        K_DHE_DSS("DHE_DSS", false),
        K_DHE_RSA("DHE_RSA", false),
        K_DH_ANON("DH_anon", false),
        K_ECDH_ECDSA("ECDH_ECDSA", true),
        K_ECDH_RSA("ECDH_RSA", true),
        K_ECDHE_ECDSA("ECDHE_ECDSA", true),
        K_ECDHE_RSA("ECDHE_RSA", true),
        K_ECDH_ANON("ECDH_anon", true);

        final String name;
        final boolean isEC;

        KeyExchange(String name, boolean isEC)
        {
            this.name = name;
            this.isEC = isEC;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    /**
     * The PRF of TLS 1.2; P_NONE before TLS 1.2.
     */
    enum PRF
    {
        /**
         * hashLength and blockSize are in bytes: SHA-256 gives a 32-byte output over 64-byte
         * blocks, SHA-384 a 48-byte output over 128-byte blocks.
         */
        P_NONE("NONE", 0, 0),
        P_SHA256("SHA-256", 32, 64),
        P_SHA384("SHA-384", 48, 128);

        private final String hashAlg;
        private final int hashLength;
        private final int blockSize;

        PRF(String hashAlg, int hashLength, int blockSize)
        {
            this.hashAlg = hashAlg;
            this.hashLength = hashLength;
            this.blockSize = blockSize;
        }

        String getPRFHashAlg()
        {
            return hashAlg;
        }

        int getPRFHashLength()
        {
            return hashLength;
        }

        int getPRFBlockSize()
        {
            return blockSize;
        }
    }

    /**
     * The bulk cipher of a cipher suite: its JCE transformation, the size of
     * its IV (the fixed part for GCM), and whether it is a block cipher in
     * CBC mode.
     */
    static final class Spec
    {
        /**
         * name is the part that add copies into suite names, for example AES_128_GCM; algorithm is
         * the JCE transformation, which is null only for NULL_SUITE.
         */
        final String name;
        final String algorithm;
        final int ivSize;
        final boolean reusable;
        /**
         * Every Spec built here gets true, so filtering happens through the suite's own enabled
         * flag and isAvailable instead.
         */
        final boolean enabled;
        /**
         * A weak cipher makes add draw from weakPriority, which puts the suite below every strong
         * one.
         */
        final boolean weak;

        Spec(String name, String algorithm, int ivSize, boolean reusable, boolean weak)
        {
            this.name = name;
            this.algorithm = algorithm;
            this.ivSize = ivSize;
            this.reusable = reusable;
            this.enabled = true;
            this.weak = weak;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    /**
     * isAvailable treats this Spec as always present without a JCE lookup, since it has no
     * transformation to probe.
     */
    static final Spec NULL_SUITE = new Spec("NULL", null, 0, false, true);
    static final Spec B_RC4_128 = new Spec("RC4_128", "RC4", 0, false, true);
    static final Spec B_DES = new Spec("DES_CBC", "DES/CBC/NoPadding", 8, true, true);
    static final Spec B_3DES = new Spec("3DES_EDE_CBC", "DESede/CBC/NoPadding", 8, true, false);
    static final Spec B_AES_128 = new Spec("AES_128_CBC", "AES/CBC/NoPadding", 16, true, false);
    static final Spec B_AES_256 = new Spec("AES_256_CBC", "AES/CBC/NoPadding", 16, true, false);
    /**
     * ivSize 4 is the fixed part of the GCM nonce, and reusable is false as for RC4 and NULL.
     */
    static final Spec B_AES_128_GCM = new Spec("AES_128_GCM", "AES/GCM/NoPadding", 4, false, false);
    static final Spec B_AES_256_GCM = new Spec("AES_256_GCM", "AES/GCM/NoPadding", 4, false, false);

    /**
     * The wire id, high byte first, to suite, for example 0xC02F to
     * TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256.
     */
    private static final Map<Integer, CipherSuite> byId = new HashMap<Integer, CipherSuite>();
    /**
     * This is a LinkedHashMap, so allSuites iterates in insertion order, which is the order of the
     * static block and hence most preferred first.
     */
    private static final Map<String, CipherSuite> byName = new LinkedHashMap<String, CipherSuite>();
    /**
     * Caches per Spec whether its transformation was found, and is guarded by synchronizing on
     * itself in isAvailable.
     */
    private static final Map<Spec, Boolean> available = new HashMap<Spec, Boolean>();
    /**
     * Both counters count down and must be declared before the static block so that they already
     * hold 600 and 299 when add runs. The 59 strong suites take 600 down to 542, and the 21 weak
     * ones take 299 down to 279.
     */
    private static int strongPriority = 600;
    private static int weakPriority = 299;

    final String name;
    final int id;
    final KeyExchange keyExchange;
    final Spec cipher;
    // MD5, SHA, SHA256 or SHA384; NULL for no MAC; the PRF hash for GCM
    final String macAlg;
    final PRF prfAlg;
    final boolean enabled;
    final int priority;

    private CipherSuite(String name, int id, KeyExchange keyExchange, Spec cipher, String macAlg,
            boolean enabled, int priority)
    {
        this.name = name;
        this.id = id;
        this.keyExchange = keyExchange;
        this.cipher = cipher;
        this.macAlg = macAlg;
        // Only a SHA384 MAC selects P_SHA384; every other suite, including the SSLv3-era ones,
        // gets P_SHA256, and P_NONE is never assigned here.
        this.prfAlg = "SHA384".equals(macAlg) ? PRF.P_SHA384 : PRF.P_SHA256;
        this.enabled = enabled;
        this.priority = priority;
    }

    /**
     * Registers one suite under both its id and its name; a repeated id or name replaces the
     * earlier entry.
     */
    private static void add(int id, KeyExchange keyExchange, Spec cipher, String macAlg)
    {
        // For example, K_ECDHE_RSA, B_AES_128_GCM and "SHA256" give
        // "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", and the id 0x0000 row gives
        // "TLS_NULL_WITH_NULL_NULL".
        String name = "TLS_" + keyExchange.name + "_WITH_" + cipher.name + "_" + macAlg;
        // The post-decrement gives the current value and then lowers it, so the first strong
        // suite, 0xC02C, gets 600 and the next 599.
        int priority = cipher.weak ? weakPriority-- : strongPriority--;
        // Only id 0 is disabled, which keeps the pre-handshake placeholder out of isAvailable and
        // isSupported.
        CipherSuite suite = new CipherSuite(name, id, keyExchange, cipher, macAlg, id != 0, priority);
        byId.put(id, suite);
        byName.put(name, suite);
    }

    // a key exchange with the AES_256, AES_128 and 3DES suites of RFC 4492
    private static void addEC(int firstId, KeyExchange keyExchange)
    {
        // The ids go downward from firstId + 4: for example, firstId 0xC006 registers 0xC00A
        // (AES_256), 0xC009 (AES_128) and 0xC008 (3DES). The call order also sets their
        // priorities.
        add(firstId + 4, keyExchange, B_AES_256, "SHA");
        add(firstId + 3, keyExchange, B_AES_128, "SHA");
        add(firstId + 2, keyExchange, B_3DES, "SHA");
    }

    /**
     * The order of the calls is the order of preference, because each add takes the next lower
     * priority; reordering lines changes the negotiation order and the order of allSuites.
     */
    static
    {
        // strong suites, most preferred first
        add(0xC02C, KeyExchange.K_ECDHE_ECDSA, B_AES_256_GCM, "SHA384");
        add(0xC02B, KeyExchange.K_ECDHE_ECDSA, B_AES_128_GCM, "SHA256");
        add(0xC030, KeyExchange.K_ECDHE_RSA, B_AES_256_GCM, "SHA384");
        add(0xC02F, KeyExchange.K_ECDHE_RSA, B_AES_128_GCM, "SHA256");
        add(0xC024, KeyExchange.K_ECDHE_ECDSA, B_AES_256, "SHA384");
        add(0xC023, KeyExchange.K_ECDHE_ECDSA, B_AES_128, "SHA256");
        add(0xC028, KeyExchange.K_ECDHE_RSA, B_AES_256, "SHA384");
        add(0xC027, KeyExchange.K_ECDHE_RSA, B_AES_128, "SHA256");
        addEC(0xC006, KeyExchange.K_ECDHE_ECDSA);
        addEC(0xC010, KeyExchange.K_ECDHE_RSA);
        add(0x009D, KeyExchange.K_RSA, B_AES_256_GCM, "SHA384");
        add(0x009C, KeyExchange.K_RSA, B_AES_128_GCM, "SHA256");
        add(0x003D, KeyExchange.K_RSA, B_AES_256, "SHA256");
        add(0x003C, KeyExchange.K_RSA, B_AES_128, "SHA256");
        add(0x0035, KeyExchange.K_RSA, B_AES_256, "SHA");
        add(0x002F, KeyExchange.K_RSA, B_AES_128, "SHA");
        add(0x000A, KeyExchange.K_RSA, B_3DES, "SHA");
        add(0xC02E, KeyExchange.K_ECDH_ECDSA, B_AES_256_GCM, "SHA384");
        add(0xC02D, KeyExchange.K_ECDH_ECDSA, B_AES_128_GCM, "SHA256");
        add(0xC032, KeyExchange.K_ECDH_RSA, B_AES_256_GCM, "SHA384");
        add(0xC031, KeyExchange.K_ECDH_RSA, B_AES_128_GCM, "SHA256");
        add(0xC026, KeyExchange.K_ECDH_ECDSA, B_AES_256, "SHA384");
        add(0xC025, KeyExchange.K_ECDH_ECDSA, B_AES_128, "SHA256");
        add(0xC02A, KeyExchange.K_ECDH_RSA, B_AES_256, "SHA384");
        add(0xC029, KeyExchange.K_ECDH_RSA, B_AES_128, "SHA256");
        addEC(0xC001, KeyExchange.K_ECDH_ECDSA);
        addEC(0xC00B, KeyExchange.K_ECDH_RSA);
        add(0x009F, KeyExchange.K_DHE_RSA, B_AES_256_GCM, "SHA384");
        add(0x009E, KeyExchange.K_DHE_RSA, B_AES_128_GCM, "SHA256");
        add(0x00A3, KeyExchange.K_DHE_DSS, B_AES_256_GCM, "SHA384");
        add(0x00A2, KeyExchange.K_DHE_DSS, B_AES_128_GCM, "SHA256");
        add(0x006B, KeyExchange.K_DHE_RSA, B_AES_256, "SHA256");
        add(0x0067, KeyExchange.K_DHE_RSA, B_AES_128, "SHA256");
        add(0x006A, KeyExchange.K_DHE_DSS, B_AES_256, "SHA256");
        add(0x0040, KeyExchange.K_DHE_DSS, B_AES_128, "SHA256");
        add(0x0039, KeyExchange.K_DHE_RSA, B_AES_256, "SHA");
        add(0x0033, KeyExchange.K_DHE_RSA, B_AES_128, "SHA");
        add(0x0038, KeyExchange.K_DHE_DSS, B_AES_256, "SHA");
        add(0x0032, KeyExchange.K_DHE_DSS, B_AES_128, "SHA");
        add(0x0016, KeyExchange.K_DHE_RSA, B_3DES, "SHA");
        add(0x0013, KeyExchange.K_DHE_DSS, B_3DES, "SHA");
        add(0x00A7, KeyExchange.K_DH_ANON, B_AES_256_GCM, "SHA384");
        add(0x00A6, KeyExchange.K_DH_ANON, B_AES_128_GCM, "SHA256");
        add(0x006D, KeyExchange.K_DH_ANON, B_AES_256, "SHA256");
        add(0x006C, KeyExchange.K_DH_ANON, B_AES_128, "SHA256");
        add(0x003A, KeyExchange.K_DH_ANON, B_AES_256, "SHA");
        add(0x0034, KeyExchange.K_DH_ANON, B_AES_128, "SHA");
        add(0x001B, KeyExchange.K_DH_ANON, B_3DES, "SHA");
        addEC(0xC015, KeyExchange.K_ECDH_ANON);
        // weak suites, most preferred first
        add(0x0005, KeyExchange.K_RSA, B_RC4_128, "SHA");
        add(0x0004, KeyExchange.K_RSA, B_RC4_128, "MD5");
        add(0xC007, KeyExchange.K_ECDHE_ECDSA, B_RC4_128, "SHA");
        add(0xC011, KeyExchange.K_ECDHE_RSA, B_RC4_128, "SHA");
        add(0xC002, KeyExchange.K_ECDH_ECDSA, B_RC4_128, "SHA");
        add(0xC00C, KeyExchange.K_ECDH_RSA, B_RC4_128, "SHA");
        add(0x0009, KeyExchange.K_RSA, B_DES, "SHA");
        add(0x0015, KeyExchange.K_DHE_RSA, B_DES, "SHA");
        add(0x0012, KeyExchange.K_DHE_DSS, B_DES, "SHA");
        add(0x0018, KeyExchange.K_DH_ANON, B_RC4_128, "MD5");
        add(0x001A, KeyExchange.K_DH_ANON, B_DES, "SHA");
        add(0xC016, KeyExchange.K_ECDH_ANON, B_RC4_128, "SHA");
        add(0xC006, KeyExchange.K_ECDHE_ECDSA, NULL_SUITE, "SHA");
        add(0xC010, KeyExchange.K_ECDHE_RSA, NULL_SUITE, "SHA");
        add(0x003B, KeyExchange.K_RSA, NULL_SUITE, "SHA256");
        add(0x0002, KeyExchange.K_RSA, NULL_SUITE, "SHA");
        add(0x0001, KeyExchange.K_RSA, NULL_SUITE, "MD5");
        add(0xC001, KeyExchange.K_ECDH_ECDSA, NULL_SUITE, "SHA");
        add(0xC00B, KeyExchange.K_ECDH_RSA, NULL_SUITE, "SHA");
        add(0xC015, KeyExchange.K_ECDH_ANON, NULL_SUITE, "SHA");
        // the suite of a connection before its first handshake; never negotiated
        add(0x0000, KeyExchange.K_NULL, NULL_SUITE, "NULL");
    }

    // whether the bulk cipher can be had from the JCE now
    boolean isAvailable()
    {
        // Disabled suites, meaning id 0 and the placeholders from valueOf, stop here before their
        // cipher is touched; a placeholder's cipher is null.
        if (!enabled)
        {
            return false;
        }
        if (cipher == NULL_SUITE)
        {
            return true;
        }
        // The map is a plain HashMap, so the lookup and the store happen under one lock;
        // concurrent first calls then probe a cipher once and do not corrupt the map.
        synchronized (available)
        {
            Boolean result = available.get(cipher);
            if (result == null)
            {
                try
                {
                    // The Cipher instance is discarded: only whether getCipher throws matters.
                    // CryptoFactory turns padding failures into NoSuchAlgorithmException as well,
                    // so this one catch covers them.
                    CryptoFactory.getCipher(cipher.algorithm);
                    result = Boolean.TRUE;
                }
                catch (NoSuchAlgorithmException e)
                {
                    result = Boolean.FALSE;
                }
                available.put(cipher, result);
            }
            return result;
        }
    }

    // whether the settings in force (ProtocolConstants) allow the suite
    static boolean isSupported(CipherSuite suite)
    {
        if (!suite.enabled)
        {
            return false;
        }
        // In restricted mode this drops every weak suite (priority 299 down to 279) along with any
        // placeholder at priority 0.
        if (ProtocolConstants.isRestricted() && suite.priority < 300)
        {
            return false;
        }
        // the GCM and the SHA-256 and SHA-384 suites came with TLS 1.2
        boolean tls12Only = suite.name.endsWith("SHA256") || suite.name.endsWith("SHA384");
        // For example, TLS_RSA_WITH_AES_128_GCM_SHA256 and TLS_RSA_WITH_NULL_SHA256 are refused
        // when only TLS 1.0 is allowed, while the ..._SHA suites pass.
        return !(tls12Only && ProtocolConstants.isTls10Only());
    }

    static CipherSuite forName(String name)
    {
        // A null name is turned into an IllegalArgumentException rather than a map lookup on null.
        CipherSuite suite = name == null ? null : byName.get(name);
        if (suite == null)
        {
            throw new IllegalArgumentException("Unsupported cipher suite: " + name);
        }
        return suite;
    }

    static CipherSuite valueOf(int id1, int id2)
    {
        // Masking makes negative bytes unsigned: for example, id1 0xC0 (-64 as a byte) and id2
        // 0x2F give 0xC02F.
        int id = ((id1 & 0xFF) << 8) | (id2 & 0xFF);
        CipherSuite suite = byId.get(id);
        if (suite == null)
        {
            String name = String.format("Unknown 0x%02X:0x%02X", id1 & 0xFF, id2 & 0xFF);
            // Unknown ids are not registered, so every call builds a new disabled suite with
            // priority 0 and a null cipher and MAC; equal ids then give distinct objects.
            suite = new CipherSuite(name, id, KeyExchange.K_NULL, null, null, false, 0);
        }
        return suite;
    }

    /**
     * The bytes widen to int with sign extension, which valueOf's masking undoes.
     */
    static CipherSuite forId(byte id1, byte id2)
    {
        return valueOf(id1, id2);
    }

    static Collection<CipherSuite> allSuites()
    {
        // This is a read-only view of the live map, not a snapshot.
        return Collections.unmodifiableCollection(byName.values());
    }

    // the more preferred suite first
    @Override
    public int compareTo(CipherSuite other)
    {
        // Higher priority sorts first. Priorities lie between 0 and 600, so the subtraction cannot
        // overflow; for example, other at 599 against this at 600 gives -1, so this comes first.
        return other.priority - priority;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
