/*
 * Stand-in for the outside CLI library (com.adventnet.cli), which no registry serves: thrown when
 * the host answers but the login (user name, password or key) is refused or no shell prompt comes.
 */
package com.adventnet.cli.transport;

public class LoginException extends Exception {

	public LoginException(String message) {
		super(message);
	}

	public LoginException(String message, Throwable cause) {
		super(message, cause);
	}
}
