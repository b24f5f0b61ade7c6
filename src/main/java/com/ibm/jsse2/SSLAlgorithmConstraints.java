package com.ibm.jsse2;

import com.ibm.jsse2.util.KeyUtil;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The algorithm constraints of the TLS layer: what the security property
 * jdk.tls.disabledAlgorithms disables (an algorithm by name, or a key size),
 * and what the constraints handed in refuse. A cipher suite is refused when
 * one of its parts is: its key exchange, its cipher or its MAC.
 */
final class SSLAlgorithmConstraints implements AlgorithmConstraints
{
    private final AlgorithmConstraints userConstraints;
    private final Set<String> disabled = new HashSet<String>();
    // {algorithm, "keySize", operator, size}
    private final List<String[]> keySizeLimits = new ArrayList<String[]>();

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
            if (words.length == 1 && !words[0].isEmpty())
            {
                disabled.add(words[0].toUpperCase(Locale.ENGLISH));
            }
            else if (words.length == 4 && words[1].equals("keySize"))
            {
                keySizeLimits.add(words);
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
        return !isDisabled(key.getAlgorithm()) && permitsKeySize(key);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
            AlgorithmParameters parameters)
    {
        if (userConstraints != null && !userConstraints.permits(primitives, algorithm, key, parameters))
        {
            return false;
        }
        return !isDisabled(algorithm) && !isDisabled(key.getAlgorithm()) && permitsKeySize(key);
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

    // a cipher suite's key exchange, cipher and MAC, or the parts of a name such as SHA256withRSA
    private static Set<String> partsOf(String algorithm)
    {
        Set<String> parts = new HashSet<String>();
        parts.add(algorithm);
        CipherSuite suite;
        try
        {
            suite = CipherSuite.forName(algorithm);
        }
        catch (IllegalArgumentException e)
        {
            parts.addAll(Arrays.asList(algorithm.split("with|and|/")));
            return parts;
        }
        parts.add(suite.keyExchange.name);
        parts.addAll(Arrays.asList(suite.keyExchange.name.split("_")));
        parts.add(suite.cipher.name);
        parts.add(suite.cipher.name.split("_")[0]);
        if (!suite.cipher.name.endsWith("GCM"))
        {
            parts.add(suite.macAlg.equals("SHA") ? "SHA1" : suite.macAlg);
        }
        return parts;
    }

    private boolean permitsKeySize(Key key)
    {
        String algorithm = key.getAlgorithm().equals("DiffieHellman") ? "DH" : key.getAlgorithm();
        for (String[] limit : keySizeLimits)
        {
            if (!limit[0].equalsIgnoreCase(algorithm))
            {
                continue;
            }
            int size = KeyUtil.getKeySize(key);
            int bound = Integer.parseInt(limit[3]);
            boolean refused;
            switch (limit[2])
            {
                case "<":
                    refused = size < bound;
                    break;
                case "<=":
                    refused = size <= bound;
                    break;
                case ">":
                    refused = size > bound;
                    break;
                case ">=":
                    refused = size >= bound;
                    break;
                case "==":
                    refused = size == bound;
                    break;
                default:
                    refused = size != bound;
                    break;
            }
            if (refused)
            {
                return false;
            }
        }
        return true;
    }
}
