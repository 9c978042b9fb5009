/*
 * Holds certificate data as strings, filled by CertificadoUtil.readFromCert. The constructor sets
 * every field except tituloEleitor, which stays null until setTituloEleitor is called.
 */
package br.com.selranix.certisignon.test;

public class CertificadoBean {
	private String emissor;
	private String nome;
	private String cpf;
	private String cnpj;
	private String oab;
	/**
	 * readFromCert sets this to the notAfter date formatted as yyyy-MM-dd HH:mm:ss.
	 */
	private String validade;
	private String emissao;
	private String email;
	/**
	 * readFromCert stores the Base64 of the public key's encoding here, not the Base64 of the
	 * whole certificate.
	 */
	private String certificadoBase64;
	private String tituloEleitor;

	public CertificadoBean(String emissor, String nome, String cpf,
			String cnpj, String oab, String validade, String emissao,
			String email, String certificadoBase64) {
		this.emissor = emissor;
		this.nome = nome;
		this.cpf = cpf;
		this.cnpj = cnpj;
		this.oab = oab;
		this.validade = validade;
		this.emissao = emissao;
		this.email = email;
		this.certificadoBase64 = certificadoBase64;
	}

	public String getEmissor() {
		return emissor;
	}

	public String getNome() {
		return nome;
	}

	public String getCpf() {
		return cpf;
	}

	public String getCnpj() {
		return cnpj;
	}

	public String getOab() {
		return oab;
	}

	public String getValidade() {
		return validade;
	}

	public String getEmissao() {
		return emissao;
	}

	public String getEmail() {
		return email;
	}

	public String getCertificadoBase64() {
		return certificadoBase64;
	}

	public String getTituloEleitor() {
		return tituloEleitor;
	}

	public void setTituloEleitor(String tituloEleitor) {
		this.tituloEleitor = tituloEleitor;
	}

}
