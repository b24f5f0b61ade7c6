/*
 * Loads five certificates once from the certs.pem resource. Chains are validated with
 * CertPathValidator under ALGORITHM_B, trusting a single certificate, a key store or PKIX
 * parameters. A good chain comes back ending at the trusted root, and validate refuses an
 * untrusted root, a damaged or mismatched issuer, a date past expiry, a wrong host name and an
 * email address that is not named. The static certificates are shared with
 * CertificateCollectorTest, which calls loadCertificates itself.
 */
package com.ibm.jsse2.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

public class CertPathValidatorTest {

    // End-entity, intermediate CA, root CA, an unrelated root also named CN=Root,
    // and a CA named CN=Fake that holds the intermediate's key, signed by the root.
    static X509Certificate ee, ca, root, other, fake;

    @BeforeClass
    public static void loadCertificates() throws Exception {
        // The order of the certificates in the file fixes the indices below.
        try (InputStream in = CertPathValidatorTest.class.getResourceAsStream("certs.pem")) {
            final X509Certificate[] certs = CertificateFactory.getInstance("X.509")
                .generateCertificates(in).toArray(new X509Certificate[0]);
            ee = certs[0];
            ca = certs[1];
            root = certs[2];
            other = certs[3];
            fake = certs[4];
        }
    }

    /**
     * Builds a validator whose only trust anchor is the given certificate.
     */
    private static CertPathValidator trusting(final X509Certificate cert) {
        return CertPathValidator.getInstance(CertPathValidator.ALGORITHM_B, null,
            Collections.singleton(cert));
    }

    @Test
    public void keyStoreTrustValidatesChainToRoot() throws Exception {
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with nulls gives an empty key store ready for entries.
        ks.load(null, null);
        ks.setCertificateEntry("root", root);
        final CertPathValidator validator =
            CertPathValidator.getInstance(CertPathValidator.ALGORITHM_B, null, ks);
        final X509Certificate[] expected = { ee, ca, root };
        assertArrayEquals(expected, validator.validate(expected, null, "www.example.com"));
        // Without the root, the chain still ends at the trusted root.
        assertArrayEquals(expected, validator.validate(new X509Certificate[] { ee, ca }));
    }

    @Test
    public void unknownRootIsRefused() {
        // Only other is trusted, so a chain ending at root is refused even though both roots carry
        // the same name.
        assertThrows(CertificateException.class,
            () -> trusting(other).validate(new X509Certificate[] { ee, ca, root }));
    }

    @Test
    public void forgedIssuerIsRefused() throws Exception {
        final byte[] der = ca.getEncoded();
        // In DER the signature value comes last, so flipping one bit near the end still parses but
        // breaks the signature over the intermediate.
        der[der.length - 2] ^= 1;
        final X509Certificate broken = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new java.io.ByteArrayInputStream(der));
        assertThrows(CertificateException.class,
            () -> trusting(root).validate(new X509Certificate[] { ee, broken, root }));
        // The right key under another name than the certificate's issuer.
        assertThrows(CertificateException.class,
            () -> trusting(root).validate(new X509Certificate[] { ee, fake, root }));
    }

    @Test
    public void validationDateAfterExpiryIsRefused() {
        final CertPathValidator validator = trusting(root);
        // One second past the end-entity's notAfter.
        validator.setValidationDate(new Date(ee.getNotAfter().getTime() + 1000));
        assertThrows(CertificateException.class,
            () -> validator.validate(new X509Certificate[] { ee, ca, root }));
    }

    @Test
    public void checkerMatchesHostNames() throws Exception {
        final CertPathValidator validator = trusting(root);
        final X509Certificate[] chain = { ee, ca, root };
        assertThrows(CertificateException.class,
            () -> validator.validate(chain, null, "other.example.org"));
        // "*.example.net" matches one label, in any case, and no more.
        validator.validate(chain, null, "A.Example.NET");
        // The wildcard covers only one label, so a name with two labels before example.net is
        // refused.
        assertThrows(CertificateException.class,
            () -> validator.validate(chain, null, "a.b.example.net"));
    }

    @Test
    public void emailAddressesMustBeNamed() throws Exception {
        final CertPathValidator validator = trusting(root);
        final X509Certificate[] chain = { ee, ca, root };
        // Each address passed must be named in the end-entity certificate.
        validator.validate(chain, Collections.singleton("peer@example.com"));
        assertThrows(CertificateException.class,
            () -> validator.validate(chain, Collections.singleton("other@example.com")));
    }

    @Test
    public void pkixValidatesChainToRoot() throws Exception {
        final PKIXBuilderParameters params = new PKIXBuilderParameters(
            Collections.singleton(new TrustAnchor(root, null)), null);
        // Revocation checking is off, so no CRL or OCSP lookup is made.
        params.setRevocationEnabled(false);
        final X509Certificate[] expected = { ee, ca, root };
        assertArrayEquals(expected, CertPathValidator.getInstance(
            CertPathValidator.ALGORITHM_B, null, params).validate(expected, null, "www.example.com"));
        // An anchor of a name and a key has no certificate to end the chain with.
        final PKIXBuilderParameters keyOnly = new PKIXBuilderParameters(Collections.singleton(
            new TrustAnchor(root.getSubjectX500Principal(), root.getPublicKey(), null)), null);
        keyOnly.setRevocationEnabled(false);
        final X509Certificate[] path = { ee, ca };
        // With no anchor certificate, the returned path ends at the intermediate.
        assertArrayEquals(path, CertPathValidator.getInstance(
            CertPathValidator.ALGORITHM_B, null, keyOnly).validate(path));
    }
}
