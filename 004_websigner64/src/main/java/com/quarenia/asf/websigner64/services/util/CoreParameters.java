/*
 * Holds a string-keyed parameter map and an optional InitializationInfo that lists the key stores
 * to open, and builds both through static factories for browser stores, PKCS#11 tokens, Firefox
 * PKCS#11 profiles, JKS files and P12 files. Factories that take a HashMap wrap that map directly
 * without adding defaults, while the no-arg constructor seeds defaults. createMultipleParams folds
 * several instances into one by concatenating their key store descriptions and merging their maps.
 * Two static helpers register security providers in the JCA Security registry and return the
 * registered provider name.
 */
package com.quarenia.asf.websigner64.services.util;

import com.quarenia.asf.websigner64.bl.util.integration.FirefoxPKCS11KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.InitializationInfo;
import com.quarenia.asf.websigner64.bl.util.integration.JavaKeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.P12KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.PKCS11KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.WindowsKeyStoreInfo;

import java.lang.reflect.Constructor;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import sun.security.pkcs11.SunPKCS11;

/**
 * <p>Title: CoreParameters</p>
 * <p>Description: This class encapsulates the keys and values that can be passed to the JApp
 layer via a HashMap of parameters and object credentials.</p>
 */
public class CoreParameters {
  /**
   * Stays null after either constructor until a factory or setInitializationInfo assigns it;
   * createMultipleParams checks for null before reading it.
   */
  private InitializationInfo initializationInfo;
  /** Browser or JVM related parameters. */
  private HashMap parameters;
  /**This is the parameter identifier for the browser Code Base. */
  public static final String CODE_BASE_KEY_VALUE = "CODEBASE";
  /**This is the parameter identifier for the browser language.*/
  public static final String LANG_KEY_VALUE = "LANGUAGE";
  /**This is the parameter identifier for the bundle loading algorithm.*/
  public static final String TIPO_CARGA_KEY_VALUE = "loadType";
  /**This is the parameter identifier for the black list of external native libraries.*/
  public static final String EXTERNAL_NATIVE_LIBS_BLACK_LIST_KEY_VALUE = "EXTERNAL_NATIVE_LIBS_BLACK_LIST";
  public static final String PRI = "PRI";
  public static final String PUB = "PUB";
  public static final String ALL = "ALL";
  public static final String ALL_WITH_CAS = "ALLWITHCAS";

  /**
   * createMultipleParams removes this key from its merged map, so a merged instance never carries
   * any input's store type.
   */
  public static final String KEYSTORE_TYPE_KEY_VALUE="PARAM_KEYSTORETYPE";
  public static final String GRAPHIC_PROGRESS_FRAME_KEY_VALUE = "GRAPHIC_INSTALLATION";
  /**
   * Title for javax.swing windows.
   */
  public static final String PARAM_WINDOW_TITLE_KEY_VALUE = "ProfileWinTitle";

  public static final int WINDOWS_KEYSTORE_TYPE=3;
  public static final int MOZILLA_KEYSTORE_TYPE=1;

  public static final int MAIN_INVOCATION = -1;

  /**
   * Writing this key through setParameter also derives mainExecution, and createMultipleParams
   * reads it to decide which key store description an input contributes.
   */
  public static final String NAVIGATOR_INFO_KEY_VALUE = "NAVIGATORINFO";

  /**
   * Holds the strings "true" or "false", either derived by setParameter from the navigator value
   * or put directly by the browser factories.
   */
  public static final String MAIN_EXECUTION_KEY_VALUE = "mainExecution";

  /**
   * setDefaultParameters points this key at GRAPHIC_IMPLEMENTATION_CLASS_NAME.
   */
  public static final String WEBSIGNER_UI_SERVICES_IMPLEMENTATION_CLASS_KEY_VALUE = "websigner.ui.services.impl.class";
  public static final String GRAPHIC_IMPLEMENTATION_CLASS_NAME  = "com.quarenia.asf.websigner64.graphic.WebSignerGraphicServicesImpl";
  public static final String NO_GRAPHIC_IMPLEMENTATION_CLASS_NAME = "com.quarenia.asf.websigner64.nographic.WebSignerNoGraphicServicesImpl";

