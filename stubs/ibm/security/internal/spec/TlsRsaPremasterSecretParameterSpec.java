// Stand-in for the outside RSA premaster secret parameter holder. Every path
// that would hand it to a KeyGenerator first needs a hidden (empty) name, so no
// provider for it exists here: it only holds the values it is made with.
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

public class TlsRsaPremasterSecretParameterSpec implements AlgorithmParameterSpec
{
    private final int majorVersion;
    private final int minorVersion;
    private final byte[] encodedSecret;

    public TlsRsaPremasterSecretParameterSpec(int majorVersion, int minorVersion)
    {
        this(majorVersion, minorVersion, null);
    }

    public TlsRsaPremasterSecretParameterSpec(int majorVersion, int minorVersion, byte[] encodedSecret)
    {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.encodedSecret = encodedSecret == null ? null : encodedSecret.clone();
    }
}
