/*
 * Checks signed strings against an RSA key: one method builds the key from Base64 X.509 bytes, the
 * other verifies a Base64 SHA1withRSA signature over the data.
 */
package com.drasalix.assistant.security;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {

	public static PublicKey generatePublicKey(String encodedPublicKey) {
		try {
			byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (Exception e) {
			// Any decoding or key failure surfaces as one unchecked type.
			throw new IllegalArgumentException(e);
		}
	}

	public static boolean verify(PublicKey publicKey, String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// Any failure, such as a malformed key or signature, reads as not verified instead of
			// throwing.
			return false;
		}
	}
}
