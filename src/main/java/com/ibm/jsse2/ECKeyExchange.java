/*
 * Performs elliptic-curve key agreement for one side of a handshake using a single EC key pair,
 * either supplied or freshly generated on a named curve. The peer's public point arrives as
 * encoded bytes. deriveSecret decodes it on this pair's own curve parameters and passes the
 * rebuilt key to computeSecret, which runs a KeyAgreement and returns the shared SecretKey.
 * checkPoint decodes a point the same way and asks an AlgorithmConstraints whether the resulting
 * key is permitted. Failures in generation and agreement surface as RuntimeException, while
 * checkPoint reports its failures as SSLHandshakeException.
 */
package com.ibm.jsse2;

import com.ibm.jsse2.util.KeyUtil;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.util.EnumSet;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLHandshakeException;

final class ECKeyExchange
{
    private PrivateKey privateKey;
    /**
     * Also supplies the curve parameters used to decode peer points, so deriveSecret and
     * checkPoint need it to be set.
     */
    private ECPublicKey publicKey;
    private static final Debug debug;
    private static final String[] strings;
    
    /**
     * The cast makes a non-EC public key fail here with ClassCastException. The two keys are
     * stored without checking that they form a pair.
     */
    ECKeyExchange(final PrivateKey privateKey, final PublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = (ECPublicKey)publicKey;
    }
    
    /**
     * NamedCurveUtil turns the curve id into the generation parameters. A GeneralSecurityException
     * from the factory, initialization or generation is rethrown as a RuntimeException.
     */
    ECKeyExchange(final int curveId, final SecureRandom secureRandom) {
        try {
            final KeyPairGenerator generator = CryptoFactory.getKeyPairGenerator(ECKeyExchange.strings[4]);
            generator.initialize(NamedCurveUtil.getGenParameterSpec(curveId), secureRandom);
            if (ECKeyExchange.debug != null && Debug.isOn(ECKeyExchange.strings[3])) {
                System.out.println(ECKeyExchange.strings[5] + generator.getProvider());
            }
            final KeyPair keyPair = generator.generateKeyPair();
            this.privateKey = keyPair.getPrivate();
            this.publicKey = (ECPublicKey)keyPair.getPublic();
        }
        catch (GeneralSecurityException ex) {
            throw new RuntimeException(ECKeyExchange.strings[6], ex);
        }
    }
    
    /**
     * The given parameters are matched to a curve index and then to a curve name, and the key is
     * generated from that name. The result is therefore on the named curve that NamedCurveUtil
     * associates with these parameters.
     */
    ECKeyExchange(final ECParameterSpec ecParameterSpec, final SecureRandom secureRandom) {
        try {
            final KeyPairGenerator generator = CryptoFactory.getKeyPairGenerator(ECKeyExchange.strings[17]);
            generator.initialize(new ECGenParameterSpec(NamedCurveUtil.getCurveName(NamedCurveUtil.getCurveIndex(ecParameterSpec))), secureRandom);
            if (ECKeyExchange.debug != null && Debug.isOn(ECKeyExchange.strings[16])) {
                System.out.println(ECKeyExchange.strings[19] + generator.getProvider());
            }
            final KeyPair keyPair = generator.generateKeyPair();
            this.privateKey = keyPair.getPrivate();
            this.publicKey = (ECPublicKey)keyPair.getPublic();
        }
        catch (GeneralSecurityException ex) {
            throw new RuntimeException(ECKeyExchange.strings[18], ex);
        }
    }
    
    PublicKey getPublicKey() {
        return this.publicKey;
    }
    
    /**
     * Initializes agreement with this object's private key and runs a single final phase with the
     * peer key. It then derives the secret under the algorithm name in the table. A
     * GeneralSecurityException becomes a RuntimeException, not the declared SSLHandshakeException.
     */
    SecretKey computeSecret(final PublicKey publicKey) throws SSLHandshakeException {
        try {
            final KeyAgreement agreement = CryptoFactory.getKeyAgreement(ECKeyExchange.strings[13]);
            agreement.init(this.privateKey);
            if (ECKeyExchange.debug != null && Debug.isOn(ECKeyExchange.strings[12])) {
                System.out.println(ECKeyExchange.strings[11] + agreement.getProvider());
            }
            final boolean strict = ProtocolConstants.isStrict();
            // The peer key is validated with KeyUtil.checkKey only in strict mode or when the
            // agreement provider's name matches the table entry; otherwise validation is left to
            // doPhase.
            if (strict || agreement.getProvider().getName().equals(ECKeyExchange.strings[10])) {
                KeyUtil.checkKey(publicKey);
            }
            agreement.doPhase(publicKey, true);
            return agreement.generateSecret(ECKeyExchange.strings[14]);
        }
        catch (GeneralSecurityException ex) {
            throw new RuntimeException(ECKeyExchange.strings[15], ex);
        }
    }
    
