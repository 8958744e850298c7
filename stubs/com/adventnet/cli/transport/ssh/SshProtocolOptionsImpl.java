/*
 * Stand-in for the outside CLI library (com.adventnet.cli), which no registry serves: the settings
 * of an ssh session (host, port, user, password or private key file, and the shell prompt).
 */
package com.adventnet.cli.transport.ssh;

import java.io.File;

public class SshProtocolOptionsImpl {

	private String remoteHost;
	private int remotePort = 22;
	private String prompt = "$";
	private String loginName;
	private String password;
	private File privateKeyFile;

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public int getRemotePort() {
		return remotePort;
	}

	/** Text the shell prompt ends with; the first one after login ends the login. */
	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public String getPrompt() {
		return prompt;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	/** A private key file (OpenSSH or PEM format) to log in with instead of the password. */
	public void setPrivateKeyFile(File privateKeyFile) {
		this.privateKeyFile = privateKeyFile;
	}

	public File getPrivateKeyFile() {
		return privateKeyFile;
	}
}
