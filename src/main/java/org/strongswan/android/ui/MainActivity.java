package org.strongswan.android.ui;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class MainActivity
{
	/** The app's RSA public key, X.509 DER as Base64; the API holds its private half. */
	private static final String PUBLIC_KEY =
		"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA7zso1uNinZ2AgXFO4MbZs9mr5LgJkx3eQ3oxPOCBMqCvAB9HcypMi7qRoFZNqpliiuUvrb2FAheIOq4PMoIRH5/k/RsVSxun2O1Lbl5/UZ3u4SsuJUvAPhYp4maRma++8WfHd4oPgTE+n10crL9eCxxQEq5+HqlppIlixnCpwZC4cWU3TJyuDcprXrdsejDaOXeyYGZp+GsgBNfZB4AKcMNxzhyyAIamhV4jqq+zzYDbCfRAA7oR5pP0FxMElhby0OX/s10l5qlH9nvXPtcL/qE7y1mx+8kysHUD2ehi7ouSJCt0IbQlzG5sLfRfrr60Zx/6UH8qAu2TjNKeyXQ+uQIDAQAB";

	/** Encrypts the text under the app's public key (RSA, PKCS#1 v1.5 padding), as Base64. */
	public static String encryptByPublic(String text)
	{
		try
		{
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
			// PKCS#1 v1.5 allows at most the modulus length in bytes minus 11 of plaintext. Longer
			// text makes doFinal throw, which surfaces below as IllegalStateException.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// The padding is random, so the same text encrypts differently each call; NO_WRAP
			// keeps the Base64 on one line.
			return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		}
		catch (GeneralSecurityException e)
		{
			// Every GeneralSecurityException lands here, too-long input included, not only a
			// missing algorithm.
			throw new IllegalStateException("RSA is unavailable", e);
		}
	}
}
