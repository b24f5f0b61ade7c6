/*
 * Builds and parses the RSA key exchange handshake message. On the sending side, one constructor
 * makes a premaster secret, wraps it with the peer's RSA public key and keeps the encrypted bytes
 * for writeTo. On the receiving side, the other constructor reads those bytes and decrypts them
 * with the RSA private key. It then passes the result to selectPremaster, which checks the length
 * and embedded version, falls back to random bytes when a check fails, and calls generatePremaster
 * to turn the chosen bytes into a SecretKey. The version field, set on both paths, decides whether
 * the encrypted bytes carry a two-byte length prefix.
 */
package com.ibm.jsse2;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.io.IOException;
import java.io.PrintStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;

final class RsaClientKeyExchange extends HandshakeMessage {

    /*
     * Message layout for RSA key exchange:
     *
     * struct {
     *     ProtocolVersion client_version;
     *     opaque random[46];
     * } PreMasterSecret;
     *
     * struct {
     *     public-key-encrypted PreMasterSecret pre_master_secret;
     * } EncryptedPreMasterSecret;
     *
     * NOTE that for TLS the length of the encrypted PMS
     * field must be sent as well.
     */

    private CipherState version;
    /**
     * Holds the outcome of either constructor: when a constructor returns normally this has been
     * assigned, because every path either sets it or throws.
     */
    SecretKey premasterSecret;
    /**
     * Holds the wrapped premaster bytes, which the sending side produces by wrapping and the
     * receiving side reads from input; its length drives getEncodedLength.
     */
    private byte []encryptedSecret;

    RsaClientKeyExchange(CipherState version, CipherState maxProtocolVersion,
        SecureRandom generator, PublicKey publicKey) throws IOException {

        // The public key's algorithm must match exactly, case included, whereas the receiving
        // constructor compares the private key's algorithm ignoring case.
        if (!publicKey.getAlgorithm().equals(strings[44]))
            throw new SSLKeyException(strings[35]);

        // set the version field
        this.version = version;
        // The premaster secret carries the maximum protocol version, not the negotiated version
        // stored in the version field.
        byte majorVersion = maxProtocolVersion.major;
        byte minorVersion = maxProtocolVersion.minor;
        // Versions at or above TLS 1.2 pick one key generator algorithm and all older versions
        // pick the other; generatePremaster repeats this same choice.
        String keyGenAlgorithm = (version.value
            >= CipherState.TLS12.value ? strings[38] : strings[30]);
        try {
            // Only TLS 1.1 goes straight to the alternate generator; every other version tries the
            // default factory first.
            KeyGenerator kgen = (version.value == CipherState.TLS11.value)
                ? CryptoFactory.getAlternateKeyGenerator(keyGenAlgorithm)
                : CryptoFactory.getKeyGenerator(keyGenAlgorithm);
            kgen.init(new TlsRsaPremasterSecretParameterSpec(majorVersion, minorVersion),
                      generator);
            // generate PMS
            premasterSecret = kgen.generateKey();

            Cipher cipher = CryptoFactory.getCipher(strings[31]);
            cipher.init(Cipher.WRAP_MODE, publicKey, generator);

            if (debug != null &&
                    Debug.isOn(strings[40]))
                System.out.println(strings[34] + cipher.getProvider());

            // encrypt the premaster secret
            encryptedSecret = cipher.wrap(premasterSecret);
        } catch (Exception e) {
            // Any exception from generation, cipher setup or wrapping lands here and the whole
            // step is retried with alternate providers; an already generated secret is kept so the
            // same key is wrapped.
            try {
                // the PMS is only generated again if the first attempt produced none
                if (premasterSecret == null) {
                    if ((debug != null) &&
                        Debug.isOn(strings[41])) {
                            System.out.println(strings[33]);
                    }
                    KeyGenerator kgen = CryptoFactory.getAlternateKeyGenerator(keyGenAlgorithm);
                    kgen.init(new TlsRsaPremasterSecretParameterSpec(majorVersion, minorVersion),
                              generator);
                    // generate PMS
                    premasterSecret = kgen.generateKey();
                }

                if (debug != null &&
                        Debug.isOn(strings[32]))
                    System.out.println(strings[39]);

                // The retry wraps with the alternate cipher under a different algorithm entry,
                // whichever provider produced the premaster secret.
                Cipher cipher = CryptoFactory.getAlternateCipher(strings[37]);
                cipher.init(Cipher.WRAP_MODE, publicKey, generator);

                if (debug != null &&
                    Debug.isOn(strings[43]))
                    System.out.println(strings[36] + cipher.getProvider());

                // encrypt the premaster secret
                encryptedSecret = cipher.wrap(premasterSecret);
            } catch (Exception e1) {
                // If the retry also fails, the exception carries the first attempt's exception as
                // its cause.
                throw (SSLKeyException) new SSLKeyException(strings[42]).initCause(e);
            }
        }
    }

