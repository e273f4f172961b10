package com.quarenia.asf.websigner64.services.util.handler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.security.AccessController;

import selnezo.libs.com.quarenia.tbsutil.stream.manager.StreamManagerFactory;

/**
 * Invokes the methods of the target object inside a privileged block,
 * rethrows any error it produced and keeps that error's message.
 * All managed streams are closed after each call.
 */
public class PrivillegedProxyHandler implements InvocationHandler {
	
	private Object destino;
	/**
	 * Message of the latest failure; a successful call leaves it unchanged.
	 */
	public String lastErrorString;;
	
	public String getLastErrorString() {
		return lastErrorString;
	}

	public PrivillegedProxyHandler(Object destino) {
		this.destino = destino;
		this.lastErrorString = "";
	}

	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {

		Object result = null;
		try{

			// Any Throwable result is treated as a failure and rethrown outside the privileged
			// block, even one the target method returned normally.
			if ((result = AccessController.doPrivileged(new ProxyInvokeAction(destino, method, args))) instanceof Throwable) {
				if (((Throwable)result).getMessage()!=null) {
					lastErrorString = ((Throwable)result).getMessage();
				}else if(((Throwable)result).getCause()!=null){
					lastErrorString= ((Throwable)result).getCause().getMessage();
				}else{
					lastErrorString = "null";
				}
				throw (Throwable)result;
			}else{
				return result;
			}
		} finally{
			if((StreamManagerFactory.getInstance())!=null){
				StreamManagerFactory.getInstance().closeAll();
			}
		}
	}
}
