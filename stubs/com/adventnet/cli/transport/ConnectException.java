/*
 * Stand-in for the outside CLI library (com.adventnet.cli), which no registry serves: thrown when
 * the connection to the remote host cannot be made (refused, unreachable, timed out).
 */
package com.adventnet.cli.transport;

public class ConnectException extends Exception {

	public ConnectException(String message) {
		super(message);
	}

	public ConnectException(String message, Throwable cause) {
		super(message, cause);
	}
}
