package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Checks the end-entity certificate of a validated chain: its key usage and
 * extended key usage must allow a TLS peer, and it must name the server.
 *
 * @see CertPathValidator
 */
final class CertChecker {

    private static final String SERVER_AUTH = "1.3.6.1.5.5.7.3.1";
    private static final String CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";
    private static final String ANY_EXTENDED_KEY_USAGE = "2.5.29.37.0";
    private static final int DNS_NAME = 2;

    //--------------------------------------------------------------
    /**
     * Creates a checker.
     * @param algorithm the algorithm identifier of the validator
     * @param provider the provider name
     * @return the new instance
     */
    static CertChecker getInstance(final String algorithm, final String provider) {
        return new CertChecker();
    }

    //--------------------------------------------------------------
    /**
     * Check an end-entity certificate.
     *
     * @param cert the certificate
     * @param serverName a host name {@code String}, or another object or
     *        {@code null} for no name check
     * @throws CertificateException if the certificate does not pass
     */
    void check(final X509Certificate cert, final Object serverName)
    throws CertificateException {

        // digitalSignature (0) or keyEncipherment (2).
        final boolean[] keyUsage = cert.getKeyUsage();
        if ((keyUsage != null) && !keyUsage[0] && !keyUsage[2]) {
            throw new CertificateException("Key usage does not allow a TLS peer");
        }

        final List extendedKeyUsage = cert.getExtendedKeyUsage();
        if ((extendedKeyUsage != null)
        && !extendedKeyUsage.contains(SERVER_AUTH)
        && !extendedKeyUsage.contains(CLIENT_AUTH)
        && !extendedKeyUsage.contains(ANY_EXTENDED_KEY_USAGE)) {
            throw new CertificateException("Extended key usage does not allow a TLS peer");
        }

        if (serverName instanceof String) {
            checkHostName(cert, (String) serverName);
        }
    }

    //------------------------------------------------------------------------------------
    private static void checkHostName(final X509Certificate cert, final String hostName)
    throws CertificateException {

        boolean hasDnsNames = false;
        final Collection altNames = cert.getSubjectAlternativeNames();
        if (altNames != null) {
            for (final Object entry : altNames) {
                final List altName = (List) entry;
                if (((Integer) altName.get(0)).intValue() == DNS_NAME) {
                    hasDnsNames = true;
                    if (matches((String) altName.get(1), hostName)) return;
                }
            }
        }

        if (!hasDnsNames) {
            // Use the most specific common name of the subject.
            String commonName = null;
            try {
                final LdapName subject = new LdapName(cert.getSubjectX500Principal().getName());
                for (final Rdn rdn : subject.getRdns()) {
                    if (rdn.getType().equalsIgnoreCase("CN")) {
                        commonName = rdn.getValue().toString();
                    }
                }
            } catch (final InvalidNameException ex) {
                throw new CertificateException(ex);
            }
            if ((commonName != null) && matches(commonName, hostName)) return;
        }

        throw new CertificateException("Certificate does not name " + hostName);
    }

    //------------------------------------------------------------------------------------
    // A "*." wildcard in the leftmost label matches exactly one label.
    private static boolean matches(final String pattern, final String hostName) {
        if (pattern.startsWith("*.")) {
            final int dot = hostName.indexOf('.');
            return (dot > 0) && hostName.substring(dot).equalsIgnoreCase(pattern.substring(1));
        }
        return pattern.equalsIgnoreCase(hostName);
    }
}
