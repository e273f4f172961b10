package com.quarenia.asf.websigner64.bl.util.handler;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.manager.StreamManagerFactory;

/**
 * Clase utilizada para interceptar las llamadas a los metodos del objeto destino, 
 * con el fin de tratarlas de forma global.
 */
public class ProxyHandler implements InvocationHandler {
	
    //Logs de la aplicacion
    private static Log log = UtilLogs.getLog(ProxyHandler.class);
	
    
	// objeto que se ejecutara cuando se llame al metodo del proxy
    private Object target;

    /**
     * The delegate must not be null, because every trace line calls getClass on it.
     */
    public ProxyHandler(Object delegate) {
        target = delegate;
    }

    protected void preInvoke(Object proxy, Method m, Object[] args)  throws Throwable {
    	/* acciones comunes de todas las llamadas al proxy */
    	
    	log.writeTrace( 30,"Antes de la llamada al metodo: " + m.getName() + ", de la clase: " + this.target.getClass().getName() );
    }

    protected void postInvoke(Object proxy, Method m, Object[] args, Object result)  throws Throwable {
    	/* acciones comunes de todas las llamadas al proxy */
    	
    	log.writeTrace( 30,"Despues de la llamada al metodo: " + m.getName() + ", de la clase: " + this.target.getClass().getName() );
    }
    
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
    	
        Object result = null;
        Throwable ex0 = null;
        boolean sePudoLlamarAlMetodo = false;
        // The outer finally closes every stream held by the stream manager on each return or
        // throw, including failures before the target runs.
        try {
        	try{
        		// [*] --ANTES DE LA LLAMADA AL METODO PROXEADO--
        		log.writeTrace( 30,"Antes de la llamada al metodo: " + m.getName() + ", de la clase: " + this.target.getClass().getName() );

        		// "SERVICIO" REAL LLAMADO
        		result = m.invoke(target, args);
	        }catch (java.lang.IllegalArgumentException exception) {
	            // A cause here is taken to mean the target was reached; this flag only changes the
	            // logged message.
	            if (exception.getCause() != null) {
	            	/**
	            	 *  Si tiene cause, es porque la excepcion directamente es enviada desde los metodos proxeados
	            	 *  y se pudo llamar al metodo proxeado
	            	 */
	            	sePudoLlamarAlMetodo = true;
	            	ex0 = exception.getCause();
	            } else {
	            	ex0 = exception;
	            }
	        }catch (IllegalAccessException exception) {
	            if (exception.getCause() != null) {
	            	sePudoLlamarAlMetodo = true;
	            	ex0 = exception.getCause();
	            } else {
	            	ex0 = exception;
	            }
	        }catch (InvocationTargetException exception) {
	            // The target's own exception is unwrapped and rethrown, so callers see it as if
	            // there were no proxy. A checked exception the interface method does not declare
	            // reaches them wrapped in UndeclaredThrowableException.
	            if (exception.getCause() != null) {
	            	sePudoLlamarAlMetodo = true;
	            	ex0 = exception.getCause();
	            } else if (exception.getTargetException() != null){
					sePudoLlamarAlMetodo = true;
					ex0 = exception.getTargetException();
				} else{
	            	ex0 = exception;
	            }
	        }catch (Throwable exception) {
	            // Any other failure counts as the target not having been reached.
	            ex0 = exception;
	        }

        	// Si han ocurrido excepciones
	        if (ex0 != null){	
	        	if (sePudoLlamarAlMetodo){
	        		log.writeTrace(10,"Excepcion devuelta (SI se ha llegado a invocar) por el metodo: " + m.getName() + ", de la clase: " + this.target.getClass().getName() + "\r\n" + TBSException.getStackTrace(ex0));
	        	} else{
	        		log.writeTrace(10,"Excepcion en el intento de llamada (NO se ha llegado a invocar) al metodo: " + m.getName() + ", de la clase: " + this.target.getClass().getName() + "\r\n" + TBSException.getStackTrace(ex0));
	        	}
	        }

	        // Si han ocurrido excepciones al realizar las llamadas...	        	
	        if (ex0!=null)
	        	throw ex0;        
	            	
	        //Si hemos llegado aqui, quiere decir que no se ha "lanzado" una excepcion "manual", asi que vemos que el metodo devuelve     
	    	log.writeTrace( 30,"Despues de la llamada al metodo: " + m.getName() + ", de la clase: " + this.target.getClass().getName() );
	    	
	        // Only reached when nothing was thrown; result stays null on every failure path.
	        return result;
        } finally {
        	// Cerramos todos los streams que pude haberse ocupado en la operacion
        	if (StreamManagerFactory.getInstance()!=null)
        		StreamManagerFactory.getInstance().closeAll();
        }
    }
}
