/*
 * Builds, serializes, parses and prints the messages of an SSL 3.0 to TLS 1.2 handshake. The
 * abstract base frames every message through write(): it writes the type byte from getType(), then
 * a three-byte body length from getBodyLength(), then calls writeBody(), so each subclass must
 * return exactly the number of bytes its writeBody emits. Most subclasses have one constructor
 * that builds an outgoing message from local keys and state, and one that reads an incoming body
 * from a HandshakeInput. The key-exchange and verify messages feed the same fields to the signer,
 * in the same order, on both the sending and the receiving side. From TLS 1.2 on, a
 * hash-and-signature pair is also written and read ahead of each signature. Each print method
 * writes a header line, and writes the detail only when debug output is on.
 */
package com.ibm.jsse2;

import com.ibm.jsse2.util.KeyUtil;

import ibm.security.internal.spec.TlsPrfParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

public abstract class HandshakeMessage
{
    /**
     * Set once in the static initializer; each print method checks it for null before calling
     * Debug.isOn, so a null instance turns off all detailed output.
     */
    public static final Debug debug;
    /**
     * Message type codes; write() sends the matching one as the first byte of each message, taking
     * it from the subclass's getType().
     */
    static final byte TYPE_HELLO_REQUEST = 0;
    static final byte TYPE_CLIENT_HELLO = 1;
    static final byte TYPE_SERVER_HELLO = 2;
    static final byte TYPE_CERTIFICATE = 11;
    static final byte TYPE_SERVER_KEY_EXCHANGE = 12;
    static final byte TYPE_CERTIFICATE_REQUEST = 13;
    static final byte TYPE_SERVER_HELLO_DONE = 14;
    static final byte TYPE_CERTIFICATE_VERIFY = 15;
    static final byte TYPE_CLIENT_KEY_EXCHANGE = 16;
    static final byte TYPE_FINISHED = 20;
    /**
     * Pad blocks for the SSL 3.0 keyed digests, built in the static initializer: 48 bytes for MD5
     * and 40 for SHA, one inner and one outer value each, applied by
     * CertificateVerify.updateDigest.
     */
    static final byte[] MD5_IPAD;
    static final byte[] MD5_OPAD;
    static final byte[] SHA_IPAD;
    static final byte[] SHA_OPAD;
    /**
     * Text used by write() for the oversize error: entry 0 goes before the type code and entry 1
     * before the body length.
     */
    private static final String[] strings;
    
    HandshakeMessage() {
    }
    
    /**
     * BigInteger.toByteArray adds a leading zero sign byte when the top bit of the magnitude is
     * set; this drops it so the wire holds the bare magnitude. Example: 255 encodes as {0x00,
     * 0xFF} and becomes {0xFF}. Zero encodes as {0x00}, and the length > 1 guard keeps that single
     * byte instead of returning an empty array.
     */
    static byte[] toUnsignedBytes(final BigInteger bigInteger) {
        byte[] array = bigInteger.toByteArray();
        if (array.length > 1 && array[0] == 0) {
            final byte[] array2 = new byte[array.length - 1];
            System.arraycopy(array, 1, array2, 0, array2.length);
            array = array2;
        }
        return array;
    }
    
    /**
     * Returns a new array of size bytes, each set to the low eight bits of value.
     */
    private static byte[] fillArray(final int value, final int size) {
        final byte[] array = new byte[size];
        Arrays.fill(array, (byte)value);
        return array;
    }
    
