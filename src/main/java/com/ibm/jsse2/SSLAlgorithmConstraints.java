/*
 * Combines an optional caller's AlgorithmConstraints with names read once from the
 * jdk.tls.disabledAlgorithms security property. Each permits overload first asks the caller's
 * constraints, if any are given. It then refuses an algorithm when any part that partsOf produces
 * is in the disabled set, comparing names in upper case. For a cipher suite name, the parts
 * include its key exchange pieces, its cipher and, outside GCM, its MAC, so one disabled name can
 * refuse many suites.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.Security;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The algorithm constraints of the TLS layer: what the security property
 * jdk.tls.disabledAlgorithms disables by name, and what the constraints
 * handed in refuse. A cipher suite is refused when one of its parts is:
 * its key exchange, its cipher or its MAC.
 */
final class SSLAlgorithmConstraints implements AlgorithmConstraints
{
    private final AlgorithmConstraints userConstraints;
    private final Set<String> disabled = new HashSet<String>();

    SSLAlgorithmConstraints(AlgorithmConstraints userConstraints)
    {
        this.userConstraints = userConstraints;
        String property = Security.getProperty("jdk.tls.disabledAlgorithms");
        if (property == null)
        {
            return;
        }
        for (String entry : property.split(","))
        {
            String[] words = entry.trim().split("\\s+");
            // Only one-word entries are kept: an entry with further words, such as a key size
            // limit, is skipped, and empty entries from stray commas are dropped.
            if (words.length == 1 && !words[0].isEmpty())
            {
                // Names are upper-cased with the English locale so that matching does not depend
                // on the default locale; "rc4" and "RC4" both become "RC4".
                disabled.add(words[0].toUpperCase(Locale.ENGLISH));
            }
        }
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters)
    {
        if (userConstraints != null && !userConstraints.permits(primitives, algorithm, parameters))
        {
            return false;
        }
        return !isDisabled(algorithm);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key)
    {
        if (userConstraints != null && !userConstraints.permits(primitives, key))
        {
            return false;
        }
        // The key's own algorithm name, such as RSA or EC, is checked against the same set.
        return !isDisabled(key.getAlgorithm());
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
            AlgorithmParameters parameters)
    {
        if (userConstraints != null && !userConstraints.permits(primitives, algorithm, key, parameters))
        {
            return false;
        }
        // Both the algorithm named and the key's own algorithm must pass.
        return !isDisabled(algorithm) && !isDisabled(key.getAlgorithm());
    }

    private boolean isDisabled(String algorithm)
    {
        for (String part : partsOf(algorithm))
        {
            if (disabled.contains(part.toUpperCase(Locale.ENGLISH)))
            {
                return true;
            }
        }
        return false;
    }

    // a name, and for a cipher suite its key exchange, cipher and MAC
    private static Set<String> partsOf(String algorithm)
    {
        Set<String> parts = new HashSet<String>();
        parts.add(algorithm);
        CipherSuite suite;
        // forName throws for a name that is not a cipher suite, and such a name is checked only as
        // itself.
        try
        {
            suite = CipherSuite.forName(algorithm);
        }
        catch (IllegalArgumentException e)
        {
            return parts;
        }
        parts.add(suite.keyExchange.name);
        // Key exchange names are also split on underscores, so a key exchange named ECDHE_RSA also
        // adds ECDHE and RSA.
        parts.addAll(Arrays.asList(suite.keyExchange.name.split("_")));
        parts.add(suite.cipher.name);
        // The first underscore-separated token of the cipher is added too, so a cipher named
        // AES_128_CBC also yields AES.
        parts.add(suite.cipher.name.split("_")[0]);
        // GCM ciphers get no separate MAC part, and a MAC named SHA is checked as SHA1.
        if (!suite.cipher.name.endsWith("GCM"))
        {
            parts.add(suite.macAlg.equals("SHA") ? "SHA1" : suite.macAlg);
        }
        return parts;
    }
}
