/*
 * Maps a record content type byte to a readable name for messages.
 */
package com.ibm.jsse2;

/**
 * The names of the record content types.
 */
final class ContentTypeNames
{
    private ContentTypeNames()
    {
    }

    static String nameOf(byte type)
    {
        switch (type)
        {
            case 20:
                return "ChangeCipherSpec";
            case 21:
                return "Alert";
            case 22:
                return "Handshake";
            case 23:
                return "Application Data";
            default:
                // Bytes are signed, so, for example, 24 shows as "contentType = 24" and (byte) 200
                // shows as "contentType = -56".
                return "contentType = " + type;
        }
    }
}
