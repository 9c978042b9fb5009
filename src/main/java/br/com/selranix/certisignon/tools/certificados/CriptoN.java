/*
 * Encrypts data with a hybrid scheme. A random 128-bit AES key encrypts the data in CBC mode with
 * PKCS5 padding, and RSA with the given public key encrypts that AES key. encriptaDados packs the
 * wrapped key, the 16-byte IV and the AES ciphertext into one array, and decriptaDados splits them
 * apart again using the length of the RSA key's modulus.
 */
package br.com.selranix.certisignon.tools.certificados;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.Arrays;

public abstract class CriptoN {

	private static final String PROVIDER = "BC";
	private static final String TRANSFORMER = "RSA/NONE/NoPadding";

	/**
	 * This class registers no provider, so "BC" must already be registered, for example by loading
	 * Cripto, or getInstance throws NoSuchProviderException.
	 */
	public static Cipher criarCipher() throws NoSuchAlgorithmException,
			NoSuchProviderException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance(TRANSFORMER, PROVIDER);
		return cipher;
	}

	public static byte[] encriptaDados(byte[] dados, PublicKey pubKey)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, InvalidKeyException {
		// Create the keyGenerator
		KeyGenerator keyGen = KeyGenerator.getInstance("AES");
		keyGen.init(128);

		// Generate the sessionKey
		SecretKey sessionKey = keyGen.generateKey();

		// Cipher to encrypt the session key

		Cipher rsaCipher = Cipher.getInstance("RSA");

		// Initialize the rsaCipher object

		rsaCipher.init(Cipher.ENCRYPT_MODE, pubKey);

		// Encrypt the AES session key
		final byte[] encrypted_key = rsaCipher.doFinal(sessionKey.getEncoded());

		// Init without an IV makes the cipher generate a random one, so repeated plaintexts give
		// different output; getIV below returns that IV so it can travel with the data.
		Cipher sessionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		// Initialize the cipher to encrypt

		sessionCipher.init(Cipher.ENCRYPT_MODE, sessionKey);

		// Encriptar a mensagem

		final byte[] dadosEncriptado = sessionCipher.doFinal(dados);

		// Chave de sessao encriptada, IV e mensagem encriptada, nessa ordem
		return Arrays.concatenate(encrypted_key, sessionCipher.getIV(),
				dadosEncriptado);
	}

	public static byte[] decriptaDados(byte[] dadosEncriptados, PrivateKey key)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException,
			InvalidAlgorithmParameterException {
		// The wrapped key is as long as the modulus in bytes, rounded up: a 2048-bit modulus gives
		// (2048 + 7) / 8 = 256, so the IV takes bytes 256 to 271 and the AES ciphertext starts at
		// byte 272.
		int tamanhoChave = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
		Cipher rsaCipher = Cipher.getInstance("RSA");
		rsaCipher.init(Cipher.DECRYPT_MODE, key);
		// The key must implement RSAKey or the cast above throws ClassCastException; input shorter
		// than tamanhoChave + 16 gives invalid offsets and lengths, which throw
		// IllegalArgumentException.
		SecretKey sessionKey = new SecretKeySpec(rsaCipher.doFinal(
				dadosEncriptados, 0, tamanhoChave), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, sessionKey, new IvParameterSpec(
				dadosEncriptados, tamanhoChave, 16));
		final byte[] dadosDecriptado = cipher.doFinal(dadosEncriptados,
				tamanhoChave + 16, dadosEncriptados.length - tamanhoChave - 16);

		return dadosDecriptado;
	}

}