    // Undoes the XOR masking of an embedded string literal; the mask repeats every five characters.
    private static String unmask(final String masked, final int k0, final int k1, final int k2, final int k3, final int k4) {
        final char[] charArray = masked.toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            int n;
            switch (i % 5) {
                case 0: {
                    n = k0;
                    break;
                }
                case 1: {
                    n = k1;
                    break;
                }
                case 2: {
                    n = k2;
                    break;
                }
                case 3: {
                    n = k3;
                    break;
                }
                default: {
                    n = k4;
                    break;
                }
            }
            charArray[i] = (char)(charArray[i] ^ n);
        }
        return new String(charArray).intern();
    }
    
    /**
     * Applies the same five keys to every entry, so one entry's result does not depend on its
     * position in the input array.
     */
    private static String[] unmaskAll(final String[] masked, final int k0, final int k1, final int k2, final int k3, final int k4) {
        final String[] result = new String[masked.length];
        for (int i = 0; i < masked.length; ++i) {
            result[i] = unmask(masked[i], k0, k1, k2, k3, k4);
        }
        return result;
    }
    
    abstract int getType();
    
    /**
     * The whole message must be framed in this order, because the receiver reads the type and the
     * 24-bit length before it parses the body.
     */
    final void write(final HandshakeOutput handshakeOutput) throws IOException {
        final int bodyLength = this.getBodyLength();
        // The length field is three bytes wide, so the largest body it can carry is 16777215
        // bytes; 16777216 would need a fourth byte and is rejected before anything is written.
        if (bodyLength >= 16777216) {
            throw new SSLException(HandshakeMessage.strings[0] + this.getType() + HandshakeMessage.strings[1] + bodyLength);
        }
        handshakeOutput.write(this.getType());
        handshakeOutput.putInt24(bodyLength);
        this.writeBody(handshakeOutput);
    }
    
    /**
     * Must equal the exact byte count that writeBody produces, since write() sends it as the
     * length prefix before calling writeBody.
     */
    abstract int getBodyLength();
    
    abstract void writeBody(final HandshakeOutput p0) throws IOException;
    
    /**
     * Writes a debugging description of the message to the given stream.
     */
    abstract void print(final PrintStream p0) throws IOException;
    
    static {
        // Builds each class-level table and the debug instance before any message is constructed.
        // The pads differ only in length and fill value.
        strings = unmaskAll(new String[] { "", "" }, 27, 99, 6, 67, 116);
        debug = Debug.getInstance(unmask("", 27, 99, 6, 67, 116));
        MD5_IPAD = fillArray(54, 48);
        MD5_OPAD = fillArray(92, 48);
        SHA_IPAD = fillArray(54, 40);
        SHA_OPAD = fillArray(92, 40);
    }
    
    /**
     * Holds the verify data of a Finished message. An outgoing instance computes it from the
     * running handshake hashes and the master secret; an incoming instance reads it raw, and
     * verify() later recomputes it and compares.
     */
    static final class Finished extends HandshakeMessage
    {
        static final int CLIENT = 1;
        static final int SERVER = 2;
        private static final byte[] CLIENT_LABEL;
        private static final byte[] SERVER_LABEL;
        /**
         * Twelve bytes from TLS 1.0 on and thirty-six bytes (a 16-byte MD5 result plus a 20-byte
         * SHA-1 result) for SSL 3.0, the same sizes computeVerifyData produces.
         */
        private byte[] verifyData;
        private ProtocolVersion protocolVersion;
        private CipherSuite cipherSuite;
        private static final String[] strings;
        
        /**
         * Sender must be CLIENT or SERVER; any other value makes computeVerifyData throw a
         * RuntimeException.
         */
        Finished(final ProtocolVersion protocolVersion, final HandshakeHash handshakeHashes, final int sender, final SecretKey secretKey, final CipherSuite cipherSuite) {
            this.protocolVersion = protocolVersion;
            this.cipherSuite = cipherSuite;
            this.verifyData = this.computeVerifyData(handshakeHashes, sender, secretKey);
        }
        
        /**
         * The body has no length prefix of its own, so the size is chosen from the negotiated
         * version: 12 bytes from TLS 1.0 on, 36 bytes below it.
         */
        Finished(final ProtocolVersion protocolVersion, final HandshakeInput handshakeInput, final CipherSuite cipherSuite) throws IOException {
            this.protocolVersion = protocolVersion;
            this.cipherSuite = cipherSuite;
            int n;
            if (protocolVersion.version >= ProtocolVersion.TLS10.version) {
                n = 12;
            }
            else {
                n = 36;
            }
            this.verifyData = new byte[n];
            handshakeInput.read(this.verifyData);
        }
        
        /**
         * Recomputes the expected value from this side's copy of the hashes and the secret, then
         * passes both arrays to MessageDigest.isEqual; a length or content mismatch returns false.
         */
        boolean verify(final HandshakeHash handshakeHashes, final int sender, final SecretKey secretKey) {
            return MessageDigest.isEqual(this.computeVerifyData(handshakeHashes, sender, secretKey), this.verifyData);
        }
        
        byte[] getVerifyData() {
            return this.verifyData;
        }
        
        /**
         * The sender picks both label forms: a four-byte array hashed in the SSL 3.0 branch and a
         * string label passed to the PRF in the TLS branches. Each branch returns the finished
         * bytes directly.
         */
        private byte[] computeVerifyData(final HandshakeHash handshakeHashes, final int sender, final SecretKey secretKey) {
            byte[] sslLabel;
            String label;
            if (sender == CLIENT) {
                sslLabel = Finished.CLIENT_LABEL;
                label = Finished.strings[8];
            }
            else {
                // Only the CLIENT and SERVER constants are accepted; anything else is a
                // programming error and fails with a RuntimeException instead of producing verify
                // data.
                if (sender != SERVER) {
                    throw new RuntimeException(Finished.strings[4] + sender);
                }
                sslLabel = Finished.SERVER_LABEL;
                label = Finished.strings[5];
            }
            // TLS 1.0 and later derive the verify data with a PRF key generator rather than the
            // SSL 3.0 pad construction below.
            if (this.protocolVersion.version >= ProtocolVersion.TLS10.version) {
                try {
                    byte[] handshakeDigest;
                    String prfAlgorithm;
                    CipherSuite.PRF prf;
                    // TLS 1.2 hashes the transcript with the hash that the cipher suite's PRF
                    // names; older TLS uses the MD5 and SHA-1 digests joined together and a PRF
                    // with no single hash (P_NONE).
                    if (this.protocolVersion.version >= ProtocolVersion.TLS12.version) {
                        handshakeDigest = handshakeHashes.finish();
                        prfAlgorithm = Finished.strings[9];
                        prf = this.cipherSuite.prfAlg;
                    }
                    else {
                        final MessageDigest md5 = handshakeHashes.getMD5Digest();
                        final MessageDigest sha = handshakeHashes.getSHA1Digest();
                        // The 36-byte seed is MD5 in bytes 0 to 15 and SHA-1 in bytes 16 to 35, so
                        // the digest calls below must use exactly these offsets and lengths.
                        handshakeDigest = new byte[36];
                        md5.digest(handshakeDigest, 0, 16);
                        sha.digest(handshakeDigest, 16, 20);
                        prfAlgorithm = Finished.strings[10];
                        prf = CipherSuite.PRF.P_NONE;
                    }
                    // Asks for 12 bytes of output, which matches the size the reading constructor
                    // expects from TLS 1.0 on.
                    final TlsPrfParameterSpec tlsPrfParameterSpec = new TlsPrfParameterSpec(secretKey, label, handshakeDigest, 12, prf.getPRFHashAlg(), prf.getPRFHashLength(), prf.getPRFBlockSize());
                    final KeyGenerator keyGenerator = CryptoFactory.getKeyGenerator(prfAlgorithm);
                    keyGenerator.init(tlsPrfParameterSpec);
                    if (HandshakeMessage.debug != null && Debug.isOn(Finished.strings[6])) {
                        System.out.println(Finished.strings[12] + keyGenerator.getProvider());
                    }
                    // The generated key's encoding is the verify data. Any provider or parameter
                    // failure comes back as an unchecked RuntimeException, not as an SSL
                    // exception.
                    return keyGenerator.generateKey().getEncoded();
                }
                catch (GeneralSecurityException ex) {
                    throw new RuntimeException(Finished.strings[11], ex);
                }
            }
            // SSL 3.0 path: each digest takes the sender label, then the secret and pads, and the
            // two results are joined into 36 bytes.
            final MessageDigest md5 = handshakeHashes.getMD5Digest();
            final MessageDigest sha = handshakeHashes.getSHA1Digest();
            updateDigest(md5, sslLabel, HandshakeMessage.MD5_IPAD, HandshakeMessage.MD5_OPAD, secretKey);
            updateDigest(sha, sslLabel, HandshakeMessage.SHA_IPAD, HandshakeMessage.SHA_OPAD, secretKey);
            final byte[] sslVerifyData = new byte[36];
            try {
                md5.digest(sslVerifyData, 0, 16);
                sha.digest(sslVerifyData, 16, 20);
            }
            catch (DigestException ex2) {
                throw new RuntimeException(Finished.strings[7], ex2);
            }
            return sslVerifyData;
        }
        
        /**
         * The sender label must be fed before the secret and pads, because the keyed construction
         * in CertificateVerify.updateDigest continues from whatever the digest already holds.
         */
        private static void updateDigest(final MessageDigest messageDigest, final byte[] sslLabel, final byte[] pad1, final byte[] pad2, final SecretKey secretKey) {
            messageDigest.update(sslLabel);
            CertificateVerify.updateDigest(messageDigest, pad1, pad2, secretKey);
        }
        
        @Override
        int getType() {
            return TYPE_FINISHED;
        }
        
        @Override
        int getBodyLength() {
            return this.verifyData.length;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            handshakeOutput.write(this.verifyData);
        }
        
        @Override
        void print(final PrintStream printStream) throws IOException {
            printStream.println(Finished.strings[0]);
            if (HandshakeMessage.debug != null && Debug.isOn(Finished.strings[3])) {
                Debug.println(printStream, Finished.strings[1], this.verifyData);
                printStream.println(Finished.strings[2]);
            }
        }
        
        static {
            strings = unmaskAll(new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "" }, 3, 71, 8, 34, 63);
            CLIENT_LABEL = new byte[] { 0x43, 0x4C, 0x4E, 0x54 };
            SERVER_LABEL = new byte[] { 0x53, 0x52, 0x56, 0x52 };
        }
    }
    
    /**
     * CertificateVerify proves ownership of the client certificate's private key by signing the
     * handshake so far. Outgoing instances sign in the constructor; incoming ones keep the raw
     * signature until verify() is called with the peer's public key.
     */
    static final class CertificateVerify extends HandshakeMessage
    {
        private byte[] signature;
        ProtocolVersion protocolVersion;
        /**
         * Set only from TLS 1.2 on. It stays null for older versions, and getBodyLength, writeBody
         * and print check the version before using it.
         */
        private HashAndSignature hashAndSignature;
        private static final String[] strings;
        
        /**
         * For TLS 1.2 the signer comes from the negotiated hash-and-signature pair; earlier
         * versions pick the signer from the private key's algorithm name. The signature is
         * computed at once, so the handshake hashes must already cover every message before this
         * one.
         */
        CertificateVerify(final ProtocolVersion protocolVersion, final HandshakeHash handshakeHashes, final PrivateKey privateKey, final SecretKey secretKey, final SecureRandom secureRandom, final HashAndSignature hashAndSignature) throws GeneralSecurityException {
            this.hashAndSignature = null;
            this.protocolVersion = protocolVersion;
            final String algorithm = privateKey.getAlgorithm();
            SignatureWrapper signatureWrapper;
            if (protocolVersion.version >= ProtocolVersion.TLS12.version) {
                this.hashAndSignature = hashAndSignature;
                signatureWrapper = new SignatureWrapper(this.hashAndSignature.getAlgorithmName(), protocolVersion);
            }
            else {
                signatureWrapper = createSignature(protocolVersion, algorithm);
            }
            signatureWrapper.initSign(privateKey, secureRandom);
            updateSignature(signatureWrapper, protocolVersion, handshakeHashes, algorithm, secretKey);
            this.signature = signatureWrapper.sign();
        }
        
        /**
         * From TLS 1.2 on, the two bytes naming the hash and the signature come before the
         * signature, and a pair missing from the locally supported set ends the handshake with
         * SSLHandshakeException. The signature itself has a two-byte length prefix.
         */
        CertificateVerify(final HandshakeInput handshakeInput, final Collection<HashAndSignature> supportedAlgorithms, final ProtocolVersion protocolVersion) throws IOException {
            this.hashAndSignature = null;
            this.protocolVersion = protocolVersion;
            if (protocolVersion.version >= ProtocolVersion.TLS12.version) {
                final int hashValue = handshakeInput.getInt8();
                final int signatureValue = handshakeInput.getInt8();
                this.hashAndSignature = HashAndSignature.valueOf(hashValue, signatureValue, 0);
                if (!supportedAlgorithms.contains(this.hashAndSignature)) {
                    throw new SSLHandshakeException(CertificateVerify.strings[3]);
                }
            }
            this.signature = handshakeInput.getBytes16();
        }
        
        HashAndSignature getHashAndSignature() {
            return this.hashAndSignature;
        }
        
        /**
         * Rebuilds the same signer and signed input as the signing constructor, using the public
         * key's algorithm name for versions before TLS 1.2, and checks the stored bytes.
         */
        boolean verify(final ProtocolVersion protocolVersion, final HandshakeHash handshakeHashes, final PublicKey publicKey, final SecretKey secretKey) throws GeneralSecurityException {
            final String algorithm = publicKey.getAlgorithm();
            SignatureWrapper signatureWrapper;
            if (protocolVersion.version >= ProtocolVersion.TLS12.version) {
                signatureWrapper = new SignatureWrapper(this.hashAndSignature.getAlgorithmName(), protocolVersion);
            }
            else {
                signatureWrapper = createSignature(protocolVersion, algorithm);
            }
            signatureWrapper.initVerify(publicKey);
            updateSignature(signatureWrapper, protocolVersion, handshakeHashes, algorithm, secretKey);
            return signatureWrapper.verify(this.signature);
        }
        
        /**
         * Maps a key algorithm name to a signer: the name's hash code narrows the choice and an
         * equality test against the string table confirms it. Exactly three names are accepted;
         * any other throws SignatureException naming the algorithm.
         */
        private static SignatureWrapper createSignature(final ProtocolVersion protocolVersion, final String algorithm) throws GeneralSecurityException {
            int n = -1;
            switch (algorithm.hashCode()) {
                case 81440: {
                    if (algorithm.equals(CertificateVerify.strings[6])) {
                        n = 0;
                        break;
                    }
                    break;
                }
                case 67986: {
                    if (algorithm.equals(CertificateVerify.strings[9])) {
                        n = 1;
                        break;
                    }
                    break;
                }
                case 2206: {
                    if (algorithm.equals(CertificateVerify.strings[7])) {
                        n = 2;
                        break;
                    }
                    break;
                }
            }
            switch (n) {
                case 0: {
                    return new SignatureWrapper(CertificateVerify.strings[4], protocolVersion);
                }
                case 1: {
                    return new SignatureWrapper(CertificateVerify.strings[10], protocolVersion);
                }
                case 2: {
                    return new SignatureWrapper(CertificateVerify.strings[5], protocolVersion);
                }
                default: {
                    throw new SignatureException(CertificateVerify.strings[8] + algorithm);
                }
            }
        }
        
        /**
         * Feeds the handshake hashes to the signer. For the key algorithm that matches entry 11 of
         * the table, TLS 1.2 signs the full transcript and older versions hand over both the MD5
         * and SHA-1 digests. Every other key type uses the transcript from TLS 1.2 on and the
         * SHA-1 result before it.
         */
        private static void updateSignature(final SignatureWrapper signatureWrapper, final ProtocolVersion protocolVersion, final HandshakeHash handshakeHashes, final String algorithm, final SecretKey secretKey) throws SignatureException {
            if (algorithm.equals(CertificateVerify.strings[11])) {
                if (protocolVersion.version >= ProtocolVersion.TLS12.version) {
                    signatureWrapper.update(handshakeHashes.getTranscript());
                    return;
                }
                final MessageDigest md5 = handshakeHashes.getMD5Digest();
                final MessageDigest sha = handshakeHashes.getSHA1Digest();
                // In SSL 3.0 each digest is first run through the keyed pad construction with the
                // master secret; TLS 1.0 and 1.1 use the plain handshake digests.
                if (protocolVersion.version < ProtocolVersion.TLS10.version) {
                    updateDigest(md5, HandshakeMessage.MD5_IPAD, HandshakeMessage.MD5_OPAD, secretKey);
                    updateDigest(sha, HandshakeMessage.SHA_IPAD, HandshakeMessage.SHA_OPAD, secretKey);
                }
                signatureWrapper.setHashes(md5, sha);
            }
            else {
                if (protocolVersion.version < ProtocolVersion.TLS12.version) {
                    final MessageDigest sha = handshakeHashes.getSHA1Digest();
                    if (protocolVersion.version < ProtocolVersion.TLS10.version) {
                        updateDigest(sha, HandshakeMessage.SHA_IPAD, HandshakeMessage.SHA_OPAD, secretKey);
                    }
                    // Non-TLS 1.2 keys of the other kind sign only the finished SHA-1 value, given
                    // here as precomputed bytes.
                    signatureWrapper.update(sha.digest());
                    return;
                }
                signatureWrapper.update(handshakeHashes.getTranscript());
            }
        }
        
        /**
         * Keyed SSL 3.0 construction: it hashes the secret, then pad1, and finishes to an inner
         * value, then refills the digest with the secret, pad2 and that inner value. The outer
         * hash is left unfinished so the caller can digest it or hand it to a signer.
         */
        static void updateDigest(final MessageDigest messageDigest, final byte[] pad1, final byte[] pad2, final SecretKey secretKey) {
            final byte[] encoded = secretKey.getEncoded();
            messageDigest.update(encoded);
            messageDigest.update(pad1);
            // Finishing here resets the digest, so the outer round below starts from an empty
            // state.
            final byte[] digest = messageDigest.digest();
            messageDigest.update(encoded);
            messageDigest.update(pad2);
            messageDigest.update(digest);
        }
        
        @Override
        int getType() {
            return TYPE_CERTIFICATE_VERIFY;
        }
        
        @Override
        int getBodyLength() {
            int n = 0;
            if (this.protocolVersion.version >= ProtocolVersion.TLS12.version) {
                n += HashAndSignature.sizeInRecord();
            }
            // Two bytes for the signature's length prefix, plus the algorithm pair from TLS 1.2
            // on. Example: a 256-byte signature under TLS 1.0 gives 2 + 0 + 256 = 258.
            return 2 + n + this.signature.length;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            // The pair must come first, mirroring the order the reading constructor parses.
            if (this.protocolVersion.version >= ProtocolVersion.TLS12.version) {
                handshakeOutput.putInt8(this.hashAndSignature.getHashValue());
                handshakeOutput.putInt8(this.hashAndSignature.getSignatureValue());
            }
            handshakeOutput.putBytes16(this.signature);
        }
        
        @Override
        void print(final PrintStream printStream) throws IOException {
            printStream.println(CertificateVerify.strings[1]);
            if (HandshakeMessage.debug != null && Debug.isOn(CertificateVerify.strings[2])) {
                if (this.protocolVersion.version >= ProtocolVersion.TLS12.version) {
                    printStream.println(CertificateVerify.strings[0] + this.hashAndSignature.getAlgorithmName());
                }
            }
        }
        
        static {
            strings = unmaskAll(new String[] { "", "", "", "", "", "", "", "", "", "", "", "" }, 6, 59, 108, 43, 22);
        }
    }
    
    /**
     * ServerHelloDone has an empty body: both constructors store nothing, and the reading
     * constructor consumes no input.
     */
    static final class ServerHelloDone extends HandshakeMessage
    {
        private static final String message;
        
        @Override
        int getType() {
            return TYPE_SERVER_HELLO_DONE;
        }
        
        ServerHelloDone() {
        }
        
        ServerHelloDone(final HandshakeInput handshakeInput) {
        }
        
        @Override
        int getBodyLength() {
            return 0;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
        }
        
        @Override
        void print(final PrintStream printStream) throws IOException {
            printStream.println(ServerHelloDone.message);
        }
        
        static {
            message = unmask("", 125, 44, 92, 54, 127);
        }
    }
    
    /**
     * CertificateRequest lists the acceptable client certificate types, from TLS 1.2 on the
     * acceptable signature algorithms, and the distinguished names of accepted authorities.
     * Outgoing instances take these from local settings and CA certificates; incoming ones parse
     * and length-check each section.
     */
    static final class CertificateRequest extends HandshakeMessage
    {
        static final int RSA_SIGN = 1;
        static final int DSS_SIGN = 2;
        static final int RSA_FIXED_DH = 3;
        static final int DSS_FIXED_DH = 4;
        static final int RSA_EPHEMERAL_DH = 5;
        static final int DSS_EPHEMERAL_DH = 6;
        static final int ECDSA_SIGN = 64;
        static final int RSA_FIXED_ECDH = 65;
        static final int ECDSA_FIXED_ECDH = 66;
        /**
         * Prebuilt type lists: RSA and DSS signing, one ECDSA signing entry, or no types at all.
         */
        private static final byte[] RSA_DSS_TYPES;
        private static final byte[] NO_TYPES;
        private static final byte[] ECDSA_TYPES;
        private static final byte[] EMPTY_TYPES;
        byte[] certificateTypes;
        /**
         * One entry for each authority, each keeping its DER-encoded name; the write order follows
         * this array.
         */
        DistinguishedName[] authorities;
        ProtocolVersion protocolVersion;
        private Collection<HashAndSignature> signatureAlgorithms;
        /**
         * Byte size of the encoded algorithm list, without its own two-byte prefix; getBodyLength
         * and writeBody both use it.
         */
        private int signatureAlgorithmsLength;
        private static final String[] strings;
        
        /**
         * Each CA certificate contributes its subject name in array order, so an empty array
         * produces an empty authority list.
         */
        CertificateRequest(final X509Certificate[] caCertificates, final CipherSuite.KeyExchange keyExchange, final Collection<HashAndSignature> algorithms, final ProtocolVersion protocolVersion) throws IOException {
            this.protocolVersion = protocolVersion;
            this.authorities = new DistinguishedName[caCertificates.length];
            for (int i = 0; i < caCertificates.length; ++i) {
                this.authorities[i] = new DistinguishedName(caCertificates[i].getSubjectX500Principal());
            }
            // Certificate mode 1 or 2 requests ECDSA types only; otherwise a CryptoFactory setting
            // chooses between an empty list and RSA plus DSS.
            if (ProtocolConstants.certificateMode == 1 || ProtocolConstants.certificateMode == 2) {
                this.certificateTypes = CertificateRequest.ECDSA_TYPES;
            }
            else {
                byte[] certificateTypes;
                if (CryptoFactory.omitCertificateTypes()) {
                    certificateTypes = CertificateRequest.NO_TYPES;
                }
                else {
                    certificateTypes = CertificateRequest.RSA_DSS_TYPES;
                }
                this.certificateTypes = certificateTypes;
            }
            // TLS 1.2 needs at least one algorithm to advertise; a null or empty collection throws
            // SSLProtocolException instead of sending an empty list.
            if (protocolVersion.version >= ProtocolVersion.TLS12.version) {
                if (algorithms == null || algorithms.isEmpty()) {
                    throw new SSLProtocolException(CertificateRequest.strings[0]);
                }
                this.signatureAlgorithms = new ArrayList<HashAndSignature>(algorithms);
                // Each algorithm takes sizeInRecord() bytes, so the stored length is that size
                // times the number of entries.
                this.signatureAlgorithmsLength = HashAndSignature.sizeInRecord() * this.signatureAlgorithms.size();
            }
            else {
                this.signatureAlgorithms = new ArrayList<HashAndSignature>();
                this.signatureAlgorithmsLength = 0;
            }
        }
        
        /**
         * Parses the types (one-byte length prefix), then from TLS 1.2 on the algorithm list, then
         * the authorities, in wire order.
         */
        CertificateRequest(final HandshakeInput handshakeInput, final ProtocolVersion protocolVersion) throws IOException {
            this.protocolVersion = protocolVersion;
            this.certificateTypes = handshakeInput.getBytes8();
            if (this.protocolVersion.version >= ProtocolVersion.TLS12.version) {
                this.signatureAlgorithmsLength = handshakeInput.getInt16();
                int signatureAlgorithmsLength = this.signatureAlgorithmsLength;
                // A length below 2 cannot hold even one pair and is rejected before any pair is
                // read.
                if (signatureAlgorithmsLength < 2) {
                    throw new SSLProtocolException(CertificateRequest.strings[2]);
                }
                this.signatureAlgorithms = new ArrayList<HashAndSignature>();
                int sequence = 0;
                // Reads two-byte pairs while at least two bytes remain. Example: a length of 6
                // yields three pairs numbered 1, 2 and 3 in the order received, and a length of 5
                // yields two pairs and leaves 1 byte over, which the check below rejects.
                while (signatureAlgorithmsLength > 1) {
                    final int hashValue = handshakeInput.getInt8();
                    final int signatureValue = handshakeInput.getInt8();
                    // The increasing sequence number records each algorithm's position in the
                    // peer's list.
                    this.signatureAlgorithms.add(HashAndSignature.valueOf(hashValue, signatureValue, ++sequence));
                    signatureAlgorithmsLength -= 2;
                }
                if (signatureAlgorithmsLength != 0) {
                    throw new SSLProtocolException(CertificateRequest.strings[1]);
                }
            }
            else {
                this.signatureAlgorithms = new ArrayList<HashAndSignature>();
                this.signatureAlgorithmsLength = 0;
            }
            // Each name costs its two-byte prefix plus its bytes, and that total is subtracted
            // after every read. The loop stops once fewer than 3 bytes remain, so 1 or 2 leftover
            // bytes, or an entry that runs past the declared total and drives the count negative,
            // end in SSLProtocolException.
            int authoritiesLength = handshakeInput.getInt16();
            final List<DistinguishedName> list = new ArrayList<DistinguishedName>();
            while (authoritiesLength >= 3) {
                final DistinguishedName distinguishedName = new DistinguishedName(handshakeInput);
                list.add(distinguishedName);
                authoritiesLength -= distinguishedName.getLength();
            }
            if (authoritiesLength != 0) {
                throw new SSLProtocolException(CertificateRequest.strings[3]);
            }
            this.authorities = list.toArray(new DistinguishedName[list.size()]);
        }
        
        /**
         * Converts each stored name to an X500Principal in list order; a malformed encoding throws
         * SSLProtocolException from toPrincipal.
         */
        X500Principal[] getAuthorityPrincipals() throws IOException {
            final X500Principal[] principals = new X500Principal[this.authorities.length];
            for (int i = 0; i < this.authorities.length; ++i) {
                principals[i] = this.authorities[i].toPrincipal();
            }
            return principals;
        }
        
        Collection<HashAndSignature> getSignatureAlgorithms() {
            return this.signatureAlgorithms;
        }
        
        @Override
        int getType() {
            return TYPE_CERTIFICATE_REQUEST;
        }
        
        @Override
        int getBodyLength() {
            // One byte of type-list length, the types themselves, and two bytes of authority-list
            // length; from TLS 1.2 on, the algorithm bytes and their two-byte prefix are added.
            // Example: two types and no authorities under TLS 1.0 gives 1 + 2 + 2 = 5.
            int n = 1 + this.certificateTypes.length + 2;
            if (this.protocolVersion.version >= ProtocolVersion.TLS12.version) {
                n += this.signatureAlgorithmsLength + 2;
            }
            for (int i = 0; i < this.authorities.length; ++i) {
                n += this.authorities[i].getLength();
            }
            return n;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            handshakeOutput.putBytes8(this.certificateTypes);
            if (this.protocolVersion.version >= ProtocolVersion.TLS12.version) {
                handshakeOutput.putInt16(this.signatureAlgorithmsLength);
                final Iterator<HashAndSignature> iterator = this.signatureAlgorithms.iterator();
                while (iterator.hasNext()) {
                    final HashAndSignature hashAndSignature = iterator.next();
                    handshakeOutput.putInt8(hashAndSignature.getHashValue());
                    handshakeOutput.putInt8(hashAndSignature.getSignatureValue());
                }
            }
            // The authority list's prefix is the sum of each name's getLength(), which already
            // counts that name's own two-byte prefix.
            int n = 0;
            for (int i = 0; i < this.authorities.length; ++i) {
                n += this.authorities[i].getLength();
            }
            handshakeOutput.putInt16(n);
            for (int j = 0; j < this.authorities.length; ++j) {
                this.authorities[j].write(handshakeOutput);
            }
        }
        
        @Override
        void print(final PrintStream printStream) throws IOException {
            printStream.println(CertificateRequest.strings[7]);
            if (HandshakeMessage.debug != null && Debug.isOn(CertificateRequest.strings[21])) {
                printStream.print(CertificateRequest.strings[14]);
                for (int i = 0; i < this.certificateTypes.length; ++i) {
                    // Each type byte is mapped to a label; an unknown code prints both its signed
                    // value and its unsigned 0 to 255 value.
                    switch (this.certificateTypes[i]) {
                        case RSA_SIGN: {
                            printStream.print(CertificateRequest.strings[15]);
                            break;
                        }
                        case DSS_SIGN: {
                            printStream.print(CertificateRequest.strings[4]);
                            break;
                        }
                        case RSA_FIXED_DH: {
                            printStream.print(CertificateRequest.strings[16]);
                            break;
                        }
                        case DSS_FIXED_DH: {
                            printStream.print(CertificateRequest.strings[17]);
                            break;
                        }
                        case RSA_EPHEMERAL_DH: {
                            printStream.print(CertificateRequest.strings[9]);
                            break;
                        }
                        case DSS_EPHEMERAL_DH: {
                            printStream.print(CertificateRequest.strings[8]);
                            break;
                        }
                        case ECDSA_SIGN: {
                            printStream.print(CertificateRequest.strings[20]);
                            break;
                        }
                        case RSA_FIXED_ECDH: {
                            printStream.print(CertificateRequest.strings[6]);
                            break;
                        }
                        case ECDSA_FIXED_ECDH: {
                            printStream.print(CertificateRequest.strings[13]);
                            break;
                        }
                        default: {
                            printStream.print(CertificateRequest.strings[19] + this.certificateTypes[i]);
                            printStream.print(CertificateRequest.strings[10] + (this.certificateTypes[i] & 0xFF));
                            break;
                        }
                    }
                    if (i != this.certificateTypes.length - 1) {
                        printStream.print(CertificateRequest.strings[11]);
                    }
                }
                printStream.println();
                // Algorithm names are joined with a separator placed before every name except the
                // first.
                if (this.protocolVersion.version >= ProtocolVersion.TLS12.version) {
                    final StringBuffer sb = new StringBuffer();
                    boolean appended = false;
                    for (final HashAndSignature hashAndSignature : this.signatureAlgorithms) {
                        if (appended) {
                            sb.append(CertificateRequest.strings[18] + hashAndSignature.getAlgorithmName());
                        }
                        else {
                            sb.append(hashAndSignature.getAlgorithmName());
                            appended = true;
                        }
                    }
                    printStream.println(CertificateRequest.strings[12] + sb);
                }
                printStream.println(CertificateRequest.strings[22]);
                if (this.authorities.length == 0) {
                    printStream.println(CertificateRequest.strings[5]);
                }
                else {
                    for (int j = 0; j < this.authorities.length; ++j) {
                        this.authorities[j].print(printStream);
                    }
                }
            }
        }
        
        static {
            strings = unmaskAll(new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" }, 71, 19, 42, 55, 30);
            RSA_DSS_TYPES = new byte[] { RSA_SIGN, DSS_SIGN };
            NO_TYPES = new byte[] {};
            ECDSA_TYPES = new byte[] { ECDSA_SIGN };
            EMPTY_TYPES = new byte[] {};
        }
    }
    
    /**
     * Wraps one DER-encoded distinguished name as it appears in a CertificateRequest, with a
     * two-byte length prefix on the wire.
     */
    static final class DistinguishedName
    {
        byte[] encoded;
        
        DistinguishedName(final HandshakeInput handshakeInput) throws IOException {
            this.encoded = handshakeInput.getBytes16();
        }
        
        DistinguishedName(final X500Principal x500Principal) {
            this.encoded = x500Principal.getEncoded();
        }
        
        /**
         * X500Principal's constructor throws IllegalArgumentException for bad DER; that exception
         * is rethrown as an SSLProtocolException carrying it as the cause, so callers see a
         * protocol error.
         */
        X500Principal toPrincipal() throws IOException {
            try {
                return new X500Principal(this.encoded);
            }
            catch (IllegalArgumentException ex) {
                throw (SSLProtocolException)new SSLProtocolException(ex.getMessage()).initCause(ex);
            }
        }
        
        /**
         * Counts the two-byte prefix that write() adds in front of the encoded bytes.
         */
        int getLength() {
            return 2 + this.encoded.length;
        }
        
        void write(final HandshakeOutput handshakeOutput) throws IOException {
            handshakeOutput.putBytes16(this.encoded);
        }
        
        /**
         * Parses the encoded name again for display; bad bytes here raise X500Principal's
         * unchecked exception rather than an SSL exception.
         */
        void print(final PrintStream printStream) throws IOException {
            printStream.println("" + new X500Principal(this.encoded).toString() + "");
        }
    }
    
    /**
     * Shared base for the three server key exchange forms, so that each reports the same message
     * type.
     */
    abstract static class ServerKeyExchange extends HandshakeMessage
    {
        @Override
        int getType() {
            return TYPE_SERVER_KEY_EXCHANGE;
        }
    }
    
    /**
     * Carries an RSA modulus and exponent signed with the server's key. The signer is created in
     * both constructors; for incoming messages, verify() must be called to check the signature.
     */
    static final class RSAServerKeyExchange extends ServerKeyExchange
    {
        private byte[] modulus;
        private byte[] exponent;
        /**
         * Holds the signer created in the constructor; verify() reuses it, so it is initialized
         * for verification there rather than built again.
         */
        private SignatureWrapper signer;
        private byte[] signature;
        private static final String[] strings;
        
        /**
         * Signs the two randoms and then each value with a two-byte big-endian length, the same
         * framing writeBody uses. Example: a 256-byte modulus adds bytes 0x01 and 0x00 before its
         * contents.
         */
        private void updateSignature(final byte[] clientRandom, final byte[] serverRandom) throws SignatureException {
            this.signer.update(clientRandom);
            this.signer.update(serverRandom);
            final int length = this.modulus.length;
            this.signer.update((byte)(length >> 8));
            this.signer.update((byte)(length & 0xFF));
            this.signer.update(this.modulus);
            final int length2 = this.exponent.length;
            this.signer.update((byte)(length2 >> 8));
            this.signer.update((byte)(length2 & 0xFF));
            this.signer.update(this.exponent);
        }
        
        /**
         * Publishes the unsigned modulus and exponent of the given public key and signs them
         * together with both randoms.
         */
        RSAServerKeyExchange(final PublicKey publicKey, final PrivateKey privateKey, final RandomCookie clientRandom, final RandomCookie serverRandom, final SecureRandom secureRandom) throws GeneralSecurityException {
            final RSAPublicKeySpec rsaPublicKeySpec = CryptoFactory.getRSAPublicKeySpec(publicKey);
            this.modulus = toUnsignedBytes(rsaPublicKeySpec.getModulus());
            this.exponent = toUnsignedBytes(rsaPublicKeySpec.getPublicExponent());
            // The private key's algorithm name, compared without regard to case, picks one of two
            // signers.
            if (privateKey.getAlgorithm().equalsIgnoreCase(RSAServerKeyExchange.strings[8])) {
                this.signer = new SignatureWrapper(RSAServerKeyExchange.strings[9]);
            }
            else {
                this.signer = new SignatureWrapper(RSAServerKeyExchange.strings[7]);
            }
            this.signer.initSign(privateKey, secureRandom);
            this.updateSignature(clientRandom.randomBytes, serverRandom.randomBytes);
            this.signature = this.signer.sign();
        }
        
        /**
         * Picks the signer from the expected server key type: a DSA key selects one algorithm and
         * any other key selects the second. Then it reads three length-prefixed fields without
         * checking the signature.
         */
        RSAServerKeyExchange(final HandshakeInput handshakeInput, final PublicKey publicKey) throws IOException, NoSuchAlgorithmException {
            if (publicKey instanceof DSAPublicKey) {
                this.signer = new SignatureWrapper(RSAServerKeyExchange.strings[2]);
            }
            else {
                this.signer = new SignatureWrapper(RSAServerKeyExchange.strings[1]);
            }
            this.modulus = handshakeInput.getBytes16();
            this.exponent = handshakeInput.getBytes16();
            this.signature = handshakeInput.getBytes16();
        }
        
        /**
         * Rebuilds the RSA key from the positive magnitudes received; any failure comes back as an
         * unchecked RuntimeException.
         */
        PublicKey getPublicKey() {
            try {
                return CryptoFactory.getKeyFactory(RSAServerKeyExchange.strings[0]).generatePublic(new RSAPublicKeySpec(new BigInteger(1, this.modulus), new BigInteger(1, this.exponent)));
            }
            catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        
        /**
         * The randoms must be the same ones the server signed with, in the same client-then-server
         * order, or verification returns false.
         */
        boolean verify(final PublicKey publicKey, final RandomCookie clientRandom, final RandomCookie serverRandom) throws GeneralSecurityException {
            this.signer.initVerify(publicKey);
            this.updateSignature(clientRandom.randomBytes, serverRandom.randomBytes);
            return this.signer.verify(this.signature);
        }
        
        @Override
        int getBodyLength() {
            // Six bytes cover the three two-byte length prefixes, for the modulus, the exponent
            // and the signature.
            return 6 + this.modulus.length + this.exponent.length + this.signature.length;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            handshakeOutput.putBytes16(this.modulus);
            handshakeOutput.putBytes16(this.exponent);
            handshakeOutput.putBytes16(this.signature);
        }
        
        @Override
        void print(final PrintStream printStream) throws IOException {
            printStream.println(RSAServerKeyExchange.strings[4]);
            if (HandshakeMessage.debug != null && Debug.isOn(RSAServerKeyExchange.strings[6])) {
                Debug.println(printStream, RSAServerKeyExchange.strings[3], this.modulus);
                Debug.println(printStream, RSAServerKeyExchange.strings[5], this.exponent);
            }
        }
        
        static {
            strings = unmaskAll(new String[] { "", "", "", "", "", "", "", "", "", "" }, 20, 123, 55, 80, 96);
        }
    }
    
    /**
     * Carries an ephemeral EC public point on a named curve and, unless anonymous, a signature
     * over it. Only the named-curve form is written or accepted.
     */
    static final class ECDHServerKeyExchange extends ServerKeyExchange
    {
        /**
         * Curve type codes for the first body byte. Only NAMED_CURVE is ever written, and any
         * other value read from the wire is rejected.
         */
        private static final int EXPLICIT_PRIME = 1;
        private static final int EXPLICIT_CHAR2 = 2;
        private static final int NAMED_CURVE = 3;
        private int curveId;
        /**
         * The encoded point; it is signed and written with a one-byte length prefix, so it must be
         * 255 bytes or shorter.
         */
        private byte[] publicPoint;
        private byte[] signature;
        private ECPublicKey publicKey;
        ProtocolVersion protocolVersion;
        private HashAndSignature hashAndSignature;
        private static final String[] strings;
        
        /**
         * Encodes the exchange's public point and looks up the curve index from its parameters.
         * With a null private key the message stays unsigned and carries no signature.
         */
        ECDHServerKeyExchange(final ECKeyExchange keyExchange, final PrivateKey privateKey, final byte[] clientRandom, final byte[] serverRandom, final SecureRandom secureRandom, final HashAndSignature hashAndSignature, final ProtocolVersion protocolVersion) throws GeneralSecurityException {
            this.hashAndSignature = null;
            this.protocolVersion = protocolVersion;
            this.publicKey = (ECPublicKey)keyExchange.getPublicKey();
            final ECParameterSpec params = this.publicKey.getParams();
            final ECPoint point = this.publicKey.getW();
            this.publicPoint = CryptoFactory.encodePoint(point, params.getCurve());
            this.curveId = NamedCurveUtil.getCurveIndex(params);
            if (privateKey == null) {
                return;
            }
            SignatureWrapper signatureWrapper;
            // TLS 1.2 signs with the negotiated pair; earlier versions choose a signer by the
            // private key's algorithm name.
            if (protocolVersion.version >= ProtocolVersion.TLS12.version) {
                this.hashAndSignature = hashAndSignature;
                signatureWrapper = new SignatureWrapper(this.hashAndSignature.getAlgorithmName(), protocolVersion);
            }
            else {
                signatureWrapper = createSignature(privateKey.getAlgorithm(), protocolVersion);
            }
            signatureWrapper.initSign(privateKey);
            this.updateSignature(signatureWrapper, clientRandom, serverRandom);
            this.signature = signatureWrapper.sign();
        }
        
        /**
         * Parses the curve type, the curve id and the point, and when a server key is given it
         * also reads and checks the signature here. A failed check throws SSLKeyException, so a
         * constructed object always holds verified data.
         */
        ECDHServerKeyExchange(final HandshakeInput handshakeInput, final PublicKey publicKey, final byte[] clientRandom, final byte[] serverRandom, final Collection<HashAndSignature> supportedAlgorithms, final ProtocolVersion protocolVersion) throws IOException, GeneralSecurityException {
            this.hashAndSignature = null;
            this.protocolVersion = protocolVersion;
            final int curveType = handshakeInput.getInt8();
            switch (curveType) {
                case NAMED_CURVE: {
                    // The curve must be supported, must have a name, and must resolve to
                    // parameters; each lookup failure throws its own SSLHandshakeException before
                    // the point is read.
                    this.curveId = handshakeInput.getInt16();
                    if (!NamedCurveUtil.isSupported(this.curveId)) {
                        throw new SSLHandshakeException(ECDHServerKeyExchange.strings[12] + this.curveId);
                    }
                    final String curveName = NamedCurveUtil.getCurveName(this.curveId);
                    if (curveName == null) {
                        throw new SSLHandshakeException(ECDHServerKeyExchange.strings[10] + this.curveId);
                    }
                    final ECParameterSpec parameterSpec = CryptoFactory.getECParameterSpec(curveName);
                    if (parameterSpec == null) {
                        throw new SSLHandshakeException(ECDHServerKeyExchange.strings[11] + curveName);
                    }
                    // The point has a one-byte length prefix and is decoded against the curve
                    // before the key is built from it.
                    this.publicPoint = handshakeInput.getBytes8();
                    final ECPoint point = CryptoFactory.decodePoint(this.publicPoint, parameterSpec.getCurve());
                    final KeyFactory keyFactory = CryptoFactory.getKeyFactory(ECDHServerKeyExchange.strings[16]);
                    this.publicKey = (ECPublicKey)keyFactory.generatePublic(new ECPublicKeySpec(point, parameterSpec));
                    // A null server key means no signature follows, as in anonymous exchanges, so
                    // parsing stops after the point.
                    if (publicKey == null) {
                        return;
                    }
                    // From TLS 1.2 on, the algorithm pair comes before the signature and must be
                    // one this side supports.
                    if (protocolVersion.version >= ProtocolVersion.TLS12.version) {
                        final int hashValue = handshakeInput.getInt8();
                        final int signatureValue = handshakeInput.getInt8();
                        this.hashAndSignature = HashAndSignature.valueOf(hashValue, signatureValue, 0);
                        if (!supportedAlgorithms.contains(this.hashAndSignature)) {
                            throw new SSLHandshakeException(ECDHServerKeyExchange.strings[13]);
                        }
                    }
                    this.signature = handshakeInput.getBytes16();
                    SignatureWrapper signatureWrapper;
                    if (protocolVersion.version >= ProtocolVersion.TLS12.version) {
                        signatureWrapper = new SignatureWrapper(this.hashAndSignature.getAlgorithmName(), protocolVersion);
                    }
                    else {
                        signatureWrapper = createSignature(publicKey.getAlgorithm(), protocolVersion);
                    }
                    signatureWrapper.initVerify(publicKey);
                    this.updateSignature(signatureWrapper, clientRandom, serverRandom);
                    if (signatureWrapper.verify(this.signature)) {
                        return;
                    }
                    throw new SSLKeyException(ECDHServerKeyExchange.strings[14]);
                }
                default: {
                    throw new SSLHandshakeException(ECDHServerKeyExchange.strings[15] + curveType);
                }
            }
        }
        
        ECPublicKey getPublicKey() {
            return this.publicKey;
        }
        
        /**
         * Exactly two key algorithm names map to signers, matched by hash code and then confirmed
         * by equality; any other name throws NoSuchAlgorithmException.
         */
        private static SignatureWrapper createSignature(final String algorithm, final ProtocolVersion protocolVersion) throws NoSuchAlgorithmException {
            int n = -1;
            switch (algorithm.hashCode()) {
                case 2206: {
                    if (algorithm.equals(ECDHServerKeyExchange.strings[0])) {
                        n = 0;
                        break;
                    }
                    break;
                }
                case 81440: {
                    if (algorithm.equals(ECDHServerKeyExchange.strings[3])) {
                        n = 1;
                        break;
                    }
                    break;
                }
            }
            switch (n) {
                case 0: {
                    return new SignatureWrapper(ECDHServerKeyExchange.strings[2], protocolVersion);
                }
                case 1: {
                    return new SignatureWrapper(ECDHServerKeyExchange.strings[1], protocolVersion);
                }
                default: {
                    throw new NoSuchAlgorithmException(ECDHServerKeyExchange.strings[4]);
                }
            }
        }
        
        /**
         * Mirrors the body layout: the two randoms, the curve type byte, the curve id as two
         * big-endian bytes, then the point's one-byte length and the point itself. Example: curve
         * id 23 is fed as 0x00 then 0x17.
         */
        private void updateSignature(final SignatureWrapper signatureWrapper, final byte[] clientRandom, final byte[] serverRandom) throws SignatureException {
            signatureWrapper.update(clientRandom);
            signatureWrapper.update(serverRandom);
            signatureWrapper.update((byte)NAMED_CURVE);
            signatureWrapper.update((byte)(this.curveId >> 8));
            signatureWrapper.update((byte)this.curveId);
            signatureWrapper.update((byte)this.publicPoint.length);
            signatureWrapper.update(this.publicPoint);
        }
        
        /**
         * Four fixed bytes: the curve type (1), the curve id (2) and the point length (1). A
         * signature adds its two-byte prefix and, from TLS 1.2 on, the algorithm pair.
         */
        @Override
        int getBodyLength() {
            int n = 0;
            if (this.signature != null) {
                n = 2 + this.signature.length;
                if (this.protocolVersion.version >= ProtocolVersion.TLS12.version) {
                    n += HashAndSignature.sizeInRecord();
                }
            }
            return 4 + this.publicPoint.length + n;
        }
        
        /**
         * Stops after the point when unsigned, so the body matches getBodyLength's unsigned count.
         */
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            handshakeOutput.putInt8(NAMED_CURVE);
            handshakeOutput.putInt16(this.curveId);
            handshakeOutput.putBytes8(this.publicPoint);
            if (this.signature == null) {
                return;
            }
            if (this.protocolVersion.version >= ProtocolVersion.TLS12.version) {
                handshakeOutput.putInt8(this.hashAndSignature.getHashValue());
                handshakeOutput.putInt8(this.hashAndSignature.getSignatureValue());
            }
            handshakeOutput.putBytes16(this.signature);
        }
        
        /**
         * The detail section says whether the message is anonymous, names the algorithm for signed
         * TLS 1.2 messages, and then prints the public key.
         */
        @Override
        void print(final PrintStream printStream) throws IOException {
            printStream.println(ECDHServerKeyExchange.strings[9]);
            if (HandshakeMessage.debug != null && Debug.isOn(ECDHServerKeyExchange.strings[6])) {
                if (this.signature == null) {
                    printStream.println(ECDHServerKeyExchange.strings[7]);
                }
                else if (this.protocolVersion.version >= ProtocolVersion.TLS12.version) {
                    printStream.println(ECDHServerKeyExchange.strings[5] + this.hashAndSignature.getAlgorithmName());
                }
                printStream.println(ECDHServerKeyExchange.strings[8] + this.publicKey);
            }
        }
        
        static {
            strings = unmaskAll(new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" }, 82, 10, 85, 98, 43);
        }
    }
    
    /**
     * Carries Diffie-Hellman prime, generator and server public value, signed or unsigned. Four
     * constructors cover: build unsigned, build and sign, parse unsigned, and parse and verify.
     */
    static final class DHServerKeyExchange extends ServerKeyExchange
    {
        private byte[] dhP;
        private byte[] dhG;
        private byte[] dhYs;
        private byte[] signature;
        /**
         * Set only by the reading constructors, from the caller's argument.
         */
        private boolean exportable;
        ProtocolVersion protocolVersion;
        private HashAndSignature hashAndSignature;
        private static final String[] strings;
        
        /**
         * Unsigned form: no signature or algorithm pair is written.
         */
        DHServerKeyExchange(final DHParameters dhParameters, final ProtocolVersion protocolVersion) {
            this.hashAndSignature = null;
            this.protocolVersion = protocolVersion;
            this.setParameters(dhParameters);
            this.signature = null;
        }
        
        /**
         * Copies the parameters as unsigned bytes and signs them with the randoms. TLS 1.2 uses
         * the negotiated pair; earlier versions choose between two signers by the private key's
         * algorithm name, compared without regard to case.
         */
        DHServerKeyExchange(final DHParameters dhParameters, final PrivateKey privateKey, final byte[] clientRandom, final byte[] serverRandom, final SecureRandom secureRandom, final HashAndSignature hashAndSignature, final ProtocolVersion protocolVersion) throws GeneralSecurityException {
            this.hashAndSignature = null;
            this.protocolVersion = protocolVersion;
            this.setParameters(dhParameters);
            SignatureWrapper signatureWrapper;
            if (protocolVersion.version >= ProtocolVersion.TLS12.version) {
                this.hashAndSignature = hashAndSignature;
                signatureWrapper = new SignatureWrapper(this.hashAndSignature.getAlgorithmName(), protocolVersion);
            }
            else {
                this.hashAndSignature = null;
                if (privateKey.getAlgorithm().equalsIgnoreCase(DHServerKeyExchange.strings[0])) {
                    signatureWrapper = new SignatureWrapper(DHServerKeyExchange.strings[2]);
                }
                else {
                    signatureWrapper = new SignatureWrapper(DHServerKeyExchange.strings[1]);
                }
            }
            signatureWrapper.initSign(privateKey, secureRandom);
            this.updateSignature(signatureWrapper, clientRandom, serverRandom);
            this.signature = signatureWrapper.sign();
        }
        
        /**
         * Reads the three values and passes them to KeyUtil.checkKeySpec before keeping them, so a
         * rejected public value fails construction.
         */
        DHServerKeyExchange(final HandshakeInput handshakeInput, final ProtocolVersion protocolVersion, final boolean exportable) throws IOException, GeneralSecurityException {
            this.hashAndSignature = null;
            this.protocolVersion = protocolVersion;
            this.dhP = handshakeInput.getBytes16();
            this.dhG = handshakeInput.getBytes16();
            this.dhYs = handshakeInput.getBytes16();
            // The bytes are read as positive magnitudes (signum 1), the same form toUnsignedBytes
            // produces on the sending side.
            KeyUtil.checkKeySpec(new DHPublicKeySpec(new BigInteger(1, this.dhYs), new BigInteger(1, this.dhP), new BigInteger(1, this.dhG)));
            this.signature = null;
            this.exportable = exportable;
        }
        
        /**
         * Reads the values, the TLS 1.2 algorithm pair, and the signature, then verifies the
         * signature with the server key before keeping it.
         */
        DHServerKeyExchange(final HandshakeInput handshakeInput, final PublicKey publicKey, final byte[] clientRandom, final byte[] serverRandom, final int n, final Collection<HashAndSignature> supportedAlgorithms, final ProtocolVersion protocolVersion, final boolean exportable) throws IOException, GeneralSecurityException {
            this.hashAndSignature = null;
            this.protocolVersion = protocolVersion;
            this.dhP = handshakeInput.getBytes16();
            this.dhG = handshakeInput.getBytes16();
            this.dhYs = handshakeInput.getBytes16();
            KeyUtil.checkKeySpec(new DHPublicKeySpec(new BigInteger(1, this.dhYs), new BigInteger(1, this.dhP), new BigInteger(1, this.dhG)));
            // A TLS 1.2 pair not in the supported set throws SSLHandshakeException before the
            // signature is read.
            if (protocolVersion.version >= ProtocolVersion.TLS12.version) {
                final int hashValue = handshakeInput.getInt8();
                final int signatureValue = handshakeInput.getInt8();
                this.hashAndSignature = HashAndSignature.valueOf(hashValue, signatureValue, 0);
                if (!supportedAlgorithms.contains(this.hashAndSignature)) {
                    throw new SSLHandshakeException(DHServerKeyExchange.strings[6]);
                }
            }
            else {
                this.hashAndSignature = null;
            }
            final byte[] signatureBytes = handshakeInput.getBytes16();
            SignatureWrapper signatureWrapper = null;
            final String algorithm = publicKey.getAlgorithm();
            if (protocolVersion.version >= ProtocolVersion.TLS12.version) {
                signatureWrapper = new SignatureWrapper(this.hashAndSignature.getAlgorithmName(), protocolVersion);
            }
            else {
                // Before TLS 1.2 the server key's algorithm picks one of two signers; any other
                // key type throws SSLKeyException.
                int n2 = -1;
                switch (algorithm.hashCode()) {
                    case 67986: {
                        if (algorithm.equals(DHServerKeyExchange.strings[3])) {
                            n2 = 0;
                            break;
                        }
                        break;
                    }
                    case 81440: {
                        if (algorithm.equals(DHServerKeyExchange.strings[5])) {
                            n2 = 1;
                            break;
                        }
                        break;
                    }
                }
                switch (n2) {
                    case 0: {
                        signatureWrapper = new SignatureWrapper(DHServerKeyExchange.strings[8]);
                        break;
                    }
                    case 1: {
                        signatureWrapper = new SignatureWrapper(DHServerKeyExchange.strings[4]);
                        break;
                    }
                    default: {
                        throw new SSLKeyException(DHServerKeyExchange.strings[7]);
                    }
                }
            }
            signatureWrapper.initVerify(publicKey);
            this.updateSignature(signatureWrapper, clientRandom, serverRandom);
            // The signature is stored only after it checks out, so a completed object never holds
            // an unverified signature.
            if (!signatureWrapper.verify(signatureBytes)) {
                throw new SSLKeyException(DHServerKeyExchange.strings[9]);
            }
            this.signature = signatureBytes;
        }
        
        /**
         * Each getter parses the stored bytes as a positive BigInteger and returns a new object on
         * every call.
         */
        BigInteger getP() {
            return new BigInteger(1, this.dhP);
        }
        
        BigInteger getG() {
            return new BigInteger(1, this.dhG);
        }
        
        BigInteger getY() {
            return new BigInteger(1, this.dhYs);
        }
        
        /**
         * Feeds the two randoms, then p, g and Ys, each with a two-byte big-endian length, the
         * same framing writeBody uses. Example: a 256-byte prime adds bytes 0x01 and 0x00 before
         * its contents.
         */
        private void updateSignature(final SignatureWrapper signatureWrapper, final byte[] clientRandom, final byte[] serverRandom) throws SignatureException {
            signatureWrapper.update(clientRandom);
            signatureWrapper.update(serverRandom);
            final int length = this.dhP.length;
            signatureWrapper.update((byte)(length >> 8));
            signatureWrapper.update((byte)(length & 0xFF));
            signatureWrapper.update(this.dhP);
            final int length2 = this.dhG.length;
            signatureWrapper.update((byte)(length2 >> 8));
            signatureWrapper.update((byte)(length2 & 0xFF));
            signatureWrapper.update(this.dhG);
            final int length3 = this.dhYs.length;
            signatureWrapper.update((byte)(length3 >> 8));
            signatureWrapper.update((byte)(length3 & 0xFF));
            signatureWrapper.update(this.dhYs);
        }
        
        /**
         * The stored values drop any sign byte, so their lengths match what writeBody sends.
         */
        private void setParameters(final DHParameters dhParameters) {
            this.dhP = toUnsignedBytes(dhParameters.getModulus());
            this.dhG = toUnsignedBytes(dhParameters.getBase());
            this.dhYs = toUnsignedBytes(dhParameters.getPublicValue());
        }
        
        @Override
        int getBodyLength() {
            // Six bytes for the three two-byte length prefixes; a signature adds its own two-byte
            // prefix plus the algorithm pair from TLS 1.2 on.
            int n = 6 + this.dhP.length + this.dhG.length + this.dhYs.length;
            if (this.signature != null) {
                if (this.protocolVersion.version >= ProtocolVersion.TLS12.version) {
                    n += HashAndSignature.sizeInRecord();
                }
                n += this.signature.length;
                n += 2;
            }
            return n;
        }
        
        /**
         * Stops after the three values when unsigned, matching getBodyLength.
         */
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            handshakeOutput.putBytes16(this.dhP);
            handshakeOutput.putBytes16(this.dhG);
            handshakeOutput.putBytes16(this.dhYs);
            if (this.signature == null) {
                return;
            }
            if (this.protocolVersion.version >= ProtocolVersion.TLS12.version) {
                handshakeOutput.putInt8(this.hashAndSignature.getHashValue());
                handshakeOutput.putInt8(this.hashAndSignature.getSignatureValue());
            }
            handshakeOutput.putBytes16(this.signature);
        }
        
        @Override
        void print(final PrintStream printStream) throws IOException {
            printStream.println(DHServerKeyExchange.strings[13]);
            if (HandshakeMessage.debug != null && Debug.isOn(DHServerKeyExchange.strings[14])) {
                Debug.println(printStream, DHServerKeyExchange.strings[16], this.dhP);
                Debug.println(printStream, DHServerKeyExchange.strings[10], this.dhG);
                Debug.println(printStream, DHServerKeyExchange.strings[17], this.dhYs);
                if (this.signature == null) {
                    printStream.println(DHServerKeyExchange.strings[15]);
                    return;
                }
                if (this.protocolVersion.version >= ProtocolVersion.TLS12.version) {
                    printStream.println(DHServerKeyExchange.strings[11] + this.hashAndSignature.getAlgorithmName());
                }
                printStream.println(DHServerKeyExchange.strings[12]);
            }
        }
        
        static {
            strings = unmaskAll(new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" }, 75, 101, 73, 60, 105);
        }
    }
    
    /**
     * ClientHello holds the offered version, the client random, the session id, the cipher suite
     * list, a one-byte-prefixed cookie field and the hello extensions. An outgoing instance
     * generates a fresh random; an incoming one parses fields in wire order.
     */
    static final class ClientHello extends HandshakeMessage
    {
        ProtocolVersion protocolVersion;
        RandomCookie clientRandom;
        SessionId sessionId;
        CipherSuiteList cipherSuites;
        /**
         * Written with a one-byte length prefix; outgoing messages default to the single zero byte
         * in DEFAULT_COOKIE.
         */
        byte[] cookie;
        HelloExtensions extensions;
        private static final byte[] DEFAULT_COOKIE;
        private static final String[] strings;
        
        /**
         * Creates a new random from the SecureRandom and starts with no extensions; callers add
         * extensions with the setter methods before writing.
         */
        ClientHello(final SecureRandom secureRandom, final ProtocolVersion protocolVersion, final SessionId sessionId, final CipherSuiteList cipherSuites) {
            this.extensions = new HelloExtensions();
            this.protocolVersion = protocolVersion;
            this.sessionId = sessionId;
            this.cipherSuites = cipherSuites;
            this.clientRandom = new RandomCookie(secureRandom);
            this.cookie = ClientHello.DEFAULT_COOKIE;
        }
        
        /**
         * Fields are read in wire order, and the session id length is checked against the offered
         * version.
         */
        ClientHello(final HandshakeInput handshakeInput, final int messageLength) throws IOException {
            this.extensions = new HelloExtensions();
            this.protocolVersion = ProtocolVersion.valueOf(handshakeInput.getInt8(), handshakeInput.getInt8());
            this.clientRandom = new RandomCookie(handshakeInput);
            this.sessionId = new SessionId(handshakeInput.getBytes8());
            this.sessionId.checkLength(this.protocolVersion);
            this.cipherSuites = new CipherSuiteList(handshakeInput);
            this.cookie = handshakeInput.getBytes8();
            // getBodyLength here counts the fields read so far with an empty extension block. If
            // that equals the message length, nothing follows; otherwise the rest is parsed as
            // extensions. Example: a 100-byte message whose fixed fields total 100 has no
            // extensions.
            if (this.getBodyLength() != messageLength) {
                this.extensions = new HelloExtensions(handshakeInput);
            }
        }
        
        CipherSuiteList getCipherSuites() {
            return this.cipherSuites;
        }
        
        /**
         * An IOException while building the extension is dropped, so the extension is not added
         * and the call returns normally.
         */
        void setServerNames(final List<SNIServerName> list) {
            try {
                this.extensions.add(new SNIExtension(list));
            }
            catch (IOException ex) {}
        }
        
        void setCipherSuites(final CipherSuiteList cipherSuites) {
            this.cipherSuites = cipherSuites;
        }
        
        /**
         * Adds the extension for the given algorithms to the extension list, which is sent in
         * writeBody.
         */
        void setSignatureAlgorithms(final Collection<HashAndSignature> collection) {
            final SignatureAlgorithmsExtension extension = new SignatureAlgorithmsExtension(collection);
            this.extensions.add(extension);
        }
        
        @Override
        int getType() {
            return TYPE_CLIENT_HELLO;
        }
        
        /**
         * The 38 fixed bytes cover the two version bytes, the random, and the one- and two-byte
         * length prefixes; each cipher suite takes two bytes.
         */
        @Override
        int getBodyLength() {
            return 38 + this.sessionId.length() + this.cipherSuites.size() * 2 + this.cookie.length + this.extensions.length();
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            handshakeOutput.putInt8(this.protocolVersion.major);
            handshakeOutput.putInt8(this.protocolVersion.minor);
            this.clientRandom.write(handshakeOutput);
            handshakeOutput.putBytes8(this.sessionId.getId());
            this.cipherSuites.write(handshakeOutput);
            handshakeOutput.putBytes8(this.cookie);
            this.extensions.write(handshakeOutput);
        }
        
        @Override
        void print(final PrintStream printStream) throws IOException {
            printStream.println(ClientHello.strings[5] + this.protocolVersion);
            if (HandshakeMessage.debug != null && Debug.isOn(ClientHello.strings[1])) {
                printStream.print(ClientHello.strings[4]);
                this.clientRandom.print(printStream);
                printStream.print(ClientHello.strings[6]);
                printStream.println(this.sessionId);
                printStream.println(ClientHello.strings[0] + this.cipherSuites);
                Debug.println(printStream, ClientHello.strings[2], this.cookie);
                this.extensions.print(printStream);
                printStream.println(ClientHello.strings[3]);
            }
        }
        
        static {
            strings = unmaskAll(new String[] { "", "", "", "", "", "", "" }, 3, 46, 102, 45, 66);
            DEFAULT_COOKIE = new byte[] { 0 };
        }
    }
    
    /**
     * ServerHello holds the chosen version, the server random, the session id, a single cipher
     * suite and compression method, and the extensions. The no-argument constructor leaves the
     * fields for the caller to set before writing.
     */
    static final class ServerHello extends HandshakeMessage
    {
        ProtocolVersion protocolVersion;
        RandomCookie serverRandom;
        SessionId sessionId;
        CipherSuite cipherSuite;
        byte compressionMethod;
        HelloExtensions extensions;
        int unusedValue;
        private static final String[] strings;
        
        @Override
        int getType() {
            return TYPE_SERVER_HELLO;
        }
        
        /**
         * Only the extension list is created; the version, random, session id and cipher suite
         * must be set before getBodyLength or writeBody is called.
         */
        ServerHello() {
            this.extensions = new HelloExtensions();
        }
        
        /**
         * Parses in wire order. The cipher suite id comes as two bytes and the compression method
         * as one.
         */
        ServerHello(final HandshakeInput handshakeInput, final int messageLength) throws IOException {
            this.extensions = new HelloExtensions();
            this.protocolVersion = ProtocolVersion.valueOf(handshakeInput.getInt8(), handshakeInput.getInt8());
            this.serverRandom = new RandomCookie(handshakeInput);
            this.sessionId = new SessionId(handshakeInput.getBytes8());
            this.sessionId.checkLength(this.protocolVersion);
            this.cipherSuite = CipherSuite.valueOf(handshakeInput.getInt8(), handshakeInput.getInt8());
            this.compressionMethod = (byte)handshakeInput.getInt8();
            // As in ClientHello, extensions are parsed only when the fixed fields do not account
            // for the whole message length.
            if (this.getBodyLength() != messageLength) {
                this.extensions = new HelloExtensions(handshakeInput);
            }
        }
        
        /**
         * The 38 fixed bytes cover the version (2), the random, the session id length byte, the
         * cipher suite (2) and the compression method (1).
         */
        @Override
        int getBodyLength() {
            return 38 + this.sessionId.length() + this.extensions.length();
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            handshakeOutput.putInt8(this.protocolVersion.major);
            handshakeOutput.putInt8(this.protocolVersion.minor);
            this.serverRandom.write(handshakeOutput);
            handshakeOutput.putBytes8(this.sessionId.getId());
            // The cipher suite id is split into a high and a low byte, in the order the reading
            // constructor rebuilds it.
            handshakeOutput.putInt8(this.cipherSuite.id >> 8);
            handshakeOutput.putInt8(this.cipherSuite.id & 0xFF);
            handshakeOutput.putInt8(this.compressionMethod);
            this.extensions.write(handshakeOutput);
        }
        
        @Override
        void print(final PrintStream printStream) throws IOException {
            printStream.println(ServerHello.strings[2] + this.protocolVersion);
            if (HandshakeMessage.debug != null && Debug.isOn(ServerHello.strings[0])) {
                printStream.print(ServerHello.strings[1]);
                this.serverRandom.print(printStream);
                printStream.print(ServerHello.strings[3]);
                printStream.println(this.sessionId);
                printStream.println(ServerHello.strings[4] + this.cipherSuite);
                printStream.println(ServerHello.strings[5] + this.compressionMethod);
                this.extensions.print(printStream);
                printStream.println(ServerHello.strings[6]);
            }
        }
        
        static {
            strings = unmaskAll(new String[] { "", "", "", "", "", "", "" }, 39, 121, 59, 60, 26);
        }
    }
    
    /**
     * Carries a certificate chain as a 24-bit-prefixed list of 24-bit-prefixed DER encodings.
     * Outgoing instances encode the chain lazily in getBodyLength; incoming ones parse every entry
     * with a certificate factory.
     */
    static final class CertificateMessage extends HandshakeMessage
    {
        private X509Certificate[] certificates;
        /**
         * Filled on the first call to getBodyLength and reused afterwards; writeBody depends on it
         * being filled.
         */
        private List<byte[]> encodedCertificates;
        /**
         * Total body length including the three-byte list prefix; it is valid only once the
         * encodings are filled.
         */
        private int length;
        private static final String[] strings;
        
        @Override
        int getType() {
            return TYPE_CERTIFICATE;
        }
        
        CertificateMessage(final X509Certificate[] certificates) {
            this.certificates = certificates;
        }
        
        /**
         * Each entry is counted as 3 prefix bytes plus its encoding, and the loop runs until the
         * declared total is used up. The factory is created once, on the first entry; parse errors
         * become SSLProtocolException and a missing provider becomes SSLException.
         */
        CertificateMessage(final HandshakeInput handshakeInput) throws IOException {
            int remaining = handshakeInput.getInt24();
            final List<Certificate> list = new ArrayList<Certificate>(4);
            CertificateFactory factory = null;
            while (remaining > 0) {
                final byte[] encoded = handshakeInput.getBytes24();
                remaining -= 3 + encoded.length;
                try {
                    if (factory == null) {
                        factory = CertificateFactory.getInstance(CertificateMessage.strings[7], CertificateMessage.strings[6]);
                    }
                    list.add(factory.generateCertificate(new ByteArrayInputStream(encoded)));
                }
                catch (CertificateException ex) {
                    throw (SSLProtocolException)new SSLProtocolException(ex.getMessage()).initCause(ex);
                }
                catch (NoSuchProviderException ex2) {
                    throw (SSLException)new SSLException(ex2.getMessage()).initCause(ex2);
                }
            }
            this.certificates = list.toArray(new X509Certificate[list.size()]);
        }
        
        /**
         * Encodes every certificate once and caches the result. Example: certificates of 1000 and
         * 1200 bytes give 3 + 1003 + 1203 = 2209.
         */
        @Override
        int getBodyLength() {
            if (this.encodedCertificates == null) {
                this.length = 3;
                this.encodedCertificates = new ArrayList<byte[]>(this.certificates.length);
                try {
                    for (final X509Certificate certificate : this.certificates) {
                        final byte[] encoded = certificate.getEncoded();
                        this.encodedCertificates.add(encoded);
                        this.length += encoded.length + 3;
                    }
                }
                catch (CertificateEncodingException ex) {
                    // The cache is cleared on failure, so a later call retries the whole encoding
                    // instead of reusing a partial list.
                    this.encodedCertificates = null;
                    throw new RuntimeException(CertificateMessage.strings[5], ex);
                }
            }
            return this.length;
        }
        
        /**
         * Writes the list length as the body length minus its own three-byte prefix (2206 in the
         * example above), then each encoding with its 24-bit prefix. Calling getBodyLength first
         * also ensures the encodings exist.
         */
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            handshakeOutput.putInt24(this.getBodyLength() - 3);
            final Iterator<byte[]> iterator = this.encodedCertificates.iterator();
            while (iterator.hasNext()) {
                handshakeOutput.putBytes24(iterator.next());
            }
        }
        
        @Override
        void print(final PrintStream printStream) throws IOException {
            printStream.println(CertificateMessage.strings[2]);
            if (HandshakeMessage.debug != null && Debug.isOn(CertificateMessage.strings[0])) {
                for (int i = 0; i < this.certificates.length; ++i) {
                    printStream.println(CertificateMessage.strings[3] + i + CertificateMessage.strings[1] + this.certificates[i]);
                }
                printStream.println(CertificateMessage.strings[4]);
            }
        }
        
        /**
         * Returns a copy of the array, so callers cannot reorder or replace the stored chain; the
         * certificate objects themselves are shared.
         */
        X509Certificate[] getCertificates() {
            return this.certificates.clone();
        }
        
        static {
            strings = unmaskAll(new String[] { "", "", "", "", "", "", "", "" }, 3, 40, 108, 66, 28);
        }
    }
    
    /**
     * HelloRequest has an empty body and carries no fields; the reading constructor consumes no
     * input.
     */
    static final class HelloRequest extends HandshakeMessage
    {
        private static final String message;
        
        @Override
        int getType() {
            return TYPE_HELLO_REQUEST;
        }
        
        HelloRequest() {
        }
        
        HelloRequest(final HandshakeInput handshakeInput) throws IOException {
        }
        
        @Override
        int getBodyLength() {
            return 0;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
        }
        
        @Override
        void print(final PrintStream printStream) throws IOException {
            printStream.println(HelloRequest.message);
        }
        
        static {
            message = unmask("", 13, 87, 104, 73, 1);
        }
    }
}
