package com.ralverio.companionutil;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.crypto.Cipher;

/**
 * Reads the console's packets, one whole packet at a time: in the clear until the session keys
 * are set and encryption is switched on, then from one AES/CTR stream.
 */
final class EncryptedSocketReader {
	private final DataInputStream mIn;
	private Cipher mCipher;
	private volatile boolean mEncrypt = false;

	EncryptedSocketReader(InputStream in) {
		mIn = new DataInputStream(in);
	}

	/** Switches decryption on or off. */
	void setEncryption(boolean enable) {
		mEncrypt = enable;
	}

	/** Sets the key and IV of the stream the console sends. */
	synchronized void setKey(byte[] key, byte[] iv) throws CryptoException {
		mCipher = EncryptedSocketWriter.ctrCipher(Cipher.DECRYPT_MODE, key, iv);
	}

	private void decrypt(byte[] data, int offset, int length) throws CryptoException {
		if (mEncrypt) {
			if (mCipher == null) {
				throw new CryptoException("no session key", null);
			}
			try {
				mCipher.update(data, offset, length, data, offset);
			} catch (javax.crypto.ShortBufferException e) {
				throw new CryptoException("cannot decrypt", e);
			}
		}
	}

	/**
	 * Reads the next packet into the buffer.
	 * @return the packet's length, or -1 when the console closed the connection
	 */
	int read(byte[] buffer) throws IOException, CryptoException {
		try {
			mIn.readFully(buffer, 0, 4);
		} catch (EOFException e) {
			return -1;
		}
		synchronized (this) {
			decrypt(buffer, 0, 4);
			int length = ByteBuffer.wrap(buffer, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			if (length < 8 || length > buffer.length) {
				throw new IOException("bad packet length " + length);
			}
			mIn.readFully(buffer, 4, length - 4);
			decrypt(buffer, 4, length - 4);
			return length;
		}
	}
}
