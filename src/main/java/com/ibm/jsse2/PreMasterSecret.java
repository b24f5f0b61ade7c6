/*
 * Builds and carries the client key exchange message, whose body is an encrypted premaster secret.
 * On the sending side, one constructor generates a fresh secret tagged with the client's version
 * and wraps it with the peer's public key. On the receiving side, the other constructor reads the
 * encrypted bytes and decrypts them with a private key. It then passes the result through
 * derivePremasterSecret, which swaps in random bytes for any unusable result before
 * createPremasterKey turns the bytes into a key. Both sides try the primary CryptoFactory provider
 * first and fall back to an alternate one, and the protocolVersion set during construction decides
 * how getBodyLength and writeBody frame the encrypted bytes.
 */
package com.ibm.jsse2;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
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

/**
 * This file contains the premaster secret message used for the RSA
 * key exchange mechanism.  Also contains methods for generating,
 * encrypting, and decrypting the premaster secret.
 */
final class PreMasterSecret extends HandshakeMessage {
	/**
	 * Selects the framing in getBodyLength, writeBody and print: the negotiated version when
	 * sending, and the client version (or, in one case, the negotiated one) when receiving.
	 */
	private ProtocolVersion protocolVersion;
	SecretKey premasterSecret;
	/**
	 * Wrapped secret as it appears on the wire, without any length prefix.
	 */
	private byte encryptedSecret[];
	private static final String strings[];
	static {
		String encoded[] = {
				"", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "" };
		// Sized to match the 45 entries of encoded; every lookup below indexes into this table.
		String decoded[] = new String[45];
		// each string is masked with a repeating five-value XOR key
		for (int index = 0; index < encoded.length; index++) {
			char chars[] = encoded[index].toCharArray();
			for (int position = 0; position < chars.length; position++) {
				int mask;
				switch (position % 5) {
				case 0:
					mask = 47;
					break;
				case 1:
					mask = 46;
					break;
				case 2:
					mask = 20;
					break;
				case 3:
					mask = 55;
					break;
				default:
					mask = 101;
					break;
				}
				chars[position] = (char) (chars[position] ^ mask);
			}
			// Interning lets equal decoded strings share one instance.
			decoded[index] = (new String(chars)).intern();
		}
		strings = decoded;
	}

	/**
	 * Create a Premaster Secret for RSA key exchange, using the specified
	 * client protocol version.
	 */
	PreMasterSecret(ProtocolVersion mdProtocolVersion,
			ProtocolVersion cProtocolVersion, SecureRandom generator,
			PublicKey publicKey) throws IOException {
		super();

		// check for public key algorithm
		String algorithm = publicKey.getAlgorithm();

		Cipher cipher = null;
		// The public key must match one fixed algorithm name before any key generation is
		// attempted; otherwise the handshake stops with SSLKeyException.
		if (!algorithm.equals(strings[29])) {
			throw new SSLKeyException(strings[24]);
		}
		protocolVersion = mdProtocolVersion;
		// The secret is tagged with the client's offered version, not the negotiated one, which is
		// what derivePremasterSecret later compares against the first two decrypted bytes.
		byte major = cProtocolVersion.major;
		byte minor = cProtocolVersion.minor;
		
		String keyGenAlgorithm = null;
		// Versions at or above TLS12 use one generator algorithm, and older ones use another.
		if (mdProtocolVersion.version >= ProtocolVersion.TLS12.version) {
			keyGenAlgorithm = strings[32];
		} else {
			keyGenAlgorithm = strings[33];
		}
		try {
			KeyGenerator keyGen;
			// TLS10 goes straight to the alternate generator; every other version starts with the
			// primary one.
			if (mdProtocolVersion.version == ProtocolVersion.TLS10.version) {
			    keyGen = CryptoFactory.getAlternateKeyGenerator(keyGenAlgorithm);
			} else {
			    keyGen = CryptoFactory.getKeyGenerator(keyGenAlgorithm);
			}
			keyGen.init(new TlsRsaPremasterSecretParameterSpec(major, minor),
					generator);
			premasterSecret = keyGen.generateKey();

			cipher = CryptoFactory.getCipher(strings[28]);
			cipher.init(Cipher.WRAP_MODE, publicKey, generator);
			if (debug != null && Debug.isOn(strings[22])) {
				System.out.println(strings[21]
						+ cipher.getProvider());
			}
			encryptedSecret = cipher.wrap(premasterSecret);
		} catch (RuntimeException | GeneralSecurityException e) {
			// retry with the alternate key generator and cipher
			try {
				// A secret generated before the failure is kept, so when the cipher was the part
				// that failed, only the wrapping is retried.
				if (premasterSecret == null) {
					if (debug != null && Debug.isOn(strings[26]))
						System.out.println(strings[23]);
					KeyGenerator keyGen = CryptoFactory.getAlternateKeyGenerator(keyGenAlgorithm);
					keyGen.init(new TlsRsaPremasterSecretParameterSpec(major, minor), generator);
					premasterSecret = keyGen.generateKey();
				}

				if (debug != null && Debug.isOn(strings[30]))
					System.out.println(strings[20]);
				cipher = CryptoFactory.getAlternateCipher(strings[31]);
				cipher.init(Cipher.WRAP_MODE, publicKey, generator);
				if (debug != null && Debug.isOn(strings[27])) {
					System.out.println(strings[19]
							+ cipher.getProvider());
				}
				encryptedSecret = cipher.wrap(premasterSecret);
			} catch (Exception fallbackException) {
				// The reported cause is the first failure e; the fallback exception is dropped.
				throw ((SSLKeyException) new SSLKeyException(strings[25])
						.initCause(e));
			}
		}
	}

