// Stand-in for the outside PKCS#11 key class: a key held in a hardware token
// (a device, which is not rebuilt here). rm() removes the key from its token.
package com.ibm.pkcs11;

import java.security.Key;

public abstract class P11Key implements Key
{
    public abstract void rm();
}
