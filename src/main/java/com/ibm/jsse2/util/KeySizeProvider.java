package com.ibm.jsse2.util;

/**
 * Implemented by a key that can report its own length (size in bits).
 *
 * @see KeyUtil#getKeySize
 */
public interface KeySizeProvider {

    /**
     * Get the key's length (size in bits).
     *
     * @return the length in bits
     * @throws UnsupportedOperationException if the length cannot be reported
     */
    int getKeySize();
}
