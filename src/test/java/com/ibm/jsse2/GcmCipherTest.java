/*
 * Tests GcmCipher's record protection against the JCE's AES/CBC/NoPadding. CBC records written
 * from arrays and from heap or direct buffers must decrypt in the JCE to the data plus TLS padding
 * and decrypt back in GcmCipher. TLS 1.0 chains each record's IV from the last ciphertext block of
 * the one before, TLS 1.1 puts an explicit IV in front. Malformed padding must raise
 * BadPaddingException alike for arrays and buffers; further tests cover hasFullBlock's length
 * rule, the null suite passing data through, and dispose removing a token-held key.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.ProtocolVersion.*;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.ibm.pkcs11.P11Key;

public class GcmCipherTest
{
    /**
     * A fixed key and IV let the JCE reproduce exactly what GcmCipher computes.
     */
    private static final SecretKey KEY = new SecretKeySpec(filled(16, 1), "AES");
    private static final byte[] IV = filled(16, 2);
    private static final byte TYPE = 23;
    // 37 bytes of data and MAC take 11 bytes of padding, each holding 10
    private static final byte[] DATA = filled(37, 3);
    /**
     * 48 bytes is three 16-byte AES blocks; the static block below overwrites the zeros copyOf
     * leaves after the data.
     */
    private static final byte[] PADDED = Arrays.copyOf(DATA, 48);

    static
    {
        Arrays.fill(PADDED, 37, 48, (byte)10);
    }

    private static byte[] filled(int length, int seed)
    {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++)
        {
            // Bytes differ by seed and by position, so a shifted or misplaced byte shows up as a
            // mismatch; the cast wraps values above 127.
            bytes[i] = (byte)(seed * 31 + i);
        }
        return bytes;
    }

    private static GcmCipher cipher(ProtocolVersion version, boolean encrypt) throws Exception
    {
        return GcmCipher.getInstance(version, CipherSuite.B_AES_128, KEY, new IvParameterSpec(IV),
                new SecureRandom(), encrypt);
    }

    private static byte[] jce(int mode, byte[] iv, byte[] data, int off, int len) throws Exception
    {
        // NoPadding makes the JCE leave the TLS padding in place, so the decrypted record can be
        // compared byte for byte with PADDED.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, KEY, new IvParameterSpec(iv));
        return cipher.doFinal(data, off, len);
    }

    // the JCE decryption of a record is the padded data: TLS 1.0 chains from the previous
    // record, TLS 1.1 sends its IV in front; gives back the IV of the next record
    private static byte[] assertPadded(ProtocolVersion version, byte[] chainIv, byte[] record) throws Exception
    {
        // A TLS 1.1 record carries a 16-byte explicit IV before the ciphertext and decrypts with
        // it; a TLS 1.0 record carries none and decrypts with the chained IV.
        int iv = version == TLS11 ? 16 : 0;
        assertEquals(iv + 48, record.length);
        assertArrayEquals(PADDED, jce(Cipher.DECRYPT_MODE, iv == 0 ? chainIv : Arrays.copyOf(record, 16), record,
                iv, 48));
        // The last ciphertext block, bytes 32 to 47 after any IV, is what the next TLS 1.0 record
        // chains from.
        return Arrays.copyOfRange(record, iv + 32, iv + 48);
    }

    @Test
    public void cbcRecordsInArraysArePaddedAndDecryptBack() throws Exception
    {
        // Two records per version check that the chained state carries over from one record to the
        // next.
        for (ProtocolVersion version : new ProtocolVersion[] { TLS10, TLS11 })
        {
            GcmCipher writer = cipher(version, true);
            GcmCipher reader = cipher(version, false);
            byte[] chainIv = IV;
            for (int record = 0; record < 2; record++)
            {
                /**
                 * The data sits at offset 3 so that an ignored offset would show; 100 bytes leave
                 * room for the IV and padding.
                 */
                byte[] buf = new byte[100];
                System.arraycopy(DATA, 0, buf, 3, DATA.length);
                /**
                 * Pads and encrypts in place and returns the record length: 48 for TLS 1.0, 64 for
                 * TLS 1.1 with its IV.
                 */
                int length = writer.encryptArray(buf, 3, DATA.length, TYPE);
                chainIv = assertPadded(version, chainIv, Arrays.copyOfRange(buf, 3, 3 + length));
                /**
                 * The reader strips padding and any IV and returns 37, with the plaintext restored
                 * in place at offset 3.
                 */
                assertEquals(DATA.length, reader.decryptArray(buf, 3, length, 20, TYPE));
                assertArrayEquals(DATA, Arrays.copyOfRange(buf, 3, 3 + DATA.length));
            }
        }
    }

    private static byte[] get(ByteBuffer buffer, int length)
    {
        byte[] bytes = new byte[length];
        // duplicate() leaves the buffer's own position and limit untouched while reading from
        // offset 3.
        buffer.duplicate().position(3).get(bytes);
        return bytes;
    }

    @Test
    public void cbcRecordsInBuffersArePaddedAndDecryptBack() throws Exception
    {
        // Heap buffers for both versions and a direct buffer for TLS 1.1; fresh ciphers per case
        // mean each record starts from IV.
        Object[][] cases = { { TLS10, false }, { TLS11, false }, { TLS11, true } };
        for (Object[] c : cases)
        {
            ProtocolVersion version = (ProtocolVersion)c[0];
            ByteBuffer buffer = (Boolean)c[1] ? ByteBuffer.allocateDirect(100) : ByteBuffer.allocate(100);
            buffer.position(3);
            buffer.put(DATA);
            // Limit at the end of the data and position back at 3, so the remaining bytes are
            // exactly the 37 to encrypt.
            buffer.limit(buffer.position()).position(3);
            int length = cipher(version, true).encryptBuffer(buffer, TYPE);
            // Encryption leaves the position at the end of the record.
            assertEquals(3 + length, buffer.position());
            assertPadded(version, IV, get(buffer, length));

            buffer.limit(3 + length).position(3);
            assertEquals(DATA.length, cipher(version, false).decryptBuffer(buffer, 20, TYPE));
            // Decryption marks the end of the data by moving the limit, dropping padding and any
            // IV.
            assertEquals(3 + DATA.length, buffer.limit());
            assertArrayEquals(DATA, get(buffer, DATA.length));
        }
    }

    // decrypts in an array and in a buffer what the peer padded and encrypted: the length of
    // the data and MAC, or -1 for a BadPaddingException
    private static int open(ProtocolVersion version, byte[] padded, int macLength) throws Exception
    {
        // The JCE encryption chained from IV stands for what the peer sent; under TLS 1.1 the
        // reader takes its first block as the explicit IV.
        byte[] record = jce(Cipher.ENCRYPT_MODE, IV, padded, 0, padded.length);
        int[] results = new int[2];
        for (int i = 0; i < 2; i++)
        {
            GcmCipher reader = cipher(version, false);
            try
            {
                // Each attempt gets its own clone, since decryption works in place and would spoil
                // the second attempt.
                results[i] = i == 0 ? reader.decryptArray(record.clone(), 0, record.length, macLength, TYPE)
                        : reader.decryptBuffer(ByteBuffer.wrap(record.clone()), macLength, TYPE);
            }
            catch (BadPaddingException e)
            {
                results[i] = -1;
            }
        }
        assertEquals("array and buffer agree", results[0], results[1]);
        return results[0];
    }

    @Test
    public void brokenPaddingIsABadPaddingException() throws Exception
    {
        byte[] wrongByte = PADDED.clone();
        // Index 44 lies inside the padding, 37 to 47, so one pad byte no longer matches the
        // others.
        wrongByte[44] = 11;
        assertEquals(-1, open(TLS10, wrongByte, 20));
        // One block of 15s is 15 pad bytes plus the length byte, leaving no bytes at all for data
        // or a 20-byte MAC.
        byte[] allPadding = new byte[16];
        Arrays.fill(allPadding, (byte)15);
        assertEquals("no room for the MAC", -1, open(TLS10, allPadding, 20));
        // Under TLS 1.1 the only block is taken as the explicit IV, so even with no MAC nothing is
        // left to decrypt.
        assertEquals("no room for the explicit IV", -1, open(TLS11, allPadding, 0));

        // SSL 3.0 allows at most a block of padding
        byte[] long17 = Arrays.copyOf(DATA, 32);
        // Bytes 14 to 31 hold 17: 17 pad bytes and the length byte take 18 of 32 bytes, leaving 14
        // of data.
        Arrays.fill(long17, 14, 32, (byte)17);
        assertEquals(14, open(TLS10, long17, 0));
        // 18 bytes of padding exceed one 16-byte block, so SSL 3.0 refuses what TLS 1.0 accepts.
        assertEquals(-1, open(SSL30, long17, 0));
    }

    @Test
    public void hasFullBlockNeedsWholeBlocksForMacPaddingAndExplicitIv() throws Exception
    {
        GcmCipher tls10 = cipher(TLS10, false);
        // 32 is two whole blocks and holds the 20-byte MAC plus a padding byte; 16 cannot hold the
        // MAC and 40 is not a multiple of 16. TLS 1.1 needs another block for the IV, so 32 fails
        // and 48 passes.
        assertTrue(tls10.hasFullBlock(20, 32));
        assertFalse(tls10.hasFullBlock(20, 16));
        assertFalse(tls10.hasFullBlock(20, 40));
        GcmCipher tls11 = cipher(TLS11, false);
        assertFalse(tls11.hasFullBlock(20, 32));
        assertTrue(tls11.hasFullBlock(20, 48));
        // without a block cipher only the MAC must be there
        assertFalse(GcmCipher.NULL_INSTANCE.hasFullBlock(20, 19));
    }

    @Test
    public void nullCipherPassesDataThrough() throws Exception
    {
        // The null suite yields the shared NULL_INSTANCE, so no key, IV or random is needed.
        GcmCipher cipher = GcmCipher.getInstance(TLS10, CipherSuite.NULL_SUITE, null, null, null, true);
        assertSame(GcmCipher.NULL_INSTANCE, cipher);
        byte[] buf = DATA.clone();
        assertEquals(37, cipher.encryptArray(buf, 0, 37, TYPE));
        assertEquals(37, cipher.decryptArray(buf, 0, 37, 20, TYPE));
        ByteBuffer buffer = ByteBuffer.wrap(buf);
        assertEquals(37, cipher.encryptBuffer(buffer, TYPE));
        // rewind is needed because encryptBuffer advanced the position to the end of the data.
        assertEquals(37, cipher.decryptBuffer(buffer.rewind(), 20, TYPE));
        assertArrayEquals(DATA, buf);
    }

    // an AES key held in a token: rm() takes it out of the token
    private static final class TokenKey extends P11Key implements SecretKey
    {
        /**
         * Set by rm so the test can see that dispose reached the key.
         */
        boolean removed;

        public String getAlgorithm()
        {
            return "AES";
        }

        public String getFormat()
        {
            return "RAW";
        }

        public byte[] getEncoded()
        {
            // Gives the same bytes as KEY.
            return KEY.getEncoded();
        }

        public void rm()
        {
            removed = true;
        }
    }

    @Test
    public void disposeRemovesTheTokenKeyEvenWhenTheFinalCallFails() throws Exception
    {
        TokenKey key = new TokenKey();
        // GCM under TLS 1.2 is set up here with no IV parameter.
        GcmCipher cipher = GcmCipher.getInstance(TLS12, CipherSuite.B_AES_128_GCM, key, null, new SecureRandom(), true);
        assertNotNull(cipher.doFinal(DATA));
        // the GCM encryptor refuses a second final call with the same nonce
        cipher.dispose();
        // rm must have been called even though, as the comment above says, the cipher's own final
        // call is refused.
        assertTrue(key.removed);
    }
}
