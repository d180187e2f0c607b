/*
 * Sets up TLS from an Android raw resource: setupKeyStore opens a BKS keystore through the BC
 * provider. setupSSLContext hands that store to an X509 KeyManagerFactory and builds a TLS
 * SSLContext with the trust manager from createTrustAllTrustManager. setupSSLEngine makes an
 * engine from that context. The same password constant opens the keystore and unlocks its private
 * keys, so both must match it. computeAlphaValue stands apart, hashing both certificates' RSA key
 * components with a nonce.
 */
package com.connectsdk.etc.helper;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLUtils {

	
	// SHA-256 over the client key's modulus and exponent, the server key's modulus and exponent, then the nonce
	public static byte[] computeAlphaValue(
			byte[] nonce,
			Certificate serverCertificate,
			Certificate clientCertificate
	){
		try { 
			
			// A certificate without an RSA key fails this cast, and the catch then turns it into a
			// null result.
			RSAPublicKey clientKey = (RSAPublicKey) clientCertificate.getPublicKey();
			RSAPublicKey serverKey = (RSAPublicKey) serverCertificate.getPublicKey();
			
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			// Dropping the sign byte hashes the unsigned magnitude, e.g. a 2048-bit modulus gives
			// 256 bytes rather than the 257 toByteArray returns.
			byte[] clientModulus = BytesUtil.removeLeadingNullBytes(clientKey.getModulus().abs().toByteArray());
			byte[] clientExponent = BytesUtil.removeLeadingNullBytes(clientKey.getPublicExponent().abs().toByteArray());
			
			byte[] serverModulus = BytesUtil.removeLeadingNullBytes(serverKey.getModulus().abs().toByteArray());
			byte[] serverExponent = BytesUtil.removeLeadingNullBytes(serverKey.getPublicExponent().abs().toByteArray());
			

			// The digest depends on this exact order, so any peer computing the same value must
			// feed client modulus, client exponent, server modulus, server exponent and then the
			// nonce.
			sha.update(clientModulus);
			sha.update(clientExponent);
			sha.update(serverModulus);
			sha.update(serverExponent);	
			sha.update(nonce);
			return sha.digest();

		} catch (Exception e) {
		}
		// Callers get null for any failure, including a missing SHA-256 provider.
		return null; 
	}
	
	private static final char[] defaultKeystorePass = "KEYSTORE_PASSWORD".toCharArray();
	
	//Trust all certs
	@SuppressLint("CustomX509TrustManager")
	public static TrustManager createTrustAllTrustManager()
	{
		return new X509TrustManager() {

			public void checkClientTrusted(X509Certificate[] chain,
					String authType) throws CertificateException {
			}

			public void checkServerTrusted(X509Certificate[] chain,
					String authType) throws CertificateException {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		};
	}
	public static KeyStore setupKeyStore(
			Context context,
			int keystoreId)
					throws
					KeyStoreException, 
					NoSuchProviderException, 
					CertificateException, 
					IOException, 
					NoSuchAlgorithmException, 
					UnrecoverableKeyException		
	{
		//BKS key store
		KeyStore bks = KeyStore.getInstance("BKS", "BC");
		// keystoreId must name a raw resource; KeyStore.load throws IOException when the password
		// does not open the store.
		bks.load(context.getResources().openRawResource(keystoreId), defaultKeystorePass);
		
		return bks;
	}
	
	public static SSLContext setupSSLContext(
			Context context,
			int keystoreId)
	{
		// Stays null if any step below throws, since the catch ignores the exception.
		SSLContext result = null;
		try {
			
			
			TrustManager[] trustManagers;
			KeyManagerFactory kmf;
			
			//All certs are trusted
			trustManagers = new TrustManager[]{createTrustAllTrustManager()};
			//setup client keys
			KeyStore keyStore = SSLUtils.setupKeyStore(context,keystoreId);
				
			kmf = KeyManagerFactory
					.getInstance("X509");
			// Each private key entry must be protected by the same password as the store, or init
			// throws UnrecoverableKeyException.
			kmf.init(keyStore, defaultKeystorePass);			
		
			result = SSLContext.getInstance("TLS");
			result.init(kmf.getKeyManagers(), trustManagers, new SecureRandom());
		} catch (Exception e) {
		}
		return result;
	}
	

	public static SSLEngine setupSSLEngine(
			Context context,
			int keystoreId)
	{
		// The no-argument createSSLEngine gives the engine no peer host or port.
		return setupSSLContext(context,keystoreId).createSSLEngine();
	}
}
