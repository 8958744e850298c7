/*
 * Checked exception that carries an optional message from either constructor.
 */
package com.calvodex.eum.exception;

public class CustomURLException  extends Exception{

	public CustomURLException(){
		super();
	}
	
	public CustomURLException(String ex){
		super(ex);
	}
}
