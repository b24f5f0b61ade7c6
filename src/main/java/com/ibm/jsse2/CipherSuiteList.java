/*
 * Holds an ordered list of cipher suites and converts it between forms. A list is built from one
 * suite, from an array of suite names checked for availability, or from the two-bytes-per-suite
 * vector read from a handshake, and write sends it back in that same two-byte form. getAll and
 * getStrong each build one shared list under the class lock by filtering CipherSuite.allSuites()
 * and sorting the result, then return that cached instance. Suite names and whether any suite uses
 * an EC key exchange are each computed on first request and then cached in the instance.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;

import javax.net.ssl.SSLException;

final class CipherSuiteList
{
    /**
     * Built once in the static initializer. filterByStrength uses it to drop any suite whose name
     * is not permitted for key agreement.
     */
    private static AlgorithmConstraints constraints;
    /**
     * Lazily built by getAll and getStrong under the class lock. After that, every caller receives
     * the same instance, so a change made through asCollection or applyPreference is seen by all
     * of them.
     */
    private static CipherSuiteList allSuites;
    private static CipherSuiteList strongSuites;
    private ArrayList<CipherSuite> suites;
    private String[] names;
    /**
     * Null means not yet computed. Volatile so that a result written by one thread is seen by
     * others; two threads racing here may both scan, but they reach the same answer from the same
     * list.
     */
    private volatile Boolean ecPresent;
    private static final String[] strings;
    
    /**
     * Keeps the caller's list itself, not a copy, so later changes the caller makes to it show
     * through this object.
     */
    CipherSuiteList(final ArrayList<CipherSuite> suites) {
        this.suites = suites;
    }
    
    CipherSuiteList(final CipherSuite cipherSuite) {
        if (CipherSuite.isSupported(cipherSuite)) {
            (this.suites = new ArrayList<CipherSuite>(1)).add(cipherSuite);
        }
        else {
            throw new IllegalArgumentException(CipherSuiteList.strings[2] + cipherSuite.toString() + CipherSuiteList.strings[1]);
        }
    }
    
    /**
     * A null array is rejected, and an empty array gives an empty list. On the first unavailable
     * suite, barrier() waits until no thread holds the class lock, and availability is tested
     * again. The wait happens at most once per call. A suite that is still unavailable ends
     * construction with an exception, which carries an extra note when restricted or strict mode
     * is on.
     */
    CipherSuiteList(final String[] suiteNames) {
        if (suiteNames == null) {
            throw new IllegalArgumentException(CipherSuiteList.strings[9]);
        }
        this.suites = new ArrayList<CipherSuite>(suiteNames.length);
        boolean barrierPassed = false;
        for (int i = 0; i < suiteNames.length; ++i) {
            final String name = suiteNames[i];
            final CipherSuite suite = CipherSuite.forName(name);
            if (!suite.isAvailable()) {
                if (!barrierPassed) {
                    barrier();
                    barrierPassed = true;
                }
                if (!suite.isAvailable()) {
                    String restrictionNote = "";
                    if (ProtocolConstants.isRestricted() || ProtocolConstants.isStrict()) {
                        restrictionNote = CipherSuiteList.strings[7];
                    }
                    throw new IllegalArgumentException(CipherSuiteList.strings[8] + name + CipherSuiteList.strings[10] + restrictionNote);
                }
            }
            this.suites.add(suite);
        }
    }
    
    /**
     * Reads a length-prefixed vector in which each suite is two bytes, so an odd byte count is
     * rejected. For example, 6 bytes give three suites taken from bytes 0-1, 2-3 and 4-5, and an
     * empty vector gives an empty list.
     */
    CipherSuiteList(final HandshakeInput handshakeInput) throws IOException {
        final byte[] bytes = handshakeInput.getBytes16();
        if ((bytes.length & 0x1) != 0x0) {
            throw new SSLException(CipherSuiteList.strings[0]);
        }
        this.suites = new ArrayList<CipherSuite>(bytes.length >> 1);
        for (int i = 0; i < bytes.length; i += 2) {
            this.suites.add(CipherSuite.forId(bytes[i], bytes[i + 1]));
        }
    }
    
    boolean contains(final CipherSuite cipherSuite) {
        return this.suites.contains(cipherSuite);
    }
    
    /**
     * Scans the list at most until the first suite whose key exchange is EC, then caches true; a
     * full scan with no match caches false.
     */
    boolean containsEC() {
        if (this.ecPresent == null) {
            for (final CipherSuite cipherSuite : this.suites) {
                if (cipherSuite.keyExchange.isEC) {
                    return this.ecPresent = true;
                }
            }
            this.ecPresent = false;
        }
        return this.ecPresent;
    }
    
    Iterator<CipherSuite> iterator() {
        return this.suites.iterator();
    }
    
    /**
     * Returns the backing list, not a copy, so changes made through it alter this object.
     */
    Collection<CipherSuite> asCollection() {
        return this.suites;
    }
    
    int size() {
        return this.suites.size();
    }
    
    /**
     * The name array is built once under the instance lock. A clone is returned so that callers
     * cannot alter the cached array.
     */
    synchronized String[] getNames() {
        if (this.names == null) {
            this.names = new String[this.suites.size()];
            int n = 0;
            final Iterator<CipherSuite> iterator = this.suites.iterator();
            while (iterator.hasNext()) {
                this.names[n++] = iterator.next().name;
            }
        }
        return this.names.clone();
    }
    
    @Override
    public String toString() {
        return this.suites.toString();
    }
    
    /**
     * Writes each suite id as two bytes, high byte first; for example, id 0x0A0B becomes 0x0A then
     * 0x0B. putBytes16 adds the length prefix that the handshake constructor reads back.
     */
    void write(final HandshakeOutput handshakeOutput) throws IOException {
        final byte[] array = new byte[this.suites.size() * 2];
        int n = 0;
        final Iterator<CipherSuite> iterator = this.suites.iterator();
        while (iterator.hasNext()) {
            final int id = iterator.next().id;
            array[n] = (byte)(id >> 8);
            array[n + 1] = (byte)id;
            n += 2;
        }
        handshakeOutput.putBytes16(array);
    }
    
    /**
     * Has an empty body; calling it only acquires and releases the class monitor, so it blocks
     * while getAll or getStrong is running in another thread.
     */
    static synchronized void barrier() {
    }
    
    /**
     * Keeps a suite only if it is enabled, its priority is at least minPriority, it is available,
     * it is supported and its name passes the key-agreement constraint check. The survivors are
     * then sorted by CipherSuite's natural ordering.
     */
    private static CipherSuiteList filterByStrength(final int minPriority) {
        final ArrayList<CipherSuite> list = new ArrayList<CipherSuite>();
        for (final CipherSuite cipherSuite : CipherSuite.allSuites()) {
            if (!cipherSuite.enabled) {
                continue;
            }
            // getAll passes 1 and getStrong passes 300, so a suite with priority 150 appears only
            // in the getAll list.
            if (cipherSuite.priority < minPriority) {
                continue;
            }
            if (!cipherSuite.isAvailable()) {
                continue;
            }
            if (!CipherSuite.isSupported(cipherSuite)) {
                continue;
            }
            if (!CipherSuiteList.constraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), cipherSuite.name, null)) {
                continue;
            }
            list.add(cipherSuite);
        }
        Collections.sort(list);
        return new CipherSuiteList(list);
    }
    
    static synchronized CipherSuiteList getAll() {
        if (CipherSuiteList.allSuites == null) {
            CipherSuiteList.allSuites = filterByStrength(1);
        }
        return CipherSuiteList.allSuites;
    }
    
    static synchronized CipherSuiteList getStrong() {
        if (CipherSuiteList.strongSuites == null) {
            CipherSuiteList.strongSuites = filterByStrength(300);
        }
        return CipherSuiteList.strongSuites;
    }
    
    // XOR-decodes a string constant
    private static String decode(final String s) {
        final char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int key;
            // The XOR key cycles through five values by character position and repeats every five
            // characters.
            switch (i % 5) {
                case 0: {
                    key = 86;
                    break;
                }
                case 1: {
                    key = 76;
                    break;
                }
                case 2: {
                    key = 8;
                    break;
                }
                case 3: {
                    key = 33;
                    break;
                }
                default: {
                    key = 17;
                    break;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    static {
        strings = new String[11];
        CipherSuiteList.strings[0] = decode("");
        CipherSuiteList.strings[1] = decode("");
        CipherSuiteList.strings[2] = decode("");
        CipherSuiteList.strings[3] = decode("");
        CipherSuiteList.strings[4] = decode("");
        CipherSuiteList.strings[5] = decode("");
        CipherSuiteList.strings[6] = decode("");
        CipherSuiteList.strings[7] = decode("");
        CipherSuiteList.strings[8] = decode("");
        CipherSuiteList.strings[9] = decode("");
        CipherSuiteList.strings[10] = decode("");
        constraints = new SSLAlgorithmConstraints(null);
    }
    
    /**
     * When preferenceMode is 0 the list is left as it is. Otherwise the suites are scanned
     * case-insensitively by toString for four table names, keeping the last index of each match,
     * and the list is replaced. Mode 1 keeps at most the strings[6] suite followed by the
     * strings[4] suite, mode 2 keeps at most the strings[4] suite, and other modes leave the list
     * empty.
     */
    void applyPreference() {
        final ArrayList<CipherSuite> list = new ArrayList<CipherSuite>(this.suites);
        final ArrayList<CipherSuite> suites = new ArrayList<CipherSuite>();
        if (ProtocolConstants.preferenceMode == 0) {
            return;
        }
        int index = -1;
        int n = -1;
        int index2 = -1;
        int n2 = -1;
        for (int i = 0; i < list.size(); ++i) {
            final CipherSuite cipherSuite = list.get(i);
            if (cipherSuite.toString().equalsIgnoreCase(CipherSuiteList.strings[4])) {
                index = i;
            }
            else if (cipherSuite.toString().equalsIgnoreCase(CipherSuiteList.strings[3])) {
                n = i;
            }
            else if (cipherSuite.toString().equalsIgnoreCase(CipherSuiteList.strings[6])) {
                index2 = i;
            }
            else if (cipherSuite.toString().equalsIgnoreCase(CipherSuiteList.strings[5])) {
                n2 = i;
            }
        }
        int n3 = 0;
        if (ProtocolConstants.preferenceMode == 1) {
            if (index2 != -1) {
                suites.add(n3++, list.get(index2));
            }
            if (index != -1) {
                suites.add(n3++, list.get(index));
            }
        }
        else if (ProtocolConstants.preferenceMode == 2 && index != -1) {
            suites.add(n3++, list.get(index));
        }
        this.suites = suites;
    }
}
