/*
 * Carries the options for a XAdES signature request on top of the inherited WSSignInfo fields: the
 * element to sign and its parent element, an override URI, roles, policy, commitment type,
 * location and data object format. Policy values can be set one at a time through delegating
 * accessors. These create the WSXADESPolicyInfo on the first write and return null on read while
 * none exists. The data object format is accepted either as an XML fragment, which is parsed into
 * WSXADESDataObjectFormatInfo, or as that object, and it is read back as XML. ckeckParameters adds
 * a rule on where a parent element is allowed after the inherited checks, and print logs the whole
 * tree.
 */
package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import java.util.StringTokenizer;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Decoder;

public class WSXADESSignInfo extends WSSignInfo {
	
	//logs
	private static Log log = UtilLogs.getLog( WSXADESSignInfo.class );

	/**
	 * Dotted identifier strings, named by hash algorithm, in the form stored through
	 * setPrecalculatedPolicyHashAlgorithm.
	 */
	public final static String SHA1_precalculatedPolicyHashAlgorithm    = "1.3.14.3.2.26";
    public final static String SHA256_precalculatedPolicyHashAlgorithm  = "2.16.840.1.101.3.4.2.1";
    public final static String SHA512_precalculatedPolicyHashAlgorithm  = "2.16.840.1.101.3.4.2.3";
  	public final static String MD2_precalculatedPolicyHashAlgorithm     = "1.2.840.113549.2.2";
  	public final static String MD5_precalculatedPolicyHashAlgorithm     = "1.2.840.113549.2.5";

	/**
	 * String codes named for how much of the certificate path to attach.
	 */
	public final static String NOT_INCLUDE_CERTS_attachedCertPathLength = "0";
	public final static String INCLUDE_SIGNING_CERT_attachedCertPathLength = "1";
	public final static String INCLUDE_FULL_PATH_attachedCertPathLength = "2";

	private static final long serialVersionUID = 1L;
	private String elementToSign = null;
	private String parentElement = null;
	private String overrideUri = null;
	
	private String signingCertificateAndKeyInfoCombination = null;
	private boolean avoidXPathTransform = false;
	
	/**
	 * Role names as parsed by setRole or given to setRoles; null when none are set.
	 */
	private String[] roles = null;
	
	//politica
	private WSXADESPolicyInfo policy = null;
	private WSCommitmentInfo	selectedCommitmentType = null;
	private WSXADESLocationInfo location = null;
	private WSXADESDataObjectFormatInfo dataObjectFormat = null;
	
	public WSXADESSignInfo ( )
	{
		setTipo(new Integer ("5"));
		this.reset();
	}
	
	/**
	 * new Integer(Tipo) throws NumberFormatException for a null or non-numeric string, and it does
	 * so before reset runs.
	 */
	public WSXADESSignInfo ( String Tipo ) //facilidad que se le pasa un string y se convierte
	{
		setTipo(new Integer (Tipo));
		this.reset();
	}
		
	/**
	 * Returns every XAdES-specific field to its empty state (null references, avoidXPathTransform
	 * false) and leaves inherited fields untouched.
	 */
	private void reset()
	{
		this.elementToSign = null;
		this.parentElement = null;
		this.overrideUri = null;
		
		this.signingCertificateAndKeyInfoCombination = null;
		this.avoidXPathTransform = false;
		
		this.roles = null;
		
		//politica
		this.policy = null;
		selectedCommitmentType = null;
		this.location = null;
		this.dataObjectFormat = null;
	}
	
	public String []  getRole()
	{
		return this.roles;
	}
	
	/**
	 * Facilidad que permite meter todos los roles separados por coma, cada uno de ellos es uno.
	 * Si la lista es null no se modifican los roles.
	 * 
	 * @param roles Lista de roles separados por coma.
	 */
	public void setRole(String roles)
	{
		if (roles!=null) {  
			StringTokenizer st = new StringTokenizer(roles, ",");
			// countTokens sizes the array exactly before the loop fills it. StringTokenizer skips
			// empty tokens, so "a,,b" gives two roles. A blank token is kept after trimming,
			// though: " a , ,b" gives "a", "" and "b". An empty string yields a zero-length array
			// rather than null.
			this.roles = new String[st.countTokens()];
			
			 int pos = 0;            
			 while (st.hasMoreTokens()) {    
				 this.roles[pos] = st.nextToken().trim();    
				 pos++;
			 }
		}
	}
		
	public void setRoles(String[] roles)
	{
		// Stores the array reference itself, so the caller's later changes are visible here.
		this.roles =  roles;
	}
	

	/**
	 * Getters y Setters de los objetos asociados
	 */
	
