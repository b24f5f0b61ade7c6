/*
 * Holds alert level and description codes, plus record type codes 20 to 22, and turns a code into
 * text or into an exception. describe picks a fixed entry of the descriptions table for each known
 * code and, for any other code, appends its unsigned value to a common entry. createException
 * chooses SSLHandshakeException or SSLException by code, fills a missing message from the cause
 * and attaches the cause.
 */
package com.ibm.jsse2;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

final class SSLAlert
{
    /*
     * Alert levels
     */
    static final byte WARNING_LEVEL = 1;

    static final byte FATAL_LEVEL = 2;

    /*
     * Alert descriptions
     */
    static final byte CLOSE_NOTIFY = 0;

    static final byte UNEXPECTED_MESSAGE = 10;

    static final byte CHANGE_CIPHER_SPEC_RECORD = 20;

    static final byte ALERT_RECORD = 21;

    static final byte HANDSHAKE_RECORD = 22;

    static final byte DECOMPRESSION_FAILURE = 30;

    static final byte HANDSHAKE_FAILURE = 40;

    static final byte NO_CERTIFICATE = 41;

    static final byte BAD_CERTIFICATE = 42;

    static final byte UNSUPPORTED_CERTIFICATE = 43;

    static final byte CERTIFICATE_REVOKED = 44;

    static final byte CERTIFICATE_EXPIRED = 45;

    static final byte CERTIFICATE_UNKNOWN = 46;

    static final byte ILLEGAL_PARAMETER = 47;

    static final byte UNKNOWN_CA = 48;

    static final byte ACCESS_DENIED = 49;

    static final byte DECODE_ERROR = 50;

    static final byte DECRYPT_ERROR = 51;

    static final byte EXPORT_RESTRICTION = 60;

    static final byte PROTOCOL_VERSION = 70;

    static final byte INSUFFICIENT_SECURITY = 71;

    static final byte INTERNAL_ERROR = 80;

    static final byte USER_CANCELED = 90;

    static final byte NO_RENEGOTIATION = 100;

    static final byte UNSUPPORTED_EXTENSION = 110;

    static final byte CERTIFICATE_UNOBTAINABLE = 111;

    static final byte UNRECOGNIZED_NAME = 112;

    static final byte BAD_CERTIFICATE_STATUS_RESPONSE = 113;

    static final byte BAD_CERTIFICATE_HASH_VALUE = 114;

    /**
     * Filled once in the static block; describe reads each of its 30 entries from exactly one
     * branch, so the table order must match those fixed indices.
     */
    private static final String[] descriptions;

    static
    {
        // Size 30 covers the indices 0 to 29 that describe reads.
        String[] table = new String[30];
        for(int index = 0; index < table.length; index++)
        {
            // each entry is stored masked with a repeating five-character XOR key
            char[] chars = "".toCharArray();
            int length = chars.length;
            int pos = 0;
            while(pos < length)
            {
                char mask;
                switch(pos % 5)
                {
                    case 0:
                        mask = 46; // '.'
                        break;
                    case 1:
                        mask = 111; // 'o'
                        break;
                    case 2:
                        mask = 41; // ')'
                        break;
                    case 3:
                        mask = 54; // '6'
                        break;
                    default:
                        mask = 9; // '\t'
                        break;
                }
                chars[pos] = (char)(chars[pos] ^ mask);
                pos++;
            }
            table[index] = (new String(chars)).intern();
        }
        descriptions = table;
    }