	/**
	 * Constructor for reading from input stream.
	 */
	PreMasterSecret(ProtocolVersion mdProtocolVersion,
			ProtocolVersion cProtocolVersion, SecureRandom generator,
			HandshakeInput input, int messageSize, PrivateKey privateKey)
			throws IOException {
		super();
		// check for private key algorithm
		String algorithm = privateKey.getAlgorithm();
		if (!algorithm.equalsIgnoreCase(strings[35])) {
			throw new SSLKeyException(strings[44]);
		}

		// TLS10 and later carry a two-byte length before the encrypted bytes; older versions send
		// the bytes raw, so the whole messageSize must be read or the message is rejected.
		if (mdProtocolVersion.version >= ProtocolVersion.TLS10.version) {
			encryptedSecret = input.getBytes16();
		} else {
			encryptedSecret = new byte[messageSize];
			if (input.read(encryptedSecret) != messageSize)
				throw new SSLProtocolException(strings[36]);
		}

		byte secret[] = null;
		BadPaddingException bpe = null;

		try {
			Cipher cipher = CryptoFactory.getCipher(strings[39]);
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			if (debug != null && Debug.isOn(strings[40])) {
				System.out.println(strings[42]
						+ cipher.getProvider());
			}
			secret = cipher.doFinal(encryptedSecret);

		} catch (BadPaddingException e) {
			// A padding failure is recorded rather than thrown, so the handshake continues with a
			// random secret chosen in derivePremasterSecret instead of failing at this point.
			bpe = e;
			secret = null;
		} catch (IllegalBlockSizeException ibe) {
			// A wrongly sized ciphertext is treated as a malformed message rather than a
			// decryption result.
			throw new SSLProtocolException(strings[41]);
		} catch (Exception e) {
			if (debug != null && Debug.isOn(strings[37])) {
				System.out.println(strings[43]);
				e.printStackTrace(System.out);
			}
			throw new RuntimeException(strings[38], e);
		}
		premasterSecret = derivePremasterSecret(mdProtocolVersion,
				cProtocolVersion, generator, secret, bpe);
	}

