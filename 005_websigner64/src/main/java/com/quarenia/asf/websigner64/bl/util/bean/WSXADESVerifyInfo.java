/*
 * Verification request bean that adds to WSVerifyInfo only a default type code of 5 and a trace
 * header in print. The string constructor throws NumberFormatException for a null or non-numeric
 * code.
 */
package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

public class WSXADESVerifyInfo extends WSVerifyInfo {
	
	//logs
	private static Log log = UtilLogs.getLog( WSXADESVerifyInfo.class );

	private static final long serialVersionUID = 1L;

	public WSXADESVerifyInfo ( )
	{
		setTipo(new Integer ("5"));
	}
	
	public WSXADESVerifyInfo ( String Tipo )
	{
		setTipo(new Integer (Tipo));
	}

	@Override
	public void print(){
		log.writeTrace(20, "\tWSXADESVerifyInfo parameters");
		super.print();
	}
}
