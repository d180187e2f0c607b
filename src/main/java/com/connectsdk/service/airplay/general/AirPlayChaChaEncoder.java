/*
 * Encrypts data with ChaCha20-Poly1305 as the counterpart of AirPlayChaChaDecoder: an 8-byte nonce
 * uses a Bouncy Castle engine plus Poly1305Tag, any other length the JCE cipher. In both paths the
 * output is the ciphertext followed by a 16-byte tag.
 */
package com.connectsdk.service.airplay.general;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.ChaChaEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class AirPlayChaChaEncoder {
	private final static String ENCRYPT_ALGO = "ChaCha20";
	private Cipher cipher;
	private ChaChaEngine encryptCipher;
	private final byte[] nonce;

	public AirPlayChaChaEncoder(byte[] nonce, byte[] key) {

		this.nonce = nonce;

		if (8 == nonce.length) {
			encryptCipher = new ChaChaEngine(20);
			encryptCipher.init(true, new ParametersWithIV(new KeyParameter(key), nonce));
		} else {
			try {
				cipher = Cipher.getInstance("ChaCha20-Poly1305");
				IvParameterSpec ivSpec = new IvParameterSpec(nonce);
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, ENCRYPT_ALGO), ivSpec);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Spends the first keystream block on the Poly1305 key, so the message is encrypted from the
	 * second block on.
	 */
	private KeyParameter initRecordMAC(ChaChaEngine cipher)
	{
		byte[] firstBlock = new byte[64];
		cipher.processBytes(firstBlock, 0, firstBlock.length, firstBlock, 0);
		// Use the first 32 bytes of this for the Poly1305 key.
		System.arraycopy(firstBlock, 0, firstBlock, 32, 16);
		return new KeyParameter(firstBlock, 0, 32);
	}

	public byte[] encodeCiphertext(byte[] plaintext) {
		return encodeCiphertext(plaintext, null);
	}

	public byte[] encodeCiphertext(byte[] plaintext, byte[] aad) {
		if (8 == nonce.length) {
			// The MAC key must be taken before processBytes, since both draw from the same
			// keystream.
			KeyParameter macKey = initRecordMAC(encryptCipher);
			byte[] buf = new byte[plaintext.length];
			encryptCipher.processBytes(plaintext, 0, plaintext.length, buf, 0);

			byte[] tag = Poly1305Tag.computeTag(macKey, aad, buf);

			// Ciphertext then tag, e.g. 10 bytes of plaintext give 26 bytes out.
			byte[] cipherText = new byte[buf.length + tag.length];
			System.arraycopy(buf, 0, cipherText, 0, buf.length);
			System.arraycopy(tag, 0, cipherText, buf.length, tag.length);
			return cipherText;
		} else {
			// Sized for the ciphertext, as long as the plaintext, plus the 16-byte tag that
			// doFinal writes after whatever update already produced.
			byte[] buffer = new byte[plaintext.length + 16];
			try {
				if (aad != null) cipher.updateAAD(aad);
				byte[] head = cipher.update(plaintext);
				int headLength = head == null ? 0 : head.length;
				if (headLength > 0) System.arraycopy(head, 0, buffer, 0, headLength);
				cipher.doFinal(buffer, headLength);
				return buffer;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}
}
