/*
 * Holds certificate field keys as public static Strings, each paired with a Spanish or English
 * label in a sibling field of the same name plus "_DESCRIPTION", and turns them into label/key
 * rows. A key is a pipe-separated path: a certificate section such as "Subject", "Issuer" or
 * "Extension", then an attribute or dotted identifier, then optionally further sub-parts.
 * getFieldsDescriptions finds every public field by reflection, skips the description fields,
 * looks up each remaining field's label by name, and returns the pairs. The private log comes from
 * Util.getLog when the class loads, and getFields never returns it because it is not public.
 */
package selnezo.libs.com.quarenia.tbscertificateinfoextraction.util;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;

/**
 * Constantes
 * 
 * Cada constante Valor tiene su descripcion en Valor_DESCRIPTION.
 * La funcion getFieldsDescriptions obtiene las parejas descripcion, valor
 * usando reflection.
 * 
 */
public class Constants {
	/**
	 * Log
	 */
	private static Log log = Util.getLog(Constants.class);
	
	/**
	 * Campos a obtener de los certificados
	 */
	public static String FIELD_SUBJECT = "Subject";
	/**
	 * The label lookup is purely by name, so a new key needs a sibling named exactly key name plus
	 * "_DESCRIPTION"; otherwise it is returned under the fallback label instead.
	 */
	public static String FIELD_SUBJECT_DESCRIPTION = "Subject";
	
	/**
	 * The second segment names an attribute within the subject name, so "Subject|EmailAddress"
	 * addresses one attribute while FIELD_SUBJECT addresses the whole subject.
	 */
	public static String FIELD_SUBJECT_EMAILADDRESS = "Subject|EmailAddress";
	public static String FIELD_SUBJECT_EMAILADDRESS_DESCRIPTION = "Subject-E";

	public static String FIELD_SUBJECT_T = "Subject|T";
	public static String FIELD_SUBJECT_T_DESCRIPTION = "SubjectT";
	
	public static String FIELD_SUBJECT_STREET = "Subject|STREET";
	public static String FIELD_SUBJECT_STREET_DESCRIPTION = "Subject - Street";

	public static String FIELD_SUBJECT_INITIALS = "Subject|INITIALS";
	public static String FIELD_SUBJECT_INITIALS_DESCRIPTION = "Subject - Initials";

	public static String FIELD_SUBJECT_GIVENNAME = "Subject|GIVENNAME";
	public static String FIELD_SUBJECT_GIVENNAME_DESCRIPTION = "Subject - GivenName";
	
	public static String FIELD_SUBJECT_DC = "Subject|DC";
	public static String FIELD_SUBJECT_DC_DESCRIPTION = "Subject - DC";
	
	public static String FIELD_SUBJECT_SURNAME= "Subject|SURNAME";
	public static String FIELD_SUBJECT_SURNAME_DESCRIPTION = "Subject - Surname";

	public static String FIELD_SUBJECT_CN = "Subject|CN";
	public static String FIELD_SUBJECT_CN_DESCRIPTION = "Subject - CN";

	public static String FIELD_SUBJECT_L = "Subject|L";
	public static String FIELD_SUBJECT_L_DESCRIPTION = "Subject - L";

	public static String FIELD_SUBJECT_ST = "Subject|ST";
	public static String FIELD_SUBJECT_ST_DESCRIPTION = "Subject - ST";

	public static String FIELD_SUBJECT_OU = "Subject|OU";
	public static String FIELD_SUBJECT_OU_DESCRIPTION = "Subject - OU";

	public static String FIELD_SUBJECT_O = "Subject|O";
	public static String FIELD_SUBJECT_O_DESCRIPTION = "Subject - O";

	public static String FIELD_SUBJECT_C = "Subject|C";
	public static String FIELD_SUBJECT_C_DESCRIPTION = "Subject - C";

