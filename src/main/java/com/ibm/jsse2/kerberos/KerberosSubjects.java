/*
 * Adapts Kerberos to the SubjectProvider interface: subjects and keys come from Krb5Util, chosen
 * by a numeric selector passed through unchanged, while names and permissions are read from or
 * built with the standard Kerberos classes.
 */
package com.ibm.jsse2.kerberos;

import com.ibm.jsse2.SubjectProvider;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.PrincipalName;

import java.security.AccessControlContext;
import java.security.Permission;
import java.security.Principal;

import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.login.LoginException;

public class KerberosSubjects implements SubjectProvider {

    @Override
    public Subject getSubject(AccessControlContext context)
            throws LoginException {
        return Krb5Util.getSubject(3, context);
    }

    @Override
    public Subject getInitiatorSubject(AccessControlContext context)
            throws LoginException {
        return Krb5Util.getSubject(4, context);
    }

    @Override
    public SecretKey[] getKeys(AccessControlContext context)
            throws LoginException {
        return Krb5Util.getKeys(3, null, context);
    }

    @Override
    public String getPrincipalName(SecretKey key) {
        // Throws ClassCastException for any key that is not a KerberosKey.
        return ((KerberosKey)key).getPrincipal().getName();
    }

    @Override
    public String getServiceName(Principal servicePrincipal) {
        String server = null;
        // A null principal yields null without parsing.
        if (servicePrincipal == null) return null;
        try {
            final PrincipalName pn = 
                new PrincipalName(servicePrincipal.getName(), 3 /* service with host name */);
            final String[] parts = pn.getNameStrings(); 
            // Only the second name component is returned, so "svc/hostname@REALM" parses to
            // ["svc", "hostname"] and gives "hostname"; a one-part name gives null.
            if (parts.length >= 2) {
                server = parts[1];
            } 
        } catch (Exception ex) {
            // 'servicePrincipal' is not a valid Kerberos principal name; no service name.
        }
        // Still null when parsing threw or the name had fewer than two parts.
        return server; 
    }

    @Override
    public Permission createServicePermission(String servicePrincipalName, String action) {
        return new javax.security.auth.kerberos.ServicePermission(servicePrincipalName, action);
    }
}
