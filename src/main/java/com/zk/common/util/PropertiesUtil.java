/*
 * Loads adms.properties once into a cached Properties object, can update it and write it back when
 * the file sits on disk, and posts JSON to the configured platform through one shared Jersey
 * client.
 */
package com.zk.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

import org.codehaus.jettison.json.JSONObject;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.DefaultClientConfig;

/**
 * 读写配置文件adms.properties, 并向业务平台发送请求
 */
public class PropertiesUtil {
	private static final String FILE_NAME = "adms.properties";
	/**
	 * Filled on the first getProperties call and cached afterwards; the synchronized methods guard
	 * its loading and writing.
	 */
	private static Properties properties;
	private static final Client client = Client.create(new DefaultClientConfig());

	public static synchronized Properties getProperties() {
		if (properties == null) {
			Properties props = new Properties();
			try {
				// Reads from the file on disk when the class path location is a file URL, so that
				// setProperty writes back to that same file; otherwise it reads the packaged
				// resource.
				InputStream in = getFile() != null ? new FileInputStream(getFile())
						: PropertiesUtil.class.getClassLoader().getResourceAsStream(FILE_NAME);
				try {
					props.load(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				// A missing or unreadable file ends here as an IllegalStateException.
				throw new IllegalStateException("cannot read " + FILE_NAME, e);
			}
			properties = props;
		}
		return properties;
	}

	public static String getValue(String key) {
		return getProperties().getProperty(key);
	}

	/**
	 * 修改配置并写回配置文件, 重启后仍然有效
	 */
	public static synchronized void setProperty(String key, String value) throws Exception {
		// The in-memory value changes even when there is no file to write, and then the change
		// lasts only until restart.
		getProperties().setProperty(key, value);
		File file = getFile();
		if (file != null) {
			OutputStream out = new FileOutputStream(file);
			try {
				// Rewrites the whole file from the cached properties.
				properties.store(out, null);
			} finally {
				out.close();
			}
		}
	}

	/**
	 * 向业务平台发送JSON请求, url为相对平台根地址的路径
	 */
	public static JSONObject sendWebRequest(String url, JSONObject data) throws Exception {
		String root = getValue("adms.platformUrl").trim();
		return sendJsonWebRequest(root.endsWith("/") ? root + url : root + "/" + url, data);
	}

	/**
	 * 向指定地址发送JSON请求并返回应答
	 */
	public static JSONObject sendJsonWebRequest(String url, JSONObject data) throws Exception {
		// A null body is posted as "{}".
		String answer = client.resource(url).type("application/json").accept("application/json")
				.post(String.class, data == null ? "{}" : data.toString());
		// An empty or blank answer becomes an empty JSONObject instead of a parse error.
		return new JSONObject(Validator.isNull(answer) ? "{}" : answer);
	}

	private static File getFile() throws Exception {
		URL url = PropertiesUtil.class.getClassLoader().getResource(FILE_NAME);
		// Only a file: URL gives a File; a resource inside a jar gives null.
		return url != null && "file".equals(url.getProtocol()) ? new File(url.toURI()) : null;
	}
}
