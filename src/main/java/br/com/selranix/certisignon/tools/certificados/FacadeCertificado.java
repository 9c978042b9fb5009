/*
 * Builds self-signed RSA certificates and packs them into PKCS#12 keystores. criarP12 generates a
 * 2048-bit key pair, certificate signs a one-week X.509 v3 certificate with that pair's own
 * private key, and FacadeKeyStore.addKeyToNewKeyStore stores the key and certificate under the
 * given alias and password. p12toFile writes the resulting bytes to disk, and the
 * getCertificateFromCer overloads parse an existing X.509 certificate from a path or a stream.
 */
package br.com.selranix.certisignon.tools.certificados;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;
import javax.security.auth.x500.X500PrivateCredential;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public abstract class FacadeCertificado {

	private static final String KEYPAIR_ALGORITMO = "RSA";
	private static final String ALGORITMO_DE_ASSINATURA = "SHA256WithRSAEncryption";

	private static final int KEY_SIZE = 2048;

	/**
	 * The product is computed in int milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000, which is
	 * below the int limit. Adding it to currentTimeMillis promotes the sum to long.
	 */
	private static final int VALIDITY_PERIOD = 7 * 24 * 60 * 60 * 1000; // one week

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	public static Certificate getCertificateFromCer(String certificado)
			throws CertificateException, IOException {
		// Try-with-resources closes the file once parsing ends, including when generateCertificate
		// throws.
		try (FileInputStream ksfis = new FileInputStream(certificado)) {
			BufferedInputStream ksbufin = new BufferedInputStream(ksfis);
			return CertificateFactory.getInstance("X.509").generateCertificate(
					ksbufin);
		}
	}

	public static Certificate getCertificateFromCer(InputStream data)
			throws CertificateException, IOException {
		// The caller owns this stream and must close it; the call reads one certificate from the
		// stream's current position.
		return CertificateFactory.getInstance("X.509").generateCertificate(
				data);
	}

	public static ByteArrayOutputStream criarP12(String aliasCertificado,
			String senha, CommonName cn, BigInteger serialNumber)
			throws Exception, CertificateEncodingException,
			NoSuchProviderException, NoSuchAlgorithmException,
			SignatureException, InvalidKeyException, KeyStoreException,
			IOException, CertificateException, FileNotFoundException {
		// Gerar um par de chaves
		KeyPair pair = generateRSAKeyPair();

		// Cria um certificado associado ao par de chaves
		Certificate cert = certificate(pair, cn, serialNumber);

		// Cria "uma credencial privada" com as chaves e certificado
		X500PrivateCredential credencialPrivada = new X500PrivateCredential(
				(X509Certificate) cert, pair.getPrivate(), aliasCertificado);

		// Adiciona a "credencial privada" ao keystore
		final ByteArrayOutputStream byteArrayDoKeystore = FacadeKeyStore
				.addKeyToNewKeyStore(aliasCertificado, senha, pair,
						credencialPrivada);
		// Callers take the PKCS#12 bytes out of this stream, for example with toByteArray before
		// passing them to p12toFile.
		return byteArrayDoKeystore;
	}

	private static Certificate certificate(KeyPair pair, CommonName cn,
			BigInteger serialNumber) throws CertificateEncodingException,
			NoSuchProviderException, NoSuchAlgorithmException,
			SignatureException, InvalidKeyException {
		X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
		// Issuer and subject come from different CommonName fields, but the pair's own private key
		// signs the certificate, so it is self-signed whatever the names say.
		certGen.setIssuerDN(new X500Principal(cn.getCaCertificate()));
		certGen.setSerialNumber(serialNumber);
		certGen.setNotBefore(new Date(System.currentTimeMillis()));
		certGen.setNotAfter(new Date(System.currentTimeMillis()
				+ VALIDITY_PERIOD));
		certGen.setPublicKey(pair.getPublic());
		certGen.setSignatureAlgorithm(ALGORITMO_DE_ASSINATURA);
		certGen.setSubjectDN(new X500Principal(cn.getSubjectDN()));

		// Signing goes through "BC", which the static block above registers.
		Certificate cert = certGen.generate(pair.getPrivate(), "BC");
		return cert;
	}

	public static boolean p12toFile(byte[] barray, File arquivo) {
		try (FileOutputStream fos = new FileOutputStream(arquivo)) {
			fos.write(barray);
		} catch (IOException e) {
			// Failures show up only as a stack trace and a false result, so callers must check the
			// return value.
			e.printStackTrace();
			return false;
		}
		return true;
	}
		
	public static KeyPair generateRSAKeyPair() throws Exception {
		KeyPairGenerator kpGen = KeyPairGenerator
				.getInstance(KEYPAIR_ALGORITMO);
		// No provider is named here, so the first installed provider that supports RSA key
		// generation is used.
		kpGen.initialize(KEY_SIZE, new SecureRandom());
		return kpGen.generateKeyPair();
	}

	
	
}
