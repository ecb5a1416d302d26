/*
 * File helpers: download a URL into a new temporary file, and delete a file by path.
 */
package com.zk.common.util;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 文件工具
 */
public class FileUtil {

	/**
	 * 下载文件到临时目录, 返回临时文件路径
	 */
	public static String downloadFile(String url, HttpServletRequest request) throws Exception {
		// request is not used; the temporary file is not removed automatically, so the caller
		// should remove it through deleteFile.
		File file = File.createTempFile("adms", ".download");
		InputStream in = new URL(url).openStream();
		try {
			FileUtils.copyInputStreamToFile(in, file);
		} finally {
			IOUtils.closeQuietly(in);
		}
		return file.getAbsolutePath();
	}

	public static boolean deleteFile(String path) {
		// False for a null path or when the delete fails.
		return path != null && new File(path).delete();
	}
}
