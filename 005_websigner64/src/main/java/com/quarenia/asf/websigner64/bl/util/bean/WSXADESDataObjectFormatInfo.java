/*
 * Keeps the four fields of a XAdES DataObjectFormat element (MIME type, object identifier,
 * encoding and description) and converts between them and an XML fragment. One constructor parses
 * a fragment and reads the first matching element of each kind. Another builds the fragment from
 * fields it is given. The fragment is cached in formatString. Every field setter clears that
 * cache, and getDataObjectFormatString rebuilds it on the next call, so after any setter the
 * returned text matches the current fields.
 */
package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLUtil;

public class WSXADESDataObjectFormatInfo
{
	
	//logs
	private static Log log = UtilLogs.getLog( WSXADESDataObjectFormatInfo.class );

	private  String   mimeType;
	private  String   objectIdentifier;
	private  String   description;
	private  String   encoding;
	/**
	 * Cached XML fragment; null or empty means getDataObjectFormatString must rebuild it from the
	 * fields.
	 */
	private  String   formatString;

	public WSXADESDataObjectFormatInfo ( )
	{
		this.mimeType			= null;
		this.objectIdentifier	= null;
		this.description		= null;
		this.encoding			= null;
		this.formatString		= null;
	}

	/**
	 * Parser, encoding and I/O failures are printed and swallowed, which leaves the fields null
	 * while formatString still keeps the caller's text. A null argument throws
	 * NullPointerException from getBytes, and none of the catches handles it;
	 * WSXADESSignInfo.setDataObjectFormat filters out null and empty input before calling.
	 */
	public WSXADESDataObjectFormatInfo( String formatString )
	{
	    try {
		DocumentBuilder db = XMLUtil.getDOMParser();
		Hashtable<String, String> namespaces = new Hashtable<String, String>();
			// Maps the xades prefix to the namespace XMLUtil supplies, and that map is handed to
			// setNamespaces together with the UTF-8 bytes of the fragment before parsing.
			namespaces.put("xades",  XMLUtil.getXAdESEtsiNamespace(10L));
		byte[] xmlfinal = XMLUtil.setNamespaces(formatString.getBytes("UTF-8"), namespaces,"UTF-8");


	    //Obtengo del XML que recibo los campos del DataObjectFormat
			Document documento = XMLUtil.doInputSourceParse(db, new ByteArrayInputStream(xmlfinal), "UTF-8");
			// Lookup is by the prefixed tag name, so elements written under another prefix are not
			// found. When a tag occurs several times only the first one is read, and a missing tag
			// leaves its field null.
			NodeList mimeTypeNodeList = documento.getElementsByTagName("xades:MimeType");
			NodeList objectIdentifierNodeList = documento.getElementsByTagName("xades:ObjectIdentifier");
			NodeList encodingNodeList = documento.getElementsByTagName("xades:Encoding");
			NodeList descriptionNodeList = documento.getElementsByTagName("xades:Description");

			
			if (mimeTypeNodeList!=null && mimeTypeNodeList.getLength()>0 && mimeTypeNodeList.item(0)!=null) {
				mimeType = mimeTypeNodeList.item(0).getTextContent();}
			
			if (objectIdentifierNodeList!=null && objectIdentifierNodeList.getLength()>0 && objectIdentifierNodeList.item(0)!=null) {
				objectIdentifier = objectIdentifierNodeList.item(0).getTextContent();}
			
			if (encodingNodeList!=null && encodingNodeList.getLength()>0 && encodingNodeList.item(0)!=null) {
				encoding = encodingNodeList.item(0).getTextContent();}
			
			if (descriptionNodeList!=null && descriptionNodeList.getLength()>0 && descriptionNodeList.item(0)!=null) {
				description = descriptionNodeList.item(0).getTextContent();}


		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		
		
	    

		// Stored even when parsing failed, so getDataObjectFormatString returns the input text
		// unchanged until a setter clears it.
		this.formatString		= formatString;
	
	}
	

	/**
	 * Builds the fragment straight away from the given fields; null or empty fields are left out
	 * of it.
	 */
	public WSXADESDataObjectFormatInfo( String mimeType, String objectIdentifier,
							String description, String encoding )
	{
		this.mimeType			= mimeType;
		this.objectIdentifier	= objectIdentifier;
		this.description		= description;
		this.encoding			= encoding;
		this.formatString		= buildFormatXml();
	}

	/**
	 * An empty cached string is treated like null and rebuilt, so the result is never empty. With
	 * all fields null it is just the opening and closing DataObjectFormat tags.
	 */
	public String getDataObjectFormatString( )
	{
		if( formatString == null || "".equals( formatString ) )
			formatString = buildFormatXml();
		return formatString;
	}

	public WSXADESDataObjectFormatInfo getDataObjectFormat( )
	{
		return this;
	}

	public String getDataObjectFormatMimeType( ) {
		return mimeType;}

	/**
	 * Each setter clears the cached fragment so that the next getDataObjectFormatString call
	 * reflects the new value.
	 */
	public void setDataObjectFormatMimeType( String mimeType ){
		this.mimeType = mimeType;
		this.formatString = null;}

	public String getDataObjectFormatOID( ) {
		return objectIdentifier;}

	public void setDataObjectFormatOID( String objectIdentifier ) {
		this.objectIdentifier = objectIdentifier;
		this.formatString = null;}

	public String getDataObjectFormatDescription( ) {
		return description;}
	
	public void setDataObjectFormatDescription( String description ) {
		this.description = description;
		this.formatString = null;}

	public String getDataObjectFormatEncoding( ) {
		return encoding;}

	public void setDataObjectFormatEncoding( String encoding ) {
		this.encoding = encoding;
		this.formatString = null;}

	/**
	 * Child elements come in the order MimeType, ObjectIdentifier, Encoding, Description, and
	 * ObjectReference is the fixed literal REFERENCEID. For example, mimeType "text/xml" with the
	 * other fields null yields the opening tag, then a newline and
	 * <xades:MimeType>text/xml</xades:MimeType>, then a newline, the closing tag and a trailing
	 * newline.
	 */
	private String buildFormatXml( )
	{
		String xml = "<xades:DataObjectFormat ObjectReference=\"REFERENCEID\">";
		if( mimeType != null && ! "".equals( mimeType ) )
			xml += "\n<xades:MimeType>" + escapeXml( mimeType ) + "</xades:MimeType>";
		if( objectIdentifier != null && ! "".equals( objectIdentifier ) )
			xml += "\n<xades:ObjectIdentifier>" + escapeXml( objectIdentifier ) + "</xades:ObjectIdentifier>";
		if( encoding != null && ! "".equals( encoding ) )
			xml += "\n<xades:Encoding>" + escapeXml( encoding ) + "</xades:Encoding>";
		if( description != null && ! "".equals( description ) )
			xml += "\n<xades:Description>" + escapeXml( description ) + "</xades:Description>";
		xml += "\n</xades:DataObjectFormat>";
		return xml += "\n";
	}

	/**
	 * The ampersand is replaced first so that the ampersands in entities added by the later
	 * replacements are not escaped again: "a<b&c" becomes "a&lt;b&amp;c". s must be non-null, and
	 * each caller checks this before calling.
	 */
	private static String escapeXml( String s )
	{
		return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
	}

	/**
	 * Runs the same parse as the string constructor on an existing instance, but overwrites only
	 * the fields whose element is found and leaves formatString untouched.
	 */
	private void parseFormatXml( String xml )
	{
	   
	    try {
			DocumentBuilder db = XMLUtil.getDOMParser();
			Hashtable<String, String> namespaces = new Hashtable<String, String>();
				namespaces.put("xades",  XMLUtil.getXAdESEtsiNamespace(10L));
			byte[] xmlfinal = XMLUtil.setNamespaces(xml.getBytes("UTF-8"), namespaces,"UTF-8");

		    //Obtengo del XML que recibo los campos del DataObjectFormat
				Document documento = XMLUtil.doInputSourceParse(db, new ByteArrayInputStream(xmlfinal), "UTF-8");
				NodeList mimeTypeNodeList = documento.getElementsByTagName("xades:MimeType");
				NodeList objectIdentifierNodeList = documento.getElementsByTagName("xades:ObjectIdentifier");
				NodeList encodingNodeList = documento.getElementsByTagName("xades:Encoding");
				NodeList descriptionNodeList = documento.getElementsByTagName("xades:Description");

				
				if (mimeTypeNodeList!=null && mimeTypeNodeList.getLength()>0 && mimeTypeNodeList.item(0)!=null) {
					mimeType = mimeTypeNodeList.item(0).getTextContent();}
				
				if (objectIdentifierNodeList!=null && objectIdentifierNodeList.getLength()>0 && objectIdentifierNodeList.item(0)!=null) {
					objectIdentifier = objectIdentifierNodeList.item(0).getTextContent();}
				
				if (encodingNodeList!=null && encodingNodeList.getLength()>0 && encodingNodeList.item(0)!=null) {
					encoding = encodingNodeList.item(0).getTextContent();}
				
				if (descriptionNodeList!=null && descriptionNodeList.getLength()>0 && descriptionNodeList.item(0)!=null) {
					description = descriptionNodeList.item(0).getTextContent();}

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

	   
	    

	}


	/**
	 * Writes each field through its getter at trace level 20. The last line concatenates the
	 * object itself, so it logs its toString form.
	 */
	public void print(){
		log.writeTrace(20, "\tWSXADESDataObjectFormatInfo parameters");
		log.writeTrace(20, "\tgetDataObjectFormatMimeType: " + this.getDataObjectFormatMimeType());
		log.writeTrace(20, "\tgetDataObjectFormatOID: " + this.getDataObjectFormatOID());
		log.writeTrace(20, "\tgetDataObjectFormatDescription: " + this.getDataObjectFormatDescription());
		log.writeTrace(20, "\tgetDataObjectFormatEncoding: " + this.getDataObjectFormatEncoding());
		log.writeTrace(20, "\tgetDataObjectFormat: " + this.getDataObjectFormat());

	}
}
