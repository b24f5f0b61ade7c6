/*
 * Tests KeyUtil's key-size lookup and its Diffie-Hellman public value check. Sizes are read back
 * from freshly generated public keys of four algorithms and from an anonymous key that reports its
 * own size. The DH test reuses one generated key's p and g, expecting the values 1 and p - 1 to be
 * rejected and the key's real y to be accepted.
 */
package com.ibm.jsse2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHPublicKeySpec;

import org.junit.Test;

public class KeyUtilTest {

    /**
     * Generates a whole key pair with the default provider at the given size and keeps only the
     * public half.
     */
    private static Key publicKey(final String algorithm, final int size) throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(size);
        return generator.generateKeyPair().getPublic();
    }

    interface SizedKey extends Key, KeySizeProvider {
    }

    @Test
    public void keySizes() throws Exception {
        assertEquals(1024, KeyUtil.getKeySize(publicKey("RSA", 1024)));
        assertEquals(256, KeyUtil.getKeySize(publicKey("EC", 256)));
        assertEquals(1024, KeyUtil.getKeySize(publicKey("DSA", 1024)));
        assertEquals(2048, KeyUtil.getKeySize(publicKey("DH", 2048)));
        // Its algorithm "X" has no known size, so the expected 77 can only come from its
        // getKeySize().
        final SizedKey sized = new SizedKey() {
            public int getKeySize() { return 77; }
            public String getAlgorithm() { return "X"; }
            public String getFormat() { return null; }
            public byte[] getEncoded() { return null; }
        };
        assertEquals(77, KeyUtil.getKeySize(sized));
    }

    @Test
    public void dhPublicValues() throws Exception {
        final DHPublicKey key = (DHPublicKey) publicKey("DH", 2048);
        final BigInteger p = key.getParams().getP();
        final BigInteger g = key.getParams().getG();
        // y = 1 and y = p - 1 have order 1 and 2 modulo p, so a shared secret built on them could
        // take at most two values.
        assertThrows(InvalidKeyException.class,
            () -> KeyUtil.checkKeySpec(new DHPublicKeySpec(BigInteger.ONE, p, g)));
        assertThrows(InvalidKeyException.class,
            () -> KeyUtil.checkKeySpec(new DHPublicKeySpec(p.subtract(BigInteger.ONE), p, g)));
        // Passes only if no exception is thrown, since the method returns nothing to assert on.
        KeyUtil.checkKeySpec(new DHPublicKeySpec(key.getY(), p, g));
    }
}
