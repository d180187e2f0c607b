/*
 * Holds the write and read keys of an encrypted session and counts messages in each direction.
 * Every encrypt or decrypt derives a nonce from its own counter, builds a fresh ChaCha20-Poly1305
 * encoder or decoder, then advances that counter. Both peers must handle messages in the same
 * order, or the counters fall out of step.
 */
package com.connectsdk.service.airplay.general;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.bouncycastle.util.Pack;

public class AirPlayCredentials {

	private int writeCount;
	private int readCount;
	private final byte[] writeKey;
	private final byte[] readKey;
	private final int nonceLength;

	public AirPlayCredentials(byte[] writeKey, byte[] readKey) {
		this(writeKey, readKey, 8);
	}

	public AirPlayCredentials(byte[] writeKey, byte[] readKey, int nonceLen) {
		nonceLength = nonceLen;
		writeCount = 0;
		readCount = 0;
		this.readKey = readKey;
		this.writeKey = writeKey;
	}

	public byte[] decrypt(byte[] ciphertext) {
		return decrypt(null, ciphertext);
	}

	public byte[] decrypt(byte[] aad, byte[] ciphertext) {
		// Null or empty input returns null without advancing the counter.
		if (ciphertext == null || ciphertext.length == 0) return null;

		byte[] readNonce;
		// An 8-byte nonce is the counter as a little-endian long; any other length gives 12 bytes
		// with the counter little-endian in the first four, e.g. count 1 is 01 and eleven zero
		// bytes.
		if (8 == nonceLength)
			readNonce = Pack.longToLittleEndian(this.readCount);
		else
			readNonce = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(this.readCount).array();

		AirPlayChaChaDecoder decoder = new AirPlayChaChaDecoder(readNonce, this.readKey);
		// Advances before decoding, so a message that fails to decrypt still uses up its nonce.
		readCount++;

		return decoder.decodeCiphertext(aad, ciphertext);
	}

	public byte[] encrypt(byte[] plainText) {
		return encrypt(plainText, null);
	}

	public byte[] encrypt(byte[] plainText, byte[] aad) {
		if (plainText == null || plainText.length == 0) return null;

		byte[] writeNonce;
		if (8 == nonceLength)
			writeNonce = Pack.longToLittleEndian(this.writeCount);
		else
			writeNonce = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(this.writeCount).array();

		AirPlayChaChaEncoder encoder = new AirPlayChaChaEncoder(writeNonce, this.writeKey);
		writeCount++;
		
		return encoder.encodeCiphertext(plainText, aad);
	}
}
