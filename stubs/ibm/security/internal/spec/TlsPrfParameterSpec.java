// Stand-in for the outside TLS PRF parameter holder. Every path that would
// hand it to a KeyGenerator first needs a hidden (empty) name, so no provider
// for it exists here: it only holds the values it is made with.
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

public class TlsPrfParameterSpec implements AlgorithmParameterSpec
{
    private final SecretKey secret;
    private final String label;
    private final byte[] seed;
    private final int outputLength;
    private final String prfHashAlg;
    private final int prfHashLength;
    private final int prfBlockSize;

    public TlsPrfParameterSpec(SecretKey secret, String label, byte[] seed, int outputLength,
            String prfHashAlg, int prfHashLength, int prfBlockSize)
    {
        this.secret = secret;
        this.label = label;
        this.seed = seed.clone();
        this.outputLength = outputLength;
        this.prfHashAlg = prfHashAlg;
        this.prfHashLength = prfHashLength;
        this.prfBlockSize = prfBlockSize;
    }
}