	public String getPolicyIdentifier ( ){
		// Each policy getter returns null while no policy object exists, and each policy setter
		// creates an empty WSXADESPolicyInfo on first use. Values set through different setters
		// therefore build up in one object.
		if (policy == null)
			return null;
		return policy.getPolicyIdentifier();
	}

	public void setPolicyIdentifier (String policyIdentifier){
		if (policy == null)
			policy = new WSXADESPolicyInfo();
		policy.setPolicyIdentifier(policyIdentifier);
	}
	
	public String getPolicyURI ( ) {
		if (policy == null)
			return null;
		return policy.getPolicyURI();}

	public void setPolicyURI( String policyURI ) {
		if (policy == null)
			policy = new WSXADESPolicyInfo();
		policy.setPolicyURI(policyURI);}


	public void setPolicyDescription (String policyDescription){
		if (policy == null)
			policy = new WSXADESPolicyInfo();
		policy.setPolicyDescription(policyDescription);
	}
	
	public String getPolicyDescription ( ){
		if (policy == null)
			return null;
		return policy.getPolicyDescription();
	}

	public byte[] getPrecalculatedPolicyHash( ) {
		if (policy == null)
			return null;
		return getPolicy().getPrecalculatedPolicyHash();}

	public void setPrecalculatedPolicyHash( String precalculatedPolicyHash ) {
		if (policy == null)
			policy = new WSXADESPolicyInfo();
		// The Base64 text is decoded to raw bytes, so the policy holds bytes whichever of the two
		// hash setters is used.
		policy.setPrecalculatedPolicyHash(BASE64Decoder.decode(precalculatedPolicyHash));}  
    
	public void setPrecalculatedPolicyHashByteArray( byte[] precalculatedPolicyHash ) {
		if (policy == null)
			policy = new WSXADESPolicyInfo();
		policy.setPrecalculatedPolicyHash(precalculatedPolicyHash);}  
    
	public String getPrecalculatedPolicyHashAlgorithm( ) {
		if (policy == null)
			return null;
		return getPolicy().getPrecalculatedPolicyHashAlgorithm();}

	public void setPrecalculatedPolicyHashAlgorithm( String precalculatedPolicyHashAlgorithm ) {
		if (policy == null)
			policy = new WSXADESPolicyInfo();
		policy.setPrecalculatedPolicyHashAlgorithm(precalculatedPolicyHashAlgorithm);} 

	/**
	 * Replaces the whole policy. Passing null discards the values set through the individual
	 * policy setters, and their getters then return null.
	 */
	public void setPolicy (  WSXADESPolicyInfo policy ){
		this.policy = policy;
	}
	
	public WSXADESPolicyInfo getPolicy ( ){
		return this.policy;
	}
	
	
	/**
	 * Getters y Setters
	 */
	public boolean getAvoidXPathTransform()
	{
		return this.avoidXPathTransform;
	}
	
	
	/**
	 * Método que permite deshabilitar la transformada XPATH.
	 * 
	 * @param avoidXPathTrnasform
	 */
	public void setAvoidXPathTransform (boolean avoidXPathTrnasform)
	{
		this.avoidXPathTransform = avoidXPathTrnasform;
	}
	
	
 
	
    public String getElementToSign () 
	{
    	return this.elementToSign ;	
	}
	
    public void setElementToSign (String elementToSign) 
	{
    	this.elementToSign =  elementToSign;
	}
	 
   
    public String getParentElement()
    {
    	return this.parentElement;
    }
    
    public void setParentElement(String parentElement)
    {
    	this.parentElement = parentElement;
    }
    
    /**
     * Devuelve el XML del DataObjectFormat, o null si no se ha definido.
     */
    public String getDataObjectFormat ( ) {
    	
    	// Returns the cached fragment or, if a setter on the nested bean cleared it, a fragment
    	// rebuilt from its current fields.
    	if(dataObjectFormat != null)
    		return this.dataObjectFormat.getDataObjectFormatString();
    	return null;
    }    
    
    /**
     * Devuelve el objeto DataObjectFormat asociado.
     */
    public WSXADESDataObjectFormatInfo getDataObjectFormatInfo( ){
    	return this.dataObjectFormat;
    	
    }
    
    public void setDataObjectFormat( String dataObjectFormat ) {
    	// Null or empty input is ignored and the current format is kept. Otherwise the text is
    	// parsed, and a parse error only leaves the parsed fields null.
    	if(dataObjectFormat != null && ! "".equals(dataObjectFormat))
    		this.dataObjectFormat = new WSXADESDataObjectFormatInfo(dataObjectFormat);
    }

    public void setDataObjectFormat( WSXADESDataObjectFormatInfo dataObjectFormat ) {
    	// A null argument is ignored and the current format is kept. The object is stored by
    	// reference, so later setter calls on it change what the getters here return.
    	if(dataObjectFormat != null)
    		this.dataObjectFormat = dataObjectFormat;
    }

