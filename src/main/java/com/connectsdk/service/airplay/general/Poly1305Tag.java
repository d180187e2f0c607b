/*
 * Computes a 16-byte Poly1305 tag over optional associated data and ciphertext in the
 * ChaCha20-Poly1305 layout: each part is zero-padded to a 16-byte boundary, then both lengths
 * follow as 8-byte little-endian values.
 */
package com.connectsdk.service.airplay.general;

import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Pack;

abstract class Poly1305Tag {
	public static byte[] computeTag(KeyParameter key, byte[] aad, byte[] ciphertext)
	{
		Poly1305 mac = new Poly1305();
		mac.init(key);

		if (aad != null)
		{
			mac.update(aad, 0, aad.length);

			// E.g. 5 bytes of aad get 11 zero bytes; a multiple of 16 gets none.
			if ((aad.length % 16) != 0)
			{
				byte[] zeroes = new byte[16 - (aad.length % 16)];
				mac.update(zeroes, 0, zeroes.length);
			}
		}

		mac.update(ciphertext, 0, ciphertext.length);

		if ((ciphertext.length % 16) != 0)
		{
			byte[] zeroes = new byte[16 - (ciphertext.length % 16)];
			mac.update(zeroes, 0, zeroes.length);
		}

		// Null aad counts as length zero, written as eight zero bytes.
		mac.update(aad != null ? Pack.longToLittleEndian(aad.length) : new byte[8], 0, 8);

		mac.update(Pack.longToLittleEndian(ciphertext.length), 0, 8);

		byte[] tag = new byte[mac.getMacSize()];
		mac.doFinal(tag, 0);
		return tag;
	}
}