	public static String FIELD_SUBJECT_SERIALNUMBER = "Subject|SERIALNUMBER";
	public static String FIELD_SUBJECT_SERIALNUMBER_DESCRIPTION = "Subject - N\u00famero de serie del asunto";

	
	public static String FIELD_EXTENSION_2_5_29_15 = "Extension|2.5.29.15";
	public static String FIELD_EXTENSION_2_5_29_15_DESCRIPTION = "Uso de la clave";
	
	public static String FIELD_EXTENSION_2_5_29_37 = "Extension|2.5.29.37";
	public static String FIELD_EXTENSION_2_5_29_37_DESCRIPTION = "Uso mejorado de claves";
	
	
	public static String FIELD_EXTENSION_2_5_29_17_RFC822NAME = "Extension|2.5.29.17|rfc822Name";
	public static String FIELD_EXTENSION_2_5_29_17_RFC822NAME_DESCRIPTION = "Nombre alternativo del sujeto: Nombre RFC822";
	
	public static String FIELD_EXTENSION_2_5_29_17_DNSNAME = "Extension|2.5.29.17|dNSName";
	public static String FIELD_EXTENSION_2_5_29_17_DNSNAME_DESCRIPTION = "Nombre alternativo del sujeto: Nombre DNS";
	
	public static String FIELD_EXTENSION_2_5_29_17_IPADDRESS = "Extension|2.5.29.17|iPAddress";
	public static String FIELD_EXTENSION_2_5_29_17_IPADDRESS_DESCRIPTION = "Nombre alternativo del sujeto: Direcci\u00f3n IP";
	
	public static String FIELD_EXTENSION_2_5_29_17_OTHER_NAME = "Extension|2.5.29.17|Other-Name";
	public static String FIELD_EXTENSION_2_5_29_17_OTHER_NAME_DESCRIPTION = "Nombre alternativo del sujeto: Otro nombre";
	
	public static String FIELD_EXTENSION_2_5_29_17_DIRECTORYNAME = "Extension|2.5.29.17|directoryName";
	public static String FIELD_EXTENSION_2_5_29_17_DIRECTORYNAME_DESCRIPTION = "Nombre alternativo del sujeto: Nombre de directorio";
	

	public static String FIELD_EXTENSION_2_5_29_7_RFC822NAME = "Extension|2.5.29.7|rfc822Name";
	public static String FIELD_EXTENSION_2_5_29_7_RFC822NAME_DESCRIPTION = "Antiguo nombre alternativo del sujeto: Nombre RFC822";
	
	public static String FIELD_EXTENSION_2_5_29_7_DNSNAME = "Extension|2.5.29.7|dNSName";
	public static String FIELD_EXTENSION_2_5_29_7_DNSNAME_DESCRIPTION = "Antiguo nombre alternativo del sujeto: Nombre DNS";
	
	public static String FIELD_EXTENSION_2_5_29_7_IPADDRESS = "Extension|2.5.29.7|iPAddress";
	public static String FIELD_EXTENSION_2_5_29_7_IPADDRESS_DESCRIPTION = "Antiguo nombre alternativo del sujeto: Direcci\u00f3n IP";

	public static String FIELD_EXTENSION_2_5_29_32 = "Extension|2.5.29.32";
	public static String FIELD_EXTENSION_2_5_29_32_DESCRIPTION = "Certificate Policies";

	
	public static String FIELD_ISSUER= "Issuer";
	public static String FIELD_ISSUER_DESCRIPTION= "Issuer";

	public static String FIELD_ISSUER_O= "Issuer|O";
	public static String FIELD_ISSUER_O_DESCRIPTION= "Issuer - O";
	
						
	public static String FIELD_SERIALNUMBER= "SerialNumber";
	public static String FIELD_SERIALNUMBER_DESCRIPTION= "N\u00famero de serie del certificado";
	
	public static String FIELD_NOTAFTER= "NotAfter";
	public static String FIELD_NOTAFTER_DESCRIPTION= "Fin Validez";
	