  public static final String LOG_LEVEL_KEY_VALUE = "LogLevel";
  public static final int PARAM_TRACE_LOG_LEVEL_VALUE = 20;
  public static final int PARAM_DEBUG_LOG_LEVEL_VALUE = 30;

  public static final int PARAM_ERROR_LOG_LEVEL_VALUE = 10;

  public static final String LOG_TYPE_KEY_VALUE="LogType";
  public static final int FILE_LOG=0;
  public static final int SYSTEMOUT_LOG=1;
  public static final int DAILY_FILE_LOG=2;
  public static final int NO_LOG=-1;

  /**
   * Alternative user paths for each operating system.
   */

  public static final String ALTERNATIVE_USER_PATH_UNIX_KEY_VALUE="ALTERNATIVE_USER_PATH_UNIX";
  public static final String ALTERNATIVE_USER_PATH_WIN_KEY_VALUE="ALTERNATIVE_USER_PATH_WIN";
  public static final String ALTERNATIVE_USER_PATH_MACOS_KEY_VALUE="ALTERNATIVE_USER_PATH_MACOS";

  public static final String LOAD_MACOS_EXTERNAL_PKCS11_KEY_VALUE="LOAD_MACOS_EXTERNAL_PKCS11";

  public static final String MACOS_EXTERNAL_PKCS11_NAMES_KEY_VALUE="MACOS_EXTERNAL_PKCS11_NAMES";
  public static final String MACOS_EXTERNAL_PKCS11_LIBPATHS_KEY_VALUE="MACOS_EXTERNAL_PKCS11_LIBPATHS";

  /**
   * createMultipleParams compares IEXPLORER_S and FIREFOX_S against the navigator value ignoring
   * case, so "firefox" also matches.
   */
  public static final String OPERA_S="OPERA";
  public static final String IEXPLORER_S="IEXPLORER";
  public static final String FIREFOX_S="FIREFOX";
  public static final String CHROME_S="CHROME";
  public static final String SAFARI_S="SAFARI";
  public static final String PKCS11_S="PKCS11";
  public static final String P12_S="P12";
  public static final String JKS_S="JKS";

  /**
   * Returns the field itself, so changes the caller makes to the map are seen by this instance.
   */
  public HashMap getParameters() { return parameters; }
  /**
   * Replaces the map reference only; defaults are not reapplied and mainExecution is not
   * recomputed.
   */
  public void setParameters(HashMap parameters) { this.parameters = parameters; }
  /**
   * Defaults go into a fresh map; because navigator info is set to "" through setParameter,
   * mainExecution ends up "true".
   */
  public CoreParameters() {
    parameters=new HashMap();
    setDefaultParameters();
  }

  /**
   * Shares the caller's map as is and adds no defaults; the map must be non-null because
   * getParameter and setParameter dereference it.
   */
  public CoreParameters(HashMap parameters) {
    this.parameters=parameters;
  }

  /**
   * Navigator info goes through setParameter rather than a plain put, so the derived mainExecution
   * entry is created too.
   */
  private void setDefaultParameters(){
    setParameter(CoreParameters.CODE_BASE_KEY_VALUE,"");
    setParameter(CoreParameters.NAVIGATOR_INFO_KEY_VALUE,"");
    setParameter(CoreParameters.WEBSIGNER_UI_SERVICES_IMPLEMENTATION_CLASS_KEY_VALUE,CoreParameters.GRAPHIC_IMPLEMENTATION_CLASS_NAME);
  }

