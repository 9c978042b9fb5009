/*
 * Runs an RSA round trip with the Bouncy Castle provider. main reads a public key from a
 * certificate in one JKS file and a private key from a second JKS file, encrypts a fixed message
 * with PKCS#1 v1.5 padding, decrypts it and prints the result. The round trip only succeeds when
 * both files hold halves of the same key pair under the alias "server".
 */
package br.com.selranix.certisignon.tools.certificados;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * a simple example demonstrating basic usage of the BC RSA Cipher.
 */
public class BaseRSAExample_pmac2 {

	static {
		// Registering the provider when the class loads lets the getInstance calls below find
		// "BC"; without it they throw NoSuchProviderException.
		Security.addProvider(new BouncyCastleProvider());
	}

	public static void main(String[] args) throws Exception {

		// getBytes and the later new String calls both use the platform default charset.
		byte[] input = "MENSAGEM DE TESTE | ID | XXX | TESTE".getBytes();

		PublicKey pubKey = getPublicKey();

		PrivateKey privKey = getPrivateKey();

		System.out.println("input : " + new String(input));

		byte[] cipherText = encrypt(input, pubKey);

		byte[] plainText = decrypt(cipherText, privKey);

		System.out.println("plain : " + Utils.toHex(plainText) + " ("
				+ new String(plainText) + ")");
	}

	private static byte[] decrypt(byte[] cipherText, PrivateKey privKey)
			throws InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, NoSuchAlgorithmException,
			NoSuchProviderException, NoSuchPaddingException {
		Cipher cipher = Cipher
				.getInstance("RSA/None/PKCS1Padding", "BC");
		cipher.init(Cipher.DECRYPT_MODE, privKey);
		// doFinal removes the PKCS#1 padding and throws BadPaddingException when that padding is
		// malformed.
		byte[] plainText = cipher.doFinal(cipherText);
		return plainText;
	}

	private static byte[] encrypt(byte[] input, PublicKey pubKey)
			throws InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, NoSuchAlgorithmException,
			NoSuchProviderException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding", "BC");
		cipher.init(Cipher.ENCRYPT_MODE, pubKey);
		// PKCS#1 v1.5 padding takes 11 bytes of the block, so with a 2048-bit key this single
		// doFinal accepts at most 256 - 11 = 245 input bytes.
		byte[] cipherText = cipher.doFinal(input);
		String cipherTextBase64 = Base64.toBase64String(cipherText);
		// Decoding and re-encoding shows the Base64 round trip, so the two printed lines should be
		// identical; the raw cipherText is what gets returned.
		String cipherTextBase64Again = Base64.toBase64String(Base64.decode(cipherTextBase64));
		System.out.println("cipher: " + cipherTextBase64);
		System.out.println("cipher: " + cipherTextBase64Again);
		return cipherText;
	}

	public static PublicKey getPublicKey() throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException,
			FileNotFoundException, IOException {
		KeyStore keystore = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream("trustStore.jks")) {
			keystore.load(in, "123456".toCharArray());
		}

		// getCertificate returns null for an unknown alias, and the next line then throws
		// NullPointerException.
		Certificate c = keystore.getCertificate("server");
		return c.getPublicKey();
	}

	public static PrivateKey getPrivateKey() throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException,
			FileNotFoundException, IOException, NoSuchProviderException,
			UnrecoverableKeyException {
		KeyStore keystore = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream("server.jks")) {
			keystore.load(in, "123456".toCharArray());
		}
		// The key is recovered with the same password as the store; an unknown alias gives null,
		// and the cast passes that null through.
		Key k = keystore.getKey("server", "123456".toCharArray());
		return (PrivateKey) k;
	}

}
