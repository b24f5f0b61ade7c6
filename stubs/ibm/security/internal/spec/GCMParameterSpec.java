// Stand-in for the outside GCM parameter holder that also carries the
// additional authenticated data. The record cipher reaches it only through a
// hidden (empty) transformation name, so no provider for it exists here.
package ibm.security.internal.spec;

import java.util.Arrays;

public class GCMParameterSpec extends javax.crypto.spec.GCMParameterSpec
{
    private byte[] aad;

    public GCMParameterSpec(int tagLengthInBits, byte[] iv)
    {
        super(tagLengthInBits, iv);
    }

    public void setAAD(byte[] src, int offset, int length)
    {
        this.aad = Arrays.copyOfRange(src, offset, offset + length);
    }
}
