/*
 * Checked exception with an optional message; both constructors pass straight to Exception.
 */
package com.calvodex.eum.exception;

public class DecodingException extends Exception {

	public DecodingException(){
		super();
	}
	public DecodingException(String ex){
		super(ex);
	}
}