    RsaClientKeyExchange(CipherState version, CipherState maxVersion,
                SecureRandom generator, ByteInput input,
                int messageSize, PrivateKey privateKey)
                throws IOException {
        
        // The private key's algorithm is checked before any input is consumed, so a wrong key
        // leaves the input unread.
        if (!privateKey.getAlgorithm().equalsIgnoreCase(strings[10])) {
            throw new SSLKeyException(strings[1]);
        }

        // read the encrypted PMS
        if (version.value >= CipherState.TLS10.value) {
            // TLS: the encrypted PMS is preceded by its length
             encryptedSecret = input.getBytes16();
        } else {
            // SSLv3: length in ClientKeyExchange message is implicit
            encryptedSecret = new byte[messageSize];
            // A short read means the message held fewer bytes than messageSize claimed, which is
            // treated as a protocol error.
            if (input.read(encryptedSecret) != messageSize)
                throw new SSLProtocolException(strings[9]);
        }

        // decrypt the PMS and check its validity
        BadPaddingException failover = null;
        byte[] encoded;
        try {
            Cipher cipher = CryptoFactory.getCipher(strings[3]);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            if (debug != null &&
                    Debug.isOn(strings[8]))
                System.out.println(strings[4] + cipher.getProvider());
            
            // With the decrypting cipher, doFinal returns the plain premaster bytes, which
            // selectPremaster later checks for length and version.
            encoded = cipher.doFinal(encryptedSecret);
        } catch (BadPaddingException bpe) {
            // A padding failure does not abort the handshake here; it is recorded and
            // selectPremaster substitutes a random premaster secret.
            failover = bpe;
            encoded = null;
        } catch (IllegalBlockSizeException e) {
            throw new SSLProtocolException(strings[5]);
        } catch (Exception e) {
            if (debug != null &&
                    Debug.isOn(strings[2])) {
                System.out.println(strings[7]);
                e.printStackTrace(System.out);
            }
            // Failures other than padding or block size, such as a missing cipher or a bad key,
            // are raised unchecked.
            throw new RuntimeException(strings[6], e);
        }
        // selectPremaster also sets the version field, so getEncodedLength and writeTo use the
        // version it chose.
        premasterSecret = selectPremaster(version, maxVersion, generator, encoded, failover);
    }

    /**
     * Chooses between the decrypted bytes and 48 random bytes and returns the key built from the
     * winner; verhi receives the negotiated version and verlo the maximum one.
     */
    private SecretKey selectPremaster(CipherState verhi, CipherState verlo,
                        SecureRandom generator, byte encoded[],
                            Exception failover) {
        // set the version field
        this.version = verlo;

        // A null generator is replaced with the factory's SecureRandom before the random fallback
        // bytes are drawn.
        if (generator == null)
            generator = CryptoFactory.getSecureRandom();
        byte []tmp = new byte[48];
        // The random bytes are drawn before any check, so every path, including success, consumes
        // the same randomness.
        generator.nextBytes(tmp);

        // A padding failure or missing result goes straight to the random bytes, logging the
        // failure's stack trace when debugging is on.
        if (failover != null || encoded == null) {
            if (debug != null &&
                Debug.isOn(strings[24]) && failover != null) {
                System.out.println(strings[23]);
                failover.printStackTrace(System.out);
            }
            return generatePremaster(verlo, tmp, generator);
        }

        // Check if it is a viable premaster secret
        if (encoded.length != 48) {
            if (debug != null &&
                Debug.isOn(strings[25]))
                System.out.println(strings[27] + encoded.length);
            // take failover approach: retrieve a new random key
            return generatePremaster(verlo, tmp, generator);
        }
        // Example: if the first two bytes equal the maximum version, the bytes are kept; if they
        // equal only the negotiated version and the maximum is at most TLS 1.0, they are also kept
        // and version becomes verhi; otherwise the random bytes replace them.
        if ((verlo.major != encoded[0])
            || (verlo.minor != encoded[1])) {
            // up to TLS 1.0 the other version is accepted as well
            if ((verlo.value <= CipherState.TLS10.value)
                && (verhi.major == encoded[0])
                && (verhi.minor == encoded[1])) {
                this.version = verhi;
            } else {
                if (debug != null) {
                    if (Debug.isOn(strings[29])) {
                        System.out.println(strings[26] + verlo + strings[28]
                                        + CipherState.valueOf(encoded[0], encoded[1]));
                    }
                }
                // take failover approach: use the random key
                encoded = tmp;
            }
        }
        // The key is always built with verlo's version bytes, even when the version field was set
        // to verhi.
        return generatePremaster(verlo, encoded, generator);
    }

