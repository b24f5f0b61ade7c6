package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Helper methods to get a key's length (size in bits) and to check
 * Diffie-Hellman public keys.
 */
public final class KeyUtil {

    //--------------------------------------------------------------
    /**
     * Get the key's length (size in bits).
     *
     * @return the length in bits, or -1 if it cannot be determined
     */
    public static final int getKeySize(final Key key) {
        
        int lengthInBits = -1;
        
        // If the key can report its own length, use that.
        if (key instanceof KeySizeProvider) {
            try {
                lengthInBits = ((KeySizeProvider)key).getKeySize();
            }
            catch (final UnsupportedOperationException ex) {
                // Fall back to the checks below.
            }
            if (lengthInBits >= 0) return lengthInBits;
        }

        if (key instanceof SecretKey) {
        	final SecretKey secretKey = (SecretKey)key;
        	final String format = secretKey.getFormat();
        	if (messages[5].equals(format)) {
        		if (secretKey.getEncoded() != null) {
        			// Convert from byte count to bit count.
        			lengthInBits = secretKey.getEncoded().length * 8;
        		}
        	}
        } else {
        
	        if (key instanceof RSAKey) {
	        	try {
	        		lengthInBits = ((RSAKey)key).getModulus().bitLength();
	        	}
	        	catch (final UnsupportedOperationException ex) {
	        		// The modulus is not available; the length stays unknown.
	        	}
	        } else if (key instanceof ECKey) {
                final BigInteger order = ((ECKey)key).getParams().getOrder();
                lengthInBits = order.bitLength();
	        } else if (key instanceof DSAKey) {
	        	final BigInteger p = ((DSAKey)key).getParams().getP();
	        	lengthInBits = p.bitLength();
	        } else if (key instanceof DHKey) {
	        	final BigInteger p = ((DHKey)key).getParams().getP();
	        	lengthInBits = p.bitLength();
	        }
        
	        // If we can't do better we may have a value of -1.
        }
            	
        return lengthInBits;
    }

    //--------------------------------------------------------------
    /** 
     * Check a {@code Key} object.
     * 
     * @param key the key to check
     * 
     * @throws NullPointerException if {@code key} is null
     * @throws InvalidKeyException the key is invalid in some way
     */
    public static final void checkKey(final Key key) throws InvalidKeyException {

        if (key == null) {
            throw new NullPointerException(messages[0]);
        }
        
        // Only Diffie-Hellman public keys are checked.
        if (key instanceof DHPublicKey) checkDhPublicKey((DHPublicKey)key);
    }

    //--------------------------------------------------------------
    /** 
     * Check a {@code KeySpec} object.
     * 
     * @param keySpec the {@link KeySpec} object to check
     * 
     * @throws NullPointerException if {@code keySpec} is null
     * @throws InvalidKeyException the key is invalid in some way
     */
    public static final void checkKeySpec(final KeySpec keySpec) throws InvalidKeyException {

        if (keySpec == null) {
            throw new NullPointerException(messages[1]);
        }
        // Only Diffie-Hellman public key specs are checked.
        if (keySpec instanceof DHPublicKeySpec) checkDhPublicKeySpec((DHPublicKeySpec)keySpec);
    }

    //------------------------------------------------------------------------------------
    private static void checkDhPublicKey(final DHPublicKey dhKey) throws InvalidKeyException {
        
        final DHParameterSpec dhParams = dhKey.getParams();
        checkDhParameters(dhParams.getP(), dhParams.getG(), dhKey.getY());
    }
    
    //------------------------------------------------------------------------------------
    private static void checkDhPublicKeySpec(final DHPublicKeySpec keySpec) throws InvalidKeyException {
        
        checkDhParameters(keySpec.getP(), keySpec.getG(), keySpec.getY());
    }
    
    //------------------------------------------------------------------------------------
    private static void checkDhParameters(
            final BigInteger p,
            final BigInteger g,
            final BigInteger y) throws InvalidKeyException {
        
        final BigInteger ONE_LESS_THAN_P = p.subtract(BigInteger.ONE);
    
        // Reject y <= 1 and y >= p - 1.
        if (y.compareTo(BigInteger.ONE) <= 0)   throw new InvalidKeyException(messages[4]);
        if (y.compareTo(ONE_LESS_THAN_P) >= 0)  throw new InvalidKeyException(messages[2]);
        // Reject y that divides p.
        final BigInteger r = p.remainder(y);
        if (r.equals(BigInteger.ZERO))          throw new InvalidKeyException(messages[3]);
    }

    //-----------------------------------------------------------------------------------------------
    private KeyUtil() { // Non-instantiable.
    }

    // XOR-decodes an encoded string with a repeating five-value key.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 57;
                    break;
                case 1:
                    mask = 14;
                    break;
                case 2:
                    mask = 31;
                    break;
                case 3:
                    mask = 105;
                    break;
                default:
                    mask = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars);
    }

    private static final String[] messages;
    static {
        final String C00 = "";
        final String C01 = "";
        final String C02 = "";
        final String C03 = "";
        final String C04 = "";
        final String C05 = "";
        final String[] console = new String[] {
            C00, C01, C02, C03, C04, C05
        };
        for (int i = 0; i < console.length; i++) {
            console[i] = decode(console[i]).intern();
        }
        messages = console;
    }
}
