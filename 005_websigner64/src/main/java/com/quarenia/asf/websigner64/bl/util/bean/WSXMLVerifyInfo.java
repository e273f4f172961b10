/*
 * Holds the verification settings for XML signatures. It reuses the base verification settings,
 * sets the XML type code at construction, and logs its own header line before the base print
 * output.
 */
package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

public class WSXMLVerifyInfo extends WSVerifyInfo 
{
	private static Log log = UtilLogs.getLog(WSXMLVerifyInfo.class);
	
	private static final long	serialVersion = 1L;
	
	public WSXMLVerifyInfo()
	{
		super();
		// type code for XML signatures
		setTipo(Integer.parseInt("2"));
	}
	
	@Override
	public void print()
	{
		log.writeTrace(20,"\tWSXMLVerifyInfo parameters");
		super.print();
	}
}
