package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

//-----------------------------------------------------------------------------------------------
/**
 * This class collects together the X.509 certificates in a key store.
 */
public class CertificateCollector {
	
    private CertificateCollector() {
        // Not instantiable.
    }

    /**
	 * Collect the X.509 certificates in a key store, ignoring others.
	 * @param keyStore the key store to process
	 * @return a set (possibly empty) of X.509 certificates
	 */
	public static Set collectCertificates(final KeyStore keyStore) {
		
		final Set certificateSet = new HashSet();
		
		// Enumerate the key store and add all X.509 certificates
        // into the set; objects of other types are skipped.
        try {
            final Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                final String alias = aliases.nextElement();
                
                if (keyStore.isCertificateEntry(alias)) {
                	final Certificate cert = keyStore.getCertificate(alias);
                    if (cert instanceof X509Certificate) {
                        certificateSet.add(cert);
                    }
                } else if (keyStore.isKeyEntry(alias)) {
                	final Certificate[] certs = keyStore.getCertificateChain(alias);
                    if ((null != certs) 
                    && (certs.length > 0)
                    && (certs[0] instanceof X509Certificate)) {
                        // Add only the first certificate of the chain.
                        certificateSet.add(certs[0]);
                    }
                }
                
                // No need to handle case "!isCertificateEntry && !isKeyEntry"
            }
        } catch (final KeyStoreException kse) {
            // Return the certificates collected so far.
        }
		
		return certificateSet;
	}

} // class CertificateCollector
