package com.zk.adms.pullsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zk.adms.TestServer;
import com.zk.adms.biz.impl.AdmsDevBiz;
import com.zk.adms.dev.AdmsDevInfo;
import com.zk.adms.dev.AdmsPullDevInfo;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.util.Redis;

import zk.jni.JavaToAdmsPullSDK;

/** Jobs 20 and 21: pull terminals (played by the SDK stand-in) through /pull and the monitor threads. */
public class PullTerminalTest {
	private static final Redis redis = Redis.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		// Each test needs the webapp's servlets, Spring context and Redis setup, so the shared
		// server is started once before any test runs.
		TestServer.start();
	}

	@Test
	public void pullServletAnswersFromTheTerminals() throws Exception {
		// Parameters go to /pull/ as query text, and the servlet answers JSON with result and
		// data; a result of 0 is success here.
		JSONObject info = new JSONObject(pull("type=getDevInfo&CommType=1&IPAddress=127.0.0.1&IpPort=4371&CommPwd=123456"));
		assertEquals(0, info.getInt("result"));
		// all parameters come back, over the batches the names are read in
		String names = new AdmsDevPullCommServlet().ACP_OPTIONS;
		String[] items = info.getString("data").split(",");
		assertEquals(names.split(",").length, items.length);
		assertEquals("~SerialNumber=SIM0004371", items[0]);
		assertEquals("DCPMachine=0", items[items.length - 1]);
		// Reading the same names plus two more directly through AdmsPullSDK gives two extra items,
		// with MAC last.
		items = param(4371, "123456", names + ",IPAddress,MAC").split(",");
		assertEquals(names.split(",").length + 2, items.length);
		assertEquals("MAC=02:00:00:00:43:71", items[items.length - 1]);
		// An empty password on the terminal at 4371 gives -2, and port 4379, which no search
		// finds, gives -307. Each failure code appears in both result and data.
		assertEquals("{\"result\":-2,\"data\":-2}", pull("type=getDevInfo&CommType=1&IPAddress=127.0.0.1&IpPort=4371&CommPwd="));
		assertEquals("{\"result\":-307,\"data\":-307}", pull("type=getDevInfo&CommType=1&IPAddress=127.0.0.1&IpPort=4379&CommPwd="));

		JSONObject found = new JSONObject(pull("type=searchDev"));
		// searchDev reports 3 in result here, one for each terminal on ports 4370 to 4372.
		assertEquals(3, found.getInt("result"));
		assertTrue(found.getString("data").contains("SN=SIM0004372,IPAddress=127.0.0.1,IpPort=4372,MAC="));
		assertEquals("SN=SIM0004370,IPAddress=127.0.0.1,IpPort=4370,MAC=02:00:00:00:43:70",
				new JSONObject(pull("type=searchDevEx&paramItems=MAC")).getString("data").split("\r\n")[0]);
		// The RS-485 search answers one boolean per address in the range 1-3; address 2 answers
		// false.
		assertEquals("{\"1\":true,\"2\":false,\"3\":true}", pull("type=search485Dev&serialPortNo=1&addrRange=1-3&baudRate=38400"));
		try {
			assertEquals("{\"result\":0,\"data\":\"\"}", pull("type=modifyIPAddress&options=MAC=02:00:00:00:43:72,IPAddress=127.0.0.9"));
			assertTrue(pull("type=searchDev").contains("SN=SIM0004372,IPAddress=127.0.0.9,IpPort=4372"));
		} finally {
			pull("type=modifyIPAddress&options=MAC=02:00:00:00:43:72,IPAddress=127.0.0.1");
		}

		String door = "CommType=1&IPAddress=127.0.0.1&IpPort=4371&CommPwd=123456&Door4ToDoor2=1";
		assertEquals("{\"result\":0,\"data\":\"\"}", pull("type=setDoor4ToDoor2&" + door));
		assertEquals("Door4ToDoor2=1", param(4371, "123456", "Door4ToDoor2"));
		// The same request with password 1 instead of 123456 answers -2.
		assertEquals("{\"result\":-2,\"data\":-2}", pull("type=setDoor4ToDoor2&" + door.replace("123456", "1")));
	}

	@Test
	public void addedTerminalIsMonitoredRunsItsCommandsAndComesBackAfterARestart() throws Exception {
		final String sn = "I6P4370";
		// Clears any device left by an earlier run, so the row count checked below starts from
		// none.
		drop(sn);
		try {
			// added by two requests at once: one device
			Callable<String> add = new Callable<String>() {
				public String call() throws Exception {
					return pull("type=addDevToPull&CommType=1&IPAddress=127.0.0.1&IpPort=4370&CommPwd=&SN=" + sn + "&DeviceType=acc");
				}
			};
			// Two threads send the same add request at once; both must answer true, and the table
			// must still hold exactly one row for the serial number.
			ExecutorService pool = Executors.newFixedThreadPool(2);
			List<Future<String>> adds = pool.invokeAll(Arrays.asList(add, add));
			pool.shutdown();
			assertEquals("true true", adds.get(0).get() + " " + adds.get(1).get());
			assertEquals("1", sql("select count(*) from adms_device where sn=?", sn));
			// The request carries neither the device name nor LockCount, so these stored values
			// come from the terminal's own answers.
			assertEquals("Sim four-door panel", sql("select device_name from adms_device where sn=? and comm_type=1", sn));
			assertEquals("4", sql("select o.value from adms_device_option o join adms_device d on d.id=o.device_id where d.sn=? and o.name='LockCount'", sn));
			waitFor(state(sn), "\"connect\":1");
			assertTrue(redis.get("DEV_RTMONITOR_STATE_" + sn).contains("\"relay\":\"0,0,0,0\""));
			// its time sync and new-record query, queued at connect, have run
			waitFor(sqlCall("select count(*) from adms_dev_cmd where sn=? and return_value=0 and is_imme"
					+ " and (content like 'SET OPTIONS DateTime=%' or content like 'DATA QUERY tablename=transaction,%NewRecord')", sn), "2");

			// The monitor appends this device's events to the Redis list rtLogQueneName. Its
			// length before the commands marks where new events start.
			String queue = AdmsDevInfo.totalDevInfoMap.get(sn).rtLogQueneName;
			long events = redis.llenKey(queue);
			// setCmdList queues eight commands for the device and answers their ids in retValue,
			// comma-separated in the order given.
			String answer = TestServer.postJson("/rs/adms/setCmdList", "{\"sn\":\"" + sn + "\",\"module\":\"acc\",\"cmdType\":false,"
					+ "\"commType\":1,\"cmd\":[\"DATA UPDATE user Pin=1\\tCardNo=123\",\"DATA QUERY tablename=user,fielddesc=*,filter=\","
					+ "\"DATA COUNT user\",\"GET OPTIONS LockCount\",\"SET OPTIONS ComPwd=9\",\"DATA DELETE user Pin=1\","
					+ "\"CONTROL DEVICE 1 1 1 5 0\",\"DATA COUNT user\"]}");
			// substring(4) drops the "200 " prefix that TestServer.http puts before the body.
			String[] ids = new JSONObject(answer.substring(4)).getString("retValue").split(",");
			assertEquals(answer, 8, ids.length);
			waitFor(state(sn), "\"relay\":\"1,0,0,0\"");	// door 1 opened for 5 s
			// Expected return_value of each command in order. The query and the first count store
			// 1, for one row and one user. Every other command stores 0, including the count taken
			// after the user is deleted.
			String[] results = { "0", "1", "1", "0", "0", "0", "0", "0" };
			for (int i = 0; i < ids.length; i++) {
				waitFor(sqlCall("select return_value from adms_dev_cmd where id=?", Integer.valueOf(ids[i])), results[i]);
			}
			// The query's rows go to the Redis list QUERY_DATA_ACC as a header line followed by
			// CRLF-separated values, found there by command id.
			assertEquals("Pin,CardNo\r\n1,123", queued("QUERY_DATA_ACC", ids[1]).getString("data"));
			// Count and GET OPTIONS results are posted to the platform and found in its requests
			// log by command id.
			assertEquals("{\"user\":\"1\"}", sentToPlatform(ids[2]).getString("data"));
			assertEquals("{\"LockCount\":\"4\"}", sentToPlatform(ids[3]).getString("data"));
			// SET OPTIONS ComPwd=9 also updates the stored comm_pwd, which the restart below
			// depends on.
			assertEquals("9", sql("select comm_pwd from adms_device where sn=?", sn));
			assertEquals("{\"user\":\"0\"}", sentToPlatform(ids[7]).getString("data"));
			String newEvents = redis.lrange(queue, events, -1).toString();
			// The CONTROL DEVICE command leaves an event line in the queue, keyed by the serial
			// number and carrying eventaddr=1 and event=1001.
			assertTrue(newEvents, newEvents.contains("\"" + sn + "\":\"time=") && newEvents.contains("eventaddr=1\\tevent=1001"));

			// restart: the old monitor lets go, a new servlet loads the device from the database (password 9)
			AdmsPullDevInfo old = (AdmsPullDevInfo) AdmsDevInfo.totalDevInfoMap.get(sn);
			// needDel asks the monitor thread to let the device go. waitUntilDropped then polls
			// until the device leaves the thread's list, after which the state key is gone.
			old.needDel = true;
			waitUntilDropped(old);
			assertTrue(redis.get("DEV_RTMONITOR_STATE_" + sn) == null);
			// Calling init() on a fresh servlet rebuilds the totalDevInfoMap entry from the stored
			// device. assertNotSame proves the entry was replaced rather than reused.
			new AdmsDevPullCommServlet().init();
			assertNotSame(old, AdmsDevInfo.totalDevInfoMap.get(sn));
			waitFor(state(sn), "\"connect\":1");
			assertEquals("9", ((AdmsPullDevInfo) AdmsDevInfo.totalDevInfoMap.get(sn)).comm.getDevCommInfo().getString("CommPwd"));
		} finally {
			drop(sn);
			// The terminal at 4370 keeps ComPwd=9 after the test, so connecting with 9 and
			// clearing it restores the empty password the other tests use. Only a positive handle
			// is used; the connect fails if the password was never changed.
			long h = JavaToAdmsPullSDK.Connect("protocol=TCP,ipaddress=127.0.0.1,port=4370,timeout=3000,passwd=9");
			if (h > 0) {
				JavaToAdmsPullSDK.SetDeviceParam((int) h, "ComPwd=");
				JavaToAdmsPullSDK.Disconnect((int) h);
			}
		}
	}

	@Test
	public void brokenLinkShowsDisconnectedAndIsRetriedAfterReconnectTime() throws Exception {
		final String sn = "I6P4372";
		// reconnectTime is static and shared with the running servlet, so it is saved here and
		// restored in finally.
		int reconnectTime = AdmsDevPullCommServlet.reconnectTime;
		drop(sn);
		try {
			assertEquals("true", pull("type=addDevToPull&CommType=1&IPAddress=127.0.0.1&IpPort=4372&CommPwd=&SN=" + sn + "&DeviceType=acc"));
			waitFor(state(sn), "\"connect\":1");
			AdmsPullDevInfo dev = (AdmsPullDevInfo) AdmsDevInfo.totalDevInfoMap.get(sn);
			// isCommIoError must tell link failures from other codes: the first five codes count
			// as I/O errors and the next five do not.
			for (int code : new int[] { -1, -6, -119, -307, -1007 }) {
				assertTrue(String.valueOf(code), dev.isCommIoError(code));
			}
			for (int code : new int[] { 0, 1, -120, -206, -1004 }) {
				assertFalse(String.valueOf(code), dev.isCommIoError(code));
			}
			long events = redis.llenKey(dev.rtLogQueneName);
			// reconnectTime is set to 3, and the check on waited below expects a gap of at least
			// 2500 ms before the device connects again.
			AdmsDevPullCommServlet.reconnectTime = 3;
			pull("type=modifyIPAddress&options=MAC=02:00:00:00:43:72,IPAddress=127.0.0.9");
			JavaToAdmsPullSDK.Disconnect(dev.comm.getHcommpro());	// the link drops, the terminal has moved away
			// The operate state records the failed action with -307, the same code the servlet
			// gave above for a port with no terminal.
			waitFor(operate(sn), "{\"actionName\":\"DISCONNECT\",\"actionNo\":\"-307\"");
			long failed = System.currentTimeMillis();
			assertTrue(redis.get("DEV_RTMONITOR_STATE_" + sn).contains("\"connect\":0"));
			String newEvents = redis.lrange(dev.rtLogQueneName, events, -1).toString();
			// The disconnect appears in the same event queue as a line with event=700.
			assertTrue(newEvents, newEvents.contains("\"" + sn + "\":\"time=") && newEvents.contains("\\tevent=700\\t"));

			pull("type=modifyIPAddress&options=MAC=02:00:00:00:43:72,IPAddress=127.0.0.1");
			waitFor(state(sn), "\"connect\":1");
			// This is the time from the recorded failure to the new connect. At least 2500 ms
			// shows the monitor waited instead of retrying at once.
			long waited = System.currentTimeMillis() - failed;
			assertTrue(String.valueOf(waited), waited >= 2500);
		} finally {
			AdmsDevPullCommServlet.reconnectTime = reconnectTime;
			pull("type=modifyIPAddress&options=MAC=02:00:00:00:43:72,IPAddress=127.0.0.1");
			drop(sn);
		}
	}

	@Test
	public void rs485MonitorPausesWhileItsPortIsLentAndResumes() throws Exception {
		final String sn = "I6R485001";
		drop(sn);
		// Two threads send one-off requests at the same time while the monitor holds serial port
		// 1.
		ExecutorService pool = Executors.newFixedThreadPool(2);
		try {
			// CommType 2 with ComPort, Baudrate and ComAddress adds a device on a serial line,
			// here at address 1.
			assertEquals("true", pull("type=addDevToPull&CommType=2&ComPort=1&Baudrate=38400&ComAddress=1&CommPwd=&SN=" + sn + "&DeviceType=acc"));
			waitFor(state(sn), "\"connect\":1");
			// The relay list has two entries here, against four for the panel at 4370.
			assertTrue(redis.get("DEV_RTMONITOR_STATE_" + sn).contains("\"relay\":\"0,0\""));
			Callable<String> other = new Callable<String>() {
				public String call() throws Exception {
					// Address 3 on the same port is another terminal, so the request must borrow
					// port 1 from the monitor thread.
					return pull("type=getDevInfo&CommType=2&ComPort=1&Baudrate=38400&ComAddress=3&CommPwd=");
				}
			};
			Future<String> a = pool.submit(other);
			Future<String> b = pool.submit(other);
			String answers = a.get() + " | " + b.get();
			// one waits for the port's thread to pause and reads the terminal, the other is refused
			assertTrue(answers, answers.contains("~SerialNumber=SIM0485003,") && answers.contains("{\"result\":\"-206\",\"data\":\"\"}"));
			// While the port is lent, the monitor's operate state shows actionNo -1004. Waiting
			// for GET_RT_LOG with actionNo 0 shows that it resumed.
			assertTrue(redis.get("DEV_OPERATE_STATE_" + sn).contains("\"actionNo\":\"-1004\""));
			waitFor(operate(sn), "{\"actionName\":\"GET_RT_LOG\",\"actionNo\":\"0\"");
		} finally {
			// shutdownNow interrupts a request that is still blocked, so a failed assertion leaves
			// no running task behind.
			pool.shutdownNow();
			drop(sn);
		}
	}

	@Test
	public void commandsAreParsedIntoTheirSdkCalls() throws Exception {
		String sn = "I6CMD4372";
		JSONObject json = new JSONObject("{\"SN\":\"" + sn + "\",\"CommType\":1,\"IPAddress\":\"127.0.0.1\",\"IpPort\":4372,"
				+ "\"CommPwd\":\"\",\"LockCount\":1,\"DeviceType\":\"acc\"}");
		// The device is built directly rather than added through /pull, and the test opens its
		// link itself with connectExt.
		AdmsPullDevInfo dev = new AdmsPullDevInfo(sn, "acc", true, (short) 1, json, true);
		try {
			assertTrue(dev.comm.connectExt().getInt("result") > 0);
			// Draining the event buffer here lets the later read count exactly the two events
			// caused by the CONTROL lines.
			dev.comm.getRTLogExt(16384);	// no older events left on the terminal
			// A backslash separates records in one DATA UPDATE, so this stores users 7 and 8.
			assertEquals("0", result(dev, "DATA UPDATE user Pin=7\tCardNo=70\\Pin=8\tCardNo=80"));
			// A command id unique to this run keeps the entry in QUERY_DATA_ACC apart from entries
			// left by earlier runs.
			String cmdId = "I6" + System.nanoTime();
			assertEquals("1", result(dev, cmdId, "DATA QUERY tablename=user,fielddesc=*,filter=Pin=8"));
			assertEquals("Pin,CardNo\r\n8,80", queued("QUERY_DATA_ACC", cmdId).getString("data"));
			assertEquals("2", result(dev, "DATA COUNT user"));
			assertEquals("0", result(dev, "DATA DELETE user Pin=7"));
			// Counting through the SDK directly confirms that the delete left one user.
			assertEquals("1", dev.comm.getDeviceDataCount("user", "", "").getString("result"));
			// Two commands separated by CRLF run in one task, and each leaves one event.
			assertEquals("0", result(dev, "CONTROL DEVICE 1 1 1 0 0\r\nCONTROL DEVICE 4 1 0 0 0"));
			JSONObject rt = dev.comm.getRTLogExt(16384);
			assertEquals(2, rt.getInt("result"));
			assertTrue(rt.getString("data"), rt.getString("data").contains("\tevent=1001\t") && rt.getString("data").contains("\tevent=1004\t"));
			// A tab separates the options of one SET OPTIONS, and getDeviceParam answers them
			// comma-separated in the order asked.
			assertEquals("0", result(dev, "SET OPTIONS Door4ToDoor2=1\tDoor1Delay=5"));
			assertEquals("Door4ToDoor2=1,Door1Delay=5", dev.comm.getDeviceParam("Door4ToDoor2,Door1Delay").getString("data"));
			java.io.File fw = new java.io.File(java.nio.file.Files.createTempDirectory("I6fw").toFile(), "emfw.cfg");
			fw.getParentFile().deleteOnExit();
			fw.deleteOnExit();
			java.nio.file.Files.write(fw.toPath(), "FIRMWARE-I6".getBytes("UTF-8"));
			String url = fw.toURI().toString().replace(":", "*");
			// size=8 takes only the first 8 bytes, so the terminal's emfw.cfg holds FIRMWARE
			// without -I6.
			assertEquals("0", result(dev, "UPGRADE checksum=0,url=" + url + ",size=8"));
			assertEquals("FIRMWARE", dev.comm.getDeviceFileData(1024, "emfw.cfg", "").getString("data"));
			// A URL to a file that does not exist answers -25.
			assertEquals("-25", result(dev, "UPGRADE checksum=0,url=" + url.replace("emfw.cfg", "other.bin") + ",size=8"));
			// a character that the 5 KB reads split arrives whole
			String text = new String(new char[5119]).replace('\0', 'a') + "\u00e9";
			java.nio.file.Files.write(fw.toPath(), text.getBytes("UTF-8"));
			assertEquals("0", result(dev, "UPGRADE checksum=0,url=" + url + ",size=5121"));
			// GetDeviceFileData fills the buffer and answers the byte count, and those bytes must
			// decode back to the exact text.
			byte[] file = new byte[8192];
			int size = JavaToAdmsPullSDK.GetDeviceFileData(dev.comm.getHcommpro(), file, "emfw.cfg", "");
			assertEquals(text, new String(file, 0, size, "UTF-8"));
			// DEVICE GET answers JSON without a result, which result() turns into null, while an
			// unknown command text answers 0.
			assertNull(result(dev, "DEVICE GET transaction all"));
			assertEquals("0", result(dev, "NO SUCH COMMAND"));
			assertEquals("0", result(dev, "DATA DELETE user Pin=8"));
			// an eight-door panel's state in the old form: a byte a door, door 1 lowest
			json.put("LockCount", 8);
			dev.setMonitorStateOld("2026-01-01 08:00:00,578437695752307201,578437695752307201,0,255,0,0".split(","), 1);
			String state = redis.get("DEV_RTMONITOR_STATE_" + sn);
			// The state stored from the old form lists doors 1 to 8 for both sensor and alarm.
			assertTrue(state, state.contains("\"sensor\":\"1,2,3,4,5,6,7,8\"") && state.contains("\"alarm\":\"1,2,3,4,5,6,7,8\""));
		} finally {
			// This device is never passed to drop(), so its link and both Redis keys are cleared
			// here.
			dev.disconnectDev();
			dev.clearRTMonitorState();
			dev.clearDevOperateState();
		}
	}

	private static String result(AdmsPullDevInfo dev, String cmd) throws Exception {
		return result(dev, "1", cmd);
	}

	private static String result(AdmsPullDevInfo dev, String cmdId, String cmd) throws Exception {
		JSONObject ret = dev.processCommTask(cmdId, cmd);
		return ret.isNull("result") ? null : ret.getString("result");
	}

	private static String pull(String query) throws Exception {
		String answer = TestServer.get("/pull/?" + query);
		// Every /pull answer must have status 200, and substring(4) drops the "200 " prefix so
		// callers can parse the body.
		assertTrue(answer, answer.startsWith("200 "));
		return answer.substring(4);
	}

	/**
	 * Opens its own SDK link, reads the named parameters, and disconnects in finally.
	 */
	private static String param(int port, String pwd, String name) throws Exception {
		AdmsPullSDK comm = new AdmsPullSDK(new JSONObject().put("CommType", 1).put("IPAddress", "127.0.0.1")
				.put("IpPort", port).put("CommPwd", pwd));
		try {
			comm.connectExt();
			return comm.getDeviceParam(name).getString("data");
		} finally {
			comm.disconnect();
		}
	}

	private static Callable<String> state(final String sn) {
		return redisValue("DEV_RTMONITOR_STATE_" + sn);
	}

	private static Callable<String> operate(final String sn) {
		return redisValue("DEV_OPERATE_STATE_" + sn);
	}

	private static Callable<String> redisValue(final String key) {
		return new Callable<String>() {
			public String call() {
				return redis.get(key);
			}
		};
	}

	/** Polls until the value contains expected, or is it for a database value (15 s at most). */
	private static String waitFor(Callable<String> value, String expected) throws Exception {
		String last = null;
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			last = value.call();
			// Sql callables need an exact match, so a count of 12 cannot pass for 2. Redis JSON
			// values only need to contain the expected fragment, and null never matches.
			if (last != null && (value instanceof Sql ? last.equals(expected) : last.contains(expected))) {
				return last;
			}
		}
		// fail throws, so the return below exists only for the method's return type.
		fail("waited for " + expected + ", last " + last);
		return null;
	}

	private static void waitUntilDropped(final AdmsPullDevInfo dev) throws Exception {
		// Without a monitor thread there is no list to leave, so the method returns at once.
		if (dev.monitorThread != null) {
			waitFor(new Callable<String>() {
				public String call() {
					return dev.monitorThread.getDevInfoList().contains(dev) ? "kept" : "dropped";
				}
			}, "dropped");
		}
	}

	/** Removes the device from the monitor, the database and its command queues. */
	private static void drop(String sn) throws Exception {
		AdmsDevInfo dev = AdmsDevInfo.totalDevInfoMap.get(sn);
		if (dev != null) {
			// delDev only asks for removal; waitUntilDropped polls until the monitor thread's list
			// no longer holds the device, before the stored rows are removed.
			dev.delDev();
			waitUntilDropped((AdmsPullDevInfo) dev);
		}
		((AdmsDevBiz) ApplicationContextUtil.getContext().getBean("admsDevBiz")).delDev(sn);
		sql("delete from adms_dev_cmd where sn=?", sn);
		redis.del("PULL_IMME_CMD_" + sn, "PULL_COMMON_CMD_" + sn);
	}

	private static JSONObject queued(String key, String cmdId) throws Exception {
		// Scans the whole list and returns the first entry whose cmdId matches, skipping entries
		// of other commands or runs.
		for (String entry : redis.lrange(key)) {
			JSONObject json = new JSONObject(entry);
			if (cmdId.equals(json.optString("cmdId"))) {
				return json;
			}
		}
		throw new AssertionError("nothing for command " + cmdId + " on " + key);
	}

	private static JSONObject sentToPlatform(String cmdId) throws Exception {
		String url = "http://127.0.0.1:" + TestServer.platform.getAddress().getPort() + "/requests";
		// The platform server answers its received requests as one JSON object per line, and each
		// body is checked for the command id.
		java.util.Scanner in = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8");
		try {
			while (in.hasNextLine()) {
				JSONObject request = new JSONObject(in.nextLine());
				JSONObject body = request.optJSONObject("body");
				if (body != null && cmdId.equals(body.optString("cmdId"))) {
					return body;
				}
			}
		} finally {
			in.close();
		}
		throw new AssertionError("nothing sent to the platform for command " + cmdId);
	}

	private static Callable<String> sqlCall(final String query, final Object... params) {
		return new Sql() {
			public String call() throws Exception {
				return sql(query, params);
			}
		};
	}

	/**
	 * An empty marker type that waitFor uses to tell database values from Redis values.
	 */
	private abstract static class Sql implements Callable<String> {
	}

	/** The first column of the first row (null if none); runs updates too. */
	private static String sql(String query, Object... params) throws Exception {
		// Opens its own JDBC connection from the datasource properties instead of using the
		// webapp's dataSource bean.
		Properties p = PropertiesUtil.getProperties();
		try (Connection c = DriverManager.getConnection(p.getProperty("datasource.url"), p.getProperty("datasource.username"),
				p.getProperty("datasource.password")); PreparedStatement st = c.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			// Updates and deletes give no result set and answer null.
			if (!st.execute()) {
				return null;
			}
			try (ResultSet rs = st.getResultSet()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
