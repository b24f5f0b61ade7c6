package com.ibm.jsse2;

import java.io.IOException;

/**
 * One extension of a hello message: its type and its data.
 */
class HelloExtension
{
    final int type;
    byte[] data;

    HelloExtension(int type, byte[] data)
    {
        this.type = type;
        this.data = data;
    }

    // the bytes that write() writes
    int length()
    {
        return 4 + data.length;
    }

    void write(HandshakeOutput output) throws IOException
    {
        output.putInt16(type);
        output.putBytes16(data);
    }

    @Override
    public String toString()
    {
        return "Extension type " + type + ", " + data.length + " bytes";
    }
}
