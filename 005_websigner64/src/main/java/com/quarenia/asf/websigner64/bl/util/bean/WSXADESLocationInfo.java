/*
 * Holder for the four location strings (city, state or province, postal code and country name)
 * that WSXADESSignInfo keeps as its location. Every field starts null, and the setters store
 * values without checks.
 */
package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

public class WSXADESLocationInfo
{
	
	//logs
	private static Log log = UtilLogs.getLog( WSXADESLocationInfo.class );

	private  String   city;
	private  String   stateOrProvince;
	private  String   postalCode;
	private  String   countryName;

	public WSXADESLocationInfo ( )
	{
		this.city				= null;
		this.stateOrProvince	= null;
		this.postalCode			= null;
		this.countryName		= null;
	}

	public String getCity( ) {
		return city;}

	public void setCity( String city ) {
		this.city = city;}

	public String getStateOrProvince( ) {
		return stateOrProvince;}

	public void setStateOrProvince( String stateOrProvince ) {
		this.stateOrProvince = stateOrProvince;}

	public String getPostalCode( ) {
		return postalCode;}

	public void setPostalCode( String postalCode ) {
		this.postalCode = postalCode;}

	public String getCountryName( ) {
		return countryName;}

	public void setCountryName( String countryName ) {
		this.countryName = countryName;}
	
	/**
	 * Logs one trace line per field at level 20. Unset fields print as "null" because string
	 * concatenation renders null that way.
	 */
	public void print(){
		log.writeTrace(20, "\tWSXADESLocationInfo parameters");
		log.writeTrace(20, "\tgetCity: " + this.getCity());
		log.writeTrace(20, "\tgetStateOrProvince: " + this.getStateOrProvince());
		log.writeTrace(20, "\tgetPostalCode: " + this.getPostalCode());
		log.writeTrace(20, "\tgetCountryName: " + this.getCountryName());

	}
}
