/*
 * Builds a small set of certificates once per class and checks how CertificadoUtil reads them. All
 * of them are signed with one shared RSA key pair under a fixed CA name. The tests cover PEM and
 * PKCS#7 input, subject fields, ICP-Brasil style identifiers, extensions and dates.
 * criaCertificados must run first, because every test reads the static certificates and key pair
 * it fills in. Bouncy Castle is registered only while the certificates are generated and is
 * removed afterwards, so the PKCS#7 readers run without it.
 */
package br.com.selranix.certisignon.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificadoUtilTest {

	/**
	 * Issuer DN of every generated certificate and also the subject of the CA certificate, so
	 * getACEmissora is expected to return its CN.
	 */
	private static final String AC = "CN=AC Teste, OU=Autoridade, EMAILADDRESS=ac@teste.br";
	private static final String CRL = "http://crl.teste.br/ac.crl";

	/**
	 * One key pair signs every certificate and is also the public key inside every certificate.
	 * This is why an authority key identifier computed from it matches the user certificate's
	 * extension.
	 */
	private static KeyPair par;
	private static X509Certificate ac;
	private static X509Certificate usuario;
	/**
	 * Has no email in its subject, only an rfc822Name entry in subjectAlternativeName, so getEmail
	 * has to find the address there.
	 */
	private static X509Certificate semE;
	/**
	 * Carries no extensions at all and serves the empty and null cases.
	 */
	private static X509Certificate semExtensoes;

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	/**
	 * Starts a generator with the shared issuer, public key and signature algorithm; callers add
	 * extensions and sign. The serial comes from System.nanoTime, so successive certificates are
	 * unlikely to share one. notBefore is one minute in the past so the certificate is already
	 * valid when read, and notAfter is 86400000 ms (one day) ahead.
	 */
	private static X509V3CertificateGenerator gerador(String subject)
			throws Exception {
		X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
		certGen.setIssuerDN(new X500Principal(AC));
		certGen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		certGen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		certGen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		certGen.setPublicKey(par.getPublic());
		certGen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		certGen.setSubjectDN(new X500Principal(subject));
		return certGen;
	}

	/**
	 * Encodes an otherName entry as SEQUENCE { OID, [0] explicit OCTET STRING }, taking the
	 * value's bytes in the platform default charset. The older nested form is built by hand in
	 * identificadoresIcpBrasil.
	 */
	private static GeneralName otherName(String oid, String valor) {
		return new GeneralName(GeneralName.otherName, new DERSequence(
				new ASN1Encodable[] { new ASN1ObjectIdentifier(oid),
						new DERTaggedObject(true, 0, new DEROctetString(
								valor.getBytes())) }));
	}

	@BeforeClass
	public static void criaCertificados() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		par = KeyPairGenerator.getInstance("RSA").generateKeyPair();

		// Only the CA certificate gets a critical basicConstraints marking it as a CA.
		X509V3CertificateGenerator certGen = gerador(AC);
		certGen.addExtension(X509Extension.basicConstraints, true,
				new BasicConstraints(true));
		ac = certGen.generate(par.getPrivate(), "BC");

		certGen = gerador("CN=Fulano de Tal, OU=Pessoa, OU=Teste, EMAILADDRESS=fulano@teste.br");
		// Three otherName entries. getCpf is expected to return the eleven characters after the
		// first eight of the first value: 01011980 is skipped and 12345678901 is kept. The other
		// two values are returned whole.
		certGen.addExtension(X509Extension.subjectAlternativeName, false,
				new GeneralNames(new GeneralName[] {
						otherName("2.16.76.1.3.1", "01011980123456789010000000000"),
						otherName("2.16.76.1.3.3", "12345678000199"),
						otherName("2.16.76.1.3.5", "0012345678900123045SAO PAULOSP") }));
		certGen.addExtension(X509Extension.certificatePolicies, false,
				new DERSequence(new PolicyInformation(new ASN1ObjectIdentifier(
						"2.16.76.1.2.1.1"))));
		certGen.addExtension(X509Extension.cRLDistributionPoints, false,
				new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
						new DistributionPointName(new GeneralNames(new GeneralName(
								GeneralName.uniformResourceIdentifier, CRL))),
						null, null) }));
		// Key identifier derived from the shared public key; the extensoes test recomputes it the
		// same way to compare.
		certGen.addExtension(X509Extension.authorityKeyIdentifier, false,
				new AuthorityKeyIdentifierStructure(par.getPublic()));
		usuario = certGen.generate(par.getPrivate(), "BC");

		certGen = gerador("CN=Sem Email, OU=Pessoa");
		certGen.addExtension(X509Extension.subjectAlternativeName, false,
				new GeneralNames(new GeneralName(GeneralName.rfc822Name,
						"sem@teste.br")));
		semE = certGen.generate(par.getPrivate(), "BC");

		// Signed with no extensions added.
		semExtensoes = gerador("CN=Nada").generate(par.getPrivate(), "BC");
		// os metodos de .p7b devem registrar o provider sozinhos
		Security.removeProvider("BC");
	}

	/**
	 * Encodes the given certificates, in the given order, as a PKCS#7 certificate path using the
	 * JDK's X.509 CertificateFactory, so it still works after Bouncy Castle is removed.
	 */
	private static byte[] pkcs7(X509Certificate... cadeia) throws Exception {
		return CertificateFactory.getInstance("X.509")
				.generateCertPath(Arrays.asList(cadeia)).getEncoded("PKCS7");
	}

	@Test
	public void leCertificadoPem() throws Exception {
		// Wraps the DER bytes in PEM armour with all the Base64 on one line, and expects the
		// parsed certificate to equal the generated one.
		String pem = "-----BEGIN CERTIFICATE-----\n"
				+ Base64.toBase64String(usuario.getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
		assertEquals(usuario, CertificadoUtil.getCertificado(pem));
	}

	@Test
	public void certificadoDoUsuarioNaCadeiaPkcs7() throws Exception {
		assertEquals(usuario, CertificadoUtil.getCertificadoUsuarioPKCS7(Base64
				.toBase64String(pkcs7(ac, usuario))));
		// A chain holding only the CA certificate must yield null rather than the CA.
		assertNull(CertificadoUtil.getCertificadoUsuarioPKCS7(Base64
				.toBase64String(pkcs7(ac))));
	}

	@Test
	public void leCertificadosDoP7b() throws Exception {
		byte[] p7b = pkcs7(ac, usuario);
		// The stream overload and the file-path overload must each find the two certificates.
		List<X509Certificate> lidos = CertificadoUtil.toX509Certificate(
				CertificadoUtil.getCertificadosP7b(new ByteArrayInputStream(p7b)));
		assertEquals(2, lidos.size());
		assertTrue(lidos.contains(ac) && lidos.contains(usuario));

		File arquivo = pasta.newFile("cadeia.p7b");
		FileOutputStream out = new FileOutputStream(arquivo);
		out.write(p7b);
		out.close();
		assertEquals(2, CertificadoUtil.getCertificadosP7b(arquivo.getPath())
				.size());
		// getCertificadoP7B returns a single certificate, which must be one of those in the chain.
		assertTrue(lidos.contains(CertificadoUtil
				.getCertificadoP7B(new ByteArrayInputStream(p7b))));
	}

	@Test(expected = FileNotFoundException.class)
	public void p7bInexistente() throws Exception {
		// A path to a file that was never created must surface FileNotFoundException unchanged.
		CertificadoUtil.getCertificadosP7b(new File(pasta.getRoot(), "nao.p7b")
				.getPath());
	}

	@Test
	public void camposDoSubjectEDoEmissor() throws Exception {
		assertEquals("Fulano de Tal", CertificadoUtil.getCommonName(usuario));
		assertEquals("fulano@teste.br", CertificadoUtil.getEmail(usuario));
		assertEquals("sem@teste.br", CertificadoUtil.getEmail(semE));
		// X500Principal.toString keeps the RDN order CN, OU, OU, EMAILADDRESS with comma-space
		// separators; getField and getFieldOU parse that form.
		String subject = usuario.getSubjectX500Principal().toString();
		assertEquals("Fulano de Tal", CertificadoUtil.getField(subject, "CN"));
		// A key written without an equals sign yields the text Sem valor instead of null.
		assertEquals("Sem valor", CertificadoUtil.getField("CN=X, OU", "OU"));
		// The index counts OU values from zero in subject order: index 0 is Pessoa and index 1 is
		// Teste.
		assertEquals("Teste", CertificadoUtil.getFieldOU(subject, "OU", 1));
		assertEquals("AC Teste", CertificadoUtil.getACEmissora(usuario));
	}

	@Test
	public void identificadoresIcpBrasil() throws Exception {
		assertEquals("12345678901", CertificadoUtil.getCpf(usuario));
		assertEquals("12345678000199", CertificadoUtil.getCnpj(usuario));
		assertEquals("0012345678900123045SAO PAULOSP",
				CertificadoUtil.getTituloEleitor(usuario));
		// forma dos JDKs anteriores ao 9: SEQUENCE { OID, [0] { [0] valor } }
		OtherNameICP antigo = new OtherNameICP(new DERSequence(new ASN1Encodable[] {
				new ASN1ObjectIdentifier("2.16.76.1.3.3"),
				new DERTaggedObject(0, new DERTaggedObject(0, new DEROctetString(
						"12345678000199".getBytes()))) }).getEncoded());
		// The OID must also be read from the older nested form. getEncodedString puts four
		// characters before the value, so substring(4) leaves 12345678000199.
		assertEquals("2.16.76.1.3.3", antigo.getOid());
		assertEquals("12345678000199", antigo.getEncodedString().substring(4));
	}

	@Test
	public void extensoes() throws Exception {
		// The hex from getAuthorityKeyIdentifier must equal the key identifier Bouncy Castle
		// computes from the same public key.
		String aki = CertificadoUtil.getAuthorityKeyIdentifier(usuario);
		assertEquals(Hex.toHexString(new AuthorityKeyIdentifierStructure(
				par.getPublic()).getKeyIdentifier()), aki);
		// getAuthorityKeyIdentifier2 returns Base64 of the whole AuthorityKeyIdentifier structure.
		// It is decoded and parsed before its key identifier is compared with the hex form.
		assertEquals(aki, Hex.toHexString(AuthorityKeyIdentifier.getInstance(
				Base64.decode(CertificadoUtil.getAuthorityKeyIdentifier2(usuario)))
				.getKeyIdentifier()));
		assertEquals(Collections.singletonList(CRL),
				CertificadoUtil.getCrlPontosDistribuicao(usuario));
		// getDiretiva returns the policy OID from certificatePolicies.
		assertEquals("2.16.76.1.2.1.1", CertificadoUtil.getDiretiva(usuario));
	}

	@Test
	public void validadeEEmissao() {
		// getValidade maps to notAfter and getEmissao maps to notBefore, both as Date objects.
		assertEquals(usuario.getNotAfter(), CertificadoUtil.getValidade(usuario));
		assertEquals(usuario.getNotBefore(), CertificadoUtil.getEmissao(usuario));
	}

	@Test
	public void readFromCertReuneOsCampos() throws Exception {
		CertificadoBean bean = CertificadoUtil.readFromCert(usuario);
		assertEquals("AC Teste", bean.getEmissor());
		assertEquals("Fulano de Tal", bean.getNome());
		assertEquals("12345678901", bean.getCpf());
		assertEquals("12345678000199", bean.getCnpj());
		assertEquals("0012345678900123045SAO PAULOSP", bean.getTituloEleitor());
		assertEquals("fulano@teste.br", bean.getEmail());
		// Validity is expected as a string in yyyy-MM-dd HH:mm:ss in the default time zone.
		// certificadoBase64 is expected to be the Base64 of the public key's encoding.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(usuario
				.getNotAfter()), bean.getValidade());
		assertEquals(Base64.toBase64String(par.getPublic().getEncoded()),
				bean.getCertificadoBase64());
	}

	@Test
	public void certificadoSemExtensoes() throws Exception {
		// Missing extensions give different empty results: an empty CRL list, an empty CPF string,
		// and null for both the policy and the email.
		assertTrue(CertificadoUtil.getCrlPontosDistribuicao(semExtensoes)
				.isEmpty());
		assertEquals("", CertificadoUtil.getCpf(semExtensoes));
		assertNull(CertificadoUtil.getDiretiva(semExtensoes));
		assertNull(CertificadoUtil.getEmail(semExtensoes));
		// readFromCert still takes the name from the subject CN when every extension is absent.
		CertificadoBean bean = CertificadoUtil.readFromCert(semExtensoes);
		assertEquals("Nada", bean.getNome());
		assertNull(bean.getEmail());
	}

}
