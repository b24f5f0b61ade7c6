/*
 * Generates one Diffie-Hellman key pair at construction from the given group and random source,
 * and exposes the public parts of that pair: the prime, the generator and the public value.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * The server's ephemeral Diffie-Hellman key pair, generated for the given
 * group parameters.
 */
final class DHParameters
{
    private final KeyPair keyPair;

    DHParameters(DHParameterSpec group, SecureRandom random) throws GeneralSecurityException
    {
        KeyPairGenerator generator = CryptoFactory.getKeyPairGenerator("DH");
        generator.initialize(group, random);
        this.keyPair = generator.generateKeyPair();
    }

    BigInteger getModulus()
    {
        // The cast holds because the pair comes from a "DH" KeyPairGenerator; p is read back from
        // the key's own parameters rather than kept from the constructor argument.
        return ((DHPublicKey)keyPair.getPublic()).getParams().getP();
    }

    BigInteger getBase()
    {
        return ((DHPublicKey)keyPair.getPublic()).getParams().getG();
    }

    BigInteger getPublicValue()
    {
        return ((DHPublicKey)keyPair.getPublic()).getY();
    }
}
