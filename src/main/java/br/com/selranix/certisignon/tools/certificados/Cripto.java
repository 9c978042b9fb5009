/*
 * Wraps raw RSA encryption and decryption through the Bouncy Castle provider. Each call gets a
 * fresh Cipher from criarCipher, initialises it with the given key and processes the whole array
 * in one doFinal.
 */
package br.com.selranix.certisignon.tools.certificados;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public abstract class Cripto {

	private static final String PROVIDER = "BC";
	/**
	 * NoPadding means raw RSA: the input must fit in one block no larger than the key modulus, and
	 * nothing is added around the data or checked.
	 */
	private static final String TRANSFORMER = "RSA/NONE/NoPadding";

	static {
		// Loading this class registers "BC", which criarCipher needs here and in CriptoN.
		Security.addProvider(new BouncyCastleProvider());
	}

	public static Cipher criarCipher() throws NoSuchAlgorithmException,
			NoSuchProviderException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance(TRANSFORMER, PROVIDER);
		return cipher;
	}
	
	public static byte[] encriptaDados(byte[] dados, PublicKey pubKey)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, InvalidKeyException {
		// Because each call uses its own Cipher, these static methods share no mutable cipher
		// state between threads.
		Cipher cipher = criarCipher();
		// Initialize the cipher with the public key
		cipher.init(Cipher.ENCRYPT_MODE, pubKey);
		// Encrypt the data
		final byte[] dadosEncriptado = cipher.doFinal(dados);

		return dadosEncriptado;
	}
	
	public static byte[] decriptaDados(byte[] dadosEncriptados,
			PrivateKey key) throws NoSuchAlgorithmException,
			NoSuchProviderException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {
		Cipher cipher = criarCipher();
		cipher.init(Cipher.DECRYPT_MODE, key);
		final byte[] dadosDecriptado = cipher.doFinal(dadosEncriptados);

		return dadosDecriptado;
	}

}