	public static String FIELD_NOTBEFORE= "NotBefore";
	public static String FIELD_NOTBEFORE_DESCRIPTION= "Inicio Validez";
	
	
	/**
	 * This key has four segments: an attribute identifier inside the extension, then "UTC" as a
	 * last sub-part.
	 */
	public static String FIELD_EXTENSION_2_5_29_9_1_3_6_1_5_5_7_9_1_UTC = "Extension|2.5.29.9|1.3.6.1.5.5.7.9.1|UTC";
	public static String FIELD_EXTENSION_2_5_29_9_1_3_6_1_5_5_7_9_1_UTC_DESCRIPTION = "Subject Directory Attributes - Date of Birth (UTC)";

	/**
	 * Obtener descripcion, valor
	 * @return arreglo de parejas {descripcion, valor}
	 * @throws Throwable 
	 */
	public static String[][] getFieldsDescriptions() throws Throwable{
		try{
			log.writeTrace(20, "Entrando en getFieldsDescriptions");
			
			// The class is found by its literal name, so moving or renaming it raises
			// ClassNotFoundException, which is logged and rethrown below.
			Class constantsClass = Class.forName("selnezo.libs.com.quarenia.tbscertificateinfoextraction.util.Constants");

			// getFields returns both keys and their "_DESCRIPTION" siblings, in no guaranteed
			// order; the check further down keeps only the keys.
			Field[] fields= constantsClass.getFields();
			// Rows are keyed by label, so two keys sharing a label would collapse into one row,
			// with the one processed later replacing the earlier.
			Hashtable h=new Hashtable();
			
			for (int i=0; i<fields.length; i++){
				String name=fields[i].getName();
				// The argument to get is ignored for static fields. A field set to null makes
				// toString throw NullPointerException, which neither catch block handles, so it
				// reaches the caller.
				String value=constantsClass.getField(name).get(constantsClass).toString();
				
				try{
					// Any name containing "_DESCRIPTION" anywhere is skipped, not just as a
					// suffix. For "FIELD_SUBJECT_CN" the lookup reads
					// "FIELD_SUBJECT_CN_DESCRIPTION" and stores "Subject - CN" -> "Subject|CN".
					if (name.indexOf("_DESCRIPTION")==-1)
						h.put(constantsClass.getField(name+"_DESCRIPTION").get(constantsClass).toString(), value);
						
				}catch(IllegalArgumentException iae){
					// Every key lacking a label is stored under this same label, so if several are
					// missing only the last one processed survives in the result.
					h.put("Descripcion no disponible", value);
					log.writeTrace(10, "Error obteniendo descripcion del field: "+iae.getMessage());
					log.writeTrace(10, TBSException.getStackTrace(iae));
				}catch(SecurityException se){
					h.put("Descripcion no disponible", value);
					log.writeTrace(10, "Error obteniendo descripcion del field: "+se.getMessage());
					log.writeTrace(10, TBSException.getStackTrace(se));
				}catch(IllegalAccessException iae){
					h.put("Descripcion no disponible", value);
					log.writeTrace(10, "Error obteniendo descripcion del field: "+iae.getMessage());
					log.writeTrace(10, TBSException.getStackTrace(iae));	
				}catch(NoSuchFieldException nsfe){
					h.put("Descripcion no disponible", value);
					log.writeTrace(10, "Error obteniendo descripcion del field: "+nsfe.getMessage());
					log.writeTrace(10, TBSException.getStackTrace(nsfe));	
				}	
			}
			
			String ret[][];

			Enumeration e = h.keys();

			// The array is sized from the table after all puts, so there is exactly one row per
			// distinct label. Row order follows Hashtable enumeration, not declaration order.
			ret=new String[h.size()][2];
			int cont=0;

			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();				
				ret[cont][0]=key;
				ret[cont][1]=(String)h.get(key);
				cont++;
			}
	
			log.writeTrace(20, "Saliendo de getFieldsDescriptions");

			return ret;
		}catch (SecurityException e1) {
			log.writeTrace(10, e1.getMessage());
			log.writeTrace(10, TBSException.getStackTrace(e1));	
			throw e1;			
		}catch (ClassNotFoundException e2) {
			log.writeTrace(10, e2.getMessage());
			log.writeTrace(10, TBSException.getStackTrace(e2));
			throw e2;
		}
	}
}
