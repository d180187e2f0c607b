/*
 * Computes the SRP client evidence M1 as H(H(N) xor H(g) | H(I) | s | A | B | H(S)) for the Nimbus
 * SRP-6a library. Each hash uses the digest algorithm of the supplied crypto parameters.
 */
package com.connectsdk.service.airplay.general;

import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.ClientEvidenceRoutine;
import com.nimbusds.srp6.SRP6ClientEvidenceContext;
import com.nimbusds.srp6.SRP6CryptoParams;

import java.math.BigInteger;
import java.security.MessageDigest;

public class AirPlayClientEvidenceRoutine implements ClientEvidenceRoutine {
	@Override
	public BigInteger computeClientEvidence(SRP6CryptoParams cryptoParams, SRP6ClientEvidenceContext ctx)
	{
		MessageDigest digest = cryptoParams.getMessageDigestInstance();
		int digestLength = digest.getDigestLength();
		byte[] nHash = cryptoParams.getMessageDigestInstance().digest(BigIntegerUtils.bigIntegerToBytes(cryptoParams.N));
		byte[] gHash = cryptoParams.getMessageDigestInstance().digest(BigIntegerUtils.bigIntegerToBytes(cryptoParams.g));

		// XORs the two hashes byte by byte; both are digestLength long, e.g. 64 bytes if the
		// digest is SHA-512.
		byte[] ngXor = new byte[digestLength];
		for (int i=0; i < ngXor.length; i++) {
			ngXor[i] = (byte) (nHash[i] ^ gHash[i]);
		}

		byte[] userHash = cryptoParams.getMessageDigestInstance().digest(ctx.userID.getBytes());
		// Hashes the shared secret S itself, used here as the session key term of the evidence.
		byte[] KHash = cryptoParams.getMessageDigestInstance().digest(BigIntegerUtils.bigIntegerToBytes(ctx.S));

		digest.update(ngXor);
		digest.update(userHash);
		digest.update(BigIntegerUtils.bigIntegerToBytes(ctx.s));
		digest.update(BigIntegerUtils.bigIntegerToBytes(ctx.A));
		digest.update(BigIntegerUtils.bigIntegerToBytes(ctx.B));
		digest.update(KHash);

		return BigIntegerUtils.bigIntegerFromBytes(digest.digest());
	}
}
