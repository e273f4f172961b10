package com.quarenia.asf.websigner64.services.util.handler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivilegedAction;

/**
 * Objeto a ser utilizado no método do serviço emprestando as devidas permissões ao procesamento do método.
 * Em caso de erro, devolve a exceção em vez de lançá-la.
 *
 */
class PrivillegedProxyAction implements PrivilegedAction<Object> {
	
	private Object destino;
	private Method method;
	private Object[] args;
	
	public PrivillegedProxyAction(Object destino, Method method, Object[] args) {
		this.destino = destino;
		this.method = method;
		this.args = args;
	}

	/**
	 * Never throws: every failure, Errors included, comes back as the return value, so callers
	 * must test whether the result is a Throwable.
	 */
	public Object run(){
		try {
			return method.invoke(destino, args);
			
		} catch (final IllegalArgumentException  e) {
			return e.getCause();
        } catch (final IllegalAccessException e) {
           	return e.getCause();
        } catch (final InvocationTargetException e) {
			// Unwraps to the exception the invoked method threw, not the reflection wrapper.
			if (e.getCause() != null) {
				return e.getCause();
			} else if (e.getTargetException() != null) {
				return e.getTargetException();
			}
			return e;
		}catch(Throwable t){
			return t;
		}
	}
}
