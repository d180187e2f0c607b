/*
 * Signs messages with an Ed25519 key pair derived from a seed and checks a peer's signatures
 * against their public key, using Bouncy Castle's lightweight Ed25519 classes.
 */
package com.connectsdk.service.airplay.general;

import java.security.Security;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AirPlayEdsaSigner {
	private AsymmetricCipherKeyPair keyPair;

	public AirPlayEdsaSigner(byte[] seed)
	{
		Security.addProvider(new BouncyCastleProvider());
		// Reads the 32-byte private key from the start of the seed and derives the public key from
		// it, so the same seed always gives the same pair.
		Ed25519PrivateKeyParameters privateKey = new Ed25519PrivateKeyParameters(seed, 0);
		Ed25519PublicKeyParameters publicKey = privateKey.generatePublicKey();
		keyPair = new AsymmetricCipherKeyPair(publicKey, privateKey);
	}

	public byte[] getPublicKey()
	{
		return ((Ed25519PublicKeyParameters)keyPair.getPublic()).getEncoded();
	}

	/**
	 * Returns false for a signature that doesn't match; the peer's key is read as 32 bytes from
	 * offset 0.
	 */
	public static boolean verify(byte[] message, byte[] sig, byte[] theirPublicKey)
	{
		Ed25519Signer verifier = new Ed25519Signer();
		verifier.init(false, new Ed25519PublicKeyParameters(theirPublicKey, 0));
		verifier.update(message, 0, message.length);
		return verifier.verifySignature(sig);
	}

	public byte[] sign(byte[] message)
	{
		Ed25519Signer signer = new Ed25519Signer();
		signer.init(true, keyPair.getPrivate());
		signer.update(message, 0, message.length);
		return signer.generateSignature();
	}
}
