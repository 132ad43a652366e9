/*
 * Generates RSA key pairs, encrypts with a Base64 public key and decrypts with a Base64 private
 * key. initKey returns a map that holds both keys under fixed names. getPublicKey and
 * getPrivateKey turn those keys into Base64 text, and encrypt and decrypt decode that text back
 * into keys before they run the cipher.
 */
package com.evberel.license;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * RSA加密解密，密钥以BASE64字符串表示
 */
public class RSACoder {
	private static final String KEY_ALGORITHM = "RSA";
	private static final String PUBLIC_KEY = "RSAPublicKey";
	private static final String PRIVATE_KEY = "RSAPrivateKey";

	public static Map<String, Object> initKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
		// The key size is 1024 bits. Each doFinal call handles one RSA block, so data must fit in
		// one block after padding.
		generator.initialize(1024);
		KeyPair keyPair = generator.generateKeyPair();
		Map<String, Object> keyMap = new HashMap<String, Object>();
		keyMap.put(PUBLIC_KEY, keyPair.getPublic());
		keyMap.put(PRIVATE_KEY, keyPair.getPrivate());
		return keyMap;
	}

	public static String getPublicKey(Map<String, Object> keyMap) {
		// A map that lacks the entry fails here with NullPointerException, because getEncoded is
		// called on null.
		return Coder.encryptBASE64(((Key) keyMap.get(PUBLIC_KEY)).getEncoded());
	}

	public static String getPrivateKey(Map<String, Object> keyMap) {
		return Coder.encryptBASE64(((Key) keyMap.get(PRIVATE_KEY)).getEncoded());
	}

	/**
	 * 用公钥加密
	 */
	public static byte[] encrypt(byte[] data, String publicKey) throws Exception {
		KeyFactory factory = KeyFactory.getInstance(KEY_ALGORITHM);
		// The public key text must be Base64 of an X.509 encoding, which is the form getPublicKey
		// produces from Key.getEncoded.
		Key key = factory.generatePublic(new X509EncodedKeySpec(Coder.decryptBASE64(publicKey)));
		Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	/**
	 * 用私钥解密
	 */
	public static byte[] decrypt(byte[] data, String privateKey) throws Exception {
		KeyFactory factory = KeyFactory.getInstance(KEY_ALGORITHM);
		// The private key text must be Base64 of a PKCS#8 encoding, which is the form
		// getPrivateKey produces.
		Key key = factory.generatePrivate(new PKCS8EncodedKeySpec(Coder.decryptBASE64(privateKey)));
		Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}
}
