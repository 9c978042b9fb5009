/*
 * Checks that Cripto encrypts a short message with a public key and decrypts it with the private
 * key back to the same bytes.
 */
package br.com.selranix.certisignon.tools.certificados;

import static org.junit.Assert.assertArrayEquals;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;

import org.junit.BeforeClass;
import org.junit.Test;

public class CriptoTest {

	@BeforeClass
	public static void semProviderRegistrado() {
		// Removed before any test, so Cripto must get its cipher without Bouncy Castle already
		// registered.
		Security.removeProvider("BC");
	}

	@Test
	public void encriptaEDecriptaSemPadding() throws Exception {
		KeyPair par = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		byte[] dados = "ola mundo".getBytes();
		assertArrayEquals(dados, Cripto.decriptaDados(
				Cripto.encriptaDados(dados, par.getPublic()), par.getPrivate()));
	}

}
