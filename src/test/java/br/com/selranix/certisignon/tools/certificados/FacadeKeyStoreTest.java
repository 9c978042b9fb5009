/*
 * Tests FacadeKeyStore against a JKS file named server.jks in the working directory and against
 * PKCS#12 stores built in memory. Coverage includes key pair generation, reading keys and
 * certificates by alias, and the errors for a wrong password or a missing alias. It also covers
 * adding entries to new and existing stores and parsing Base64 keys.
 */
package br.com.selranix.certisignon.tools.certificados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.security.auth.x500.X500PrivateCredential;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

public class FacadeKeyStoreTest {

	/**
	 * Opens a fresh stream on every call, so each test reads the file from the start; the store
	 * password also unlocks the key under alias server.
	 */
	private static FacadeKeyStore servidor() throws Exception {
		return new FacadeKeyStore(new FileInputStream("server.jks"),
				FacadeKeyStore.JKS, "123456");
	}

	@Test
	public void criarParDeChavesRSA2048() throws Exception {
		KeyPair par = FacadeKeyStore.criarParDeChaves();
		assertEquals("RSA", par.getPublic().getAlgorithm());
		assertEquals(2048, ((RSAPublicKey) par.getPublic()).getModulus()
				.bitLength());
	}

	@Test
	public void abreJksEObtemChavesECertificado() throws Exception {
		FacadeKeyStore ks = servidor();
		assertNotNull(ks.obtemChavePrivada("server", "123456"));
		assertEquals(ks.obtemCertificado("server").getPublicKey(),
				ks.obtemChavePublica("server"));
	}

	@Test
	public void exportarChavePublicaDeAliasInexistente() throws Exception {
		try {
			// A missing alias must raise an exception with exactly this message; if the call
			// returns, fail() ends the test.
			servidor().exportarChavePublica("outro", new File("target/outro.cer"));
			fail();
		} catch (Exception e) {
			assertEquals("Certificado nao existe.", e.getMessage());
		}
	}

	@Test(expected = IOException.class)
	public void senhaErradaNaoAbre() throws Exception {
		new FacadeKeyStore(new FileInputStream("server.jks"),
				FacadeKeyStore.JKS, "errada");
	}

	@Test
	public void adicionaChavesEmKeyStoreNovoEExistente() throws Exception {
		FacadeKeyStore ks = servidor();
		X509Certificate cert = (X509Certificate) ks.obtemCertificado("server");
		PrivateKey chave = ks.obtemChavePrivada("server", "123456");
		KeyPair par = new KeyPair(cert.getPublicKey(), chave);
		X500PrivateCredential credencial = new X500PrivateCredential(cert,
				chave, "server");

		// addKeyToNewKeyStore starts a store holding alias um. addKeyToKeyStore loads those bytes
		// and adds dois, so the result must hold both entries with the same private key.
		byte[] novo = FacadeKeyStore.addKeyToNewKeyStore("um", "senha", par,
				credencial).toByteArray();
		byte[] ambos = FacadeKeyStore.addKeyToKeyStore("dois",
				new ByteArrayInputStream(novo), "senha", par, credencial)
				.toByteArray();

		FacadeKeyStore p12 = new FacadeKeyStore(new ByteArrayInputStream(ambos),
				"senha");
		assertEquals(chave, p12.obtemChavePrivada("um", "senha"));
		assertEquals(chave, p12.obtemChavePrivada("dois", "senha"));
		// The static overload opens the store from a stream and returns the certificate stored
		// under the alias.
		Certificate exportado = FacadeKeyStore.exportarChavePublica("dois",
				new ByteArrayInputStream(ambos), "senha");
		assertEquals(cert, exportado);
	}

	/**
	 * Splits the bytes into two streams chained in sequence. For 10 bytes meio is 5 and each part
	 * holds 5; for 11 bytes the second part holds 6. SequenceInputStream.available reports only
	 * the current part, so a reader that sizes its buffer from available would see only half.
	 */
	private static InputStream emDuasPartes(byte[] dados) {
		int meio = dados.length / 2;
		return new SequenceInputStream(new ByteArrayInputStream(dados, 0,
				meio), new ByteArrayInputStream(dados, meio, dados.length - meio));
	}

	@Test
	public void leChavesEmBase64() throws Exception {
		FacadeKeyStore ks = servidor();
		PublicKey publica = ks.obtemChavePublica("server");
		PrivateKey chave = ks.obtemChavePrivada("server", "123456");
		// getPublic and getPrivate take Base64 text of the X.509 and PKCS#8 encodings that
		// getEncoded returns for these RSA keys.
		assertEquals(publica, FacadeKeyStore.getPublic(new ByteArrayInputStream(
				Base64.encode(publica.getEncoded()))));
		assertEquals(chave, FacadeKeyStore.getPrivate(new ByteArrayInputStream(
				Base64.encode(chave.getEncoded()))));
		// um stream que chega em partes informa menos bytes em available()
		assertEquals(publica, FacadeKeyStore.getPublic(emDuasPartes(Base64
				.encode(publica.getEncoded()))));
		assertEquals(chave, FacadeKeyStore.getPrivate(emDuasPartes(Base64
				.encode(chave.getEncoded()))));
	}

}