  /**
   * Falls back to defaultValue only when the key is absent or mapped to null, so an empty string
   * stored under the key is returned as is; a non-String value fails the cast with
   * ClassCastException.
   */
  public String getParameter(String key,String defaultValue){
    String valueReturn="";
    if(parameters.get(key)!=null){
      valueReturn = (String)parameters.get(key);
    }else{
      valueReturn = defaultValue;
    }
      return valueReturn;
  }

  /**
   * A navigator value of "undefined" or "" yields mainExecution "true" and anything else "false",
   * e.g. "FIREFOX" gives "false"; a null value here throws NullPointerException, and the recursive
   * call stops after one level because mainExecution is a different key.
   */
  public void setParameter(String key,String value){
    if (key.equals(CoreParameters.NAVIGATOR_INFO_KEY_VALUE)){
      setParameter(CoreParameters.MAIN_EXECUTION_KEY_VALUE,((value.equals("undefined") || value.equals(""))?"true":"false"));
    }
    parameters.put(key,value);
  }

  public InitializationInfo getInitializationInfo() {
    return initializationInfo;
  }
  public void setInitializationInfo(InitializationInfo initializationInfo) {

    this.initializationInfo = initializationInfo;
  }

/**Helper methods for outside initialization.
 */

     public static CoreParameters createMozillaParams(){
         // Entries are put directly rather than through setParameter, so mainExecution stays
         // "true" although setParameter would derive "false" for FIREFOX. No InitializationInfo is
         // set; createMultipleParams supplies a FirefoxPKCS11KeyStoreInfo for this navigator
         // value.
         HashMap parameters=new HashMap();
         parameters.put(CoreParameters.NAVIGATOR_INFO_KEY_VALUE,CoreParameters.FIREFOX_S);
         parameters.put(CoreParameters.MAIN_EXECUTION_KEY_VALUE,"true");
         return createMozillaParams(parameters);
     }

     /**
      * Wraps the given map with no defaults and no InitializationInfo.
      */
     public static CoreParameters createMozillaParams(HashMap parameters){
          CoreParameters params=new CoreParameters(parameters);
          return params;
     }

     /**
      * Same shape as the Mozilla factory; createMultipleParams turns the IEXPLORER navigator value
      * into a WindowsKeyStoreInfo.
      */
     public static CoreParameters createWindowsParams(){
         HashMap parameters=new HashMap();
         parameters.put(CoreParameters.NAVIGATOR_INFO_KEY_VALUE,CoreParameters.IEXPLORER_S);
         parameters.put(CoreParameters.MAIN_EXECUTION_KEY_VALUE,"true");
         return createWindowsParams(parameters);
     }

     public static CoreParameters createWindowsParams(HashMap parameters){
          CoreParameters params=new CoreParameters(parameters);
          return params;
     }

     /**
      * SAFARI matches neither branch in createMultipleParams and no InitializationInfo is set, so
      * when merged this instance contributes parameters but no key store.
      */
     public static CoreParameters createMacOSParams(){
         HashMap parameters=new HashMap();
         parameters.put(CoreParameters.NAVIGATOR_INFO_KEY_VALUE,CoreParameters.SAFARI_S);
         parameters.put(CoreParameters.MAIN_EXECUTION_KEY_VALUE,"true");
         return createMacOSParams(parameters);
     }

     public static CoreParameters createMacOSParams(HashMap parameters){
          CoreParameters params=new CoreParameters(parameters);
          return params;
     }

     public static CoreParameters createPKCS11Params(String provider,String name){
         return createPKCS11Params(new HashMap(),provider,name);
     }

     /**
      * Builds a one-element key store array; the default-password variant relies on index 0 being
      * this PKCS#11 entry.
      */
     public static CoreParameters createPKCS11Params(HashMap parameters,String provider,String name){
          CoreParameters params=new CoreParameters(parameters);
          InitializationInfo contextInfo=new InitializationInfo();
          KeyStoreInfo keySources[]=new KeyStoreInfo[1];
          PKCS11KeyStoreInfo keySource=new PKCS11KeyStoreInfo();
          keySource.setProvider(provider);
          keySource.setName(name);
          keySources[0]=keySource;
          contextInfo.setKeyStoreInfos(keySources);
          params.setInitializationInfo(contextInfo);
          return params;
     }

