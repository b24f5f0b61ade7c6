package com.ibm.jsse2;

import java.security.AccessControlContext;
import java.security.Permission;
import java.security.Principal;

import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/**
 * Supplies the Kerberos subjects, keys and names used by the handshake.
 */
public interface SubjectProvider {

    /**
     * Get the subject of an access control context.
     */
    Subject getSubject(AccessControlContext context) throws LoginException;

    /**
     * Get the initiator subject of an access control context.
     */
    Subject getInitiatorSubject(AccessControlContext context) throws LoginException;

    /**
     * Get the keys held by the subject of an access control context.
     */
    SecretKey[] getKeys(AccessControlContext context) throws LoginException;

    /**
     * Get the name of the principal that owns a key.
     */
    String getPrincipalName(SecretKey key);

    /**
     * Get the host name part of a service principal, or {@code null}.
     */
    String getServiceName(Principal servicePrincipal);

    /**
     * Create the permission to use a service principal.
     */
    Permission createServicePermission(String servicePrincipalName, String action);
}
