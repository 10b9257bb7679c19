/*
 * Holds a status and a message, both set once by the constructor and only read afterwards.
 */
package com.velvera.spm.web;

/**
 * The body of an error answer: the HTTP status and a message, written as JSON or XML.
 */
public class SpmResponse {
	private int status;
	private String message;

	public SpmResponse(int status, String message) {
		this.status = status;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public int getStatus() {
		return status;
	}
}
