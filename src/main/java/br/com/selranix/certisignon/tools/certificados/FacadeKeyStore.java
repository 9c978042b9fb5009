/*
 * Wraps java.security.KeyStore in two ways. An instance loads one keystore from a stream, PKCS12
 * unless a type is given, and then returns private keys, certificates and public keys by alias.
 * Static helpers open stores, add a key entry and return the serialised store, or rebuild RSA keys
 * from Base64 text. The add methods write no files; they return the changed store as bytes for the
 * caller to save.
 */
package br.com.selranix.certisignon.tools.certificados;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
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
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.security.auth.x500.X500PrivateCredential;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.Streams;

public class FacadeKeyStore {
	/**
	 * Each constructor sets this field, and every instance method reads it, either directly or
	 * through obtemCertificado.
	 */
	private KeyStore keystore = null;

	public static final String PKCS12 = "PKCS12";
	public static final String JKS = "JKS";

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	public FacadeKeyStore(InputStream arquivoKeystore,
			String senha) throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, FileNotFoundException, IOException {
		// The two-argument form assumes PKCS12; use the other constructor for JKS or any other
		// type.
		keystore = abreKeyStore(arquivoKeystore, PKCS12,
				senha);
	}

	public FacadeKeyStore(InputStream arquivoKeystore, String tipo,
			String senha) throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, FileNotFoundException, IOException {
		keystore = abreKeyStore(arquivoKeystore, tipo, senha);
	}
	
	public static KeyPair criarParDeChaves() throws Exception {
		return FacadeCertificado.generateRSAKeyPair();
	}

	public PrivateKey obtemChavePrivada(String aliasCertificado,
			String senhaCertificado) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException,
			FileNotFoundException, IOException, UnrecoverableKeyException {
		// getKey returns null for an unknown alias, so the result is null; an entry that is not a
		// private key, such as a secret key, makes the cast throw ClassCastException.
		Key k = keystore.getKey(aliasCertificado,
				senhaCertificado.toCharArray());
		return (PrivateKey) k;
	}
	
	public PublicKey obtemChavePublica(String aliasDoCertificado)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, FileNotFoundException, IOException {
		// For an unknown alias, obtemCertificado returns null and this call throws
		// NullPointerException.
		return obtemCertificado(aliasDoCertificado).getPublicKey();
	}

	public Certificate obtemCertificado(String aliasDoCertificado)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, FileNotFoundException, IOException {
		Certificate certificado = keystore.getCertificate(aliasDoCertificado);
		
		return certificado;
	}

	public static KeyStore abreKeyStore(InputStream arquivoKeystore, String tipo,
			String senha) throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, FileNotFoundException, IOException {
		KeyStore keystore = KeyStore.getInstance(tipo);
		// A null senha makes toCharArray throw; a null stream with a password creates an empty
		// store instead of loading one.
		keystore.load( arquivoKeystore, senha.toCharArray());
		return keystore;
	}

	public void exportarChavePublica(String aliasCertificado, File arquivo)
			throws Exception {
		Certificate certificado = keystore.getCertificate(aliasCertificado);
		// A missing alias is reported with a generic Exception instead of a null result.
		if (certificado == null) {
			throw new Exception("Certificado nao existe.");
		}
		FileOutputStream cert;
		cert = new FileOutputStream(arquivo);
		try {
			// getEncoded gives the certificate's binary encoding, which for X.509 is DER, so the
			// file holds binary data, not PEM text.
			cert.write(certificado.getEncoded());
			cert.flush();
		} finally {
			cert.close();
		}
		System.out.println(cert);
	}

	public static Certificate exportarChavePublica(String aliasCertificado,
			InputStream arquivoKeystore, String senha) throws KeyStoreException,
			IOException, NoSuchAlgorithmException, CertificateException {
		KeyStore keystore = abreKeyStore(arquivoKeystore, PKCS12, senha);
		// Returns null when the alias is not in the store.
		Certificate certificado = keystore.getCertificate(aliasCertificado);
		return certificado;
	}

	public static ByteArrayOutputStream addKeyToNewKeyStore(
			String aliasCertificado, String senha, KeyPair pair,
			X500PrivateCredential credencialPrivada) throws KeyStoreException,
			NoSuchProviderException, IOException, NoSuchAlgorithmException,
			CertificateException {
		// Cria um keyStore
		KeyStore keyStore = KeyStore.getInstance(PKCS12);
		// Loading with a null stream initialises an empty keystore; calling setKeyEntry on a store
		// that was never loaded throws KeyStoreException.
		keyStore.load(null, null);
		// The entry uses the store password as its key password, and its chain holds only the
		// credential's certificate.
		keyStore.setKeyEntry(aliasCertificado, pair.getPrivate(),
				senha.toCharArray(),
				new Certificate[] { credencialPrivada.getCertificate() });
		@SuppressWarnings("resource")
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		// store writes the whole keystore into memory; closing a ByteArrayOutputStream has no
		// effect, which is why the warning is suppressed.
		keyStore.store(byteArray, senha.toCharArray());
		return byteArray;
	}

	public static ByteArrayOutputStream addKeyToKeyStore(String aliasCertificado,
			InputStream arquivoKeystore, String senha, KeyPair pair,
			X500PrivateCredential credencialPrivada) throws KeyStoreException,
			IOException, NoSuchAlgorithmException, CertificateException {
		KeyStore keystore = abreKeyStore(arquivoKeystore, PKCS12, senha);

		// If the alias already exists, setKeyEntry replaces that entry; the input stream is not
		// changed, and only the returned bytes hold the change.
		keystore.setKeyEntry(aliasCertificado, pair.getPrivate(),
				senha.toCharArray(),
				new Certificate[] { credencialPrivada.getCertificate() });

		@SuppressWarnings("resource")
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		keystore.store(byteArray, senha.toCharArray());

		return byteArray;
	}

	public static PublicKey getPublic(InputStream inputStream)
			throws FileNotFoundException, IOException,
			NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] encKey = Streams.readAll(inputStream);
		inputStream.close();

		// The stream, which is closed above once read, must hold bare Base64 of a DER
		// SubjectPublicKeyInfo; no PEM header lines are stripped before decoding.
		X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(
				Base64.decode(encKey));
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);
		return pubKey;
	}

	public static PrivateKey getPrivate(InputStream fileInputStream)
			throws FileNotFoundException, IOException,
			NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] pkBytes = Streams.readAll(fileInputStream);
		String s = new String(pkBytes);
		// The Base64 text must decode to an unencrypted PKCS#8 structure; header lines are not
		// stripped, and this method leaves the stream open.
		byte[] pkcs8Bytes = Base64.decode(s);
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pkcs8Bytes);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		PrivateKey privKey = kf.generatePrivate(keySpec);

		return privKey;
	}

}
