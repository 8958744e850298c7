/*
 * Stand-in for the outside CLI library (com.adventnet.cli), which no registry serves: one command
 * for CLISession.syncSend, or the answer to it (getData() = what the host printed).
 */
package com.adventnet.cli;

public class CLIMessage {

	private String data;
	private String cliPrompt;
	private boolean promptEcho = true;
	private boolean commandEcho = true;
	private int requestTimeout = 5000;

	public CLIMessage(String data) {
		this.data = data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}

	/** The prompt that ends the answer; by default the session's prompt. */
	public void setCLIPrompt(String cliPrompt) {
		this.cliPrompt = cliPrompt;
	}

	public String getCLIPrompt() {
		return cliPrompt;
	}

	/** false: the prompt that ends the answer is cut from it. */
	public void setPromptEcho(boolean promptEcho) {
		this.promptEcho = promptEcho;
	}

	public boolean isPromptEcho() {
		return promptEcho;
	}

	/** false: the command line the host echoes is cut from the answer. */
	public void setCommandEcho(boolean commandEcho) {
		this.commandEcho = commandEcho;
	}

	public boolean isCommandEcho() {
		return commandEcho;
	}

	/** Milliseconds to wait for the prompt after sending. */
	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	public int getRequestTimeout() {
		return requestTimeout;
	}
}
