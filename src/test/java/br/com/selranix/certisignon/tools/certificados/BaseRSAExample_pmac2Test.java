/*
 * Runs BaseRSAExample_pmac2.main with System.out redirected into a buffer. It checks that the
 * captured output contains the expected plain line: hex followed by the readable text.
 */
package br.com.selranix.certisignon.tools.certificados;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class BaseRSAExample_pmac2Test {

	@Test
	public void mainDecriptaOTextoComAsChavesDosKeystores() throws Exception {
		PrintStream original = System.out;
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		System.setOut(new PrintStream(saida));
		try {
			BaseRSAExample_pmac2.main(new String[0]);
		} finally {
			// Restored in finally, so a failing main does not leave later tests writing into the
			// buffer.
			System.setOut(original);
		}
		assertTrue(saida.toString().contains("plain : 4d454e534147454d204445205445535445"
				+ "207c204944207c20585858207c205445535445 (MENSAGEM DE TESTE | ID | XXX | TESTE)"));
	}

}
