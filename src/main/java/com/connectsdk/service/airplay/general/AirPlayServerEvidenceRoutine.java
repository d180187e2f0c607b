/*
 * Computes the SRP server evidence M2 as H(A | M1 | H(S)) for the Nimbus SRP-6a library, using the
 * same H(S) term as AirPlayClientEvidenceRoutine so both sides agree on the proof.
 */
package com.connectsdk.service.airplay.general;

import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6ServerEvidenceContext;
import com.nimbusds.srp6.ServerEvidenceRoutine;

import java.math.BigInteger;
import java.security.MessageDigest;

public class AirPlayServerEvidenceRoutine implements ServerEvidenceRoutine {
	@Override
	public BigInteger computeServerEvidence(SRP6CryptoParams cryptoParams, SRP6ServerEvidenceContext ctx)
	{
		byte[] KHash = cryptoParams.getMessageDigestInstance().digest(BigIntegerUtils.bigIntegerToBytes(ctx.S));
		MessageDigest md = cryptoParams.getMessageDigestInstance();
		md.update(BigIntegerUtils.bigIntegerToBytes(ctx.A));
		md.update(BigIntegerUtils.bigIntegerToBytes(ctx.M1));
		md.update(KHash);
		return BigIntegerUtils.bigIntegerFromBytes(md.digest());
	}
}
