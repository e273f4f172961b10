/*
 * Extracts the values of one attribute from a distinguished name. end returns the whole DN text of
 * a Principal. next searches the Principal's getName string for every occurrence of the requested
 * attribute, then returns all of them or the one picked by an optional 1-based index read from
 * campExpr. An occurrence at the very start of the DN is found by one pair of patterns, and later
 * ones, each preceded by ", ", by a second pair. These later ones are counted in one pass and
 * stored by a second pass that repeats the same search. extractExtension always returns null.
 */
package selnezo.libs.com.quarenia.tbscertificateinfoextraction.getters;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import selnezo.libs.com.quarenia.tbscertificateinfoextraction.Getter;
import selnezo.libs.com.quarenia.tbscertificateinfoextraction.util.Util;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Getter de direcciones DN. Permite extraer campos de un DN de un certificado
 *
 */

public class GetDN implements Getter {
    /** Manejador para el log */
    private static Log log = Util.getLog(GetDN.class);

    /**
     * Obtiene el valor final del campo extraido del certificado
     *
     * @param extract Objeto extraido del campo del certificado
     * @return Valor final del campo extraido
     */
    public String[] end(Object extract) {
        // A null extract yields null, whereas next yields an empty array when the DN is present
        // but lacks the field.
        if (extract == null) {
            return null;
        }
        // The single element is the whole DN as getName renders it; extract must be a Principal or
        // the cast throws ClassCastException.
        return new String[] { ((Principal) extract).getName() };
    }

