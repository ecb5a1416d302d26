package com.zk.adms.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zk.adms.TestServer;
import com.zk.adms.dev.AdmsDevInfo;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.util.Redis;

/** Jobs 1 to 14: push terminals through /iclock/*, played by HTTP requests against the started server. */
public class PushTerminalTest {
	static final String REG = "DeviceType=acc,~DeviceName=Door1,FirmVer=AC Ver 5.7,LockCount=4,ReaderCount=4,AuxInCount=4,AuxOutCount=4";
	final Redis redis = Redis.getInstance();

	/** A terminal: its SN, registry code and the token cookie it computes. */
	static class Term {
		final String sn;
		String code, cookie;

		Term(String sn) {
			this.sn = sn;
		}

		String send(String method, String path, String body) throws Exception {
			return TestServer.http(method, "/iclock/" + path + (path.contains("?") ? "&" : "?") + "SN=" + sn, "text/plain",
					body == null ? null : body.getBytes("UTF-8"), cookie);
		}

		String post(String path, String body) throws Exception {
			return send("POST", path, body);
		}

		String get(String path) throws Exception {
			return send("GET", path, null);
		}
	}

	/** Removes every trace of the SNs starting with prefix from the database, Redis and memory. */
	void clean(String prefix) throws Exception {
		TestServer.start();
		sql("delete from adms_device_option where device_id in (select id from adms_device where sn like ?)", prefix + "%");
		sql("delete from adms_device where parent_id is not null and sn like ?", prefix + "%");
		sql("delete from adms_device where sn like ?", prefix + "%");
		sql("delete from adms_dev_cmd where sn like ?", prefix + "%");
		for (String key : redis.keys("*" + prefix + "*")) {
			redis.del(key);
		}
		java.util.Set<String> lists = redis.keys("RT_LOGS_ACC_*");
		lists.add("QUERY_DATA_ACC");
		for (String key : lists) {
			for (String entry : redis.lrange(key)) {
				if (entry.startsWith("{\"" + prefix) || entry.contains("\"sn\":\"" + prefix)) {
					redis.lrem(key, 0, entry);
				}
			}
		}
		for (String set : new String[] { "PUSHDEV_REGISTE_SN", "ALL_ADMS_PUSHDEV_SN" }) {
			for (String sn : redis.smembers(set)) {
				if (sn.startsWith(prefix)) {
					redis.srem(set, sn);
				}
			}
		}
		for (String sn : new ArrayList<String>(AdmsDevInfo.totalDevInfoMap.keySet())) {
			if (sn.startsWith(prefix)) {
				AdmsDevInfo.totalDevInfoMap.remove(sn);
			}
		}
	}

	/** Registers a fresh terminal as it does: registry, 406 on its next request, registry again, push. */
	Term register(String sn, String body) throws Exception {
		clean(sn);
		Term t = new Term(sn);
		String first = t.post("registry", body);
		assertTrue(first, first.matches("200 RegistryCode=\\w{10}"));
		t.code = first.substring(17);
		assertEquals("200 406", t.get("push"));
		assertEquals(first, t.post("registry", body));
		String session = t.get("push").replaceAll("(?s).*\nSessionID=([^\n]*)\n.*", "$1");
		t.cookie = "token=" + AdmsPushUtil.MD5(t.code + sn + session);
		return t;
	}

	/** The platform's requests for sn to the given operation, oldest first. */
	static List<String> platform(String sn, String op) throws Exception {
		String all = new Scanner(new URL("http://127.0.0.1:" + TestServer.platform.getAddress().getPort() + "/requests")
				.openStream(), "UTF-8").useDelimiter("\\A").next();
		List<String> out = new ArrayList<String>();
		for (String line : all.split("\n")) {
			if (line.contains("/" + op + "\"") && line.contains("\"" + sn + "\"")) {
				out.add(line);
			}
		}
		return out;
	}

