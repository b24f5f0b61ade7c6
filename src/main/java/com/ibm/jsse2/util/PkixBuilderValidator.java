/*
 * Validates a certificate chain with the platform's PKIX CertPathValidator and returns it extended
 * with the trust anchor the validation used. The trusted set is either a plain collection, from
 * which anchors with revocation checking off are built on each call, or the anchor certificates of
 * given PKIXBuilderParameters, a copy of which is used on each call. doValidate cuts the chain at
 * its first trusted certificate, validates only the part before it, then passes the first
 * certificate and the email addresses to CollectionValidator.checkEmailAddresses. When the
 * inherited validationDate is set, it replaces the date in the parameters.
 */
package com.ibm.jsse2.util;

import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Validates a certificate chain with the PKIX {@link java.security.cert.CertPathValidator}
 * of the platform.
 */
final class PkixBuilderValidator extends CertPathValidator {

    /**
     * Either the caller's collection as given or a set built from the anchors; its contains() is
     * what decides where doValidate cuts the chain.
     */
    private final Collection trustedCerts;
    /**
     * Null for the collection constructor; doValidate tests that null to decide how to build its
     * PKIXParameters.
     */
    private final PKIXBuilderParameters params;

    //--------------------------------------------------------------
    PkixBuilderValidator(final String provider, final Collection certs) {
        super(ALGORITHM_C, provider);
        trustedCerts = certs;
        params = null;
    }

    //--------------------------------------------------------------
    PkixBuilderValidator(final String provider, final PKIXBuilderParameters params) {
        super(ALGORITHM_C, provider);
        this.params = params;
        // Anchors given only by name and key have no certificate and are skipped, so no chain
        // element can match them, though they stay in params for the validation itself.
        final Set certs = new HashSet();
        for (final TrustAnchor anchor : params.getTrustAnchors()) {
            if (anchor.getTrustedCert() != null) {
                certs.add(anchor.getTrustedCert());
            }
        }
        trustedCerts = certs;
    }

    //--------------------------------------------------------------
    @Override
    X509Certificate[] doValidate(
            final X509Certificate[] certChain,
            final Collection emailAddresses,
            final Object serverName
    ) throws CertificateException {

        // The path runs up to the first trusted certificate, which is left out.
        int length = 0;
        // Example: a chain of leaf, intermediate and root where only the root is trusted stops at
        // length 2, so leaf and intermediate form the path.
        while ((length < certChain.length) && !trustedCerts.contains(certChain[length])) {
            length++;
        }
        // The first certificate is itself trusted, so no path is validated and that certificate
        // alone is returned.
        if (length == 0) {
            CollectionValidator.checkEmailAddresses(certChain[0], emailAddresses);
            return new X509Certificate[] { certChain[0] };
        }
        // If no certificate is trusted, length equals the chain length and the whole chain is
        // validated.
        final X509Certificate[] path = Arrays.copyOf(certChain, length);

        final PKIXCertPathValidatorResult result;
        try {
            final PKIXParameters pkixParams;
            if (params == null) {
                final Set anchors = new HashSet();
                for (final Object cert : trustedCerts) {
                    // Each trusted certificate becomes an anchor with no name constraints; the
                    // cast requires the collection to hold only X509Certificate objects.
                    anchors.add(new TrustAnchor((X509Certificate) cert, null));
                }
                pkixParams = new PKIXParameters(anchors);
                // Revocation checking is switched off only on this route; with builder parameters
                // their own setting stays.
                pkixParams.setRevocationEnabled(false);
            } else {
                // Working on a clone leaves the caller's parameters unchanged when the date is set
                // below.
                pkixParams = (PKIXParameters) params.clone();
            }
            if (validationDate != null) {
                pkixParams.setDate(validationDate);
            }
            final CertPath certPath =
                CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(path));
            result = (PKIXCertPathValidatorResult)
                java.security.cert.CertPathValidator.getInstance("PKIX").validate(certPath, pkixParams);
        } catch (final GeneralSecurityException ex) {
            // A failure to build the path or an invalid path both come out as
            // CertificateException, with the original exception as the cause.
            throw new CertificateException(ex);
        }

        // Reached only once the path has validated.
        CollectionValidator.checkEmailAddresses(certChain[0], emailAddresses);
        final X509Certificate anchorCert = result.getTrustAnchor().getTrustedCert();
        // An anchor given by name and key has no certificate to append, so the path is returned as
        // validated.
        if (anchorCert == null) {
            return path;
        }
        // Example: a path of length 2 becomes a three-element chain whose last element is the
        // anchor certificate.
        final X509Certificate[] newChain = Arrays.copyOf(path, length + 1);
        newChain[length] = anchorCert;
        return newChain;
    }

    //--------------------------------------------------------------
    @Override
    public Collection getTrustedCertificates() {
        // Returns the stored set itself; with the collection constructor that is the caller's own
        // collection.
        return trustedCerts;
    }
}
