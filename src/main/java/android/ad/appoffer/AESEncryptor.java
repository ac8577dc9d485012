/*
 * encrypt and decrypt share one helper that builds an AES/CBC/PKCS5Padding Cipher for the given
 * mode; both sides turn text into bytes as UTF-8, and the Base64 form is NO_WRAP, one unbroken
 * line.
 */
package android.ad.appoffer;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 积分存储的 AES 加密: 密钥和向量由 seed 的 SHA-256 摘要得出, 每次运行都相同,
 * 密文以 Base64 字符串保存
 */
class AESEncryptor {

	private AESEncryptor() {
	}

	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] result = cipher(seed, Cipher.ENCRYPT_MODE).doFinal(cleartext.getBytes("UTF-8"));
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] result = cipher(seed, Cipher.DECRYPT_MODE).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
		return new String(result, "UTF-8");
	}

	private static Cipher cipher(String seed, int mode) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The 32-byte digest is split in half: bytes 0 to 15 form a 128-bit AES key and bytes 16
		// to 31 the IV.
		cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"), new IvParameterSpec(digest, 16, 16));
		return cipher;
	}
}
