/*
 * Calls a method on an object by its name at run time, and dialog buttons use it to run their
 * actions. getMethod looks the method up by the exact runtime classes of any arguments set, and
 * invoke calls it, printing and swallowing every reflection error.
 */
package com.lorroza.badapples.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Invocation {
	Object delegate;
	String selector;
	Object[] arguments;
	
	public Invocation(Object _delegate, String _selector){
		delegate = _delegate;
		selector = _selector;
	}
	
	/**
	 * Class.getMethod finds only public methods, and each parameter type must equal the argument's
	 * runtime class. A method taking int is not found for an Integer argument, and a null argument
	 * throws NullPointerException.
	 */
	private Method getMethod(){
		Method method=null;
		
		try {
			if(this.arguments!=null && this.arguments.length>0){
				Class[] params = new Class[this.arguments.length];
				int count=0;
				for(Object param : this.arguments){
					params[count] = param.getClass();
					count++;
				}
				method = this.delegate.getClass().getMethod(this.selector,params);
			}else{
				method = this.delegate.getClass().getMethod(this.selector);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		
		return method;
	}
	
	public void invoke(){
		Method method = getMethod();
		if(method!=null){
			try {
				if(this.arguments!=null && this.arguments.length>0){
					method.invoke(this.delegate, this.arguments);
				}else{
					method.invoke(this.delegate);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setArguments(Object[] arguments){
		this.arguments = arguments;
	}
}
