package com.quarenia.asf.websigner64.bl.util.iface.easycert;

public interface EasycertIface {

	/**
	 * Devuelve un listado de providers
	 * @param providers
	 * @return
	 * @throws Throwable
	 */
	public String[] getProviders( String providers ) throws Throwable;
	
	/**
	 * Devuelve los providers con sus propiedades de KeyPairGenerator y KeyStore
	 * @param providers
	 * @return
	 * @throws Throwable
	 */
	public String[] getProvidersWithPropertiesKeyPairGeneratorAndKeyStore( String providers ) throws Throwable;
	
	/**
	 * Genera un P10
	 * @return
	 * @throws Throwable
	 */
	public String generateP10(String param1, String param2, String param3, String param4, String param5, String param6, String[] param7, String param8, String param9, String param10, String param11, String param12, boolean param13 ) throws Throwable;
	
	
	/**
	 * Genera un P10
	 * @return
	 * @throws Throwable
	 */
	public String generateP10(String param1, String param2, String param3, String param4, String param5, String param6, String[] param7, String password) throws Throwable;
	
	/**
	 * Genera un P12
	 * @return
	 * @throws Throwable
	 */
	public String generateP12( String param1, String param2, String param3, String param4, String param5, String param6, String param7, String param8, String param9, String param10, String param11, String param12, boolean param13 ) throws Throwable;

	/**
	 * Overloads differ only in how many positional strings they take and where the boolean sits,
	 * so swapping two string arguments still compiles.
	 */
	public String generateP12( String param1, String param2, String param3, String param4, String param5, String param6, String param7, String param8, String param9, boolean param10 ) throws Throwable;
	
	/**
	 * Genera un P12
	 * @throws Throwable
	 */
	public String generateP12( String param1, String param2, String param3, String param4, String param5 ) throws Throwable;
	
	/**
	 * Every method declares Throwable, so callers must handle any failure from the implementation,
	 * errors included.
	 */
	public String getPasswords( String param1 ) throws Throwable;

	public boolean isToken( String param1 ) throws Throwable;

	public String decryptRSA(String privateKey, String data) throws Throwable;
	
	public String encryptRSA(String privateKey, String data) throws Throwable;
}