    /**
     * A switch over the 29 known codes, each returning its own table entry.
     */
    static String describe(byte desc)
    {
        switch(desc)
        {
            case SSLAlert.CLOSE_NOTIFY:
                return descriptions[29];

            case SSLAlert.UNEXPECTED_MESSAGE:
                return descriptions[6];

            // Record type codes 20 to 22 are matched here too, so they get text like the alert
            // codes.
            case SSLAlert.CHANGE_CIPHER_SPEC_RECORD:
                return descriptions[15];

            case SSLAlert.ALERT_RECORD:
                return descriptions[23];

            case SSLAlert.HANDSHAKE_RECORD:
                return descriptions[1];

            case SSLAlert.DECOMPRESSION_FAILURE:
                return descriptions[8];

            case SSLAlert.HANDSHAKE_FAILURE:
                return descriptions[16];

            case SSLAlert.NO_CERTIFICATE:
                return descriptions[10];

            case SSLAlert.BAD_CERTIFICATE:
                return descriptions[18];

            case SSLAlert.UNSUPPORTED_CERTIFICATE:
                return descriptions[26];

            case SSLAlert.CERTIFICATE_REVOKED:
                return descriptions[9];

            case SSLAlert.CERTIFICATE_EXPIRED:
                return descriptions[17];

            case SSLAlert.CERTIFICATE_UNKNOWN:
                return descriptions[25];

            case SSLAlert.ILLEGAL_PARAMETER:
                return descriptions[3];

            case SSLAlert.UNKNOWN_CA:
                return descriptions[12];

            case SSLAlert.ACCESS_DENIED:
                return descriptions[20];

            case SSLAlert.DECODE_ERROR:
                return descriptions[28];

            case SSLAlert.DECRYPT_ERROR:
                return descriptions[5];

            case SSLAlert.EXPORT_RESTRICTION:
                return descriptions[14];

            case SSLAlert.PROTOCOL_VERSION:
                return descriptions[22];

            case SSLAlert.INSUFFICIENT_SECURITY:
                return descriptions[0];

            case SSLAlert.INTERNAL_ERROR:
                return descriptions[7];

            case SSLAlert.USER_CANCELED:
                return descriptions[24];

            case SSLAlert.NO_RENEGOTIATION:
                return descriptions[2];

            case SSLAlert.UNSUPPORTED_EXTENSION:
                return descriptions[11];

            case SSLAlert.CERTIFICATE_UNOBTAINABLE:
                return descriptions[19];

            case SSLAlert.UNRECOGNIZED_NAME:
                return descriptions[27];

            case SSLAlert.BAD_CERTIFICATE_STATUS_RESPONSE:
                return descriptions[4];

            case SSLAlert.BAD_CERTIFICATE_HASH_VALUE:
                return descriptions[13];
        }
        // For unknown codes, desc & 0xff gives the unsigned value, so (byte) 200, held as -56,
        // prints as 200 after entry 21.
        return descriptions[21] + (desc & 0xff) + "";
    }

    /**
     * Same as the three-argument form with no cause, so a null message becomes an empty one.
     */
    static SSLException createException(byte description, String message)
    {
        return createException(description, null, message);
    }

    /**
     * Handshake-related codes produce SSLHandshakeException, which callers can catch apart from
     * other SSL errors.
     */
    static SSLException createException(byte description, Throwable cause,
            String message)
    {
        // A null message is taken from cause.toString(), or is left empty when cause is null too.
        if(message == null)
            if(cause != null)
                message = cause.toString();
            else
                message = "";

        SSLException ex;
        // For example, UNKNOWN_CA (48) yields an SSLHandshakeException, while ILLEGAL_PARAMETER
        // (47) or DECODE_ERROR (50) falls to the default SSLException.
        switch(description)
        {
            case HANDSHAKE_FAILURE:
            case NO_CERTIFICATE:
            case BAD_CERTIFICATE:
            case UNSUPPORTED_CERTIFICATE:
            case CERTIFICATE_REVOKED:
            case CERTIFICATE_EXPIRED:
            case CERTIFICATE_UNKNOWN:
            case UNKNOWN_CA:
            case ACCESS_DENIED:
            case DECRYPT_ERROR:
            case EXPORT_RESTRICTION:
            case INSUFFICIENT_SECURITY:
            case UNSUPPORTED_EXTENSION:
            case CERTIFICATE_UNOBTAINABLE:
            case UNRECOGNIZED_NAME:
            case BAD_CERTIFICATE_STATUS_RESPONSE:
            case BAD_CERTIFICATE_HASH_VALUE:
                ex = new SSLHandshakeException(message);
                break;

            default:
                ex = new SSLException(message);
                break;
        }

        // The cause is attached after construction because both constructors used here take only a
        // message; a null cause leaves it unset.
        if(cause != null)
        {
            ex.initCause(cause);
        }
        return ex;
    }
}
