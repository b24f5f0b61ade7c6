/*
 * Reads the debug property once when the class loads, and answers whether a named option is on.
 */
package com.ibm.jsse2;

import java.io.PrintStream;
import java.util.Locale;

/**
 * Debug output, switched on by the javax.net.debug system property: an
 * option is on when the property names it, or names "all".
 */
final class Debug
{
    private static final String args;

    static
    {
        String value = System.getProperty("javax.net.debug", "");
        // An unset or empty property leaves args null, so isOn returns false without any string
        // search; Locale.ENGLISH keeps lowercasing independent of the default locale.
        args = value.isEmpty() ? null : value.toLowerCase(Locale.ENGLISH);
    }

    private Debug()
    {
    }

    static Debug getInstance(String option)
    {
        // Returns null when the option is off, so callers test the result for null before
        // printing.
        return isOn(option) ? new Debug() : null;
    }

    static boolean isOn(String option)
    {
        if (args == null)
        {
            return false;
        }
        // Matching is by substring of the whole value: with ssl:handshake, both "ssl" and
        // "handshake" are on.
        return args.contains("all") || args.contains(option.toLowerCase(Locale.ENGLISH));
    }

    static void println(PrintStream s, String label, byte[] data)
    {
        s.print(label + ":  { ");
        if (data == null)
        {
            s.print("null");
        }
        else
        {
            for (int i = 0; i < data.length; i++)
            {
                if (i != 0)
                {
                    s.print(", ");
                }
                // Masking prints bytes as unsigned, so {1, -1} prints as "label:  { 1, 255 }".
                s.print(data[i] & 0xFF);
            }
        }
        s.println(" }");
    }
}
