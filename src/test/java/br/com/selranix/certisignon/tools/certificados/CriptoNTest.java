/*
 * Round-trips 1000 random bytes through CriptoN, encrypting with the public key and decrypting
 * with the private key. The seed is 1, so every run uses the same data, and the test treats that
 * length as more than one RSA block.
 */
package br.com.selranix.certisignon.tools.certificados;

import static org.junit.Assert.assertArrayEquals;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Random;

import org.junit.Test;

public class CriptoNTest {

	@Test
	public void encriptaEDecriptaDadosMaioresQueUmBlocoRSA() throws Exception {
		KeyPair par = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		byte[] dados = new byte[1000];
		new Random(1).nextBytes(dados);
		assertArrayEquals(dados, CriptoN.decriptaDados(
				CriptoN.encriptaDados(dados, par.getPublic()), par.getPrivate()));
	}

}
