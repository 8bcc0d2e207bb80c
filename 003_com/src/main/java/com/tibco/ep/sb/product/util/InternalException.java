package com.tibco.ep.sb.product.util;

/**
 * An unchecked failure inside the product's own workings, wrapping its cause.
 */
public class InternalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InternalException(Throwable cause) {
		super(cause);
	}
}
