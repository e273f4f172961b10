/*
 * Holds the settings for an XML signature request on top of the base signing settings: the element
 * to sign, a parent element, an override URI and a flag to skip the XPath transform. The
 * constructor fixes the type code and resets these fields. ckeckParameters runs the base checks,
 * then rejects a parent element unless the signature is enveloped. print logs a header, then the
 * base settings, then these four fields at trace level 20.
 */
package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

public class WSXMLSignInfo extends WSSignInfo 
{
	private static Log log = UtilLogs.getLog(WSXMLSignInfo.class);
	
	private static final long	serialVersion = 1L;
	
	private String elementToSign = null;
	private String parentElement = null;
	private String overrideUri = null;
	private boolean avoidXPathTransform = false;

	public WSXMLSignInfo()
	{
		super();
		// type code for XML signatures
		setTipo(Integer.parseInt("2"));
		this.elementToSign = null;
		this.parentElement = null;
		this.overrideUri = null;
		this.avoidXPathTransform = false;
	}
	/**
	 * @return the avoidXPathTransform
	 */
	public boolean getAvoidXPathTransform() 
	{
		return avoidXPathTransform;
	}	
	/**
	 * @param avoidXPathTransform the avoidXPathTransform to set
	 */
	public void setAvoidXPathTransform(boolean avoidXPathTransform) 
	{
		this.avoidXPathTransform = avoidXPathTransform;
	}
	
	public String getElementToSign() 
	{
		return elementToSign;
	}
	public void setElementToSign(String elementToSign) 
	{
		this.elementToSign = elementToSign;
	}

	public String getParentElement() 
	{
		return parentElement;
	}
	public void setParentElement(String parentElement) 
	{
		this.parentElement = parentElement;
	}
	
	public String getOverrideUri()
	{
		return overrideUri;
	}
	public void setOverrideUri(String overrideUri) 
	{
		this.overrideUri = overrideUri;
	}
	
	@Override
	public void ckeckParameters() throws Exception,Throwable
	{
		// The base checks run first, so their exceptions surface before the parent-element rule is
		// applied.
		super.ckeckParameters();
		
		// An absent or empty parent element needs no further check, so only the base checks apply.
		if(this.getParentElement() == null || "".equals(this.getParentElement())){
			return;
		}
		// With a parent element set, only enveloped signatures pass. For example, detached=false
		// with enveloped=false fails here, and detached=true with enveloped=false fails below. Any
		// case with enveloped=true returns normally.
		if(!this.isDetached() && !this.isEnveloped()){
			log.writeTrace(10,"Se ha especificado un XPATH, en firma attached enveloping.");
			throw new Exception("Se ha especificado un XPATH, en firma attached enveloping.");
		}
		if(this.isDetached() && !this.isEnveloped()){
			log.writeTrace(10,"Se ha especificado un XPATH, en firma detached externa.");
			throw new Exception("Se ha especificado un XPATH, en firma detached externa.");
		}
	}

	@Override
	public void print()
	{
		log.writeTrace(20,"\tWSXMLSignInfo parameters");
		super.print();
		log.writeTrace(20,"\tgetElementToSign: " + this.getElementToSign());
		log.writeTrace(20,"\tgetParentElement: " + this.getParentElement());
		log.writeTrace(20,"\tgetOverrideUri: " + this.getOverrideUri());
		log.writeTrace(20,"\tgetAvoidXPathTransform: " + this.getAvoidXPathTransform());
	}
}
