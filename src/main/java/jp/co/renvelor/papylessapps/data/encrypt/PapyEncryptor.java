/*
 * Provides AES helpers for random 128-bit key generation, deriving a key from arbitrary bytes, and
 * encrypting or decrypting whole byte arrays in one call. The byte[] user_info overloads turn the
 * bytes into a 16-byte key with getKey and then delegate to the Key overloads. Those overloads
 * build a fresh Cipher on each call, so no state is shared between calls. The two user_info
 * overloads handle failure differently: encrypt returns an empty array, while decrypt throws
 * KeyException.
 */
package jp.co.renvelor.papylessapps.data.encrypt;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class PapyEncryptor {

	/**
	 * ログ識別用タグ
	 */
	@SuppressWarnings("unused")
	private static final String TAG = PapyEncryptor.class.getSimpleName();

	/** KEY長（バイト数） */
	private static final int KEY_LENGTH_BYTES = 16;
	/** KEY長（ビット数） */
	private static final int KEY_LENGTH_BITS = KEY_LENGTH_BYTES * 8;

	/**
	 * AES用キーを生成する
	 * @return AES用のキー
	 */
	public static Key generateKey() {
		Key key;
		try {
			KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
			// The generator is seeded from a SHA1PRNG SecureRandom and sized to KEY_LENGTH_BITS
			// (128). Any checked exception from lookup or init is rethrown unchecked.
			keyGenerator.init(KEY_LENGTH_BITS, SecureRandom.getInstance("SHA1PRNG"));
			key = keyGenerator.generateKey();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		return key;
	}

	/**
	 * バイト配列からAES用キーを生成する
	 * @param user_info
	 * @return AES用キー
	 */
	public static Key getKey(byte[] user_info) {
		// The key is always exactly KEY_LENGTH_BYTES long. For example, 5 input bytes give those 5
		// followed by 11 zeros, and 20 input bytes keep only the first 16. A null array throws
		// NullPointerException at user_info.length.
		byte[] raw_bytes = new byte[KEY_LENGTH_BYTES];
		// バイト配列の長さが不足しているときはゼロで埋める、
		// 過剰のときは切り捨てる。
		for (int i = 0; i < KEY_LENGTH_BYTES; ++i) {
			raw_bytes[i] =
				(i < user_info.length) ? user_info[i] : (byte) 0;
		}
		return new SecretKeySpec(raw_bytes, "AES");
	}


	/**
	 * 暗号化を行う
	 * @param raw_data
	 * @param user_info
	 * @return
	 */
	public static byte[] encrypt(byte[] raw_data, byte[] user_info) throws KeyException {
		byte[] ret_data = new byte[0];
		try {
			// A GeneralSecurityException is printed and turned into a zero-length result instead
			// of propagating, so callers see an empty array on failure.
			ret_data = encrypt(raw_data, getKey(user_info));
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return new byte[0];
		}
		return ret_data;
	}

	/**
	 * 暗号化を復元する
	 * @param enc_data
	 * @param user_info
	 * @return
	 */
	public static byte[] decrypt(byte[] enc_data, byte[] user_info) throws KeyException {
		byte[] ret_data = new byte[0];
		try {
			// Unlike encrypt, a failure here surfaces to the caller as a KeyException wrapping the
			// cause.
			ret_data = decrypt(enc_data, getKey(user_info));
		} catch (GeneralSecurityException e) {
			throw new KeyException(e);
		}
		return ret_data;
	}

	/**
	 * バイト配列を暗号化する
	 * @param raw_data 暗号化対象のバイト配列
	 * @param key 暗号生成用のキー
	 * @return 暗号化されたバイト配列
	 * @throws GeneralSecurityException
	 */
	public static byte[] encrypt(byte[] raw_data, Key key) throws GeneralSecurityException {
		// "AES" without a mode or padding takes the provider's default transformation. decrypt
		// uses the same string, so data must be decrypted through this class with the same key.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, key);

		return cipher.doFinal(raw_data);
	}

	/**
	 * 暗号化されたバイト配列を復号する
	 * @param enc_data 暗号化されたバイト配列
	 * @param key 暗号生成用のキー
	 * @return 復号されたバイト配列
	 * @throws GeneralSecurityException
	 */
	public static byte[] decrypt(byte[] enc_data, Key key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, key);

		return cipher.doFinal(enc_data);
	}
}
