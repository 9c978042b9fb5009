package br.com.selranix.certisignon.test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.ContentInfo;

/**
 * Reads an ICP-Brasil otherName entry as a ContentInfo, so the type OID and the tagged value map
 * onto contentType and content.
 */
public class OtherNameICP {
    
    // The type identifier of the encoded structure.
    private String oid;
    
    /**
     * The DER bytes of the tagged content, including tag and length bytes, turned into a String;
     * callers strip those leading characters by fixed offsets.
     */
    private String encodedString;
    
    
    
    
    /**
     * Reads an ASN.1 encoded ContentInfo object .
     *
     * @throws IOException
     */ 
    private static ContentInfo readContentInfo(InputStream otherName) throws IOException 
     {
        ASN1InputStream in = new ASN1InputStream(otherName);
        ASN1Primitive obj = in.readObject();
        if (obj instanceof ASN1TaggedObject) {
            // Desde o Java 9 o otherName vem como [0] IMPLICIT { OID, [0] EXPLICIT valor }
            ASN1Sequence seq = ASN1Sequence.getInstance((ASN1TaggedObject) obj, false);
            return new ContentInfo(ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0)), seq.getObjectAt(1));
        }
        return ContentInfo.getInstance(obj);
    }
    
    public String getOid(){
        return this.oid;
    }
    
    public String getEncodedString(){
        return this.encodedString;
    }
    
    /**
    * Parses an encoded byte array.
    *
    * @param otherName
    *          the encoded byte array.
    */
    public OtherNameICP(byte[] otherName) throws IOException{
        decode(readContentInfo(new ByteArrayInputStream(otherName)));
    }
    
     /**
     * Decodes a given ContentInfo object and its underlying object to extract
     * useful information.
     *
     * @param contentInfo
     *            the ContentInfo object to be decoded
     */
    private void decode(ContentInfo contentInfo) throws IOException {
        // Store type of encapsulated content
        oid = contentInfo.getContentType().getId();

        // Get the encapsulated content
        DERTaggedObject content = (DERTaggedObject) contentInfo.getContent();
        
        
        //Store bytes of content into a string to decode from there
        
         ByteArrayOutputStream bout = new ByteArrayOutputStream();

         DEROutputStream out = new DEROutputStream(bout);
         out.writeObject(content);

       // Return the output stream as a String
       this.encodedString = bout.toString();
        
    }
}
