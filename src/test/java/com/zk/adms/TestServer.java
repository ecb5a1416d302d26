/*
 * Runs one Jetty server with the webapp of src/main/webapp and an HTTP server from PlatformStub,
 * and gives tests helpers over them. start() is lazy and synchronized, so every helper may call it
 * first and all tests of a run share one server. http() builds on the base URL that start()
 * returns, and get and postJson build on http. sql borrows the webapp's dataSource bean, so it
 * works only once start() has loaded the Spring context.
 */
package com.zk.adms;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

import com.sun.net.httpserver.HttpServer;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.PropertiesUtil;

import platform.PlatformStub;

/**
 * The server as the README starts it: the webapp of src/main/webapp in Jetty with annotation
 * scanning, and the platform stand-in, started once for all tests of a run.
 */
public final class TestServer {
	/**
	 * Set once by start(); a non-null server is what later calls take as already started.
	 */
	private static Server server;
	private static String base;
	public static HttpServer platform;

	public static synchronized String start() throws Exception {
		if (server == null) {
			// Port 0 lets the system pick a free port, and the platform URL property is set before
			// the webapp starts so that it is already in place.
			platform = PlatformStub.start(0);
			PropertiesUtil.getProperties().setProperty("adms.platformUrl",
					"http://127.0.0.1:" + platform.getAddress().getPort() + "/");
			server = new Server(new InetSocketAddress("127.0.0.1", 0));
			WebAppContext context = new WebAppContext("src/main/webapp", "/");
			// The test classpath is searched first, so the webapp and the tests use the same
			// classes and the same static state, such as ApplicationContextUtil.
			context.setParentLoaderPriority(true);
			context.setConfigurations(new Configuration[] { new AnnotationConfiguration(), new WebInfConfiguration(),
					new WebXmlConfiguration(), new MetaInfConfiguration(), new FragmentConfiguration(), new EnvConfiguration(),
					new PlusConfiguration(), new JettyWebXmlConfiguration() });
			// Limits the jars scanned for annotations and TLDs to the compiled classes and the JSP
			// and JSTL jars.
			context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/target/classes/.*|.*apache-jsp.*|.*jstl.*");
			server.setHandler(context);
			server.start();
			// After start, the port actually bound for port 0 is read from the first connector.
			base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
		return base;
	}

	/** Sends a request and answers "<status> <body>". */
	public static String http(String method, String path, String contentType, byte[] body, String cookie) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(start() + path).openConnection();
		conn.setRequestMethod(method);
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
		}
		int status = conn.getResponseCode();
		// HttpURLConnection throws from getInputStream on error statuses, so 4xx and 5xx bodies
		// are read from the error stream, which may be null when there is no body.
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
		}
		// For example, status 200 with body OK gives "200 OK", and an empty body gives "200 " with
		// a trailing space.
		return status + " " + bytes.toString("UTF-8");
	}

	public static String get(String path) throws Exception {
		return http("GET", path, null, null, null);
	}

	public static String postJson(String path, String json) throws Exception {
		return http("POST", path, "application/json", json.getBytes("UTF-8"), null);
	}

	/** The rows of a query with its ? parameters, columns joined by "|" (or runs an update and answers an empty list). */
	public static List<String> sql(String query, Object... params) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = ApplicationContextUtil.getContext().getBean("dataSource", DataSource.class).getConnection();
				PreparedStatement st = c.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			// execute() answers false for updates and deletes, so they return an empty list.
			if (!st.execute()) {
				return rows;
			}
			ResultSet rs = st.getResultSet();
			while (rs.next()) {
				// Columns 5, NULL and a give the row 5|null|a; an SQL null shows as the text null.
				String row = String.valueOf(rs.getObject(1));
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
					row += "|" + rs.getObject(i);
				}
				rows.add(row);
			}
		}
		return rows;
	}
}
