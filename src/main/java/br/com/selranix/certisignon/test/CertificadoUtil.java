/*
 * Reads X.509 certificates from text, PKCS#7 data, streams or files, and extracts single fields
 * from them: subject and issuer name parts, email, subject-alternative-name other-names decoded
 * through OtherNameICP, key identifiers, CRL URLs and the first certificate policy. Every method
 * is static and independent of the others. The static block registers the Bouncy Castle provider
 * when the class loads, and the "BC" factory lookups depend on that. readFromCert runs the
 * extractors on one certificate and packs the results, with dates as text, into a CertificadoBean.
 * Absence is signalled in different ways: some methods return null, others an empty string or an
 * empty list.
 */
package br.com.selranix.certisignon.test;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;

/**
 * Utilitarios para leitura de certificados X509 e de seus campos.
 */
public class CertificadoUtil {

    /**
     * Used by getAuthorityKeyIdentifier and by the file-path reader to log parse and file errors
     * before they are swallowed or rethrown.
     */
    private static final Logger LOGGER = Logger.getLogger(CertificadoUtil.class.getName());

    static {
        // Runs once per class load, so provider "BC" is already installed before any method asks
        // for it by name.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Le um certificado a partir de uma string codificada em base 64
     * @param base64Conteudo
     * @return o certificado
     * @throws CertificateException 
     */
    public static X509Certificate getCertificado(String base64Conteudo) throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // The string is not base64-decoded here, so it must already be in a form the X.509 factory
        // reads directly, such as PEM text with its BEGIN/END lines; getBytes uses the platform
        // charset.
        InputStream in = new ByteArrayInputStream(base64Conteudo.getBytes());
        X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
        return cert;
    }

    /**
     * Le um certificado a partir de uma string codificada em base 64 obtendo o certificado do usuario
     * @param base64Conteudo
     * @return o certificado
     * @throws CertificateException 
     */
    public static X509Certificate getCertificadoUsuarioPKCS7(String base64Conteudo) throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // Unlike getCertificado, this decodes base64 first, so the input is bare base64 of a
        // PKCS#7 structure.
        ByteArrayInputStream bfs = new ByteArrayInputStream(Base64.decodeBase64(base64Conteudo));
        CertPath cp = cf.generateCertPath(bfs, "PKCS7");
        
        List<? extends Certificate> certChain = cp.getCertificates();
        
        X509Certificate x509 = null;
        
        for(Iterator<? extends Certificate> i = certChain.iterator(); i.hasNext();){
            X509Certificate c = (X509Certificate) i.next();
            // getBasicConstraints returns -1 for a certificate that is not a CA, so the first
            // non-CA certificate in the path is taken; if all are CAs, the method returns null.
            if (c.getBasicConstraints() == -1) {
                x509 = c;
                break;
            }
        }
        
