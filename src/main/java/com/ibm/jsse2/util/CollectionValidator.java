/*
 * Validates a chain by walking from the end-entity certificate toward a certificate in the trusted
 * collection passed in. At each position the certificate must be valid on the chosen date. The
 * walk succeeds when the certificate is itself trusted, or is signed by a trusted certificate that
 * is a CA. Otherwise it must be signed by the next chain entry, which must also be a CA. On
 * success, the e-mail addresses are checked against the first certificate, and the chain is
 * returned cut or extended so that it ends at the trusted certificate.
 */
package com.ibm.jsse2.util;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Validates a certificate chain against a collection of trusted
 * certificates.
 */
final class CollectionValidator extends CertPathValidator {

    private static final int RFC822_NAME = 1;

    private final Collection trustedCerts;

    //--------------------------------------------------------------
    CollectionValidator(final String provider, final Collection certs) {
        super(ALGORITHM_B, provider);
        trustedCerts = certs;
    }

    //--------------------------------------------------------------
    @Override
    X509Certificate[] doValidate(
            final X509Certificate[] certChain,
            final Collection emailAddresses,
            final Object serverName
    ) throws CertificateException {

        // When validationDate is set, it replaces the current time for every validity check below.
        final Date date = (validationDate != null) ? validationDate : new Date();

        for (int i = 0; i < certChain.length; i++) {
            final X509Certificate cert = certChain[i];
            // checkValidity throws for a certificate that is expired or not yet valid on that
            // date, which ends the walk.
            cert.checkValidity(date);

            // contains relies on the collection's equals; for example, a match at i = 1 returns
            // the first two certificates and drops any after them.
            if (trustedCerts.contains(cert)) {
                checkEmailAddresses(certChain[0], emailAddresses);
                return Arrays.copyOf(certChain, i + 1);
            }

            // Look for a trusted issuer.
            for (final Object trusted : trustedCerts) {
                // Each element is cast to X509Certificate, so an element of another type throws
                // ClassCastException.
                final X509Certificate issuer = (X509Certificate) trusted;
                // Names are matched first and the signature is checked only on a match, so the
                // first trusted issuer that passes both wins.
                if (issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal())
                && isSignedBy(cert, issuer)) {
                    issuer.checkValidity(date);
                    checkCa(issuer);
                    checkEmailAddresses(certChain[0], emailAddresses);
                    // Copying to length i + 2 drops the entries after i and appends the trusted
                    // issuer; at i = 0, the result is the end-entity certificate followed by the
                    // trusted issuer.
                    final X509Certificate[] newChain = Arrays.copyOf(certChain, i + 2);
                    newChain[i + 1] = issuer;
                    return newChain;
                }
            }

            // The next entry must be this certificate's issuer; after the last entry there is
            // none, so the loop ends and the exception below follows.
            if (i + 1 < certChain.length) {
                final X509Certificate issuer = certChain[i + 1];
                if (!issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                    throw new CertificateException("Issuer does not match: " + issuer.getSubjectX500Principal());
                }
                try {
                    // Unlike in isSignedBy, a failed signature here is an error, wrapped in
                    // CertificateException.
                    cert.verify(issuer.getPublicKey());
                } catch (final GeneralSecurityException ex) {
                    throw new CertificateException(ex);
                }
                checkCa(issuer);
            }
        }
        // This is reached when the walk runs off the end of the chain, which includes an empty
        // chain.
        throw new CertificateException("No trusted certificate ends the chain");
    }

    //--------------------------------------------------------------
    @Override
    public Collection getTrustedCertificates() {
        return trustedCerts;
    }

    //------------------------------------------------------------------------------------
    /**
     * Check that a certificate names each of the given e-mail addresses.
     *
     * @param cert the end-entity certificate
     * @param emailAddresses a {@code Collection} of {@code String}s, or {@code null}
     * @throws CertificateException if an address is not named
     */
    static void checkEmailAddresses(final X509Certificate cert, final Collection emailAddresses)
    throws CertificateException {

        // A null collection skips the check, and an empty one passes because the loop has nothing
        // to test.
        if (emailAddresses == null) return;

        final List names = new ArrayList();
        final Collection altNames = cert.getSubjectAlternativeNames();
        if (altNames != null) {
            for (final Object entry : altNames) {
                final List altName = (List) entry;
                // Only subject alternative names of type 1, rfc822Name, are gathered; e-mail
                // attributes in the subject name are not consulted.
                if (((Integer) altName.get(0)).intValue() == RFC822_NAME) {
                    names.add(altName.get(1));
                }
            }
        }
        for (final Object address : emailAddresses) {
            // List.contains uses equals, so matching is exact and case-sensitive.
            if (!names.contains(address)) {
                throw new CertificateException("Certificate does not name " + address);
            }
        }
    }

    //------------------------------------------------------------------------------------
    private static boolean isSignedBy(final X509Certificate cert, final X509Certificate issuer) {
        try {
            // Any verification failure, such as a bad signature or the wrong key type, gives
            // false, so the caller moves on to the next trusted certificate.
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (final GeneralSecurityException ex) {
            return false;
        }
    }

    //------------------------------------------------------------------------------------
    private static void checkCa(final X509Certificate issuer) throws CertificateException {
        // getBasicConstraints returns -1 for a certificate that is not a CA, so any non-negative
        // path length passes.
        if (issuer.getBasicConstraints() < 0) {
            throw new CertificateException("Issuer is not a CA: " + issuer.getSubjectX500Principal());
        }
    }
}
