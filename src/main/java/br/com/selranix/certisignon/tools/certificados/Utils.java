/*
 * Turns a byte array into a hexadecimal string with Bouncy Castle's Hex encoder.
 */
package br.com.selranix.certisignon.tools.certificados;

import org.bouncycastle.util.encoders.Hex;

public abstract class Utils {

	public static String toHex(byte[] dados) {
		return Hex.toHexString(dados);
	}

}