        return x509;
    }

    /**
     * Obtem o commonName do certificado
     * @param certificado
     * @return o commonName do certificado
     */
    public static String getCommonName(X509Certificate certificado) {
        X500Principal p = certificado.getSubjectX500Principal();
        // Rebuilds the subject from its RFC 2253 text as a Bouncy Castle X500Name so that
        // attributes can be looked up by type.
        X500Name x500Name = new X500Name(p.getName());
        // Only the first CN counts; with no CN the empty array makes [0] throw
        // ArrayIndexOutOfBoundsException.
        RDN cn = x500Name.getRDNs(BCStyle.CN)[0];
        return IETFUtils.valueToString(cn.getFirst().getValue());
    }
    
    /**
     * Retorna o email do certificado
     * @param certificado
     * @return o e-mail
     * @throws CertificateParsingException
     */
    public static String getEmail(X509Certificate certificado) throws CertificateParsingException {
        X500Principal p = certificado.getSubjectX500Principal();
        X500Name x500Name = new X500Name(p.getName());
        RDN cn = null;
        String email = null;
        
        try{
            //Tenta recuperar o email do campo E do X500
            cn = x500Name.getRDNs(BCStyle.E)[0];
            email = IETFUtils.valueToString(cn.getFirst().getValue());
        }catch (Exception e) {
            //Caso não consiga, nos itens Alternativos
            Collection c = certificado.getSubjectAlternativeNames();
            //Caso não encontre nele algum email será null o retorno
            if (c == null) {
                return null;
            }
            for (Iterator i = c.iterator(); i.hasNext();) {
                List l = (List) i.next();
                // Each alternative-name entry is a two-element list of type and value; index 1 is
                // the value, a String for text name types and a byte[] for other-names.
                Object o = l.get(1);
                // The first String-valued entry is returned whatever its name type, so a DNS name
                // or URI listed before the email would be chosen.
                if (o instanceof String) {
                    email = (String) o;
                    break;
                }
            }
        }
        
        return email;
    }

    public static String getAuthorityKeyIdentifier(X509Certificate certificado) {
        String result = null; 
        // getExtensionValue returns the extension wrapped in a DER OCTET STRING, not the bare
        // inner value.
        byte[] akibArr = certificado.getExtensionValue(X509Extension.authorityKeyIdentifier.getId());
        if (akibArr != null && akibArr.length > 0) {
                        DEROctetString octets = new DEROctetString(akibArr);
                        AuthorityKeyIdentifierStructure authorityKeyIStructure = null;
            try {
                // AuthorityKeyIdentifierStructure takes the wrapped extension encoding and unwraps
                // it itself; on IOException the structure stays null and the method returns null.
                authorityKeyIStructure = new AuthorityKeyIdentifierStructure(octets.getOctets());
            }
                        catch (IOException e) {
                            LOGGER.warning(e.getMessage());
                            e.printStackTrace();
            }
            if (authorityKeyIStructure != null) {
                            DEROctetString authorityKeyIValue = new DEROctetString(authorityKeyIStructure.getKeyIdentifier());
    System.out.println(authorityKeyIValue.toString());
                            // DEROctetString.toString yields "#" plus lowercase hex, so
                            // substring(1) keeps only the hex; key-id bytes 0x0A 0xFF give "#0aff"
                            // and then "0aff".
                            result = authorityKeyIValue.toString().substring(1);
            }
        }
        return result;
    }
    
    public static String getAuthorityKeyIdentifier2(X509Certificate certificado){
        SubjectPublicKeyInfo apki = null;
	try {
	    // getEncoded of a public key is its SubjectPublicKeyInfo DER, which is why it parses as
	    // that sequence; the identifier is built from the certificate's own key, not read from its
	    // extension.
	    apki = new SubjectPublicKeyInfo((ASN1Sequence)new ASN1InputStream(new ByteArrayInputStream(certificado.getPublicKey().getEncoded())).readObject());
            AuthorityKeyIdentifier aki = new AuthorityKeyIdentifier(apki);
            System.out.println (Base64.encodeBase64String(aki.getEncoded()));
            // Returns base64 of the identifier's DER encoding; any exception gives "" instead.
            return Base64.encodeBase64String(aki.getEncoded());
            
	} catch (Exception e) {
            e.printStackTrace();
	}
        return "";
    }
    
    public static List<String> getCrlPontosDistribuicao(X509Certificate cert)
            throws CertificateParsingException, IOException {
        byte[] crldpExt = cert.getExtensionValue(X509Extension.cRLDistributionPoints.getId());
        // An absent extension yields a new empty list, never null.
        if (crldpExt == null) {
            List<String> emptyList = new ArrayList<String>();
            return emptyList;
        }
        ASN1InputStream oAsnInStream = new ASN1InputStream(
                new ByteArrayInputStream(crldpExt));
        ASN1Primitive derObjCrlDP = oAsnInStream.readObject();
        DEROctetString dosCrlDP = (DEROctetString) derObjCrlDP;
        // The first read unwraps the extension's OCTET STRING; the second read parses its contents
        // as the CRLDistPoint sequence.
        byte[] crldpExtOctets = dosCrlDP.getOctets();
        ASN1InputStream oAsnInStream2 = new ASN1InputStream(
                new ByteArrayInputStream(crldpExtOctets));
        ASN1Primitive derObj2 = oAsnInStream2 .readObject();
        CRLDistPoint distPoint = CRLDistPoint.getInstance(derObj2);
        List<String> crlUrls = new ArrayList<String>();
        for (DistributionPoint dp : distPoint.getDistributionPoints()) {
            DistributionPointName dpn = dp.getDistributionPoint();
            // Look for URIs in fullName
            if (dpn != null) {
                // Only full-name distribution points count; relative names are skipped, and among
                // general names only URIs are kept, in order and with duplicates.
                if (dpn.getType() == DistributionPointName.FULL_NAME) {
                    GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();
                    // Look for an URI
                    for (int j = 0; j < genNames.length; j++) {
                        if (genNames[j].getTagNo() == GeneralName.uniformResourceIdentifier) {
                            String url = DERIA5String.getInstance(genNames[j].getName()).getString();
                            crlUrls.add(url);
                        }
                    }
                }
            }
        }
        return crlUrls;
    }
    
    public static Collection<? extends Certificate> getCertificadosP7b(InputStream inputStream) throws CertificateException, NoSuchProviderException {
        // Reads every certificate in the stream, which also covers PKCS#7 bundles; the caller owns
        // and must close the stream.
        CertificateFactory cf = CertificateFactory.getInstance("X509", "BC");
        return cf.generateCertificates(inputStream);
    }
    
    public static X509Certificate getCertificadoP7B(InputStream inputStream) throws CertificateException, NoSuchProviderException {
        
        // Re-registers the provider if it was removed after class load, so the "BC" lookup below
        // does not throw NoSuchProviderException.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
        return  (X509Certificate) cf.generateCertificate(inputStream);
    }

    public static Collection<? extends Certificate> getCertificadosP7b(String p7bPath) throws CertificateException, NoSuchProviderException, FileNotFoundException, IOException{
        CertificateFactory cf = CertificateFactory.getInstance("X509", "BC");
        InputStream is = null;
        Collection<? extends Certificate> certs = null;
        try{
            is = new FileInputStream(p7bPath);
            certs = cf.generateCertificates(is);
        } catch (FileNotFoundException e){
            // The missing-file error is logged and then rethrown unchanged.
            LOGGER.severe("Arquivo ou diretorio nao encontrado: " + p7bPath);
            throw e;
        }
        finally {
            try {
                if (is !=null){
                    is.close();
                }
            } catch (IOException e){
                LOGGER.severe("Erro ao fechar o arquivo: " + p7bPath);
                // An exception thrown here in finally replaces any exception already propagating
                // from the try block.
                throw e;
            }
        }
        return certs;
    }
    
    /**
    * Busca valor de atributo no subject
    * 
    * @param Subject
    *            - Subject do certificado
    * @param field
    *            - Campo para ser buscado
    * @return Valor do campo passado no parametro
    */
    public final static String getField(String Subject, String field) {

           String sRet = "";
           // The split needs exactly comma-plus-space separators; getACEmissora adds the space so
           // issuer names fit.
           String[] blocks = Subject.split(", ");
           for (int i = 0; i < blocks.length; i++) {
                  // The key is the text before the first "=", trimmed, and is compared exactly and
                  // case-sensitively; the first matching block wins.
                  String fieldValue = blocks[i].split("=")[0].trim();
                  if (!fieldValue.equals(field))
                         continue;

                  String[] blocksSplited = blocks[i].split("=");
                  
                  if (blocksSplited.length >= 2) {
                         // Only the text between the first and second "=" is kept; for "CN=Foo,
                         // OU=Bar" with field "OU" the result is "Bar".
                         sRet = blocks[i].split("=")[1];
                  } else {
                         // A matching key with nothing after "=" gives the literal "Sem valor"; an
                         // absent key leaves the initial "".
                         sRet = "Sem valor";
                  }
                  // Escapes double quotes with a backslash, so a value a"b is returned as a\"b.
                  sRet = sRet.replace("\"", "\\\"");
                  break;
           }
           return sRet;
    }

    /**
    * Busca valor de atributo no subject da OU em sequência fornecida
    * 
    * @param Subject
    *            - Subject do certificado
    * @param field
    *            - Campo para ser buscado
    * @param seq
    *            - Número da sequência que a OU aparece
    * @return Valor do campo passado no parametro
    */
    public final static String getFieldOU(String Subject, String field, int seq) {
           String sRet = "";
           String[] blocks = Subject.split(", ");
           List<String> blocksOU = new ArrayList<String>();

           for (String s : blocks) {
                  // Keeps, in order, each block whose key starts with "OU", so seq is a zero-based
                  // index into those blocks only.
                  if (s != null && s.length() > 0 && s.startsWith("OU")) {
                         blocksOU.add(s);
                  }
           }

           // A seq outside the found OU count makes List.get throw IndexOutOfBoundsException; for
           // "OU=A, OU=B" seq 1 gives "B".
           String[] blocksSplited = blocksOU.get(seq).split("=");
           if (blocksSplited.length >= 2) {
                  sRet = blocksOU.get(seq).split("=")[1];
           } else {
                  sRet = "Sem valor";
           }
           sRet = sRet.replace("\"", "\\\"");
           return sRet;
    }

    /**
    * Obtem o CPF do certificado
    * 
    * @param certificado
    * @return
    * @throws CertificateParsingException
    * @throws IOException
    */
    public final static String getCpf(X509Certificate certificado) throws CertificateParsingException, IOException {

           Collection col = certificado.getSubjectAlternativeNames();
           String cpf = "";

           // Caso não encontre nele algum cpf sera vazio o retorno
           if (col != null) {

                  for (Iterator iterator = col.iterator(); iterator.hasNext();) {
                         List l = (List) iterator.next();
                         Object o = l.get(1);

                         // Only byte[] values are other-names; they are DER-parsed by OtherNameICP
                         // to get their type OID and re-encoded content.
                         if (o instanceof byte[]) {
                                OtherNameICP oICP = new OtherNameICP((byte[]) o);

                                // The OID is compared as a dotted string; the loop does not break,
                                // so if several entries match, the last one wins.
                                if (oICP.getOid().equals("2.16.76.1.3.1")){
                                String encoded = oICP.getEncodedString();
                                // Takes the 11 characters from index 12 to 22 of the re-encoded
                                // string; a string shorter than 23 characters throws
                                // StringIndexOutOfBoundsException.
                                cpf = encoded.substring(12, 23);
                                }
                         }

                  }
           }

           return cpf;
    }

    public final static String getTituloEleitor(X509Certificate certificado) throws CertificateParsingException, IOException {

           Collection col = certificado.getSubjectAlternativeNames();
           String campo = "";

           // Caso não encontre nele algum titulo de eleitor sera vazio o retorno
           if (col != null) {

                  for (Iterator iterator = col.iterator(); iterator.hasNext();) {
                         List l = (List) iterator.next();
                         Object o = l.get(1);

                         if (o instanceof byte[]) {
                                OtherNameICP oICP = new OtherNameICP((byte[]) o);

                                // Same selection as getCpf with a different OID; the last matching
                                // entry wins.
                                if (oICP.getOid().equals("2.16.76.1.3.5")) {
                                    String encoded = oICP.getEncodedString();
                                    // Drops the 4 characters of tag and length bytes, as the CNPJ
                                    // extractor does.
                                    campo = encoded.substring(4);
                                }
                         }

                  }
           }

           return campo;
    }

    
    /**
    * Obtem o CNPJ do certificado digital
    * 
    * @param certificado
    * @return
    * @throws CertificateParsingException
    * @throws IOException
    */
    public final static String getCnpj(X509Certificate certificado) throws CertificateParsingException, IOException {
           Collection col = certificado.getSubjectAlternativeNames();
           String cnpj = "";

           // Caso não encontre nele algum cnpj sera vazio o retorno
           if (col != null) {
                  for (Iterator iterator = col.iterator(); iterator.hasNext();) {
                         List l = (List) iterator.next();
                         Object o = l.get(1);
                         if (o instanceof byte[]) {
                                OtherNameICP oICP = new OtherNameICP((byte[]) o);
                                // Matching entries keep everything after the first four characters
                                // of the re-encoded content; the last match wins.
                                if (oICP.getOid().equals("2.16.76.1.3.3")){
                                String encoded = oICP.getEncodedString();
                                cnpj = encoded.substring(4);
                                }
                         }
                  }
           }
           return cnpj;
    }
    
    public static String getDiretiva(X509Certificate certificate) throws IOException {
        String policies = X509Extension.certificatePolicies.getId();
        byte[] bytes = certificate.getExtensionValue(policies);
        if (bytes != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ASN1InputStream diretivaInputStream = new ASN1InputStream(bais);
            // As with the CRL extension, the outer OCTET STRING is unwrapped first, then its
            // contents are read as the policies sequence.
            bais = new ByteArrayInputStream(((ASN1OctetString) diretivaInputStream.readObject()).getOctets());
            diretivaInputStream = new ASN1InputStream(bais);
            ASN1Sequence asn1 = (ASN1Sequence) diretivaInputStream.readObject();
        	Enumeration<ASN1Sequence> enumeration = asn1.getObjects();
            // Only the first policy's OID is returned; later policies are ignored, and an empty
            // sequence or an absent extension gives null.
            if (enumeration.hasMoreElements()) {
                ASN1Sequence seq = enumeration.nextElement();
                return ((DERObjectIdentifier) seq.getObjectAt(0)).getId();
            }
        }
        return null;
    }
    
    public static String getACEmissora(X509Certificate certificate){
        String emissor = certificate.getIssuerX500Principal().getName();        
        // getName uses "," with no space between attributes, so a space is added to fit getField's
        // split; "CN=AC X,O=Y" becomes "CN=AC X, O=Y" and yields "AC X".
        emissor = emissor.replaceAll(",", ", ");
        return CertificadoUtil.getField(emissor, "CN").trim();
    }
    
    public static Date getValidade(X509Certificate certificate){
        return certificate.getNotAfter();
    }

    public static Date getEmissao(X509Certificate certificate){
        return certificate.getNotBefore();
    }

    
    public static List<X509Certificate> toX509Certificate(Collection<? extends Certificate> certificados){
       // A null collection gives null rather than an empty list.
       if (certificados == null){
           return null;
       }
       List<X509Certificate> l = new ArrayList<X509Certificate>(certificados.size());
       for (Certificate c : certificados){
           // Keeps the input order; an element that is not an X509Certificate throws
           // ClassCastException.
           l.add((X509Certificate) c);
       }
       return l;
    }
    
    public static CertificadoBean readFromCert(X509Certificate cert) throws Exception {

		// Each extractor reads the certificate independently; any exception propagates and no bean
		// is built.
		String cpf = getCpf(cert);
		String emissor = getACEmissora(cert);
		String nome = CertificadoUtil.getCommonName(cert);
		// Formats in the JVM's default time zone, so the same certificate can give different
		// strings on differently configured hosts.
		String validade = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(CertificadoUtil.getValidade(cert));
		String emissao = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(CertificadoUtil.getEmissao(cert));
		// May be null when neither the subject nor any alternative name gives a String value.
		String email = getEmail(cert);
        String cnpj = CertificadoUtil.getCnpj(cert);
        
        // Encodes only the public key (its SubjectPublicKeyInfo DER), not the whole certificate.
        String certificadoBase64 = org.bouncycastle.util.encoders.Base64.toBase64String(cert.getPublicKey().getEncoded());
        
        String tituloEleitor = CertificadoUtil.getTituloEleitor(cert);
        CertificadoUtil.getAuthorityKeyIdentifier2(cert);
        String oab = "";
        
        CertificadoBean certificado = new CertificadoBean(emissor, nome, cpf, cnpj, oab, validade, emissao, email, certificadoBase64);
        certificado.setTituloEleitor(tituloEleitor);
        
		return certificado;
	}

}