	static String sql(String query, Object... args) throws Exception {
		Connection con = DriverManager.getConnection(PropertiesUtil.getValue("datasource.url"), PropertiesUtil.getValue("datasource.username"),
				PropertiesUtil.getValue("datasource.password"));
		try {
			PreparedStatement st = con.prepareStatement(query);
			for (int i = 0; i < args.length; i++) {
				st.setObject(i + 1, args[i]);
			}
			if (!st.execute()) {
				return "";
			}
			ResultSet rs = st.getResultSet();
			StringBuilder out = new StringBuilder();
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					out.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				out.append('\n');
			}
			return out.toString();
		} finally {
			con.close();
		}
	}

	/** The entries of the RT_LOGS_ACC_<n> lists that name sn, with the list name in front. */
	List<String> rtLogs(String sn) {
		List<String> out = new ArrayList<String>();
		for (String key : redis.keys("RT_LOGS_ACC_*")) {
			for (String entry : redis.lrange(key)) {
				if (entry.contains("\"" + sn + "\"")) {
					out.add(key + " " + entry);
				}
			}
		}
		return out;
	}

	/** Registers an authorised child under the parent, as the parent reports it in a querydata registry reply. */
	static String addChild(Term parent, String child, int lockCount) throws Exception {
		return parent.post("querydata?type=registry&tablename=device&count=1", "device SN=" + child
				+ "\tIsAuthorize=1\tDeviceType=acc\t~DeviceName=Kid\tLockCount=" + lockCount + "\tDevState=1");
	}

	static com.zk.adms.biz.impl.AdmsDevCmdBiz cmdBiz() {
		return com.zk.common.util.ApplicationContextUtil.getContext().getBean(com.zk.adms.biz.impl.AdmsDevCmdBiz.class);
	}

	@Test
	public void job1Registry() throws Exception {
		Term t = register("I4J01", REG + ",CommType=usb-4G-modem");
		assertEquals("I4J01|acc|3|AC Ver 5.7|t\n", sql("select sn, module, comm_type, fw_version, enabled from adms_device where sn=?", t.sn));
		assertEquals("4|1|" + t.code + "\n", sql("select max(case when name='LockCount' then value end), max(case when name='NetConnectMode' then value end),"
				+ " max(case when name='registryCode' then value end) from adms_device_option o join adms_device d on o.device_id=d.id where d.sn=?", t.sn));
		assertEquals(t.code, redis.getJson("PUSH_DEV_INFO_" + t.sn).getString("registryCode"));
		assertTrue(redis.smembers("ALL_ADMS_PUSHDEV_SN").contains(t.sn) && redis.smembers("PUSHDEV_REGISTE_SN").contains(t.sn));
		String id = redis.lrange("PUSH_IMME_CMD_" + t.sn).get(0);
		assertTrue(redis.get(id), redis.get(id).startsWith("C:" + id + ":SET OPTIONS DateTime="));
		List<String> devInfo = platform(t.sn, "setDevInfo");
		assertEquals(1, devInfo.size());
		assertTrue(devInfo.get(0), devInfo.get(0).contains("\"registryCode\":\"" + t.code + "\""));
	}

	@Test
	public void job2Push() throws Exception {
		String push = register("I4J02", REG).get("push");
		assertTrue(push, push.matches("200 ServerVersion=3.0.1\nServerName=ADMS\nPushVersion=3.0.1\nErrorDelay=60\nRequestDelay=2\n"
				+ "TransTimes=00:00\t14:00\nTransInterval=1\nTransTables=User\tTransaction\nRealtime=1\nSessionID=\\S+\nTimeoutSec=10"));
	}

	@Test
	public void job3Ping() throws Exception {
		Term t = register("I4J03", REG);
		redis.del("DEV_OPERATE_STATE_" + t.sn);
		assertEquals("200 OK", t.get("ping"));
		assertEquals("DEV_HEARTBEAT", redis.getJson("DEV_OPERATE_STATE_" + t.sn).getString("actionName"));
	}

	@Test
	public void rulesTokenUnknownAndDisabledDevices() throws Exception {
		Term t = register("I4TOK", REG);
		String good = t.cookie;
		t.cookie = "token=" + AdmsPushUtil.MD5("x" + t.code + t.sn);
		assertEquals("200 406", t.get("ping"));
		t.cookie = null;
		assertEquals("200 406", t.get("getrequest"));
		t.cookie = good;
		assertEquals("200 OK", t.get("ping"));
		t.cookie = "lang=en; " + good;
		assertEquals("200 OK", t.get("ping"));
		clean("I4NONE");
		assertEquals("200 406", new Term("I4NONE").get("ping"));
		assertEquals("200 {\"retValue\":true}", TestServer.postJson("/rs/adms/enableOrDisableDev", "{\"I4TOK\":false}"));
		assertEquals("200 403", t.get("ping"));
	}

	@Test
	public void rulesRegistrySlotAndReRegistration() throws Exception {
		clean("I4SLOT");
		Term t = new Term("I4SLOT");
		assertEquals("200 406", t.post("registry", "~DeviceName=NoType,LockCount=1"));
		assertEquals("200 Result=false, Message=Unknown Device", t.post("registry", "DeviceType=acc,LockCount=1"));
		assertEquals("", sql("select sn from adms_device where sn=?", t.sn));
		t = register("I4SLOT", REG);
		// After a restart the device is loaded from the database and registers twice again, with the same code.
		AdmsDevInfo.totalDevInfoMap.remove(t.sn);
		redis.del("PUSH_DEV_INFO_" + t.sn);
		redis.srem("PUSHDEV_REGISTE_SN", t.sn);
		com.zk.adms.dev.AdmsPushDevInfo.loadPushDev(t.sn, true);
		assertEquals("200 406", t.get("ping"));
		assertEquals("200 406", t.post("registry", REG));
		assertEquals("200 RegistryCode=" + t.code, t.post("registry", REG));
		assertEquals("200 OK", t.get("ping"));
	}

	@Test
	public void job4Getrequest() throws Exception {
		Term t = register("I4J04", REG);
		String[] ids = cmdBiz().addCmdList(new JSONObject("{sn:'I4J04',module:'acc',cmdType:false,commType:3,cmd:["
				+ "'DATA QUERY tablename=user','CONTROL DEVICE 1 1 1 5']}")).split(",");
		String imme = redis.lrange("PUSH_IMME_CMD_" + t.sn).get(0);
		cmdBiz().addCmdList(new JSONObject("{sn:'I4J04',module:'acc',cmdType:true,commType:3,cmd:['A1','A2','A3','A4','A5','A6','A7','A8','A9','A10','A11']}"));
		String first = t.get("getrequest").replaceAll("(\r\n)+", "\n");
		assertTrue(first, first.matches("200 C:" + imme + ":SET OPTIONS DateTime=\\d+\n(C:\\d+:A\\d\n){9}"));
		assertTrue(t.get("getrequest").matches("200 C:\\d+:A10\r\n\r\nC:\\d+:A11\\s*"));
		assertEquals("200 C:" + ids[0] + ":DATA QUERY tablename=user\nC:" + ids[1] + ":CONTROL DEVICE 01010105\n",
				t.get("getrequest").replaceAll("(\r\n)+", "\n"));

		// A CmdFormat=1 parent gets its own commands, then its child's, in the DataType=1 form.
		Term p = register("I4J04P", REG + ",CmdFormat=1");
		assertEquals("200 OK", addChild(p, "I4J04PKID", 2));
		String parentCmd = p.get("getrequest");
		assertTrue(parentCmd, parentCmd.startsWith("200 DataType=1,SN=I4J04P,Priority=1,CmdID="));
		String kidCmd = p.get("getrequest");
		assertTrue(kidCmd, kidCmd.matches("(?s)200 DataType=1,SN=I4J04PKID,Priority=1,CmdID=\\d+,CmdDesc=C:\\d+:SET OPTIONS DateTime=.*"));
		// Common commands of four children share one reply of 32 at most (one more per child);
		// a child with a full wait queue takes no share.
		for (String kid : new String[] { "I4J04PK2", "I4J04PK3", "I4J04PK4" }) {
			assertEquals("200 OK", addChild(p, kid, 1));
		}
		for (int i = 0; i < 5 && p.get("getrequest").contains("DataType"); i++) {
		}
		List<String> kids = new ArrayList<String>(AdmsDevInfo.totalDevInfoMap.get(p.sn).childDevList);
		for (String kid : kids) {
			for (int i = 0; i < 10 && kid.equals(kids.get(1)); i++) {
				redis.rpush("PUSH_COMMON_WAIT_CMD_" + kid, "C:0:WAIT");
			}
			cmdBiz().addCmdList(new JSONObject("{sn:'" + kid + "',module:'acc',cmdType:false,commType:3,cmd:['A1','A2','A3','A4','A5','A6','A7','A8','A9','A10','A11']}"));
		}
		assertEquals(9 + 11 + 11, p.get("getrequest").split("DataType=1").length - 1);
		// a child whose parent is not loaded still takes commands
		AdmsDevInfo.totalDevInfoMap.remove(p.sn);
		assertTrue(cmdBiz().addCmdList(new JSONObject("{sn:'I4J04PKID',module:'acc',cmdType:false,commType:3,cmd:['A1']}")).matches("\\d+"));
	}

	@Test
	public void job5Devicecmd() throws Exception {
		Term t = register("I4J05", REG);
		String id = cmdBiz().addCmdList(new JSONObject("{sn:'I4J05',module:'acc',cmdType:false,commType:3,cmd:['DATA QUERY tablename=user']}"));
		assertEquals("200 OK", t.post("devicecmd", "ID=" + id + "&Return=0&CMD=DATA"));
		assertEquals(0, redis.lrange("PUSH_COMMON_CMD_" + t.sn).size());
		String row = "";
		for (long end = System.currentTimeMillis() + 10000; row.startsWith("null") || row.isEmpty(); Thread.sleep(200)) {
			row = sql("select return_value, return_time is not null from adms_dev_cmd where id=?", Integer.parseInt(id));
			assertTrue("no result stored in time", System.currentTimeMillis() < end);
		}
		assertEquals("0|t\n", row);
		// A failed line does not stop the lines after it: the command that succeeded leaves the queue.
		String[] ids = cmdBiz().addCmdList(new JSONObject("{sn:'I4J05',module:'acc',cmdType:false,commType:3,cmd:['DATA QUERY tablename=user','CONTROL DEVICE 1 1 1 5']}")).split(",");
		assertEquals("200 OK", t.post("devicecmd", "ID=" + ids[0] + "&Return=-1&CMD=DATA\nID=" + ids[1] + "&Return=0&CMD=CONTROL"));
		assertEquals("[C:" + ids[0] + ":DATA QUERY tablename=user\r\n]", redis.lrange("PUSH_COMMON_CMD_" + t.sn).toString());
	}

	@Test
	public void job6Rtlog() throws Exception {
		Term t = register("I4J06", REG);
		String queue = AdmsDevInfo.totalDevInfoMap.get(t.sn).rtLogQueneName;
		AdmsDevInfo.activeQueneNameSet.remove(queue);
		redis.srem("ACC_RTLOG_QUENE_NAME_SET", queue);
		String event = "time=2026-12-12 06:00:00\tpin=1\tcardno=0\teventaddr=1\tevent=0\tinoutstatus=0\tverifytype=1";
		assertEquals("200 OK", t.post("rtlog", event));
		assertEquals("200 OK", t.post("cdata?table=rtlog", event.replace("pin=1", "pin=2")));
		List<String> logs = rtLogs(t.sn);
		assertEquals(2, logs.size());
		assertEquals(queue + " " + new JSONObject().put(t.sn, event), logs.get(0));
		assertTrue(queue, queue.matches("RT_LOGS_ACC_\\d+"));
		assertTrue(redis.smembers("ACC_RTLOG_QUENE_NAME_SET").contains(queue));
	}

	@Test
	public void job7Rtstate() throws Exception {
		Term t = register("I4J07", REG);
		assertEquals("200 OK", t.post("rtstate", "sensor=1B\trelay=05\talarm=01020304\tdoor=0102FF00"));
		JSONObject state = redis.getJson("DEV_RTMONITOR_STATE_" + t.sn);
		assertEquals("3,2,1,0|1,0,1,0|1,2,3,4|1,2,255,0|1", state.getString("sensor") + "|" + state.getString("relay") + "|"
				+ state.getString("alarm") + "|" + state.getString("door") + "|" + state.getInt("connect"));
		assertEquals("200 OK", t.post("cdata?table=rtstate", "sensor=00\trelay=00\talarm=00000000\texalarm=00000100\tdoor=00000000"));
		state = redis.getJson("DEV_RTMONITOR_STATE_" + t.sn);
		assertEquals("0,0,0,0|0,0,0,0|0,0,0,0,0,0,1,0", state.getString("sensor") + "|" + state.getString("relay") + "|" + state.getString("alarm"));
		// A line naming a child updates the child.
		assertEquals("200 OK", addChild(t, "I4J07KID", 2));
		assertEquals("200 OK", t.post("rtstate", "sn=I4J07KID\tsensor=05\trelay=01\talarm=0102\tdoor=0300"));
		state = redis.getJson("DEV_RTMONITOR_STATE_I4J07KID");
		assertEquals("1,1|1,0|1,2|3,0|1", state.getString("sensor") + "|" + state.getString("relay") + "|"
				+ state.getString("alarm") + "|" + state.getString("door") + "|" + state.getInt("connect"));
		// Bytes past the lock count add nothing, and an odd-length value reads as if led by a 0.
		assertEquals("200 OK", t.post("rtstate", "sn=I4J07KID\tsensor=0005\trelay=1\talarm=0102\tdoor=0300"));
		state = redis.getJson("DEV_RTMONITOR_STATE_I4J07KID");
		assertEquals("1,1|1,0", state.getString("sensor") + "|" + state.getString("relay"));
		// A parent going offline takes its children with it, also when one of them is not loaded.
		assertEquals("200 OK", addChild(t, "I4J07KID2", 1));
		String first = AdmsDevInfo.totalDevInfoMap.get(t.sn).childDevList.iterator().next();
		AdmsDevInfo.totalDevInfoMap.remove(first);
		assertEquals("200 OK", t.post("cdata?table=ConnectState", "SN=I4J07\tDevState=0"));
		assertEquals(0, redis.getJson("DEV_RTMONITOR_STATE_" + (first.equals("I4J07KID") ? "I4J07KID2" : "I4J07KID")).getInt("connect"));
	}

	@Test
	public void job8Options() throws Exception {
		Term t = register("I4J08", REG);
		assertEquals("200 OK", t.post("cdata?table=options", "~SerialNumber=I4J08,IPAddress=10.0.0.9,Door1Drivertime=5"));
		JSONObject opt = new JSONObject(platform(t.sn, "setDevOpt").get(0)).getJSONObject("body");
		assertEquals("10.0.0.9|5|I4J08|acc", opt.getString("IPAddress") + "|" + opt.getString("Door1Drivertime") + "|"
				+ opt.getString("SN") + "|" + opt.getString("DeviceType"));
	}

	@Test
	public void job9TableDataAndQueryReplies() throws Exception {
		Term t = register("I4J09", REG);
		String rows = "user uid=1\tpin=41\tname=Ann\r\nuser uid=2\tpin=42\tname=Bob";
		assertEquals("200 user=2", t.post("cdata?table=tabledata&tablename=user&count=2", rows));
		List<String> sent = platform(t.sn, "setTableData");
		assertEquals(1, sent.size());
		assertTrue(sent.get(0), sent.get(0).contains("pin=42"));
		assertEquals("200 user=2", t.post("cdata?table=tabledata&tablename=user&count=3", rows));
		assertEquals(1, platform(t.sn, "setTableData").size());

		assertEquals("200 user=2", t.post("querydata?type=tabledata&tablename=user&count=2&cmdid=9&packcnt=1&packidx=1", rows));
		JSONObject queued = null;
		for (String entry : redis.lrange("QUERY_DATA_ACC")) {
			queued = entry.contains("\"sn\":\"I4J09\"") ? new JSONObject(entry) : queued;
		}
		assertEquals("tabledata|user|9|" + rows, queued.getString("type") + "|" + queued.getString("table") + "|"
				+ queued.getString("cmdId") + "|" + queued.getString("data"));
		assertEquals("200 OK", t.post("querydata?type=count&tablename=user&cmdid=10", "count=2"));
		assertEquals("200 OK", t.post("querydata?type=options&tablename=options&cmdid=11", "LockCount=4,FirmVer=AC Ver 5.7"));
		sent = platform(t.sn, "setTableData");
		assertEquals(3, sent.size());
		assertTrue(sent.get(2), sent.get(2).contains("\"type\":\"options\"") && sent.get(2).contains("FirmVer"));

		assertEquals("200 OK", addChild(t, "I4J09KID", 1));
		assertEquals("I4J09\n", sql("select p.sn from adms_device d join adms_device p on d.parent_id=p.id where d.sn=?", "I4J09KID"));
		assertTrue(redis.getJson("PUSH_DEV_INFO_I4J09").getString("childDevList").contains("I4J09KID"));
		assertTrue(AdmsDevInfo.totalDevInfoMap.get("I4J09").childDevList.contains("I4J09KID"));
	}

	@Test
	public void job10BackgroundVerification() throws Exception {
		Term t = register("I4J10", REG);
		assertEquals("200 user=1", t.post("cdata?table=tabledata&tablename=user&count=1", "user uid=1\tpin=1041\tname=Ann\tcardno=777"));
		String yes = t.post("cdata?AuthType=device", "pin=1041\tcardno=777\tverifytype=4");
		String no = t.post("cdata?AuthType=device", "pin=1099\tcardno=1\tverifytype=4");
		assertEquals("200 OK|200 406", yes + "|" + no);
		JSONObject asked = new JSONObject(platform(t.sn, "setVerify").get(0)).getJSONObject("body");
		assertEquals("device|AuthType|pin=1041\tcardno=777\tverifytype=4", asked.getString("type") + "|" + asked.getString("table") + "|" + asked.getString("data"));
	}

	@Test
	public void job11TestDataConnectStateBioDataAndAsk() throws Exception {
		Term t = register("I4J11", REG);
		assertEquals("200 OK", t.post("cdata?table=testdata", "wiegand=12345"));
		assertEquals(1, platform(t.sn, "setWgTestData").size());
		assertEquals("200 OK", t.post("cdata?table=testsignal", "signal=1"));
		assertEquals("200 OK", t.post("cdata?table=ConnectState", "SN=I4J11\tDevState=0"));
		assertEquals(0, redis.getJson("DEV_RTMONITOR_STATE_I4J11").getInt("connect"));
		assertTrue(rtLogs(t.sn).toString(), rtLogs(t.sn).get(0).contains("event=700"));
		assertEquals("200 OK", t.post("cdata?type=BioData", "PIN=41\tNo=0\tType=9\tTmp=abc"));
		assertEquals("200 406", t.post("cdata?type=BioData", "PIN=\tNo=0\tType=9\tTmp=abc"));
		assertEquals(1, platform(t.sn, "setBioData").size());
		assertEquals("200 OK", t.get("cdata"));
		assertEquals("200 OK\nPushOptionsFlag=1", t.get("cdata?PushOptionsFlag=1"));
	}

	@Test
	public void job12AccountFiles() throws Exception {
		Term t = register("I4J12", REG);
		assertEquals("200 OK", t.post("cdata?desc=user&cmdid=21", "filecount=1\r\nrowcount=2"));
		assertEquals("{\"filecount\":\"1\",\"rowcount\":\"2\",\"sn\":\"I4J12\"}", redis.get("ACCOUNT_DATA_DESC_ACC_I4J12_21"));
		assertEquals("200 OK", t.post("file?fileseq=1&contenttype=tgz&cmdid=21&table=user", "TGZ-BYTES"));
		JSONObject account = new JSONObject(redis.lrange("ACCOUNT_DATA_ACC_I4J12_21").get(0));
		assertEquals("VEdaLUJZVEVT|user|2", account.getString("data") + "|" + account.getString("table") + "|" + account.getString("rowcount"));
		assertEquals("200 406", t.post("file?fileseq=1&contenttype=tgz&cmdid=22&table=user", "x"));
	}

	@Test
	public void job13Firmware() throws Exception {
		Term t = register("I4J13", REG);
		final byte[] firmware = "FIRMWARE v2\u0001\u00c8\u00ff".getBytes("ISO-8859-1");
		HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		files.createContext("/fw.bin", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				ex.sendResponseHeaders(200, firmware.length);
				OutputStream out = ex.getResponseBody();
				out.write(firmware);
				out.close();
			}
		});
		files.start();
		try {
			String url = "http*//127.0.0.1*" + files.getAddress().getPort() + "/fw.bin";
			assertEquals("200 " + Base64.encodeBase64String(firmware), t.get("file?url=" + url));
			HttpURLConnection raw = (HttpURLConnection) new URL(TestServer.start() + "/iclock/file?datacode=original&SN=I4J13&url=" + url).openConnection();
			raw.setRequestProperty("Cookie", t.cookie);
			assertTrue(java.util.Arrays.equals(firmware, org.apache.commons.io.IOUtils.toByteArray(raw.getInputStream())));
			assertEquals(firmware.length, raw.getContentLength());
			assertEquals("200 406", t.get("file?url=" + url.replace("fw.bin", "none.bin")));
		} finally {
			files.stop(0);
		}
	}

	@Test
	public void job14ServerTime() throws Exception {
		String time = register("I4J14", REG).get("rtdata?type=time");
		java.util.Calendar utc = java.util.Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		long now = ((utc.get(java.util.Calendar.YEAR) - 2000) * 12 * 31 + utc.get(java.util.Calendar.MONTH) * 31
				+ utc.get(java.util.Calendar.DAY_OF_MONTH) - 1) * 86400L + utc.get(java.util.Calendar.HOUR_OF_DAY) * 3600
				+ utc.get(java.util.Calendar.MINUTE) * 60 + utc.get(java.util.Calendar.SECOND);
		assertTrue(time, time.matches("200 DateTime=\\d+,ServerTZ=[+-]\\d{4}"));
		long sent = Long.parseLong(time.substring(13, time.indexOf(',')));
		assertTrue(time + " vs " + now, Math.abs(now - sent) < 5);
		assertEquals(new java.text.SimpleDateFormat("Z").format(new Date()), time.substring(time.indexOf("ServerTZ=") + 9));
	}
}
