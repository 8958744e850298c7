/*
 * Stand-in for the outside Windows tray icon library (com.jeans.trayicon, a JNI library), which
 * no registry serves: the error its tray calls raise.
 */
package com.jeans.trayicon;

public class TrayIconException extends Exception {

	private static final long serialVersionUID = 1L;

	public TrayIconException(String message) {
		super(message);
	}
}
