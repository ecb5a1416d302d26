/*
 * Holds an interface result as a return code plus message; retValue stays 0 unless set, and
 * setFailMsg sets it to -1 along with the message.
 */
package com.zk.adms.cmd;

/**
 * 接口返回结果, retValue 0表示成功
 */
public class ResultMessage {
	private int retValue;
	private String msg;

	public ResultMessage() {
	}

	public ResultMessage(int retValue, String msg) {
		this.retValue = retValue;
		this.msg = msg;
	}

	public void setRetValue(int retValue) {
		this.retValue = retValue;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setFailMsg(String msg) {
		this.retValue = -1;
		this.msg = msg;
	}
}