     public static CoreParameters createPKCS11ParamsWithDefaultPassword(String provider,String name,String defaultPassword){
         return createPKCS11ParamsWithDefaultPassword(new HashMap(),provider,name,defaultPassword);
     }

     /**
      * Must run after createPKCS11Params because it dereferences the InitializationInfo that call
      * sets; it enables both default-password attempts and stores the password on the sole entry.
      */
     public static CoreParameters createPKCS11ParamsWithDefaultPassword(HashMap parameters,String provider,String name,String defaultPassword){
          CoreParameters params=createPKCS11Params(parameters,provider,name);
          params.getInitializationInfo().getKeyStoreInfos()[0].setTryGetKeyWithDefaultPassword(true);
          params.getInitializationInfo().getKeyStoreInfos()[0].setTryTokenLoginWithDefaultPassword(true);
          params.getInitializationInfo().getKeyStoreInfos()[0].setKeyStorePassword(defaultPassword);
          return params;
     }

     public static CoreParameters createMozillaPKCS11Params(String FFProfilePath,String FFLibsDir){
         return createMozillaPKCS11Params(new HashMap(),FFProfilePath,FFLibsDir);
     }

     /**
      * Unlike the generic PKCS#11 factory, no provider or name is set; the entry is located only
      * by the profile path and library directory.
      */
     public static CoreParameters createMozillaPKCS11Params(HashMap parameters,String FFProfilePath,String FFLibsDir){
          CoreParameters params=new CoreParameters(parameters);
          InitializationInfo contextInfo=new InitializationInfo();
          KeyStoreInfo keySources[]=new KeyStoreInfo[1];
          FirefoxPKCS11KeyStoreInfo keySource=new FirefoxPKCS11KeyStoreInfo();
          keySource.setFFLibDir(FFLibsDir);
          keySource.setFFProfilePath(FFProfilePath);
          keySources[0]=keySource;
          contextInfo.setKeyStoreInfos(keySources);
          params.setInitializationInfo(contextInfo);
          return params;
     }

     public static CoreParameters createMozillaPKCS11ParamsWithDefaultPassword(String defaultPassword,String FFProfilePath,String FFLibsDir){
         return createMozillaPKCS11ParamsWithDefaultPassword(new HashMap(),defaultPassword,FFProfilePath,FFLibsDir);
     }

     /**
      * Same pattern as the PKCS#11 default-password variant, applied to the single Firefox entry.
      */
     public static CoreParameters createMozillaPKCS11ParamsWithDefaultPassword(HashMap parameters,String defaultPassword,String FFProfilePath,String FFLibsDir){
          CoreParameters params=createMozillaPKCS11Params(parameters,FFProfilePath,FFLibsDir);
          params.getInitializationInfo().getKeyStoreInfos()[0].setTryGetKeyWithDefaultPassword(true);
          params.getInitializationInfo().getKeyStoreInfos()[0].setTryTokenLoginWithDefaultPassword(true);
          params.getInitializationInfo().getKeyStoreInfos()[0].setKeyStorePassword(defaultPassword);
          return params;
     }

     public static CoreParameters createJKSParams(String keyStoreName,String keyStoreProvider,String jksLocation){
          return createJKSParams(new HashMap(),keyStoreName,keyStoreProvider,jksLocation);
     }

