/*
 * Computes the MAC trailer of each outgoing record, and the constructor chooses how. TLS 1.0 and
 * later use a JCE HMAC; older versions use the SSLv3 construction, which runs a plain digest twice
 * over the secret, a pad and the data. trailerLength tells callers how many bytes computeTrailer
 * will return. computeTrailer advances the inherited counter only for non-simulated calls. Without
 * a hash algorithm neither engine is set and the trailer is empty.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * The MAC of the records written in one direction: the HMAC of TLS, or the
 * SSLv3 MAC, over the sequence number, the content type, the version (TLS
 * only), the length and the data.
 */
final class CompressibleFragment extends OutgoingFragment
{
    private final ProtocolVersion protocolVersion;
    /**
     * When a hash algorithm is given exactly one of mac and digest is set; with no MAC both stay
     * null, which the other methods treat as a zero-length trailer.
     */
    private Mac mac;
    private MessageDigest digest;
    /**
     * Raw key bytes for the SSLv3 construction, hashed at the start of both the inner and the
     * outer pass.
     */
    private byte[] secret;

    // hashAlgorithm: MD5, SHA-1, SHA-256 or SHA-384; null for no MAC
    CompressibleFragment(ProtocolVersion protocolVersion, String hashAlgorithm, SecretKey key)
            throws GeneralSecurityException
    {
        this.protocolVersion = protocolVersion;
        if (hashAlgorithm == null)
        {
            return;
        }
        // Only a version number of TLS 1.0 or higher takes the HMAC path; anything lower uses the
        // SSLv3 digest path.
        if (protocolVersion.version >= ProtocolVersion.TLS10.version)
        {
            // Removing hyphens forms the JCE name: "SHA-256" becomes "HmacSHA256", and "MD5" stays
            // as "HmacMD5".
            mac = Mac.getInstance("Hmac" + hashAlgorithm.replace("-", ""));
            mac.init(key);
        }
        else
        {
            digest = MessageDigest.getInstance(hashAlgorithm);
            secret = key.getEncoded();
        }
    }

    int trailerLength()
    {
        if (mac != null)
        {
            return mac.getMacLength();
        }
        // A digest length of 0 means no MAC; for example, SHA-1 gives 20 and HmacSHA256 gives 32.
        return digest == null ? 0 : digest.getDigestLength();
    }

    byte[] computeTrailer(byte type, byte[] buf, int off, int len, boolean simulated)
    {
        byte[] trailer;
        if (mac != null)
        {
            mac.update(toByteArray());
            mac.update(type);
            mac.update(protocolVersion.major);
            mac.update(protocolVersion.minor);
            // The length goes in two big-endian bytes, so len 300 is written as 0x01, 0x2C.
            // doFinal below also resets the Mac for the next record.
            mac.update((byte)(len >> 8));
            mac.update((byte)len);
            mac.update(buf, off, len);
            trailer = mac.doFinal();
        }
        else if (digest != null)
        {
            // An MD5 digest is 16 bytes and SHA-1's is 20, so the length alone chooses the pad
            // pair.
            boolean md5 = digest.getDigestLength() == 16;
            digest.update(secret);
            digest.update(md5 ? HandshakeMessage.MD5_IPAD : HandshakeMessage.SHA_IPAD);
            // Unlike the HMAC path, no version bytes are hashed here.
            digest.update(toByteArray());
            digest.update(type);
            digest.update((byte)(len >> 8));
            digest.update((byte)len);
            digest.update(buf, off, len);
            // digest() finishes and resets the digest, so the outer pass starts empty;
            // digest(inner) then hashes the inner result and finishes.
            byte[] inner = digest.digest();
            digest.update(secret);
            digest.update(md5 ? HandshakeMessage.MD5_OPAD : HandshakeMessage.SHA_OPAD);
            trailer = digest.digest(inner);
        }
        else
        {
            // With no MAC nothing is appended and the counter is left as it is.
            return new byte[0];
        }
        // A simulated call leaves the counter as it is, so the next real call sees the same value.
        if (!simulated)
        {
            increment();
        }
        return trailer;
    }
}
