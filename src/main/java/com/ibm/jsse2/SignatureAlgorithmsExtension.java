/*
 * Encodes the hash and signature pairs into the data of extension type 13 at construction. The
 * data is a two-byte length of the list, then one hash byte and one signature byte for each pair,
 * in the collection's iteration order.
 */
package com.ibm.jsse2;

import java.util.Collection;

/**
 * The signature_algorithms extension (RFC 5246 7.4.1.4.1): the hash and
 * signature pairs a peer accepts, most preferred first.
 */
final class SignatureAlgorithmsExtension extends HelloExtension
{
    private final Collection<HashAndSignature> algorithms;

    SignatureAlgorithmsExtension(Collection<HashAndSignature> algorithms)
    {
        // The array is sized from sizeInRecord for each pair plus the two length bytes, while the
        // loop below writes two bytes per pair.
        super(13, new byte[2 + HashAndSignature.sizeInRecord() * algorithms.size()]);
        this.algorithms = algorithms;
        // The length field counts only the pairs, not its own two bytes.
        int length = data.length - 2;
        data[0] = (byte)(length >> 8);
        data[1] = (byte)length;
        int i = 2;
        for (HashAndSignature algorithm : algorithms)
        {
            data[i++] = (byte)algorithm.getHashValue();
            data[i++] = (byte)algorithm.getSignatureValue();
        }
    }

    @Override
    public String toString()
    {
        StringBuilder s = new StringBuilder("Extension signature_algorithms, signature_algorithms: ");
        for (HashAndSignature algorithm : algorithms)
        {
            s.append(algorithm.getAlgorithmName()).append(' ');
        }
        return s.toString().trim();
    }
}
