/*
 * Unchecked wrapper that carries another exception as its cause for business failures.
 */
package com.zk.common.exception;

/**
 * 业务异常
 */
public class ZKBusinessException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ZKBusinessException(Throwable cause) {
		super(cause);
	}
}