     /**
      * The single JavaKeyStoreInfo receives provider, file path and name; the default-password
      * variant edits index 0 of this array.
      */
     public static CoreParameters createJKSParams(HashMap parameters,String keyStoreName,String keyStoreProvider,String jksLocation){
          CoreParameters params=new CoreParameters(parameters);
          InitializationInfo contextInfo=new InitializationInfo();
          KeyStoreInfo keySources[]=new KeyStoreInfo[1];
          JavaKeyStoreInfo keySource=new JavaKeyStoreInfo();
          keySource.setProvider(keyStoreProvider);
          keySource.setKeyStoreSourcePath(jksLocation);
          keySource.setName(keyStoreName);
          keySources[0]=keySource;
          contextInfo.setKeyStoreInfos(keySources);
          params.setInitializationInfo(contextInfo);
          return params;
     }

     public static CoreParameters createJKSParamsWithDefaultPassword(String keyStoreName,String keyStoreProvider,String jksLocation,String defaultPassword){
                  return createJKSParamsWithDefaultPassword(new HashMap(),keyStoreName,keyStoreProvider,jksLocation,defaultPassword);
     }

     public static CoreParameters createJKSParamsWithDefaultPassword(HashMap parameters, String keyStoreName,String keyStoreProvider,String jksLocation,String defaultPassword){
          CoreParameters params=createJKSParams(parameters,keyStoreName,keyStoreProvider,jksLocation);
          params.getInitializationInfo().getKeyStoreInfos()[0].setTryGetKeyWithDefaultPassword(true);
          params.getInitializationInfo().getKeyStoreInfos()[0].setTryTokenLoginWithDefaultPassword(true);
          params.getInitializationInfo().getKeyStoreInfos()[0].setKeyStorePassword(defaultPassword);
          return params;
      }

      public static CoreParameters createP12Params(String keyStoreName,String keyStoreProvider, String p12Location){
             return createP12Params(new HashMap(),keyStoreName,keyStoreProvider,p12Location);
        }

        /**
         * Mirrors createJKSParams but with a P12KeyStoreInfo entry.
         */
        public static CoreParameters createP12Params(HashMap parameters,String keyStoreName,String keyStoreProvider,String p12Location){
          CoreParameters params=new CoreParameters(parameters);
          InitializationInfo contextInfo=new InitializationInfo();
          KeyStoreInfo keySources[]=new KeyStoreInfo[1];
          P12KeyStoreInfo keySource=new P12KeyStoreInfo();
          keySource.setProvider(keyStoreProvider);
          keySource.setKeyStoreSourcePath(p12Location);
          keySource.setName(keyStoreName);
          keySources[0]=keySource;
          contextInfo.setKeyStoreInfos(keySources);
          params.setInitializationInfo(contextInfo);
          return params;
        }

        public static CoreParameters createP12ParamsWithDefaultPassword(String keyStoreName,String keyStoreProvider,String p12Location,String defaultPassword){
                        return createP12ParamsWithDefaultPassword(new HashMap(),keyStoreName,keyStoreProvider,p12Location,defaultPassword);
        }

        public static CoreParameters createP12ParamsWithDefaultPassword(HashMap parameters,String keyStoreName,String keyStoreProvider,String p12Location,String defaultPassword){
          CoreParameters params=createP12Params(parameters,keyStoreName,keyStoreProvider,p12Location);
          params.getInitializationInfo().getKeyStoreInfos()[0].setTryGetKeyWithDefaultPassword(true);
          params.getInitializationInfo().getKeyStoreInfos()[0].setTryTokenLoginWithDefaultPassword(true);
          params.getInitializationInfo().getKeyStoreInfos()[0].setKeyStorePassword(defaultPassword);
          return params;
        }

     /**
      * Creates a CoreParameters object that merges several Core Parameters objects,
      * excluding the PARAM_KEYSTORETYPE parameter.
      */

