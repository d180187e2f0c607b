/*
 * Derives the SRP private value x as H(s | H(I ":" P)), with both hashes using the algorithm of
 * the given digest.
 */
package com.connectsdk.service.airplay.general;

import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.XRoutine;

import java.math.BigInteger;
import java.security.MessageDigest;

public class AirPlayXRoutineWithUserIdentity implements XRoutine {

	@Override
	public BigInteger computeX(MessageDigest digest, byte[] salt, byte[] identity, byte[] password) {
		digest.update(identity);
		digest.update((byte)':');
		digest.update(password);
		// digest() resets the caller's digest, and the outer hash runs on a new instance of the
		// same algorithm; any exception there leaves x null.
		byte[] inner = digest.digest();

		BigInteger x = null;
		try {
			MessageDigest newDigest = MessageDigest.getInstance(digest.getAlgorithm());

			newDigest.update(salt);
			newDigest.update(inner);

			x = BigIntegerUtils.bigIntegerFromBytes(newDigest.digest());
		} catch (Exception ignored) { }

		return x;
	}
}
