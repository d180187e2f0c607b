/*
 * Stand-in for the djb Curve25519 class (keygen, curve) that the AirPlay services call, which no
 * registry serves. It hands the work on to BouncyCastle's X25519.
 */
package djb;

import org.bouncycastle.math.ec.rfc7748.X25519;

public class Curve25519 {

	/** Clamps the private key k in place and writes its public key to P. s (signing key) is not made. */
	public static void keygen(byte[] P, byte[] s, byte[] k) {
		clamp(k);
		X25519.scalarMultBase(k, 0, P, 0);
	}

	/** Writes the shared secret of private key k and public key P to Z. */
	public static void curve(byte[] Z, byte[] k, byte[] P) {
		X25519.scalarMult(k, 0, P, 0, Z, 0);
	}

	private static void clamp(byte[] k) {
		k[31] &= 0x7F;
		k[31] |= 0x40;
		k[0] &= (byte) 0xF8;
	}
}
