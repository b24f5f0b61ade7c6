package com.ibm.jsse2;

/**
 * A TLS 1.2 SignatureAndHashAlgorithm (RFC 5246 7.4.1.4.1): a hash and a
 * signature algorithm, each by its registry value.
 */
final class HashAndSignature
{
    private static final String[] HASHES = { "NONE", "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" };
    private static final String[] SIGNATURES = { "anonymous", "RSA", "DSA", "ECDSA" };

    private final int hash;
    private final int signature;

    private HashAndSignature(int hash, int signature)
    {
        this.hash = hash;
        this.signature = signature;
    }

    // sequence: the place in the list the pair was received in, which two equal pairs may differ in
    static HashAndSignature valueOf(int hash, int signature, int sequence)
    {
        return new HashAndSignature(hash & 0xFF, signature & 0xFF);
    }

    static int sizeInRecord()
    {
        return 2;
    }

    int getHashValue()
    {
        return hash;
    }

    int getSignatureValue()
    {
        return signature;
    }

    // the JCE signature name, such as SHA256withRSA
    String getAlgorithmName()
    {
        if (hash < HASHES.length && signature < SIGNATURES.length)
        {
            return HASHES[hash] + "with" + SIGNATURES[signature];
        }
        return "Unknown (hash:0x" + Integer.toHexString(hash) + ", signature:0x"
                + Integer.toHexString(signature) + ")";
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof HashAndSignature && ((HashAndSignature)other).hash == hash
                && ((HashAndSignature)other).signature == signature;
    }

    @Override
    public int hashCode()
    {
        return hash << 8 | signature;
    }
}