    /**
     * Wraps the given 48 bytes, with the version's major and minor numbers, into a premaster
     * SecretKey through the key generator spec.
     */
    private static SecretKey generatePremaster(CipherState ver, byte[] encoded, SecureRandom generator) {
        if (debug != null &&
            Debug.isOn(strings[18]))
            System.out.println(strings[12]);
        String keyGenAlgorithm = (ver.value >=
                        CipherState.TLS12.value ? strings[15] : strings[20]);
        try {
            // This uses the same version-to-generator mapping as the sending constructor, so both
            // sides choose the same algorithm.
            KeyGenerator kgen = (ver.value == CipherState.TLS11.value)
            ? CryptoFactory.getAlternateKeyGenerator(keyGenAlgorithm)
            : CryptoFactory.getKeyGenerator(keyGenAlgorithm);
            kgen.init(new TlsRsaPremasterSecretParameterSpec(ver.major, ver.minor, encoded),
                  generator);
            return kgen.generateKey();
        } catch (InvalidAlgorithmParameterException e) {
            // Only a rejected parameter spec triggers the retry with the alternate generator; a
            // missing algorithm goes directly to the handler below.
            try {
                if (debug != null &&
                    Debug.isOn(strings[22]))
                    System.out.println(strings[11]);

                KeyGenerator kgen = CryptoFactory.getAlternateKeyGenerator(keyGenAlgorithm);
                kgen.init(new TlsRsaPremasterSecretParameterSpec(ver.major, ver.minor, encoded),
                      generator);
                return kgen.generateKey();
            } catch (Exception e1) {
                if (debug != null &&
                    Debug.isOn(strings[14])) {
                    System.out.println(strings[16]);
                    e.printStackTrace(System.out);
                }
                // A failed retry is raised unchecked with the first exception as its cause.
                throw new RuntimeException(strings[17], e);
            }
        } catch (NoSuchAlgorithmException e) {
            if (debug != null &&
                Debug.isOn(strings[19])) {
                System.out.println(strings[13]);
                e.printStackTrace(System.out);
            }
            // A missing algorithm cannot be worked around here, so it is raised unchecked.
            throw new RuntimeException(strings[21], e);
        }
    }

    @Override
    int getFixedLength() {
        return 16;
    }

    /*
     * The message length is only sent for TLSv1 and above
     */
    @Override
    int getEncodedLength() {
        // Example: a 256-byte encrypted secret encodes as 258 bytes from TLS 1.0 onward because of
        // the two-byte length, and as 256 bytes under older versions.
        if (version.value >= CipherState.TLS10.value) {
            return encryptedSecret.length + 2;
        } else
            return encryptedSecret.length;
    }

    @Override
    void writeTo(HandshakeOutputStream s) throws IOException {
        if (version.value >= CipherState.TLS10.value) {
            // writeOpaque16 emits the two-byte length that getEncodedLength counted, keeping the
            // written size equal to the encoded length.
            s.writeOpaque16(encryptedSecret);
        } else
            s.write(encryptedSecret);
    }
    
    @Override
    void writeTo(SocketHandshakeOutputStream s) throws IOException {
        // This mirrors the other writeTo overload for the socket-backed stream, so both produce
        // identical bytes.
        if (version.value >= CipherState.TLS10.value) {
            s.writeOpaque16(encryptedSecret);
        } else
            s.write(encryptedSecret);
    }

    @Override
    void printTo(PrintStream s) throws IOException {
        // Prints a label from the table followed by the current version, which on the receiving
        // side is whatever selectPremaster settled on.
        s.println(strings[0] + version);
    }
    private static final String []strings;
    static {
        String []encodedStrings = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        // Builds the 45-entry message table once at class load by XORing each character with a key
        // that repeats every five positions, then interning each result.
        String []s = new String[45];
        for (int cnt = 0; cnt < s.length; cnt++) {
            char []c = encodedStrings[cnt].toCharArray();
            int mod = 0;
            for (int i = 0, max = c.length; i < max; i++) {
                int key;
                switch (mod++ % 5) {
                    default: key = 118; break;
                    case 1: key = 119; break;
                    case 2: key = 66; break;
                    case 3: key = 57; break;
                    case 0: key = 14; break;
                }
                c[i] ^= key;
            }
            s[cnt] = new String(c).intern();
        }
        strings = s;
    }
}
