// Stand-in for the Kerberos utility class of an outside JGSS library that no
// package registry serves: the Subject of an access control context and the
// KerberosKeys among its private credentials.
package com.ibm.security.jgss.mech.krb5;

import java.security.AccessControlContext;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.login.LoginException;

public final class Krb5Util {

    public static Subject getSubject(int caller, AccessControlContext context)
            throws LoginException {
        return Subject.getSubject(context);
    }

    public static KerberosKey[] getKeys(int caller, String principalName,
            AccessControlContext context) throws LoginException {
        final List<KerberosKey> keys = new ArrayList<>();
        final Subject subject = Subject.getSubject(context);
        if (subject != null) {
            for (KerberosKey key : subject.getPrivateCredentials(KerberosKey.class)) {
                if (principalName == null
                        || principalName.equals(key.getPrincipal().getName())) {
                    keys.add(key);
                }
            }
        }
        return keys.toArray(new KerberosKey[0]);
    }
}
