/*
 * Wraps one java.security.Signature obtained by algorithm name and passes each init, update, sign
 * and verify call through to it. The usual Signature order applies: initSign or initVerify first,
 * then update or setHashes, then sign or verify. setHashes feeds finished MD5 and SHA digest
 * values instead of raw data.
 */
package com.ibm.jsse2;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

/**
 * A java.security.Signature by name, for the handshake signatures.
 */
final class SignatureWrapper
{
    private final Signature signature;

    SignatureWrapper(String algorithm) throws NoSuchAlgorithmException
    {
        this.signature = Signature.getInstance(algorithm);
    }

    SignatureWrapper(String algorithm, ProtocolVersion protocolVersion) throws NoSuchAlgorithmException
    {
        this(algorithm);
    }

    void initSign(PrivateKey key, SecureRandom random) throws InvalidKeyException
    {
        // A null random falls back to the one-argument initSign instead of passing null on.
        if (random == null)
        {
            signature.initSign(key);
        }
        else
        {
            signature.initSign(key, random);
        }
    }

    void initSign(PrivateKey key) throws InvalidKeyException
    {
        signature.initSign(key);
    }

    void initVerify(PublicKey key) throws InvalidKeyException
    {
        signature.initVerify(key);
    }

    void update(byte[] data) throws SignatureException
    {
        signature.update(data);
    }

    void update(byte b) throws SignatureException
    {
        signature.update(b);
    }

    byte[] sign() throws SignatureException
    {
        return signature.sign();
    }

    boolean verify(byte[] signatureBytes) throws SignatureException
    {
        return signature.verify(signatureBytes);
    }

    // the two running digests' values become the data signed, MD5 first
    void setHashes(MessageDigest md5, MessageDigest sha) throws SignatureException
    {
        // The MD5 value is fed before the SHA value, and digest() resets both running digests.
        signature.update(md5.digest());
        signature.update(sha.digest());
    }
}
