/*
 * Encodes a list of SNI server names into the data of extension type 0 once, at construction: a
 * two-byte list length, then for each name its one-byte type, two-byte length and encoded bytes. A
 * second name of a type already seen is rejected with an exception.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLProtocolException;

/**
 * The server_name extension (RFC 6066): a list of server names, at most one
 * of each name type.
 */
final class SNIExtension extends HelloExtension
{
    private final List<SNIServerName> serverNames;

    SNIExtension(List<SNIServerName> serverNames) throws SSLProtocolException
    {
        // data stays null until the loop below has encoded the names and assigned it.
        super(0, null);
        this.serverNames = serverNames;
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        Set<Integer> types = new HashSet<Integer>();
        for (SNIServerName serverName : serverNames)
        {
            // Set.add returns false for a type already seen, as with two host names that are both
            // type 0.
            if (!types.add(serverName.getType()))
            {
                throw new SSLProtocolException("Duplicated server name of type " + serverName.getType());
            }
            byte[] encoded = serverName.getEncoded();
            list.write(serverName.getType());
            // ByteArrayOutputStream.write(int) keeps only the low eight bits, so these two calls
            // write the length high byte first.
            list.write(encoded.length >> 8);
            list.write(encoded.length);
            list.write(encoded, 0, encoded.length);
        }
        data = new byte[list.size() + 2];
        data[0] = (byte)(list.size() >> 8);
        data[1] = (byte)list.size();
        System.arraycopy(list.toByteArray(), 0, data, 2, list.size());
    }

    @Override
    public String toString()
    {
        return "Extension server_name, server_name: " + serverNames;
    }
}
