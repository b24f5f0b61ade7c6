/*
 * Builds a PKCS12 store with a trusted root, a key entry whose chain is the end-entity and then
 * the intermediate, and a secret key entry. It checks that collectCertificates gives exactly the
 * root and the end-entity: the intermediate, which is second in its chain, and the secret key
 * entry, which has no certificate, are left out.
 */
package com.ibm.jsse2.util;

import static org.junit.Assert.assertEquals;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashSet;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CertificateCollectorTest {

    @Test
    public void collectsTrustedEntriesAndFirstCertificateOfKeyEntries() throws Exception {
        // The other class's @BeforeClass does not run here, so the shared certificates are loaded
        // directly.
        CertPathValidatorTest.loadCertificates();
        final char[] password = "changeit".toCharArray();
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("root", CertPathValidatorTest.root);
        ks.setKeyEntry("key", KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate(),
            password, new Certificate[] { CertPathValidatorTest.ee, CertPathValidatorTest.ca });
        ks.setKeyEntry("secret", new SecretKeySpec(new byte[16], "AES"), password, null);
        assertEquals(new HashSet<>(Arrays.asList(CertPathValidatorTest.root, CertPathValidatorTest.ee)),
            CertificateCollector.collectCertificates(ks));
    }
}