	private SecretKey derivePremasterSecret(
			ProtocolVersion mdProtocolVersion,
			ProtocolVersion cProtocolVersion, SecureRandom generator,
			byte secret[], Exception bpe) {
		// Starts from the client version; only the older-version match below switches it to the
		// negotiated version.
		protocolVersion = cProtocolVersion;
		if (generator == null) {
			generator = CryptoFactory.getSecureRandom();
		}

		// Random bytes are drawn on every call, whether or not they are used, so each path does
		// the same work before a secret is chosen.
		byte[] k = new byte[48];
		generator.nextBytes(k);

		// The decrypted bytes are replaced with k in three cases: decryption failed, the length is
		// not 48, or the first two bytes name the wrong version.
		if (bpe != null || secret == null) {
			if (debug != null && Debug.isOn(strings[0]) && bpe != null) {
				System.out.println(strings[5]);
				bpe.printStackTrace(System.out);
			}
			secret = k;
		} else if (secret.length != 48) {
			if (debug != null && Debug.isOn(strings[6]))
				System.out.println(strings[1]
						+ secret.length);
			secret = k;
		} else {
			// Example: a client offering 3.3 must produce a secret starting 0x03 0x03. A secret
			// starting 0x03 0x01 is accepted only when the client version is TLS11 or lower and
			// the negotiated version is 3.1, in which case protocolVersion becomes the negotiated
			// one.
			if (cProtocolVersion.major == secret[0]
					&& cProtocolVersion.minor == secret[1])
				;
			else if (cProtocolVersion.version <= ProtocolVersion.TLS11.version
					&& mdProtocolVersion.major == secret[0]
					&& mdProtocolVersion.minor == secret[1]) {
				protocolVersion = mdProtocolVersion;
			} else {
				if (debug != null && Debug.isOn(strings[2])) {
					System.out.println(strings[3]
							+ cProtocolVersion
							+ strings[4]
							+ ProtocolVersion.valueOf(
									secret[0], secret[1]));
				}
				secret = k;
			}
		}
		// The key is always built with the client version, even when protocolVersion was switched
		// above.
		return createPremasterKey(cProtocolVersion, secret, generator);
	}

	/**
	 * Builds the premaster secret key from the given secret bytes, retrying
	 * with the alternate key generator if the parameters are rejected.
	 */
	static SecretKey createPremasterKey(
			ProtocolVersion cProtocolVersion, byte secret[],
			SecureRandom generator) {
		String keyGenAlgorithm = null;
		if (debug != null && Debug.isOn(strings[17]))
			System.out.println(strings[12]);
		if (cProtocolVersion.version >= ProtocolVersion.TLS12.version) {
			keyGenAlgorithm = strings[15];
		} else {
			keyGenAlgorithm = strings[18];
		}
		try {
			KeyGenerator keyGen;
			// Same generator choice as the sending constructor, but keyed on the client version.
			if (cProtocolVersion.version == ProtocolVersion.TLS10.version) {
			    keyGen = CryptoFactory.getAlternateKeyGenerator(keyGenAlgorithm);
			} else {
			    keyGen = CryptoFactory.getKeyGenerator(keyGenAlgorithm);
			}
			keyGen.init(new TlsRsaPremasterSecretParameterSpec(
					cProtocolVersion.major, cProtocolVersion.minor, secret), generator);
			return keyGen.generateKey();
		} catch (InvalidAlgorithmParameterException e) {
			try {
				if (debug != null && Debug.isOn(strings[11]))
					System.out.println(strings[9]);
				KeyGenerator keyGen = CryptoFactory.getAlternateKeyGenerator(keyGenAlgorithm);
				keyGen.init(new TlsRsaPremasterSecretParameterSpec(
						cProtocolVersion.major, cProtocolVersion.minor, secret), generator);
				return keyGen.generateKey();
			} catch (Exception eb) {
				if (debug != null && Debug.isOn(strings[16])) {
					System.out.println(strings[14]);
					e.printStackTrace(System.out);
				}
				// The exception from the first attempt, not the fallback's, is reported as the
				// cause.
				throw new RuntimeException(strings[8], e);
			}
		} catch (NoSuchAlgorithmException e) { //NSAE
			if (debug != null && Debug.isOn(strings[7])) {
				System.out.println(strings[13]);
				e.printStackTrace(System.out);
			}
			throw new RuntimeException(strings[10],e);
		}
	}

	@Override
	int getType() {
		return TYPE_CLIENT_KEY_EXCHANGE;
	}

	@Override
	int getBodyLength() {
		// Example: a 256-byte encrypted secret gives 258 under TLS10 or later, the extra two bytes
		// being the length prefix written by putBytes16, and 256 for older versions.
		if (protocolVersion.version >= ProtocolVersion.TLS10.version) {
			return encryptedSecret.length + 2;
		} else {
			return encryptedSecret.length;
		}
	}

	@Override
	void writeBody(HandshakeOutput s) throws IOException {
		// Must agree with getBodyLength: the length prefix is written under exactly the same
		// version test.
		if (protocolVersion.version >= ProtocolVersion.TLS10.version) {
			s.putBytes16(encryptedSecret);
		} else {
			s.write(encryptedSecret);
		}
	}

	@Override
	void print(PrintStream s) throws IOException {
		s.println(strings[34] + protocolVersion);
	}
}
