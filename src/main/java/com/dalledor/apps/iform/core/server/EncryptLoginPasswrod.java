/*
 * Encrypts a string with a fixed RSA public key using OAEP padding and returns the ciphertext as
 * Base64 text, or null when any step throws.
 */
package com.dalledor.apps.iform.core.server;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.xmlrpc.android.Base64;

public class EncryptLoginPasswrod {

	public static String rsaEncrypt(String plainText) {
		String encryptedText = null;

		try {
			String StrModulus = "C4F83B871A429DC302855B5111B691A7A5839ED0689548F79A048D70542D2ECE8EBFC77A3E75AE2028465294E08D394917AE09802C145CCAB3683A1690F994C3A8A649A3F88C047BE9AD71E62BCBB53F039079816874F81E7F94FB4DED6A1993ACBDF668DAB990776340710E1F0B7A30E15376D93BEF097009B161B2F17ABEC9";
			String StrExponent = "010001";

			// Both key parts are hexadecimal text, so they are parsed in base 16 into the modulus
			// and exponent of the public key spec.
			BigInteger modulus = new BigInteger(StrModulus, 16);
			BigInteger exponent = new BigInteger(StrExponent, 16);
			RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, exponent);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			RSAPublicKey publicKey = (RSAPublicKey)keyFactory.generatePublic(rsaPublicKeySpec);
			Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPPADDING");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			// The text is turned into UTF-8 bytes before encryption, and the binary cipher output
			// is Base64-encoded so it can be returned as a string.
			encryptedText = Base64.encodeBytes(cipher.doFinal(plainText.getBytes("UTF-8")));

			return encryptedText;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
