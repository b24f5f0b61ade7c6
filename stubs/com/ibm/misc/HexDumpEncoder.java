// Stand-in for the outside hex dump encoder that the debug output uses; it
// hands the work on to the JDK's own sun.security.util.HexDumpEncoder.
package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class HexDumpEncoder
{
    private final sun.security.util.HexDumpEncoder encoder = new sun.security.util.HexDumpEncoder();

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException
    {
        encoder.encodeBuffer(in, out);
    }

    public void encodeBuffer(byte[] data, OutputStream out) throws IOException
    {
        encoder.encodeBuffer(data, out);
    }

    public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException
    {
        encoder.encodeBuffer(buffer, out);
    }
}
