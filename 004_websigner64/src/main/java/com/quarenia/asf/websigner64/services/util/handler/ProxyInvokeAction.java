/*
 * Runs one reflective call for AccessController.doPrivileged and returns any failure as a value
 * instead of throwing, so callers detect errors by checking for a Throwable result.
 */
package com.quarenia.asf.websigner64.services.util.handler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivilegedAction;

final class ProxyInvokeAction implements PrivilegedAction{
	
	private Object target;
	private Method method;
	private Object[] args;

	public ProxyInvokeAction(Object target, Method method, Object[] args) {
		this.target = target;
		this.method = method;
		this.args = args;
	}

	@Override
	public final Object run() {
		try{
			// Method.invoke accepts null args for a no-argument method.
			return method.invoke(target, args);
		}catch(final IllegalArgumentException ex){
			return ex.getCause();
		}catch(final IllegalAccessException ex){
			return ex.getCause();
		}catch(final InvocationTargetException ex){
			// Unwraps the exception thrown by the invoked method itself.
			if(ex.getCause()!= null){
				return ex.getCause(); 
			}else if(ex.getTargetException()!= null){
				return ex.getTargetException();
			}else{
				return ex; 
			}
			}catch(final Throwable ex){
				return ex;
			}
	}
}