    /**
     * Decodes the peer's point on this key pair's curve and builds an ECPublicKey from it. The
     * secret then comes from computeSecret. Key-factory errors and point-decoding IOExceptions are
     * wrapped in RuntimeExceptions with different messages.
     */
    SecretKey deriveSecret(final byte[] encodedPoint) throws SSLHandshakeException {
        try {
            final ECParameterSpec params = this.publicKey.getParams();
            return this.computeSecret(CryptoFactory.getKeyFactory(ECKeyExchange.strings[9]).generatePublic(new ECPublicKeySpec(CryptoFactory.decodePoint(encodedPoint, params.getCurve()), params)));
        }
        catch (GeneralSecurityException ex) {
            throw new RuntimeException(ECKeyExchange.strings[8], ex);
        }
        catch (IOException ex2) {
            throw new RuntimeException(ECKeyExchange.strings[7], ex2);
        }
    }
    
    /**
     * Decodes the point the same way deriveSecret does, then checks only the key-agreement
     * permission.
     */
    void checkPoint(final AlgorithmConstraints algorithmConstraints, final byte[] encodedPoint) throws SSLHandshakeException {
        try {
            final ECParameterSpec params = this.publicKey.getParams();
            final ECPublicKeySpec ecPublicKeySpec = new ECPublicKeySpec(CryptoFactory.decodePoint(encodedPoint, params.getCurve()), params);
            if (!algorithmConstraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), (ECPublicKey)CryptoFactory.getKeyFactory(ECKeyExchange.strings[0]).generatePublic(ecPublicKeySpec))) {
                throw new SSLHandshakeException(ECKeyExchange.strings[2]);
            }
        }
        catch (GeneralSecurityException | IOException ex) {
            // SSLHandshakeException is itself an IOException, so a constraint rejection thrown in
            // the try block is also caught here. It is rethrown as a new SSLHandshakeException
            // with the rejection as its cause.
            throw (SSLHandshakeException)new SSLHandshakeException(ECKeyExchange.strings[1]).initCause(ex);
        }
    }
    
    // XOR-decodes a string constant
    private static String decode(final String s) {
        final char[] charArray = s.toCharArray();
        for (int length = charArray.length, i = 0; i < length; ++i) {
            int n4 = 0;
            // The XOR key is chosen from five values by character position modulo 5.
            switch (i % 5) {
                case 0: {
                    n4 = 21;
                    break;
                }
                case 1: {
                    n4 = 9;
                    break;
                }
                case 2: {
                    n4 = 3;
                    break;
                }
                case 3: {
                    n4 = 72;
                    break;
                }
                default: {
                    n4 = 63;
                    break;
                }
            }
            charArray[i] = (char)(n4 ^ charArray[i]);
        }
        return new String(charArray).intern();
    }
    
    static {
        strings = new String[20];
        ECKeyExchange.strings[0] = decode("");
        ECKeyExchange.strings[1] = decode("");
        ECKeyExchange.strings[2] = decode("");
        ECKeyExchange.strings[3] = decode("");
        ECKeyExchange.strings[4] = decode("");
        ECKeyExchange.strings[5] = decode("");
        ECKeyExchange.strings[6] = decode("");
        ECKeyExchange.strings[7] = decode("");
        ECKeyExchange.strings[8] = decode("");
        ECKeyExchange.strings[9] = decode("");
        ECKeyExchange.strings[10] = decode("");
        ECKeyExchange.strings[11] = decode("");
        ECKeyExchange.strings[12] = decode("");
        ECKeyExchange.strings[13] = decode("");
        ECKeyExchange.strings[14] = decode("");
        ECKeyExchange.strings[15] = decode("");
        ECKeyExchange.strings[16] = decode("");
        ECKeyExchange.strings[17] = decode("");
        ECKeyExchange.strings[18] = decode("");
        ECKeyExchange.strings[19] = decode("");
        // Debug output elsewhere in the class happens only when this instance is non-null and the
        // named category is switched on.
        debug = Debug.getInstance(decode(""));
    }
}
