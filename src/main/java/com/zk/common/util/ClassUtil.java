package com.zk.common.util;

import java.io.File;

/**
 * 类路径工具
 */
public class ClassUtil {

	/**
	 * 服务器自身类所在目录, 以"/"结尾
	 */
	public static String getClassPath() {
		try {
			// When the classes are packed in a jar, this is the jar file's path, not a directory;
			// toURI turns escaped characters such as %20 back into a plain path.
			File dir = new File(ClassUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			String path = dir.getAbsolutePath().replace('\\', '/');
			return path.endsWith("/") ? path : path + "/";
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
