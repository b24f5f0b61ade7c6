/*
 * Records handshake message bytes and produces digests of them. Until init learns the protocol
 * version, update only appends to a byte buffer. For versions below TLS 1.2, init creates the two
 * digests held in md5Digest and sha1Digest and replays the buffer into them, and later updates go
 * only to those digests. From TLS 1.2 on, bytes keep accumulating in the buffer, and once initPrf
 * picks an algorithm, prfDigest gets the buffered bytes and every later update as well. The
 * getters and finish hand out clones, so the running digests keep absorbing messages after a
 * result is taken.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class HandshakeHash {

    private ByteArrayOutputStream buffer;

    private MessageDigest md5Digest;

    private MessageDigest sha1Digest;

    /**
     * Null until initPrf is called; update feeds it only when it is set.
     */
    private MessageDigest prfDigest;

    /**
     * Count passed to DigestFactory.create for the two older-version digests: 3 for a client, 2
     * for a server.
     */
    private final int digestClones;

    // -1 until init(); 1 for versions before TLS 1.2 (two running digests), 2 from TLS 1.2 on
    private int phase = -1;
    private static final String[] STRINGS;

    // Decodes the string constants, each XORed with a five-value key
    static {
        String string = "";
        int step = -1;
        String strings[] = new String[12];
        int index = 0;
        // The first pass, with step -1, fills slot 0; each following step n fills slot n+1, and
        // step 10 fills the last of the twelve slots and leaves the loop.
        decoding:
        while (true) {
            int current = step;
            char[] cs = string.toCharArray();
            int length = cs.length;
            int pos = 0;
            while (pos < length) {
                cs[pos] = ((char)
                           (((cs[pos])
                             ^
                             ((pos % 5 == 0) ? 47
                              : pos % 5 == 1 ? 57
                              : pos % 5 == 2 ? 14
                              : pos % 5 != 3 ? 118 : 37))));
                pos++;
            }
            String decoded = new String(cs).intern();
            switch (current) {
            case 0:
                strings[index] = decoded;
                index = 2;
                string = "";
                step = 1;
                break;
            case 1:
                strings[index] = decoded;
                index = 3;
                string = "";
                step = 2;
                break;
            case 2:
                strings[index] = decoded;
                index = 4;
                string = "";
                step = 3;
                break;
            case 3:
                strings[index] = decoded;
                index = 5;
                string = "";
                step = 4;
                break;
            case 4:
                strings[index] = decoded;
                index = 6;
                string = "";
                step = 5;
                break;
            case 5:
                strings[index] = decoded;
                index = 7;
                string = "";
                step = 6;
                break;
            case 6:
                strings[index] = decoded;
                index = 8;
                string = "";
                step = 7;
                break;
            case 7:
                strings[index] = decoded;
                index = 9;
                string = "";
                step = 8;
                break;
            case 8:
                strings[index] = decoded;
                index = 10;
                string = "";
                step = 9;
                break;
            case 9:
                strings[index] = decoded;
                index = 11;
                string = "";
                step = 10;
                break;
            case 10:
                strings[index] = decoded;
                break decoding;
            default:
                strings[index] = decoded;
                index = 1;
                string = "";
                step = 0;
            }
        }
        STRINGS = strings;
    }

    HandshakeHash(boolean client) {
        buffer = new ByteArrayOutputStream();
        digestClones = client ? 3 : 2;
    }

    void update(byte[] b, int off, int len) {
        // Once the older-version digests exist, the buffer is no longer extended, so getTranscript
        // then returns only bytes received before init.
        if (phase == 1) {
            md5Digest.update(b, off, len);
            sha1Digest.update(b, off, len);
            return;
        }
        if (prfDigest != null)
            prfDigest.update(b, off, len);
        buffer.write(b, off, len);
    }

    void reset() {
        // Discarding buffered bytes is allowed only while phase is still -1; any call after init
        // throws.
        if (phase != -1)
            throw new RuntimeException(STRINGS[8]);
        buffer.reset();
    }

    void init(ProtocolVersion protocolVersion) {
        // Only the first call takes effect, so the chosen phase cannot change later.
        if (phase != -1)
            return;
        // Example: a version comparing equal to TLS12 yields phase 2, which creates no digests
        // here and leaves the bytes in the buffer for initPrf.
        phase = protocolVersion.compareTo(ProtocolVersion.TLS12) >= 0 ? 2 : 1;
        switch (phase) {
        case 1:
            try {
                md5Digest = DigestFactory.create(STRINGS[1], digestClones);
                sha1Digest = DigestFactory.create(STRINGS[2], digestClones);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(STRINGS[3], e);
            }
            break;
        default:
            return;
        }
        // Replay the messages buffered before the version was known
        byte[] data = buffer.toByteArray();
        // The phase is already 1 at this point, so the replayed bytes go into the two digests and
        // are not appended to the buffer a second time.
        update(data, 0, data.length);
    }

    MessageDigest getMD5Digest() {
        if (phase != 1)
            throw new RuntimeException(STRINGS[0]);
        // Returns a clone, so the caller can complete it without disturbing the running digest.
        return cloneDigest(md5Digest);
    }

    MessageDigest getSHA1Digest() {
        if (phase != 1)
            throw new RuntimeException(STRINGS[9]);
        return cloneDigest(sha1Digest);
    }

    /**
     * CloneNotSupportedException is rethrown unchecked, with the original kept as the cause.
     */
    private static MessageDigest cloneDigest(MessageDigest input) {
        try {
            return (MessageDigest) input.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(STRINGS[11], e);
        }
    }

    /**
     * Uppercases with Locale.US so the prefix test does not depend on the default locale. A
     * three-character name starting with the prefix maps to one fixed name. A longer one whose
     * character at index 3 is not a hyphen becomes another fixed prefix followed by everything
     * from index 3 on. Hyphenated or non-matching names pass through uppercased.
     */
    private static String normalizeAlgorithm(String algorithm) {
        algorithm = algorithm.toUpperCase(Locale.US);
        if (algorithm.startsWith(STRINGS[6])) {
            if (algorithm.length() == 3)
                return STRINGS[5];
            if (algorithm.charAt(3) != '-')
                return STRINGS[4] + algorithm.substring(3);
        }
        return algorithm;
    }

    void initPrf(String algorithm) {
        if (algorithm == null)
            throw new RuntimeException(STRINGS[10]);
        // The first algorithm wins; later calls are ignored even when they pass a different name.
        if (prfDigest != null)
            return;
        try {
            prfDigest = DigestFactory.create(normalizeAlgorithm(algorithm), 2);
        } catch (NoSuchAlgorithmException e) {
            throw new Error(e);
        }
        // Feeding the buffer first makes the digest cover every message buffered before this call;
        // later update calls then add to it directly.
        prfDigest.update(buffer.toByteArray());
    }

    byte[] getTranscript() {
        // Returns a copy of the buffer contents, so the caller cannot alter the stored bytes.
        return buffer.toByteArray();
    }

    byte[] finish() {
        try {
            // Digests a clone so prfDigest keeps running. If initPrf was never called, the null
            // digest makes this fail, and the failure surfaces as an Error without a cause.
            return cloneDigest(prfDigest).digest();
        } catch (Exception e) {
            throw new Error(STRINGS[7]);
        }
    }
}
