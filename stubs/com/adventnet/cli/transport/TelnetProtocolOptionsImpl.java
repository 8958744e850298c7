/*
 * Stand-in for the outside CLI library (com.adventnet.cli), which no registry serves: the settings
 * of a telnet session (host, port, login dialogue prompts, credentials and the shell prompt).
 */
package com.adventnet.cli.transport;

public class TelnetProtocolOptionsImpl {

	private String remoteHost;
	private int remotePort = 23;
	private String prompt = "$";
	private String loginPrompt = ": ";
	private String passwdPrompt = ": ";
	private String loginName;
	private String password;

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

	/** Text the shell prompt ends with; the first one after login ends the login dialogue. */
	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public String getPrompt() {
		return prompt;
	}

	public void setLoginPrompt(String loginPrompt) {
		this.loginPrompt = loginPrompt;
	}

	public String getLoginPrompt() {
		return loginPrompt;
	}

	public void setPasswdPrompt(String passwdPrompt) {
		this.passwdPrompt = passwdPrompt;
	}

	public String getPasswdPrompt() {
		return passwdPrompt;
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
}