    /**
     * Función de búsqueda de un campo en un certificado
     *
     * @param child Información extraida de certificado
     * @param field Nombre del campo a extraer
     * @param campExpr Expresión del campo
     * @return Extracción realizada y tratada, puede ser null
     */
    public Object next(Object child, String field, StringTokenizer campExpr)
    {
    	// A missing Principal gives null; every other path through next returns a non-null array,
    	// possibly empty.
    	if (child == null) {
            return null;
        } 
        	
         String fieldValue = null;
         String[] fields = null;
         // nField is a 1-based position among the values found; 0, the default, means all of them
         // are returned.
         int nField = 0;
         String child2 = ((Principal) child).getName();
         log.writeTrace(30, "Debe buscarse en el Subject: " + child2);
         if (campExpr.hasMoreElements()) {
                    try {
                           // Only the next token is consumed; a non-numeric token such as x falls
                           // back to 0, so all values are returned.
                           nField = Integer.parseInt(campExpr.nextToken());
                    } 
                    // Error al convertir el valor del nº de campo
                    catch (NumberFormatException e) {
                           nField = 0;
                    }
         }

         child2.indexOf("\n");

                                        // Both patterns must match the whole string beginning with
                                        // field, so they catch only an occurrence at the very
                                        // start of the DN. The quoted form is tried first so a
                                        // value like "A, B" keeps its comma, while the unquoted
                                        // form stops at the first comma. Case is ignored.
                                        Pattern pFirst = Pattern.compile(field + "=(\"[^\"]*\"),?.*", Pattern.CASE_INSENSITIVE);
                                        Pattern pFirst2 = Pattern.compile(field + "=([^,]*),?.*", Pattern.CASE_INSENSITIVE);

                                        Matcher mFirst;
                                        if ((mFirst = pFirst.matcher(child2)).matches()) {
                                               // The surrounding quotes are removed, so "A, B" is
                                               // stored as A, B.
                                               if (mFirst.group(1).startsWith("\"") && mFirst.group(1).endsWith("\"")) {
                                                      fieldValue = mFirst.group(1).substring(1, mFirst.group(1).length()-1);
                                               } else {
                                                      fieldValue = mFirst.group(1);
                                               }
                                        } else {
                                               if ((mFirst = pFirst2.matcher(child2)).matches()) {
                                                      fieldValue = mFirst.group(1);
                                               }
                                        }
                           
                                        int firstIndex = 0;

                                        String tempChild = child2;

                                        // The greedy .+ makes these match the last occurrence
                                        // preceded by ", ", so an occurrence at the very start of
                                        // the DN is never counted here and is not counted twice
                                        // alongside fieldValue.
                                        Pattern pre = Pattern.compile(".+, " + field + "=(\"[^\"]*\"),?.*", Pattern.CASE_INSENSITIVE);
                                        Pattern pre2 = Pattern.compile(".+, " + field + "=([^,]*),?.*", Pattern.CASE_INSENSITIVE);

                                        Matcher mPre = pre.matcher(child2);
                                        Vector vColWhere = new Vector(); // Posiciones en child2 de cada aparición del campo, ordenadas
                                        // Quoted values are looked for before unquoted ones, so
                                        // occurrences are not found strictly from last to first;
                                        // vColWhere keeps their start positions sorted so their
                                        // rank gives DN order.
                                        boolean pAdd = (mPre.matches());
                                        if (!pAdd) {
                                               mPre = pre2.matcher(child2);
                                               pAdd = mPre.matches();
                                        }
                                        int nValues = 0;

                                        while (pAdd) {
                                               nValues++;

                                               String groupPs = ", " + field + "=" + mPre.group(1);
                                               // pos is where the ", field=value" text starts; for
                                               // CN=Juan, O=Org, CN=Pedro with field CN, group 1
                                               // ends at 24 and the 10-character ", CN=Pedro" gives
                                               // pos 14.
                                               int pos = mPre.end(1) - groupPs.length();
                                               int posChild = pos;

                                               int size = vColWhere.size();
                                               if (size != 0) {
                                                      // Sorted insertion: the position goes before the
                                                      // first larger one, or at the end when none is
                                                      // larger.
                                                      for (int i = 0; i < size; i++) {
       if (posChild < ((Integer) vColWhere.elementAt(i)).intValue()) {
              vColWhere.add(i, new Integer(posChild));
              break;
       } 
       if (i == vColWhere.size() - 1) {
              vColWhere.add(new Integer(posChild));
       }
                                                      }
                                               } else {
                                                      vColWhere.add(new Integer(posChild));
                                               }

                                               String tempChild1 = tempChild.substring(0, pos);
                                               String tempChild2 = tempChild.substring(pos+groupPs.length(), tempChild.length());

                                               // Overwriting the found text with the same number of
                                               // commas keeps every later index valid and, since no
                                               // ", " remains there, stops that occurrence from
                                               // matching again; in the example the string becomes
                                               // CN=Juan, O=Org followed by ten commas, and the
                                               // loop ends.
                                               tempChild = tempChild1 + groupPs.replaceAll("(?s).", ",") + tempChild2;

                                               mPre = pre.matcher(tempChild);

                                               pAdd = mPre.matches();  
                                               if (!pAdd) {
                                                      mPre = pre2.matcher(tempChild);
                                                      pAdd = mPre.matches();
                                               }
                                        }

                                        // Slot 0 is reserved for the leading occurrence when there
                                        // is one; in the example fields becomes {Juan, Pedro}.
                                        if (nValues > 0) {
                                               if (fieldValue != null) {
                                                      fields = new String[nValues + 1];
                                                      fields[0] = fieldValue;
                                                      firstIndex = 1;
                                               } else {
                                                      fields = new String[nValues];
                                                      firstIndex = 0;
                                               }

                                               // Second pass: the same search is replayed on a
                                               // fresh copy in the same order as the first, and
                                               // each value is stored at firstIndex plus the rank
                                               // of its position in vColWhere.
                                               tempChild = child2;
                                               Matcher mPre3 = pre.matcher(child2);
                                               boolean pAdd2 = mPre3.matches();
                                               if (!pAdd2) {
                                                      mPre3 = pre2.matcher(child2);
                                                      pAdd2 = mPre3.matches();
                                               }

                                               while (pAdd2) {
                                                      int tempIndex = firstIndex;
                                                      String groupPs = ", " + field + "=" + mPre3.group(1);
                                                      int pos = mPre3.end(1) - groupPs.length();
                                                      for (int i = 0; i < vColWhere.size(); i++) {
                                                             if (pos == ((Integer) vColWhere.elementAt(i)).intValue()) {
                                                                    tempIndex += i;
                                                                    break;
                                                             }
                                                      }
                                                      
                                                      if (mPre3.group(1).startsWith("\"") && mPre3.group(1).endsWith("\"")) {
                                                             fields[tempIndex] = mPre3.group(1).substring(1, mPre3.group(1).length()-1);
                                                      } else {
                                                             fields[tempIndex] = mPre3.group(1);
                                                      }

                                                      // The same comma overwrite as in the first pass, so
                                                      // both passes visit identical occurrences.
                                                      int pos2 = pos;
                                                      String task1 = tempChild.substring(0, pos2);
                                                      String task2 = tempChild.substring(pos2+groupPs.length(), tempChild.length());

                                                      tempChild = task1 + groupPs.replaceAll("(?s).", ",") + task2;

                                                      mPre3 = pre.matcher(tempChild);
                                                      pAdd2 = mPre3.matches();
                                                      if (!pAdd2) {
                                                             mPre3 = pre2.matcher(tempChild);
                                                             pAdd2 = mPre3.matches();
                                                      }
                                               }
                                        } else if (fieldValue != null) {
                                               // Only the leading occurrence exists.
                                               fields = new String[1];
                                               fields[0] = fieldValue;
                                        }

         String[] result;
         if (fields != null) {
             // Cogemos el valor del nº de campo
             if (nField > 0) {
                    // An index past the end, such as 3 for {Juan, Pedro}, gives an empty array
                    // rather than an error.
                    if (nField <= fields.length) {
                        result = new String[1];
                        result[0] = fields[nField - 1];
                        log.writeTrace(30, "fieldValue " + nField + ": " + result[0]);
                    } 
                    else {
                        result = new String[0];
                    }
             } 
             else {
                 // No hay expresión de campo, se devuelven todos los valores
                 result = fields;
                 log.writeTrace(30, "fieldValues tiene " + fields.length
                                            + " valores");
             }
         } 
         else {
             // A DN without the field gives an empty array.
             result = new String[0];
         }

        // Valor final
        return result;
    }

    /**
     * Función de extracción de extensión del certificado
     *
     * @param cert Certificado de donde extraer la información
     * @param extName Nombre de la extensión a extraer
     * @return Extensión del certificado extraida
     */
    public Object extractExtension(X509Certificate cert, String extName) {
        // DN fields come only through next, so no extension value is returned here.
        return null;
    }
}
