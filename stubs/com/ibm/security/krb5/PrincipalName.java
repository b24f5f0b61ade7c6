// Stand-in for the Kerberos principal name class of an outside library that
// no package registry serves: a name split at '/' into its components,
// without the "@REALM" part.
package com.ibm.security.krb5;

public class PrincipalName {

    private final String[] nameStrings;

    public PrincipalName(String name, int type) {
        final int at = name.indexOf('@');
        nameStrings = (at < 0 ? name : name.substring(0, at)).split("/", -1);
        for (String part : nameStrings) {
            if (part.isEmpty()) {
                throw new IllegalArgumentException("Malformed principal name: " + name);
            }
        }
    }

    public String[] getNameStrings() {
        return nameStrings.clone();
    }
}
