package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

/** 
 * Base class for certificate chain validators. Instances are returned by the
 * {@link #getInstance} factory methods.
 * 
 * @see CollectionValidator
 * @see PkixBuilderValidator
 * @see CertChecker
 */
public abstract class CertPathValidator {
    
    final String provider;
    @Deprecated
    volatile Date validationDate;

    final static X509Certificate[] EMPTY_CERTIFICATES = new X509Certificate[0];
    
    // Checker applied to the first certificate of a validated chain.
    final CertChecker checker;
    
    //------------------------------------------------------------------------------------
    public static final String ALGORITHM_B;
    public static final String ALGORITHM_C;
    public static final String ALGORITHM_D;
    public static final String ALGORITHM_E;
    public static final String ALGORITHM_F;
    public static final String ALGORITHM_G;
    public static final String ALGORITHM_H;
    public static final String ALGORITHM_I;
    public static final String ALGORITHM_J;
    
    //------------------------------------------------------------------------------------
    CertPathValidator(final String algorithm, final String provider) {
        this.provider = provider;
        checker = CertChecker.getInstance(algorithm, provider);
    }

	//--------------------------------------------------------------
	/**
	 * Creates a {@code CertPathValidator} instance of the specified algorithm.
	 * @param algorithm the algorithm identifier
	 * @param provider the provider name
	 * @param keyStore the certificate key store
	 * @return the new instance
	 * @throws IllegalArgumentException if the algorithm is not recognized
	 */
	public static CertPathValidator getInstance(
	        final String algorithm,
	        final String provider,
	        final KeyStore keyStore
	) {
        final Set certs = CertificateCollector.collectCertificates(keyStore);
		return getInstance(algorithm, provider, certs);
	}

    //--------------------------------------------------------------
    /**
     * Creates a {@code CertPathValidator} instance of the specified algorithm.
     * @param algorithm the algorithm identifier
     * @param provider the provider name
     * @param certs a {@code Collection} of {@link X509Certificate}s
     * @return the new instance
     * @throws IllegalArgumentException if the algorithm is not recognized
     */
    public static CertPathValidator getInstance(
            final String algorithm,
            final String provider,
            final Collection certs
    ) {
        CertPathValidator newInstance = null;
        if (algorithm.equals(messages[3])) {
            newInstance = new CollectionValidator(provider, certs);
        } else if (algorithm.equals(messages[4])) {
            newInstance = new PkixBuilderValidator(provider, certs);
        } else {
            throw new IllegalArgumentException(messages[2] + algorithm);
        }
        return newInstance;
    }

    //--------------------------------------------------------------
    /**
     * Creates a {@code CertPathValidator} instance of the specified algorithm.
     * @param algorithm the algorithm identifier
     * @param provider the provider name
     * @param params the {@link PKIXBuilderParameters} instance
     * @return the new instance
     * @throws IllegalArgumentException if the algorithm is not recognized
     */
    public static CertPathValidator getInstance(
            final String algorithm,
            final String provider,
            final PKIXBuilderParameters params
    ) {
        if (!algorithm.equals(messages[0])) { 
            throw new IllegalArgumentException(messages[1]);
        }
        return new PkixBuilderValidator(provider, params);
    }
    
    //--------------------------------------------------------------
    /**
     * Validate a certificate chain.
     * 
     * @param chain a chain of X.509 certificates
     * @return the validated chain
     * @throws CertificateException
     */
    public final X509Certificate[] validate(final X509Certificate[] chain) 
    throws CertificateException {
        return validate(chain, null, null);
    }

    //--------------------------------------------------------------
	/**
     * Validate a certificate chain.
     * 
     * @param certChain a chain of X.509 certificates
     * @param emailAddresses a {@code Collection} passed on to the implementation, or {@code null}
     * @return the validated chain
     * @throws CertificateException
     */
    public final X509Certificate[] validate(
            final X509Certificate[] certChain,
            final Collection emailAddresses
    ) throws CertificateException {
        return validate(certChain, emailAddresses, null);
    }

    //--------------------------------------------------------------
    /**
     * Validate a certificate chain; if the validated chain has more than one
     * certificate, its first certificate is also passed to the checker.
     * 
     * @param certChain a chain of X.509 certificates
     * @param emailAddresses a {@code Collection} passed on to the implementation, or {@code null}
     * @param serverName an object passed on to the implementation and the checker, or {@code null}
     * @return the validated chain
     * @throws CertificateException
     */
    public final X509Certificate[] validate(
        X509Certificate[] certChain,
        final Collection emailAddresses,
        final Object serverName
    ) throws CertificateException {

        final X509Certificate[] newCertChain = doValidate(certChain, emailAddresses, serverName);

        if (newCertChain.length > 1) {
            checker.check(newCertChain[0], serverName);
        }
        return newCertChain;
    }

    //--------------------------------------------------------------
    /**
     * Validate a certificate chain; implemented by subclasses.
     * 
     * @param certChain a chain of X.509 certificates
     * @param emailAddresses a {@code Collection}, or {@code null}
     * @param serverName an object, or {@code null}
     * @return the validated chain
     * @throws CertificateException
     */
    abstract X509Certificate[] doValidate(
            final X509Certificate[] certChain,
            final Collection emailAddresses,
            final Object serverName
    ) throws CertificateException;

    //--------------------------------------------------------------
	/**
     * Return a list of the trusted certificates.
     * 
     * @return the list of trusted certificates
     */
    public abstract Collection getTrustedCertificates();

    //--------------------------------------------------------------
    /**
	 * Set the validation date
	 * @param validationDate a possibly-null {@link Date} to validate against
	 * @deprecated
	 */
	@Deprecated
    public void setValidationDate(final Date validationDate) {
        this.validationDate = validationDate;
    }

    // XOR-decodes an encoded string with a repeating five-value key.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 103;
                    break;
                case 1:
                    mask = 126;
                    break;
                case 2:
                    mask = 111;
                    break;
                case 3:
                    mask = 54;
                    break;
                default:
                    mask = 35;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars);
    }

    private static final String[] messages;
    static {
        ALGORITHM_B = decode("").intern();
        ALGORITHM_G = decode("").intern();
        ALGORITHM_D = decode("").intern();
        ALGORITHM_F = decode("").intern();
        ALGORITHM_H = decode("").intern();
        ALGORITHM_C = decode("").intern();
        ALGORITHM_I = decode("").intern();
        ALGORITHM_E = decode("").intern();
        ALGORITHM_J = decode("").intern();
        final String C00 = "";
        final String C01 = "";
        final String C02 = "";
        final String C03 = "";
        final String C04 = "";
        final String[] console = new String[] {
            C00, C01, C02, C03, C04
        };
        for (int i = 0; i < console.length; i++) {
            console[i] = decode(console[i]).intern();
        }
        messages = console;
    }

}