     public static CoreParameters createMultipleParams(com.quarenia.asf.websigner64.services.util.CoreParameters... params){
          // The no-arg constructor briefly seeds defaults, but setParameters later replaces the
          // whole map, so those defaults survive only if some input carries them.
          CoreParameters auxParam=new CoreParameters();
          InitializationInfo contextInfo=new InitializationInfo();
          ArrayList keyStoreInfos=new ArrayList();
          HashMap parameters=new HashMap();
          // Each input contributes a new empty WindowsKeyStoreInfo for IEXPLORER, a new
          // FirefoxPKCS11KeyStoreInfo for FIREFOX, or else its own key store entries; an IEXPLORER
          // input's InitializationInfo is therefore not read, while a createMozillaPKCS11Params
          // input has no navigator key and keeps its configured entry.
          for(int i=0;i<params.length;i++){
               if(params[i].getParameter(NAVIGATOR_INFO_KEY_VALUE,"undefined").equalsIgnoreCase(IEXPLORER_S)){
                   keyStoreInfos.add(new WindowsKeyStoreInfo());
               }else if(params[i].getParameter(NAVIGATOR_INFO_KEY_VALUE,"undefined").equalsIgnoreCase(FIREFOX_S)){
                   keyStoreInfos.add(new FirefoxPKCS11KeyStoreInfo());
               }else if(params[i].getInitializationInfo()!=null){
                   KeyStoreInfo auxKeyStoreInfos[]=params[i].getInitializationInfo().getKeyStoreInfos();
                   for(int j=0;j<auxKeyStoreInfos.length;j++){
                        keyStoreInfos.add(auxKeyStoreInfos[j]);
                   }
               }
               // Maps merge in argument order, so a later input overwrites an earlier one on the
               // same key; merging Mozilla then Windows leaves navigator info as IEXPLORER. With
               // no arguments the result has an empty store array and an empty map.
               parameters.putAll(params[i].getParameters());
          }

          // Copies the list into an array, keeping the order in which inputs added their entries.
          Iterator iterator=keyStoreInfos.iterator();
          KeyStoreInfo[] arrKeyStoreInfos=new KeyStoreInfo[keyStoreInfos.size()];
          int i=0;
          while(iterator.hasNext()){
               arrKeyStoreInfos[i]=(KeyStoreInfo)iterator.next();
               i++;
          }

          contextInfo.setKeyStoreInfos(arrKeyStoreInfos);
          auxParam.setInitializationInfo(contextInfo);
          // Removed only after every input has been merged, so no input's store type survives.
          parameters.remove(KEYSTORE_TYPE_KEY_VALUE);
          auxParam.setParameters(parameters);
          return auxParam;
     }

     /**
      * Helper method for registering a PKCS#11 provider.
      */

     public static String addPKCS11Provider(String pkcs11Configuration){
          // Provider.configure returns a new provider instance set up from the given
          // configuration; the registered SunPKCS11 provider itself is only the template. The name
          // comes from that configuration.
          SunPKCS11 pkcs11Provider=(SunPKCS11)Security.getProvider("SunPKCS11").configure(pkcs11Configuration);
          // Registers only when no provider of that name exists, so repeating a configuration
          // discards the new instance and still returns the same name.
          if (Security.getProvider(pkcs11Provider.getName())==null){
               Security.addProvider(pkcs11Provider);
          }
          String newPKCS11Name=pkcs11Provider.getName();
          return newPKCS11Name;
     }

     /**
      * Helper method for registering the CAPI provider.
      */

     public static String addCAPIStoreProvider(){
          // Reflection loads the class by name, so it need not be on the compile classpath;
          // getConstructor(null) selects the no-arg constructor, and any failure, including a
          // missing class, prints a stack trace and yields null.
          try{
               Class auxClass=Class.forName("be.cardon.cryptoapi.provider.CryptoAPIProvider");
               Constructor auxConstructor=auxClass.getConstructor(null);
               Provider provider=(Provider)auxConstructor.newInstance(null);
               Security.addProvider(provider);
               return provider.getName();
          }catch(Throwable e){
               e.printStackTrace();
               return null;
          }
     }

}
