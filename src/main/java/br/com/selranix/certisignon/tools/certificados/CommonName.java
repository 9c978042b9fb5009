/*
 * Holds distinguished-name strings for certificate generation; each has a default "CN=..." value
 * that its setter can replace.
 */
package br.com.selranix.certisignon.tools.certificados;

public class CommonName {
	/**
	 * FacadeCertificado reads this as the issuer name, and the text must parse as an X.500 name or
	 * X500Principal throws IllegalArgumentException.
	 */
	private String caCertificate = "CN=Test CA Certificate";
	private String endCertificate = "CN=Test End Certificate";
	private String intermediateCertificate = "CN=Test Intermediate Certificate";
	/**
	 * Used as the subject name, and its default equals the issuer default, so by default issuer
	 * and subject match.
	 */
	private String subjectDN = "CN=Test CA Certificate";

	public String getCaCertificate() {
		return caCertificate;
	}

	public void setCaCertificate(String caCertificate) {
		this.caCertificate = caCertificate;
	}

	public String getEndCertificate() {
		return endCertificate;
	}

	public void setEndCertificate(String endCertificate) {
		this.endCertificate = endCertificate;
	}

	public String getIntermediateCertificate() {
		return intermediateCertificate;
	}

	public void setIntermediateCertificate(String intermediateCertificate) {
		this.intermediateCertificate = intermediateCertificate;
	}

	public String getSubjectDN() {
		return subjectDN;
	}

	public void setSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
	}

}
