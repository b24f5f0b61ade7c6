/*
 * Gathers the JCE lookups the package uses: ciphers, key generators, key factories, key agreements
 * and random sources. It also converts between EC points and their byte encoding. The alternate
 * getters first get an instance the normal way, then hand it to alternate, which walks the
 * installed providers after that instance's provider; if no later provider offers the algorithm,
 * it returns the first instance. getCipher reports every lookup failure as
 * NoSuchAlgorithmException, so callers catch a single type.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;

/**
 * The one place the code gets its JCE objects. The alternate getters give
 * the same algorithm from the next provider that offers it after the one the
 * plain getter uses (that one when it is the only), for the callers' retry.
 */
final class CryptoFactory
{
    // a server's CertificateRequest lists no certificate types
    private static final boolean omitCertificateTypes = Boolean.getBoolean("jsse.omitCertificateTypes");

    /**
     * Lets the single provider loop in alternate serve both Cipher and KeyGenerator through
     * lambdas that may throw checked exceptions.
     */
    private interface Getter<T>
    {
        T get(Provider provider) throws GeneralSecurityException;
    }

    private CryptoFactory()
    {
    }

    static Cipher getCipher(String transformation) throws NoSuchAlgorithmException
    {
        try
        {
            return Cipher.getInstance(transformation);
        }
        catch (GeneralSecurityException e)
        {
            // Cipher.getInstance can also throw NoSuchPaddingException; wrapping it with initCause
            // keeps the detail while the caller catches only NoSuchAlgorithmException.
            throw (NoSuchAlgorithmException)new NoSuchAlgorithmException(transformation).initCause(e);
        }
    }

    static Cipher getAlternateCipher(String transformation) throws NoSuchAlgorithmException
    {
        Cipher first = getCipher(transformation);
        // If the default lookup fails, the exception propagates and no alternate is tried.
        return alternate(first, first.getProvider(), p -> Cipher.getInstance(transformation, p));
    }

    static KeyGenerator getKeyGenerator(String algorithm) throws NoSuchAlgorithmException
    {
        return KeyGenerator.getInstance(algorithm);
    }

    static KeyGenerator getAlternateKeyGenerator(String algorithm) throws NoSuchAlgorithmException
    {
        KeyGenerator first = getKeyGenerator(algorithm);
        return alternate(first, first.getProvider(), p -> KeyGenerator.getInstance(algorithm, p));
    }

    private static <T> T alternate(T first, Provider used, Getter<T> getter)
    {
        Provider[] providers = Security.getProviders();
        // indexOf gives -1 when the instance's provider is not among the installed ones, and the
        // loop condition then returns first at once.
        int index = Arrays.asList(providers).indexOf(used);
        // The search only moves forward: with providers [A, B, C] and A used, it tries B and then
        // C, and it never returns to providers before A.
        for (int i = index + 1; index >= 0 && i < providers.length; i++)
        {
            try
            {
                return getter.get(providers[i]);
            }
            catch (GeneralSecurityException e)
            {
                // this provider does not offer it
            }
        }
        return first;
    }

    static KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException
    {
        return KeyFactory.getInstance(algorithm);
    }

    static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException
    {
        return KeyPairGenerator.getInstance(algorithm);
    }

    static KeyAgreement getKeyAgreement(String algorithm) throws NoSuchAlgorithmException
    {
        return KeyAgreement.getInstance(algorithm);
    }

    static SecureRandom getSecureRandom()
    {
        // A new instance on every call, with no seeding of its own.
        return new SecureRandom();
    }

    static RSAPublicKeySpec getRSAPublicKeySpec(PublicKey publicKey) throws GeneralSecurityException
    {
        if (publicKey instanceof RSAPublicKey)
        {
            RSAPublicKey rsaKey = (RSAPublicKey)publicKey;
            return new RSAPublicKeySpec(rsaKey.getModulus(), rsaKey.getPublicExponent());
        }
        // Any other key type goes through the RSA KeyFactory, which throws when it cannot produce
        // the spec.
        return getKeyFactory("RSA").getKeySpec(publicKey, RSAPublicKeySpec.class);
    }

    // the uncompressed point form of X9.62: 04, then x and y at the field size
    static byte[] encodePoint(ECPoint point, EllipticCurve curve)
    {
        // Coordinate size in bytes, rounded up: 256 bits give 32 bytes and a 65-byte encoding; 521
        // bits give 66 bytes and 133.
        int size = (curve.getField().getFieldSize() + 7) / 8;
        byte[] encoded = new byte[1 + 2 * size];
        encoded[0] = 4;
        putCoordinate(point.getAffineX(), encoded, 1, size);
        putCoordinate(point.getAffineY(), encoded, 1 + size, size);
        return encoded;
    }

    private static void putCoordinate(BigInteger value, byte[] out, int offset, int size)
    {
        byte[] bytes = HandshakeMessage.toUnsignedBytes(value);
        // Copies the bytes to the end of the slot, so the new array's zeros pad the front of any
        // shorter value.
        System.arraycopy(bytes, 0, out, offset + size - bytes.length, bytes.length);
    }

    static ECPoint decodePoint(byte[] encoded, EllipticCurve curve) throws IOException
    {
        int size = (curve.getField().getFieldSize() + 7) / 8;
        // Only the uncompressed form is accepted: any other prefix byte, or a length that does not
        // match the curve's field size, is an IOException.
        if (encoded.length != 1 + 2 * size || encoded[0] != 4)
        {
            throw new IOException("Not an uncompressed point of this curve");
        }
        // The signum of 1 reads each coordinate as unsigned, so a high bit in the first byte does
        // not make it negative.
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(encoded, 1, 1 + size));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(encoded, 1 + size, encoded.length));
        return new ECPoint(x, y);
    }

    // null when the JDK lacks the curve
    static ECParameterSpec getECParameterSpec(String curveName)
    {
        try
        {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            // The curve is looked up by its standard name through the EC AlgorithmParameters; an
            // unknown name shows up as a GeneralSecurityException below.
            parameters.init(new ECGenParameterSpec(curveName));
            return parameters.getParameterSpec(ECParameterSpec.class);
        }
        catch (GeneralSecurityException e)
        {
            return null;
        }
    }

    /**
     * The property is read once at class load; Boolean.getBoolean is true only when it equals
     * "true", ignoring case.
     */
    static boolean omitCertificateTypes()
    {
        return omitCertificateTypes;
    }
}
