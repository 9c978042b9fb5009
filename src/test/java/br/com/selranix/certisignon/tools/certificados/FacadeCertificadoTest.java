/*
 * Creates PKCS#12 key stores with FacadeCertificado and reopens them through FacadeKeyStore. It
 * checks the generated key, the certificate names, the serial and the lifetime. It also checks
 * that the certificate survives a round trip through a .p12 file and an exported .cer file.
 */
package br.com.selranix.certisignon.tools.certificados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.security.auth.x500.X500Principal;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FacadeCertificadoTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	/**
	 * Issuer and subject DNs passed to criarP12; the issuer string becomes the certificate's
	 * issuer name.
	 */
	private static CommonName nomes() {
		CommonName cn = new CommonName();
		cn.setCaCertificate("CN=AC Teste");
		cn.setSubjectDN("CN=Fulano de Tal, OU=Teste");
		return cn;
	}

	@Test
	public void criarP12GeraChavesECertificadoNoKeyStore() throws Exception {
		byte[] p12 = FacadeCertificado.criarP12("meu", "senha", nomes(),
				BigInteger.TEN).toByteArray();

		FacadeKeyStore ks = new FacadeKeyStore(new ByteArrayInputStream(p12),
				"senha");
		X509Certificate cert = (X509Certificate) ks.obtemCertificado("meu");
		RSAPrivateKey chave = (RSAPrivateKey) ks.obtemChavePrivada("meu", "senha");

		// RFC1779 output keeps the comma-space separators of the input string; the default RFC2253
		// getName would give CN=...,OU=Teste without the space. The issuer has a single RDN, so
		// its plain getName is enough.
		assertEquals("CN=Fulano de Tal, OU=Teste", cert.getSubjectX500Principal()
				.getName(X500Principal.RFC1779));
		assertEquals("CN=AC Teste", cert.getIssuerX500Principal().getName());
		assertEquals(BigInteger.TEN, cert.getSerialNumber());
		assertEquals(cert.getPublicKey(), ks.obtemChavePublica("meu"));
		assertEquals(((RSAPublicKey) cert.getPublicKey()).getModulus(),
				chave.getModulus());
		assertEquals(2048, chave.getModulus().bitLength());
		long semana = cert.getNotAfter().getTime() - cert.getNotBefore().getTime();
		// The lifetime must be seven days, 7*24*60*60*1000 = 604800000 ms, allowing 2000 ms for
		// time passing between setting the two dates.
		assertTrue(Math.abs(semana - 7L * 24 * 60 * 60 * 1000) < 2000);
	}

	@Test
	public void p12SalvoEmArquivoECertificadoLidoDoCer() throws Exception {
		File arquivoP12 = pasta.newFile("meu.p12");
		// p12toFile reports success by returning true.
		assertTrue(FacadeCertificado.p12toFile(FacadeCertificado.criarP12("meu",
				"senha", nomes(), BigInteger.ONE).toByteArray(), arquivoP12));

		FacadeKeyStore ks = new FacadeKeyStore(new FileInputStream(arquivoP12),
				"senha");
		File cer = pasta.newFile("meu.cer");
		ks.exportarChavePublica("meu", cer);

		// The path overload and the stream overload must each read back the certificate the key
		// store holds.
		assertEquals(ks.obtemCertificado("meu"),
				FacadeCertificado.getCertificateFromCer(cer.getPath()));
		assertEquals(ks.obtemCertificado("meu"),
				FacadeCertificado.getCertificateFromCer(new FileInputStream(cer)));
	}

}
