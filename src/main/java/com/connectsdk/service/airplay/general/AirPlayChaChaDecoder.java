/*
 * Decrypts and checks ChaCha20-Poly1305 data along one of two paths chosen by nonce length. An
 * 8-byte nonce drives a Bouncy Castle ChaCha20 engine whose first keystream block yields the
 * Poly1305 key, with the tag checked through Poly1305Tag. Any other length uses the JCE
 * ChaCha20-Poly1305 cipher. AirPlayCredentials builds a new decoder with a new nonce for each
 * message.
 */
package com.connectsdk.service.airplay.general;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.ChaChaEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Arrays;

public class AirPlayChaChaDecoder {
	private final static String ENCRYPT_ALGO = "ChaCha20";
	private Cipher cipher;
	private ChaChaEngine decryptCipher;
	private final byte[] nonce;

	public AirPlayChaChaDecoder(byte[] nonce, byte[] key) {

		this.nonce = nonce;

		if (8 == nonce.length) {
			decryptCipher = new ChaChaEngine(20);
			decryptCipher.init(true, new ParametersWithIV(new KeyParameter(key), nonce));
		} else {
			try {
				cipher = Cipher.getInstance(ENCRYPT_ALGO + "-Poly1305");
				IvParameterSpec ivSpec = new IvParameterSpec(nonce);
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, ENCRYPT_ALGO), ivSpec);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Turns the first 64-byte keystream block into the one-time Poly1305 key, leaving the engine
	 * at the next block, where decryption of the message begins.
	 */
	private KeyParameter initRecordMAC(ChaChaEngine cipher)
	{
		byte[] firstBlock = new byte[64];
		cipher.processBytes(firstBlock, 0, firstBlock.length, firstBlock, 0);
		// Use the first 32 bytes of this for the Poly1305 key.
		System.arraycopy(firstBlock, 0, firstBlock, 32, 16);
		return new KeyParameter(firstBlock, 0, 32);
	}

	public byte[] decodeCiphertext(byte[] tag, byte[] aad, byte[] ciphertext)
	{
		// The tag is compared in constant time before anything is decrypted; on a mismatch null is
		// returned.
		if (!Arrays.constantTimeAreEqual(Poly1305Tag.computeTag(initRecordMAC(decryptCipher), aad, ciphertext), tag))
		{
			return null;
		}
		byte[] buf = new byte[ciphertext.length];
		decryptCipher.processBytes(ciphertext, 0, ciphertext.length, buf, 0);
		return buf;
	}

	public byte[] decodeCiphertext(byte[] aad, byte[] ciphertext) {
		if (8 == nonce.length) {
			// The last 16 bytes are the tag, e.g. 40 bytes in give 24 bytes of ciphertext; fewer
			// than 16 returns null.
			int length = ciphertext.length - 16;
			if (length < 0) {
				return null;
			}
			byte[] encryptedBytes = new byte[length];
			System.arraycopy(ciphertext, 0, encryptedBytes, 0, encryptedBytes.length);

			byte[] tag = new byte[16];
			System.arraycopy(ciphertext, length, tag, 0, tag.length);

			return decodeCiphertext(tag, aad, encryptedBytes);
		} else {
			// Any failure, including a tag mismatch reported by doFinal, is logged and yields
			// null.
			try {
				if (aad != null) cipher.updateAAD(aad);
				cipher.update(ciphertext);

				return cipher.doFinal();
			} catch (Exception e) {
				Log.d("AirPlayCompanion", "Decrypt error.");
				return null;
			}
		}
	}

	public byte[] decodeCiphertext(byte[] ciphertext) {
		return decodeCiphertext(null, ciphertext);
	}
}
