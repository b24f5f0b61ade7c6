/*
 * Wraps a javax.crypto Cipher to encrypt and decrypt TLS record payloads in place. It works in one
 * of two modes: a block or stream cipher with TLS padding and, from TLS 1.1, a random explicit IV
 * block, or GCM with an 8-byte explicit nonce, a 16-byte tag and 13 bytes of additional data.
 * getInstance builds instances, and the shared NULL_INSTANCE has no cipher, so its encrypt and
 * decrypt calls pass data through unchanged. Each public encrypt or decrypt method checks
 * isGcmCipher and hands GCM work to a nonce method. The nonce methods re-initialise the cipher for
 * every record and advance a per-instance sequence counter, so records must be processed strictly
 * in order.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import ibm.security.internal.spec.GCMParameterSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

final class GcmCipher
{
    /**
     * Shared instance whose cipher and key are null; every encrypt and decrypt entry point treats
     * the null cipher as "return the input length untouched".
     */
    static final GcmCipher NULL_INSTANCE;
    /**
     * Every debug print is guarded by a non-null check on this and by Debug.isOn for its own
     * category.
     */
    private static final Debug debug;
    private final ProtocolVersion protocolVersion;
    private final Cipher cipher;
    private final SecretKey key;
    /**
     * Cipher block size in bytes, with 0 meaning no padding and no explicit IV; both add and
     * remove paths test this field rather than the cipher.
     */
    private int blockSize;
    /**
     * Copied from the suite spec; hasFullBlock switches between its two length rules on this flag.
     */
    private final boolean reusable;
    private SecureRandom random;
    /**
     * Fixed IV given at construction, or a cached all-zero one for decryption; the GCM paths cast
     * it to IvParameterSpec and use its bytes as the leading part of each 12-byte nonce.
     */
    private AlgorithmParameterSpec paramSpec;
    /**
     * Record counter feeding the first bytes of the GCM additional data; it is created only for
     * TLS 1.1 or later with a GCM cipher, and incremented after each successful GCM record.
     */
    private OutgoingFragment sequenceNumber;
    /**
     * Tag length in bytes; GCMParameterSpec takes bits, hence the recurring TAG_LENGTH * 8, which
     * is 128.
     */
    static final int TAG_LENGTH = 16;
    /**
     * Created lazily by getZeroIvSpec and shared by all instances, holding one zero IV spec per IV
     * size.
     */
    private static Hashtable<Integer, IvParameterSpec> ivCache;
    /**
     * Messages filled in by the static initialiser and looked up by index in exceptions and debug
     * output.
     */
    private static final String[] strings;
    
    /**
     * Builds NULL_INSTANCE only; cipher and key stay null, so isClosed returns true and isAeadMode
     * returns false.
     */
    private GcmCipher() {
        this.protocolVersion = ProtocolVersion.NONE;
        this.cipher = null;
        this.reusable = false;
        this.key = null;
    }
    
    /**
     * Chooses the mode from the encrypt flag and falls back to a fresh SecureRandom when none is
     * given. It then initialises the cipher one of two ways. A non-GCM cipher gets the IV spec and
     * random number source directly. A GCM cipher gets a fixed spec with a 128-bit tag, which
     * every nonce method replaces by calling init again with the record's own nonce and additional
     * data.
     */
    private GcmCipher(final ProtocolVersion protocolVersion, final CipherSuite.Spec spec, final SecretKey key, IvParameterSpec zeroIvSpec, SecureRandom random, final boolean encrypt) throws NoSuchAlgorithmException {
        try {
            this.protocolVersion = protocolVersion;
            this.cipher = CryptoFactory.getCipher(spec.algorithm);
            this.key = key;
            final int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            this.reusable = spec.reusable;
            if (random == null) {
                random = CryptoFactory.getSecureRandom();
            }
            this.random = random;
            // A decrypting cipher with a non-zero IV size under TLS 1.1 or later gets an all-zero
            // IV when none is passed. This works because the first decrypted block, the explicit
            // IV, is later discarded by decryptArray and decryptBuffer.
            if (zeroIvSpec == null && spec.ivSize != 0 && mode == Cipher.DECRYPT_MODE && protocolVersion.version >= ProtocolVersion.TLS11.version) {
                zeroIvSpec = getZeroIvSpec(spec.ivSize);
            }
            this.paramSpec = zeroIvSpec;
            if (!isGcmCipher(this.cipher)) {
                this.cipher.init(mode, key, zeroIvSpec, random);
                if (GcmCipher.debug != null && Debug.isOn(GcmCipher.strings[3])) {
                    System.out.println(GcmCipher.strings[4] + spec.algorithm + GcmCipher.strings[5] + this.cipher.getProvider());
                }
            }
            else {
                final byte[] emptyBlock = new byte[0];
                final byte[] aadData = { 1, 1, 1, 1, 1, 1 };
                final GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH * 8, emptyBlock);
                gcmSpec.setAAD(aadData, 0, aadData.length);
                this.cipher.init(mode, key, gcmSpec);
            }
            // A block size of 1 is stored as 0, so the padding and explicit IV steps are skipped
            // for such ciphers.
            this.blockSize = this.cipher.getBlockSize();
            if (this.blockSize == 1) {
                this.blockSize = 0;
            }
            if (protocolVersion.version >= ProtocolVersion.TLS11.version && isGcmCipher(this.cipher)) {
                this.sequenceNumber = new OutgoingFragment();
            }
        }
        catch (NoSuchAlgorithmException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new NoSuchAlgorithmException(GcmCipher.strings[7] + spec, ex);
        }
        catch (ExceptionInInitializerError err) {
            throw new NoSuchAlgorithmException(GcmCipher.strings[6] + spec, err);
        }
    }
    
    /**
     * Rejects a disabled spec before anything else, so even a disabled NULL_SUITE throws rather
     * than returning the shared instance.
     */
    static GcmCipher getInstance(final ProtocolVersion protocolVersion, final CipherSuite.Spec spec, final SecretKey secretKey, final IvParameterSpec ivParameterSpec, final SecureRandom secureRandom, final boolean encrypt) throws NoSuchAlgorithmException {
        if (!spec.enabled) {
            throw new NoSuchAlgorithmException(GcmCipher.strings[26] + spec);
        }
        // Compared by identity, so only the exact NULL_SUITE object maps to NULL_INSTANCE.
        if (spec == CipherSuite.NULL_SUITE) {
            return GcmCipher.NULL_INSTANCE;
        }
        return new GcmCipher(protocolVersion, spec, secretKey, ivParameterSpec, secureRandom, encrypt);
    }
    
    /**
     * Looks the size up in the cache and creates and stores a zero-filled IV of n bytes on a miss;
     * repeated calls with the same n return the same spec object.
     */
    private static IvParameterSpec getZeroIvSpec(final int n) {
        if (GcmCipher.ivCache == null) {
            GcmCipher.ivCache = new Hashtable<Integer, IvParameterSpec>(5);
        }
        IvParameterSpec ivParameterSpec = GcmCipher.ivCache.get(n);
        if (ivParameterSpec == null) {
            ivParameterSpec = new IvParameterSpec(new byte[n]);
            GcmCipher.ivCache.put(n, ivParameterSpec);
        }
        return ivParameterSpec;
    }
    
    /**
     * Encrypts n2 bytes at offset n of the array in place and returns the output length. b is the
     * record content type, used only by the GCM path. The array must have room past n + n2 for the
     * explicit IV block and padding; if it does not, addPadding throws IllegalArgumentException.
     */
    int encryptArray(final byte[] array, final int n, int n2, final byte b) {
        if (this.cipher == null) {
            return n2;
        }
        if (isGcmCipher(this.cipher)) {
            return this.encryptArrayWithNonce(array, n, n2, b);
        }
        try {
            if (this.blockSize != 0) {
                // Under TLS 1.1 and later a random block goes in front of the data. The data is
                // shifted right by one block first, and the random bytes are then copied into the
                // gap, so both end up encrypted as one stream.
                if (this.protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    final byte[] array2 = new byte[this.blockSize];
                    this.random.nextBytes(array2);
                    System.arraycopy(array, n, array, n + array2.length, n2);
                    System.arraycopy(array2, 0, array, n, array2.length);
                    n2 += array2.length;
                }
                // Example with a block size of 16 and 20 data bytes: the IV gives 36, then padding
                // rounds 37 up to 48, adding 12 bytes of value 11.
                n2 = addPadding(array, n, n2, this.blockSize);
            }
            if (GcmCipher.debug != null && Debug.isOn(GcmCipher.strings[54])) {
                System.out.println(GcmCipher.strings[55] + n2);
                dumpRange(new HexDumpEncoder(), array, n, n2);
            }
            // Encrypts in place with update, not doFinal, so CBC chaining continues across
            // records; a provider that returns a different length is reported as a
            // RuntimeException.
            final int update = this.cipher.update(array, n, n2, array, n);
            if (update != n2) {
                throw new RuntimeException(GcmCipher.strings[53] + this.cipher.getProvider().getName());
            }
            return update;
        }
        catch (ShortBufferException ex) {
            throw new ArrayIndexOutOfBoundsException(ex.toString());
        }
    }
    
    /**
     * ByteBuffer form of encryptArray. It encrypts from position to limit in place and returns the
     * byte count. On return the limit has grown by any IV and padding, and the position sits at
     * the end of the output. The buffer's capacity must hold that growth.
     */
    int encryptBuffer(final ByteBuffer byteBuffer, final byte b) {
        final int remaining = byteBuffer.remaining();
        if (this.cipher == null) {
            byteBuffer.position(byteBuffer.limit());
            return remaining;
        }
        if (isGcmCipher(this.cipher)) {
            return this.encryptBufferWithNonce(byteBuffer, b);
        }
        try {
            int n = remaining;
            final int position = byteBuffer.position();
            if (this.blockSize != 0) {
                if (this.protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    final byte[] array = new byte[this.blockSize];
                    this.random.nextBytes(array);
                    byte[] array2 = null;
                    final int limit = byteBuffer.limit();
                    // A heap buffer is shifted through its backing array, offset by arrayOffset. A
                    // direct buffer has no array, so its bytes are copied out and written back one
                    // block further on. Both branches raise the limit by one block.
                    if (byteBuffer.hasArray()) {
                        final int arrayOffset = byteBuffer.arrayOffset();
                        array2 = byteBuffer.array();
                        System.arraycopy(array2, position + arrayOffset, array2, position + arrayOffset + array.length, limit - position);
                        byteBuffer.limit(limit + array.length);
                    }
                    else {
                        array2 = new byte[limit - position];
                        byteBuffer.get(array2, 0, limit - position);
                        byteBuffer.position(position + array.length);
                        byteBuffer.limit(limit + array.length);
                        byteBuffer.put(array2);
                    }
                    // Writes the random block into the gap at the original position, then rewinds
                    // so padding and encryption start at the record's first byte.
                    byteBuffer.position(position);
                    byteBuffer.put(array);
                    byteBuffer.position(position);
                }
                // addPadding leaves position and limit at the padded end, so position is reset to
                // the record start before encryption.
                n = addPadding(byteBuffer, this.blockSize);
                byteBuffer.position(position);
            }
            if (GcmCipher.debug != null && Debug.isOn(GcmCipher.strings[19])) {
                System.out.println(GcmCipher.strings[20] + n);
                dumpBuffer(new HexDumpEncoder(), byteBuffer);
                // The hex dump consumes the buffer, so the position is restored before update
                // reads it.
                byteBuffer.position(position);
            }
            // The duplicate is read while the original is written over the same bytes; both must
            // advance by the same count, or the output position no longer matches the input
            // consumed.
            final ByteBuffer duplicate = byteBuffer.duplicate();
            final int update = this.cipher.update(duplicate, byteBuffer);
            if (byteBuffer.position() != duplicate.position()) {
                throw new RuntimeException(GcmCipher.strings[22]);
            }
            if (update != n) {
                throw new RuntimeException(GcmCipher.strings[21] + this.cipher.getProvider().getName());
            }
            return update;
        }
        catch (ShortBufferException ex) {
            final RuntimeException wrapped = new RuntimeException(ex.toString());
            wrapped.initCause(ex);
            throw wrapped;
        }
    }
    
    /**
     * GCM encryption of the bytes from position to limit. The result is laid out as 8 random
     * explicit nonce bytes, then the ciphertext, then the 16-byte tag. It is written back from the
     * same position, and the limit grows by 24 bytes, so the capacity must allow it. Example: 100
     * plaintext bytes return 124, with the position left at position + 124.
     */
    int encryptBufferWithNonce(final ByteBuffer byteBuffer, final byte b) {
        final int position = byteBuffer.position();
        final int remaining = byteBuffer.remaining();
        final int limit = byteBuffer.limit();
        final byte[] array = new byte[8];
        this.random.nextBytes(array);
        // The additional data records the plaintext length, the same value decryptBufferWithNonce
        // recomputes as the record size minus 24.
        final byte[] aad = this.buildAad(this.sequenceNumber.toByteArray(), b, remaining);
        final byte[] concatNonce = this.concatNonce(((IvParameterSpec)this.paramSpec).getIV(), array);
        final byte[] array2 = new byte[limit - position];
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = byteBuffer.get(position + i);
        }
        if (GcmCipher.debug != null && Debug.isOn(GcmCipher.strings[37])) {
            final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
            System.out.println(GcmCipher.strings[39]);
            dumpBytes(hexDumpEncoder, concatNonce);
            System.out.println(GcmCipher.strings[41]);
            dumpBytes(hexDumpEncoder, aad);
            System.out.println(GcmCipher.strings[34] + remaining);
            dumpBytes(hexDumpEncoder, array2);
        }
        // Sized for the plaintext plus the tag, because GCM doFinal appends the tag to the
        // ciphertext.
        final byte[] array3 = new byte[limit - position + TAG_LENGTH];
        final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(TAG_LENGTH * 8, concatNonce);
        gcmParameterSpec.setAAD(aad, 0, aad.length);
        try {
            this.cipher.init(Cipher.ENCRYPT_MODE, this.key, gcmParameterSpec);
            this.cipher.doFinal(array2, 0, array2.length, array3, 0);
            if (GcmCipher.debug != null && Debug.isOn(GcmCipher.strings[40])) {
                final HexDumpEncoder hexDumpEncoder2 = new HexDumpEncoder();
                System.out.println(GcmCipher.strings[35]);
                dumpBytes(hexDumpEncoder2, array3);
            }
        }
        catch (Exception ex2) {
            throw new RuntimeException(GcmCipher.strings[36] + ex2.getMessage());
        }
        // The explicit nonce goes in front of the ciphertext in the clear, so the receiver can
        // rebuild the full 12-byte nonce from it.
        final byte[] array4 = new byte[array3.length + array.length];
        System.arraycopy(array, 0, array4, 0, array.length);
        System.arraycopy(array3, 0, array4, array.length, array3.length);
        // Reached only after doFinal succeeds; a failed record throws first and leaves the counter
        // where it was.
        this.sequenceNumber.increment();
        final int n = position + array4.length;
        byteBuffer.limit(n);
        byteBuffer.position(position);
        byteBuffer.put(array4, 0, array4.length);
        byteBuffer.position(n);
        return array4.length;
    }
    
    /**
     * Decrypts length bytes at offset n in place and returns the plaintext length after padding
     * and any explicit IV are removed. n2 is the number of bytes that must remain in front of the
     * padding, and b is the content type used by the GCM path. Bad padding, or too few bytes for
     * the IV block, raises BadPaddingException.
     */
    int decryptArray(final byte[] array, final int n, final int length, final int n2, final byte b) throws BadPaddingException {
        if (this.cipher == null) {
            return length;
        }
        if (isGcmCipher(this.cipher)) {
            return this.decryptArrayWithNonce(array, n, length, b);
        }
        try {
            // Decrypts with update to keep the cipher's chaining state running from one record to
            // the next, matching encryptArray.
            int update = this.cipher.update(array, n, length, array, n);
            if (update != length) {
                throw new RuntimeException(GcmCipher.strings[25] + this.cipher.getProvider().getName());
            }
            if (GcmCipher.debug != null && Debug.isOn(GcmCipher.strings[23])) {
                dumpRange(new HexDumpEncoder(), array, n, update);
            }
            if (this.blockSize != 0) {
                update = removePadding(array, n, update, n2, this.blockSize, this.protocolVersion);
                // Under TLS 1.1 and later the first decrypted block is the sender's random IV; it
                // is dropped by shifting the rest left by one block. Example: 36 unpadded bytes
                // with a block size of 16 yield 20.
                if (this.protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    if (update < this.blockSize) {
                        throw new BadPaddingException(GcmCipher.strings[24]);
                    }
                    System.arraycopy(array, n + this.blockSize, array, n, update - this.blockSize);
                    update -= this.blockSize;
                }
            }
            return update;
        }
        catch (ShortBufferException ex) {
            throw new ArrayIndexOutOfBoundsException(ex.toString());
        }
    }
    
    /**
     * ByteBuffer form of decryptArray. It decrypts from position to limit in place. On return the
     * limit marks the end of the plaintext and the position equals that limit, except when the
     * block size is 0, where the position is left where update put it.
     */
    int decryptBuffer(final ByteBuffer byteBuffer, final int n, final byte b) throws BadPaddingException {
        final int remaining = byteBuffer.remaining();
        if (this.cipher == null) {
            byteBuffer.position(byteBuffer.limit());
            return remaining;
        }
        if (isGcmCipher(this.cipher)) {
            return this.decryptBufferWithNonce(byteBuffer, b);
        }
        try {
            final int position = byteBuffer.position();
            ByteBuffer byteBuffer2 = byteBuffer.duplicate();
            // As in encryptBuffer, a duplicate is the input and the original receives the output
            // over the same bytes.
            final int update = this.cipher.update(byteBuffer2, byteBuffer);
            if (update != remaining) {
                throw new RuntimeException(GcmCipher.strings[73] + this.cipher.getProvider().getName());
            }
            if (GcmCipher.debug != null && Debug.isOn(GcmCipher.strings[75])) {
                try {
                    final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    System.out.println(GcmCipher.strings[71] + update);
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byteBuffer2 = byteBuffer.duplicate().position(position);
                    hexDumpEncoder.encodeBuffer(byteBuffer2, byteArrayOutputStream);
                    System.out.println(byteArrayOutputStream.toString(GcmCipher.strings[74]));
                }
                catch (IOException ex) {}
            }
            if (this.blockSize != 0) {
                byteBuffer.position(position);
                // removePadding reads from the record start, so the position is rewound first; on
                // return both position and limit sit at the end of the unpadded data.
                final int removePadding = removePadding(byteBuffer, n, this.blockSize, this.protocolVersion);
                // Drops the leading IV block under TLS 1.1 and later. A heap buffer is shifted
                // through its backing array; a direct buffer is copied out and put back one block
                // earlier. Either way the limit then shrinks by one block.
                if (this.protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    if (removePadding < this.blockSize) {
                        throw new BadPaddingException(GcmCipher.strings[72]);
                    }
                    byte[] array = null;
                    final int limit = byteBuffer.limit();
                    if (byteBuffer.hasArray()) {
                        final int arrayOffset = byteBuffer.arrayOffset();
                        array = byteBuffer.array();
                        System.arraycopy(array, position + arrayOffset + this.blockSize, array, position + arrayOffset, limit - position - this.blockSize);
                        byteBuffer.limit(limit - this.blockSize);
                    }
                    else {
                        array = new byte[limit - position - this.blockSize];
                        byteBuffer.position(position + this.blockSize);
                        byteBuffer.get(array);
                        byteBuffer.position(position);
                        byteBuffer.put(array);
                        byteBuffer.limit(limit - this.blockSize);
                    }
                    byteBuffer.position(byteBuffer.limit());
                    return removePadding - this.blockSize;
                }
                return removePadding;
            }
            return update;
        }
        catch (ShortBufferException ex) {
            final RuntimeException wrapped = new RuntimeException(ex.toString());
            wrapped.initCause(ex);
            throw wrapped;
        }
    }
    
    /**
     * Pads n2 bytes at offset n up to a multiple of the block size n3, always adding at least one
     * byte. Every pad byte holds the pad count minus one, and the method returns the padded
     * length. Example with n3 = 16: 31 bytes become 32 with one byte of 0, while 32 bytes become
     * 48 with sixteen bytes of 15.
     */
    private static int addPadding(final byte[] array, final int n, final int n2, final int n3) {
        int n4 = n2 + 1;
        if (n4 % n3 != 0) {
            final int n5 = n4 + (n3 - 1);
            n4 = n5 - n5 % n3;
        }
        // The cast holds because the pad count is between 1 and the block size.
        final byte b = (byte)(n4 - n2);
        // Checked before writing, so an array too short for the padded record throws
        // IllegalArgumentException and nothing is written.
        if (array.length < n4 + n) {
            throw new IllegalArgumentException(GcmCipher.strings[18]);
        }
        for (int i = 0, n6 = n + n2; i < b; ++i) {
            array[n6++] = (byte)(b - 1);
        }
        return n4;
    }
    
    /**
     * Same padding rule applied to the buffer's remaining bytes with absolute puts. The limit is
     * raised first so those puts are inside bounds, which needs enough capacity; afterwards both
     * position and limit sit at the padded end.
     */
    private static int addPadding(final ByteBuffer byteBuffer, final int n) {
        final int remaining = byteBuffer.remaining();
        final int position = byteBuffer.position();
        int n2 = remaining + 1;
        if (n2 % n != 0) {
            final int n3 = n2 + (n - 1);
            n2 = n3 - n3 % n;
        }
        final byte b = (byte)(n2 - remaining);
        byteBuffer.limit(n2 + position);
        int n5 = position + remaining;
        for (int i = 0; i < b; ++i) {
            byteBuffer.put(n5++, (byte)(b - 1));
        }
        byteBuffer.position(n5);
        byteBuffer.limit(n5);
        return n2;
    }
    
    // Counts bytes that differ from / equal b, passing over the range repeatedly until 257 bytes have been examined.
    private static int[] countByteMatches(final byte[] array, final int n, final int n2, final byte b) {
        // An empty range would keep the outer loop from ever reaching 257 examinations, so it is
        // rejected with a RuntimeException.
        if (n2 <= 0) {
            throw new RuntimeException(GcmCipher.strings[59]);
        }
        // Index 0 counts bytes differing from b and index 1 counts bytes equal to it; the two
        // always total 257, so index 0 is zero only when every byte in the range equals b.
        final int[] array2 = new int[2];
        int n3 = 0;
        while (n3 <= 256) {
            for (int i = 0; i < n2 && n3 <= 256; ++i, ++n3) {
                if (array[n + i] != b) {
                    ++array2[0];
                }
                else {
                    ++array2[1];
                }
            }
        }
        return array2;
    }
    
    // Same as above for the remaining bytes of a buffer; the buffer position is restored after each pass.
    private static int[] countByteMatches(final ByteBuffer byteBuffer, final byte b) {
        // An empty buffer is rejected, because otherwise the reset loop would never advance the
        // count.
        if (!byteBuffer.hasRemaining()) {
            throw new RuntimeException(GcmCipher.strings[2]);
        }
        final int[] array = new int[2];
        byteBuffer.mark();
        int n = 0;
        while (n <= 256) {
            while (byteBuffer.hasRemaining() && n <= 256) {
                if (byteBuffer.get() != b) {
                    ++array[0];
                }
                else {
                    ++array[1];
                }
                ++n;
            }
            // Rewinds to the mark set before the first pass, so each pass reads the same bytes
            // again. Callers pass a duplicate, so the caller's position and mark are not
            // disturbed.
            byteBuffer.reset();
        }
        return array;
    }
    
    /**
     * Reads the last byte as the pad value, strips that many bytes plus one, and returns the
     * remaining length. Example: 48 bytes ending in 11 leave 36, and the 12 trailing bytes are
     * then checked. n3 is the minimum that must remain and n4 the block size.
     */
    private static int removePadding(final byte[] array, final int n, final int n2, final int n3, final int n4, final ProtocolVersion protocolVersion) throws BadPaddingException {
        final int n5 = array[n + n2 - 1] & 0xFF;
        final int n6 = n2 - (n5 + 1);
        // Padding that would eat into the required minimum fails. Before throwing, the whole
        // record is still scanned by countByteMatches.
        if (n6 - n3 < 0) {
            countByteMatches(array, n, n2, (byte)(n5 & 0xFF));
            throw new BadPaddingException(GcmCipher.strings[56] + n5);
        }
        final int[] byteMatches = countByteMatches(array, n + n6, n5 + 1, (byte)(n5 & 0xFF));
        // TLS 1.0 and later require every pad byte to equal the pad value. Older versions only
        // check that the pad value does not exceed the block size.
        if (protocolVersion.version >= ProtocolVersion.TLS10.version) {
            if (byteMatches[0] != 0) {
                throw new BadPaddingException(GcmCipher.strings[57]);
            }
        }
        else if (n5 > n4) {
            throw new BadPaddingException(GcmCipher.strings[58]);
        }
        return n6;
    }
    
    /**
     * Predicts the padded length with the same rounding as addPadding. It adds nothing for an
     * explicit IV or a GCM nonce and tag, and returns n unchanged when the block size is 0.
     * Example with a block size of 16: 20 gives 32.
     */
    int getOutputSize(int n) {
        if (this.blockSize != 0) {
            ++n;
            if (n % this.blockSize != 0) {
                n += this.blockSize - 1;
                n -= n % this.blockSize;
            }
        }
        return n;
    }
    
    /**
     * ByteBuffer form of removePadding for the bytes from position to limit. It reads the pad
     * value with an absolute get, so the position is untouched until the end, where both position
     * and limit are set to the end of the unpadded data.
     */
    private static int removePadding(final ByteBuffer byteBuffer, final int n, final int n2, final ProtocolVersion protocolVersion) throws BadPaddingException {
        final int remaining = byteBuffer.remaining();
        final int position = byteBuffer.position();
        final int n3 = byteBuffer.get(position + remaining - 1) & 0xFF;
        final int n4 = remaining - (n3 + 1);
        if (n4 - n < 0) {
            countByteMatches(byteBuffer.duplicate(), (byte)(n3 & 0xFF));
            throw new BadPaddingException(GcmCipher.strings[27] + n3);
        }
        // The pad bytes are counted through a duplicate positioned at the first pad byte, so the
        // count covers exactly the pad value plus one trailing bytes.
        final int[] byteMatches = countByteMatches(byteBuffer.duplicate().position(position + n4), (byte)(n3 & 0xFF));
        if (protocolVersion.version >= ProtocolVersion.TLS10.version) {
            if (byteMatches[0] != 0) {
                throw new BadPaddingException(GcmCipher.strings[28]);
            }
        }
        else if (n3 > n2) {
            throw new BadPaddingException(GcmCipher.strings[29]);
        }
        byteBuffer.position(position + n4);
        byteBuffer.limit(position + n4);
        return n4;
    }
    
    /**
     * Any exception from the cipher is swallowed, and null is returned instead.
     */
    byte[] doFinal(final byte[] array) {
        try {
            return this.cipher.doFinal(array);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Finishes any pending cipher operation and ignores its errors. When the key is a P11Key it
     * then calls rm() on it. Every exception is swallowed, so this method never throws.
     */
    void dispose() {
        try {
            if (this.cipher != null) {
                try {
                    this.cipher.doFinal();
                }
                catch (Exception ex) {}
            }
            if (this.key == null) {
                return;
            }
            if (!(this.key instanceof P11Key)) {
                return;
            }
            if (GcmCipher.debug != null && Debug.isOn(GcmCipher.strings[32])) {
                System.out.println(GcmCipher.strings[33]);
            }
            ((P11Key)this.key).rm();
        }
        catch (Exception ex) {}
    }
    
    boolean isReusable() {
        return this.reusable;
    }
    
    /**
     * True only when there is no cipher, as with NULL_INSTANCE.
     */
    boolean isClosed() {
        return this.cipher == null;
    }
    
    /**
     * A null cipher is checked first, so NULL_INSTANCE reports false instead of failing in
     * isGcmCipher.
     */
    boolean isAeadMode() {
        return this.cipher != null && isGcmCipher(this.cipher);
    }
    
    /**
     * For a non-reusable cipher it just compares n2 with n. For a reusable one, n2 must be a whole
     * number of blocks and at least max(n + 1, block size), plus one more block under TLS 1.1 and
     * later. Example with n = 20, a block size of 16 and TLS 1.1: the bound is 37, so 48 passes
     * and 32 fails.
     */
    boolean hasFullBlock(final int n, final int n2) {
        if (!this.reusable) {
            return n2 >= n;
        }
        if (n2 % this.blockSize == 0) {
            int blockSize = n + 1;
            if (blockSize < this.blockSize) {
                blockSize = this.blockSize;
            }
            if (this.protocolVersion.version >= ProtocolVersion.TLS11.version) {
                blockSize += this.blockSize;
            }
            if (n2 >= blockSize) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Array form of encryptBufferWithNonce. The plaintext is copied out first because the output,
     * 8 nonce bytes plus ciphertext plus tag, is written back from offset n and runs 24 bytes
     * longer. The array needs that room past n + n2.
     */
    private int encryptArrayWithNonce(final byte[] array, final int n, final int n2, final byte b) {
        final byte[] array2 = new byte[n2];
        System.arraycopy(array, n, array2, 0, n2);
        final byte[] array3 = new byte[8];
        this.random.nextBytes(array3);
        final byte[] aad = this.buildAad(this.sequenceNumber.toByteArray(), b, n2);
        final byte[] concatNonce = this.concatNonce(((IvParameterSpec)this.paramSpec).getIV(), array3);
        if (GcmCipher.debug != null && Debug.isOn(GcmCipher.strings[48])) {
            final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
            System.out.println(GcmCipher.strings[52]);
            dumpBytes(hexDumpEncoder, concatNonce);
            System.out.println(GcmCipher.strings[43]);
            dumpBytes(hexDumpEncoder, aad);
            System.out.println(GcmCipher.strings[44] + n2);
            dumpBytes(hexDumpEncoder, array2);
        }
        final byte[] array4 = new byte[n2 + TAG_LENGTH];
        final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(TAG_LENGTH * 8, concatNonce);
        gcmParameterSpec.setAAD(aad, 0, aad.length);
        try {
            this.cipher.init(Cipher.ENCRYPT_MODE, this.key, gcmParameterSpec);
            if (GcmCipher.debug != null && Debug.isOn(GcmCipher.strings[51])) {
                System.out.println(GcmCipher.strings[47] + this.cipher.getAlgorithm() + GcmCipher.strings[46] + this.cipher.getProvider());
            }
            this.cipher.doFinal(array2, 0, n2, array4, 0);
        }
        catch (Exception ex) {
            throw new RuntimeException(GcmCipher.strings[50] + ex.getMessage());
        }
        // Example: 100 plaintext bytes give 8 + 100 + 16 = 124 output bytes, which is the return
        // value.
        final byte[] array5 = new byte[n2 + TAG_LENGTH + array3.length];
        System.arraycopy(array3, 0, array5, 0, array3.length);
        System.arraycopy(array4, 0, array5, array3.length, array4.length);
        System.arraycopy(array5, 0, array, n, array5.length);
        if (GcmCipher.debug != null && Debug.isOn(GcmCipher.strings[42])) {
            final HexDumpEncoder hexDumpEncoder2 = new HexDumpEncoder();
            System.out.println(GcmCipher.strings[49] + array4.length);
            dumpBytes(hexDumpEncoder2, array4);
        }
        this.sequenceNumber.increment();
        return array5.length;
    }
    
    /**
     * Expects the bytes from position to limit to be 8 explicit nonce bytes followed by ciphertext
     * and tag. The plaintext is written from the same position, the limit is cut to its end, and
     * its length is returned. Example: a 124-byte record yields 100.
     */
    private int decryptBufferWithNonce(final ByteBuffer byteBuffer, final byte b) throws BadPaddingException {
        final int position = byteBuffer.position();
        final int limit = byteBuffer.limit();
        // Anything shorter than the nonce plus the tag cannot hold a record, and is rejected
        // before any bytes are read.
        if (limit - position < 8 + TAG_LENGTH) {
            throw new BadPaddingException("Record too short: " + (limit - position));
        }
        final byte[] array = new byte[8];
        for (int i = 0; i < 8; ++i) {
            array[i] = byteBuffer.get(position + i);
        }
        final byte[] concatNonce = this.concatNonce(((IvParameterSpec)this.paramSpec).getIV(), array);
        // The plaintext length is the record size minus 24. It is needed both to size the output
        // and to build the additional data, which must match what the sender authenticated.
        final int n = limit - position - array.length - TAG_LENGTH;
        final byte[] aad = this.buildAad(this.sequenceNumber.toByteArray(), b, n);
        final byte[] array2 = new byte[n + TAG_LENGTH];
        final byte[] array3 = new byte[n];
        for (int j = 0; j < n + TAG_LENGTH; ++j) {
            array2[j] = byteBuffer.get(position + 8 + j);
        }
        try {
            final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(TAG_LENGTH * 8, concatNonce);
            gcmParameterSpec.setAAD(aad, 0, aad.length);
            this.cipher.init(Cipher.DECRYPT_MODE, this.key, gcmParameterSpec);
            if (GcmCipher.debug != null && Debug.isOn(GcmCipher.strings[13])) {
                System.out.println(GcmCipher.strings[12] + this.cipher.getAlgorithm() + GcmCipher.strings[10] + this.cipher.getProvider());
            }
            this.cipher.doFinal(array2, 0, array2.length, array3, 0);
        }
        catch (BadPaddingException ex) {
            // A tag mismatch arrives as a BadPaddingException and is rethrown unchanged; any other
            // failure becomes a RuntimeException that carries only the message.
            throw ex;
        }
        catch (Exception ex) {
            throw new RuntimeException(GcmCipher.strings[16] + ex.getMessage());
        }
        if (GcmCipher.debug != null && Debug.isOn(GcmCipher.strings[14])) {
            final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
            System.out.println(GcmCipher.strings[9]);
            dumpBytes(hexDumpEncoder, concatNonce);
            System.out.println(GcmCipher.strings[11]);
            dumpBytes(hexDumpEncoder, aad);
            System.out.println(GcmCipher.strings[15] + array3.length);
            dumpBytes(hexDumpEncoder, array3);
        }
        // The relative put leaves the position at position + n, which equals the new limit. The
        // counter advances only after the tag has verified.
        byteBuffer.put(array3, 0, n);
        byteBuffer.limit(position + n);
        this.sequenceNumber.increment();
        return n;
    }
    
    /**
     * Array form of decryptBufferWithNonce for n2 bytes at offset n. The plaintext overwrites the
     * start of the record, and its length, n2 - 24, is returned.
     */
    private int decryptArrayWithNonce(final byte[] array, final int n, final int n2, final byte b) throws BadPaddingException {
        // Records shorter than 24 bytes are rejected up front, before any arrays are sized from
        // n2.
        if (n2 < 8 + TAG_LENGTH) {
            throw new BadPaddingException("Record too short: " + n2);
        }
        final byte[] array2 = new byte[n2];
        System.arraycopy(array, n, array2, 0, n2);
        final byte[] array3 = new byte[8];
        System.arraycopy(array2, 0, array3, 0, array3.length);
        final byte[] concatNonce = this.concatNonce(((IvParameterSpec)this.paramSpec).getIV(), array3);
        final byte[] array4 = new byte[array2.length - array3.length];
        System.arraycopy(array2, array3.length, array4, 0, array4.length);
        // The ciphertext length minus the tag gives the plaintext length, which the additional
        // data must carry.
        final byte[] aad = this.buildAad(this.sequenceNumber.toByteArray(), b, array4.length - TAG_LENGTH);
        final byte[] array5 = new byte[array4.length - TAG_LENGTH];
        if (GcmCipher.debug != null && Debug.isOn(GcmCipher.strings[68])) {
            final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
            System.out.println(GcmCipher.strings[70]);
            dumpBytes(hexDumpEncoder, concatNonce);
            System.out.println(GcmCipher.strings[61]);
            dumpBytes(hexDumpEncoder, aad);
            System.out.println(GcmCipher.strings[69] + array4.length);
            dumpBytes(hexDumpEncoder, array4);
        }
        try {
            final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(TAG_LENGTH * 8, concatNonce);
            gcmParameterSpec.setAAD(aad, 0, aad.length);
            this.cipher.init(Cipher.DECRYPT_MODE, this.key, gcmParameterSpec);
            if (GcmCipher.debug != null && Debug.isOn(GcmCipher.strings[65])) {
                System.out.println(GcmCipher.strings[64] + this.cipher.getAlgorithm() + GcmCipher.strings[63] + this.cipher.getProvider());
            }
            this.cipher.doFinal(array4, 0, array4.length, array5, 0);
        }
        catch (BadPaddingException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new RuntimeException(GcmCipher.strings[62] + ex.getMessage());
        }
        if (GcmCipher.debug != null && Debug.isOn(GcmCipher.strings[60])) {
            final HexDumpEncoder hexDumpEncoder2 = new HexDumpEncoder();
            System.out.println(GcmCipher.strings[66] + array5.length);
            dumpBytes(hexDumpEncoder2, array5);
        }
        final int n3 = n2 - array3.length - TAG_LENGTH;
        System.arraycopy(array5, 0, array, n, array5.length);
        this.sequenceNumber.increment();
        return n3;
    }
    
    /**
     * Compares the cipher's algorithm name, ignoring case, with a fixed message string; every GCM
     * branch in the class depends on this test.
     */
    private boolean isGcmCipher(final Cipher cipher) {
        return cipher.getAlgorithm().equalsIgnoreCase(GcmCipher.strings[8]);
    }
    
    /**
     * Builds 13 bytes of additional data. The counter bytes are copied to the front, then position
     * 8 takes the content type, positions 9 and 10 the protocol major and minor version, and the
     * last two the length, high byte first. Example: a length of 300 gives 0x01 and 0x2C.
     */
    private byte[] buildAad(final byte[] array, final byte b, final int n) {
        final byte[] array2 = new byte[13];
        System.arraycopy(array, 0, array2, 0, array.length);
        array2[8] = b;
        array2[9] = this.protocolVersion.major;
        array2[10] = this.protocolVersion.minor;
        array2[array2.length - 2] = (byte)(n >> 8);
        array2[array2.length - 1] = (byte)n;
        return array2;
    }
    
    /**
     * Joins the implicit IV and the 8 explicit bytes into a 12-byte GCM nonce. The explicit part
     * is copied at the implicit part's length, so the implicit IV must be 4 bytes long, or the
     * copy throws.
     */
    private byte[] concatNonce(final byte[] array, final byte[] array2) {
        final byte[] array3 = new byte[12];
        final int length = array.length;
        System.arraycopy(array, 0, array3, 0, length);
        System.arraycopy(array2, 0, array3, length, 8);
        return array3;
    }
    
    /**
     * A null array prints a fixed message instead of a dump, and an IOException from the encoder
     * is ignored.
     */
    private static void dumpBytes(final HexDumpEncoder hexDumpEncoder, final byte[] array) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            if (array == null) {
                System.out.println(GcmCipher.strings[30]);
                return;
            }
            hexDumpEncoder.encodeBuffer(array, byteArrayOutputStream);
            System.out.println(byteArrayOutputStream.toString(GcmCipher.strings[31]));
            byteArrayOutputStream.reset();
        }
        catch (IOException ex) {}
    }
    
    /**
     * Copies the n2 bytes at offset n into a new array, so only that range is dumped.
     */
    private static void dumpRange(final HexDumpEncoder hexDumpEncoder, final byte[] array, final int n, final int n2) {
        final byte[] array2 = new byte[n2];
        System.arraycopy(array, n, array2, 0, n2);
        dumpBytes(hexDumpEncoder, array2);
    }
    
    /**
     * encodeBuffer consumes the buffer, so callers reset its position after this returns.
     */
    private static void dumpBuffer(final HexDumpEncoder hexDumpEncoder, final ByteBuffer byteBuffer) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            if (byteBuffer.limit() == 0) {
                System.out.println(GcmCipher.strings[1]);
                return;
            }
            hexDumpEncoder.encodeBuffer(byteBuffer, byteArrayOutputStream);
            System.out.println(byteArrayOutputStream.toString(GcmCipher.strings[0]));
            byteArrayOutputStream.reset();
        }
        catch (IOException ex) {}
    }
    
    // Reverses the character-wise XOR encoding applied to the message strings.
    private static String decode(final String s) {
        // The mask cycles through five values by index mod 5; because XOR with the same mask
        // cancels, encoding and decoding are the same operation, and the result is interned.
        final char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            final int mask;
            switch (i % 5) {
                case 0: {
                    mask = 91;
                    break;
                }
                case 1: {
                    mask = 34;
                    break;
                }
                case 2: {
                    mask = 116;
                    break;
                }
                case 3: {
                    mask = 106;
                    break;
                }
                default: {
                    mask = 19;
                    break;
                }
            }
            chars[i] = (char)(chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
    
    static {
        // All 76 message strings are decoded before NULL_INSTANCE and debug are created, since
        // later code indexes into this array.
        final String[] strings2 = new String[76];
        for (int n = 0; n < strings2.length; ++n) {
            strings2[n] = decode("");
        }
        strings = strings2;
        NULL_INSTANCE = new GcmCipher();
        debug = Debug.getInstance(decode(""));
    }
}
