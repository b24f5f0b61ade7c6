/*
 * Holds a session id as a private copy: both the constructor and getId clone, so neither the
 * caller's array nor the returned one can change it. The 32-byte maximum is enforced only when
 * checkLength is called.
 */
package com.ibm.jsse2;

import javax.net.ssl.SSLProtocolException;

/**
 * The session id of a hello message: up to 32 bytes.
 */
final class SessionId
{
    private final byte[] sessionId;

    SessionId(byte[] sessionId)
    {
        this.sessionId = sessionId.clone();
    }

    int length()
    {
        return sessionId.length;
    }

    byte[] getId()
    {
        return sessionId.clone();
    }

    void checkLength(ProtocolVersion protocolVersion) throws SSLProtocolException
    {
        if (sessionId.length > 32)
        {
            throw new SSLProtocolException("Invalid session id length (" + sessionId.length
                    + " bytes) for " + protocolVersion);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder s = new StringBuilder("{");
        for (int i = 0; i < sessionId.length; i++)
        {
            // Masking prints each byte as 0 to 255, for example {1, 255}.
            s.append(i == 0 ? "" : ", ").append(sessionId[i] & 0xFF);
        }
        return s.append("}").toString();
    }
}
