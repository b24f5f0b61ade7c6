package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/**
 * The extensions of a hello message: a two-byte list length, then each
 * extension's type and data. An extension read back is kept as its type and
 * its bytes.
 */
final class HelloExtensions
{
    final List<HelloExtension> list = new ArrayList<HelloExtension>();

    HelloExtensions()
    {
    }

    HelloExtensions(HandshakeInput input) throws IOException
    {
        int length = input.getInt16();
        while (length > 0)
        {
            HelloExtension extension = new HelloExtension(input.getInt16(), input.getBytes16());
            list.add(extension);
            length -= extension.length();
        }
        if (length != 0)
        {
            throw new SSLProtocolException("Error parsing hello extensions");
        }
    }

    void add(HelloExtension extension)
    {
        list.add(extension);
    }

    // the bytes that write() writes, the list length included; 0 when empty
    int length()
    {
        if (list.isEmpty())
        {
            return 0;
        }
        int length = 2;
        for (HelloExtension extension : list)
        {
            length += extension.length();
        }
        return length;
    }

    void write(HandshakeOutput output) throws IOException
    {
        if (list.isEmpty())
        {
            return;
        }
        output.putInt16(length() - 2);
        for (HelloExtension extension : list)
        {
            extension.write(output);
        }
    }

    void print(PrintStream s)
    {
        for (HelloExtension extension : list)
        {
            s.println(extension);
        }
    }
}
