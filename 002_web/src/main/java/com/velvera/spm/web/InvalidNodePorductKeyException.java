/*
 * A checked exception that carries only the message passed to its constructor.
 */
package com.velvera.spm.web;

public class InvalidNodePorductKeyException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public InvalidNodePorductKeyException(String message) {
		super(message);
	}
}
