/*
 * Writes text to the response and flushes it, without setting a content type or encoding; an
 * IOException is rethrown unchecked.
 */
package com.zk.common.util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

/**
 * 向客户端输出文本
 */
public class PrintUtil {

	public static void writeToClient(HttpServletResponse response, String text) {
		try {
			PrintWriter writer = response.getWriter();
			writer.write(text);
			writer.flush();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
