/*
 * Base class for Struts 2 actions. Struts injects the request and response through the Aware
 * interfaces before the action method runs, and the helpers below write either plain true/false
 * text or a JSON {ret, msg, data} envelope with UTF-8 encoding.
 */
package com.zk.common.web;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.ServletResponseAware;
import org.codehaus.jettison.json.JSONObject;

import com.opensymphony.xwork2.ActionSupport;

/**
 * 控制台Action基类: 请求、应答、分页, 以及JSON或文本应答
 */
public class BaseAction extends ActionSupport implements ServletRequestAware, ServletResponseAware {
	private static final long serialVersionUID = 1L;

	protected HttpServletRequest request;
	protected HttpServletResponse response;
	/**
	 * Populated from request parameters; the pager's properties are readable because getPager
	 * exposes it.
	 */
	protected Pager pager = new Pager();
	protected String retStr;
	protected String msgStr;
	protected boolean isExist;
	/**
	 * Named after the concrete subclass, since getClass is evaluated at run time.
	 */
	protected Logger logger = Logger.getLogger(getClass());

	@Override
	public void setServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	@Override
	public void setServletResponse(HttpServletResponse response) {
		this.response = response;
	}

	public Pager getPager() {
		return pager;
	}

	public PrintWriter getPrintWriter() {
		try {
			// The encoding has to be set before getWriter is first called, otherwise the servlet
			// container ignores it.
			response.setCharacterEncoding("UTF-8");
			return response.getWriter();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 应答{"ret":retStr,"msg":msgStr}
	 */
	protected void writerRetResult(String retStr, String msgStr) {
		writerRetData(retStr, msgStr, null);
	}

	/**
	 * 应答文本true或false
	 */
	protected void writerRetResult(boolean result) {
		response.setContentType("text/plain");
		getPrintWriter().write(String.valueOf(result));
	}

	/**
	 * 应答{"ret":retStr,"msg":msgStr,"data":data}
	 */
	protected void writerRetData(String retStr, String msgStr, JSONObject data) {
		try {
			JSONObject json = new JSONObject();
			json.put("ret", retStr);
			// A null message is sent as an empty string so that msg is always present.
			json.put("msg", msgStr == null ? "" : msgStr);
			if (data != null) {
				// The data key is left out entirely when data is null.
				json.put("data", data);
			}
			response.setContentType("application/json");
			getPrintWriter().write(json.toString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
