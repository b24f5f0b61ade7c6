/*
 * Checks KerberosSubjects on its own. A service name comes from the part of a principal after the
 * slash, and a plain user principal gives null. A service permission equals one built directly.
 * The Subject and its Kerberos keys are found from an AccessControlContext taken inside
 * Subject.doAs, and the principal name is read back from a key.
 */
package com.ibm.jsse2.kerberos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.ServicePermission;

import org.junit.Test;

public class KerberosSubjectsTest {

    private final KerberosSubjects subjects = new KerberosSubjects();

    @Test
    public void serviceNames() {
        assertEquals("www.example.com",
            subjects.getServiceName(new KerberosPrincipal("host/www.example.com@EXAMPLE.COM")));
        // A principal with no service part yields null rather than a name.
        assertNull(subjects.getServiceName(new KerberosPrincipal("alice@EXAMPLE.COM")));
        assertEquals(new ServicePermission("host/www.example.com@EXAMPLE.COM", "accept"),
            subjects.createServicePermission("host/www.example.com@EXAMPLE.COM", "accept"));
    }

    @Test
    public void subjectAndKeysOfCallingContext() throws Exception {
        final KerberosPrincipal principal = new KerberosPrincipal("host/www.example.com@EXAMPLE.COM");
        final KerberosKey key = new KerberosKey(principal, new byte[16], 17, 1);
        final Subject subject = new Subject();
        subject.getPrincipals().add(principal);
        subject.getPrivateCredentials().add(key);
        // Taking the context inside doAs binds the subject to it, which is what getSubject and
        // getKeys read back.
        final AccessControlContext context = Subject.doAs(subject,
            (PrivilegedExceptionAction<AccessControlContext>) AccessController::getContext);
        assertSame(subject, subjects.getSubject(context));
        final SecretKey[] keys = subjects.getKeys(context);
        assertArrayEquals(new SecretKey[] { key }, keys);
        // The name includes the realm, just as the principal was created.
        assertEquals("host/www.example.com@EXAMPLE.COM", subjects.getPrincipalName(keys[0]));
    }
}
