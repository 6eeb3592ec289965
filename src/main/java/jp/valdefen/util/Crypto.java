package jp.valdefen.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
	private static final String APP_SECRET = "jp.valdefen.alice";

	/**
	 * AES with a key made from the app's own name. The same text always gives the same result, so
	 * it can serve as a stable id; the result is URL-safe Base64.
	 */
	public static String encrypt(String text) throws Exception {
		SecretKeySpec key = new SecretKeySpec(md5(APP_SECRET), "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	// 小文字16進のMD5
	public static String encryptMD5(String text) throws NoSuchAlgorithmException {
		return hex(md5(text));
	}

	// ゲスト用のランダムな種（16進16文字）
	public static String getGuestSeed() {
		byte[] seed = new byte[8];
		new SecureRandom().nextBytes(seed);
		return hex(seed);
	}

	private static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static byte[] md5(String text) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
	}
}