    /**
     * Indica la sobreescritura al URI (sirve para cuando es diferente del XPATH)
     */
    public String getOverrideUri() 
    {
    	return this.overrideUri;
    }
    
    /**
     * Indica la sobreescritura al URI (sirve para cuando es diferente del XPATH)
     */
    public void setOverrideUri( String overrideUri ) 
	{
    	this.overrideUri = overrideUri;
	}
	
    
    
	@Override
	public void ckeckParameters() throws Exception,Throwable{
		
		try{
			// The inherited checks run first, so their exceptions propagate before the parent
			// element rule is tested.
			super.ckeckParameters();
			
			// A non-empty parent element is accepted only when isEnveloped() is true. The cases:
			// not detached and not enveloped throws the enveloping message; detached and not
			// enveloped throws the external detached message; enveloped passes whether detached or
			// not. Each rejection is traced at level 10 before the throw.
			if ((this.getParentElement() != null) && (!"".equals(this.getParentElement())))
			{
				if  (!this.isDetached() && !this.isEnveloped() )  { 
					log.writeTrace(10, "Se ha especificado un XPATH, en firma attached enveloping.");
					throw new Exception( "Se ha especificado un XPATH, en firma attached enveloping." );
				}else{				
					if ( this.isDetached() && !this.isEnveloped()) {
						log.writeTrace(10, "Se ha especificado un XPATH, en firma detached externa.");
						throw new Exception( "Se ha especificado un XPATH, en firma detached externa." );
					}
				}
			}
			
		}catch(Throwable e){
			// Rethrows the same throwable unchanged, so callers see its original type and message.
			throw e;
		}
		
	}

    public void setSigningCertificateAndKeyInfoCombination( String signingCertificateAndKeyInfoCombination ) 
    {
    	// Traces the raw value at level 20 before storing it; a null argument logs as "null".
    	log.writeTrace(20, signingCertificateAndKeyInfoCombination + "");
		this.signingCertificateAndKeyInfoCombination = signingCertificateAndKeyInfoCombination;
		
	}
    
    public String getSigningCertificateAndKeyInfoCombination(  ) 
    {
		return signingCertificateAndKeyInfoCombination;
	}
    
    public WSCommitmentInfo getSelectedCommitmentType(  ) 
    {
    	return selectedCommitmentType;
    }
    
    public void setSelectedCommitmentType(WSCommitmentInfo selectedCommitmentType  ) 
    {
    	this.selectedCommitmentType = selectedCommitmentType;
    }
    
    public void setLocation( WSXADESLocationInfo location ){
		this.location = location;
	}
	
	public WSXADESLocationInfo getLocation( ){
		return this.location;
	}
	
	
	@Override
	public void print(){
		log.writeTrace(20, "\tWSXADESSignInfo parameters");
		// Inherited parameters are logged first, then each nested bean is printed only when
		// present.
		super.print();
		log.writeTrace(20, "\tgetPolicy != null: " + (this.getPolicy() != null));
		if(this.getPolicy() != null)
			this.getPolicy().print();
		log.writeTrace(20, "\tgetSelectedCommitmentType != null: " + (this.getSelectedCommitmentType() != null));
		if(this.getSelectedCommitmentType() != null)
			this.getSelectedCommitmentType().print();
		log.writeTrace(20, "\tgetLocation != null: " + (this.getLocation() != null));
		if(this.getLocation() != null)
			this.getLocation().print();
		log.writeTrace(20, "\tgetDataObjectFormatInfo != null: " + (this.getDataObjectFormatInfo() != null));
		if(this.getDataObjectFormatInfo() != null)
			this.getDataObjectFormatInfo().print();
		// Calling getDataObjectFormat here rebuilds and caches the fragment in the nested bean if
		// a setter had cleared it.
		log.writeTrace(20, "\tgetDataObjectFormat != null: " + (this.getDataObjectFormat() != null));
		if(this.getDataObjectFormat() != null)
			log.writeTrace(20, "\tgetDataObjectFormat: " + this.getDataObjectFormat());
		// Only whether roles are present is logged, not their names.
		log.writeTrace(20, "\tgetRole != null: " + (this.getRole() != null));
		log.writeTrace(20, "\tgetElementToSign: " + this.getElementToSign());
		log.writeTrace(20, "\tgetParentElement: " + this.getParentElement());
		log.writeTrace(20, "\tgetOverrideUri: " + this.getOverrideUri());
		log.writeTrace(20, "\tgetSigningCertificateAndKeyInfoCombination: " + this.getSigningCertificateAndKeyInfoCombination());
		log.writeTrace(20, "\tgetAvoidXPathTransform: " + this.getAvoidXPathTransform());
	}

}
