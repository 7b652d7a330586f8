package com.ralverio.companionutil;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes the session's packets to the console: in the clear until the session keys are set and
 * encryption is switched on, then as one AES/CTR stream.
 */
final class EncryptedSocketWriter {
	private final OutputStream mOut;
	private Cipher mCipher;
	private volatile boolean mEncrypt = false;

	EncryptedSocketWriter(OutputStream out) {
		mOut = out;
	}

	/** Switches encryption on or off. */
	void setEncryption(boolean enable) {
		mEncrypt = enable;
	}

	/** Sets the key and IV of the stream this side sends. */
	synchronized void setKey(byte[] key, byte[] iv) throws CryptoException {
		mCipher = ctrCipher(Cipher.ENCRYPT_MODE, key, iv);
	}

	/** Writes one packet; returns the number of bytes written. */
	synchronized int write(byte[] packet) throws IOException, CryptoException {
		byte[] out = packet;
		if (mEncrypt) {
			if (mCipher == null) {
				throw new CryptoException("no session key", null);
			}
			out = mCipher.update(packet);
		}
		mOut.write(out);
		mOut.flush();
		return out.length;
	}

	static Cipher ctrCipher(int mode, byte[] key, byte[] iv) throws CryptoException {
		try {
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new CryptoException("cannot set the session key", e);
		}
	}
}
