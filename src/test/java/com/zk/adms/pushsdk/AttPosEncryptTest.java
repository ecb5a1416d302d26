/*
 * Plays push-mode terminals over HTTP against the shared server. It covers attendance terminals on
 * /iclock/cdata, getrequest, devicecmd, ping and downloadFile; POS terminals on /iclock/cpos,
 * posrequest and posdevicecmd; and the key exchange and coded bodies of the encrypted link. Most
 * tests first forget their serial number with reset(). They then check what the server wrote to
 * Redis, to the adms tables read over a separate JDBC connection, and to the requests log of the
 * PlatformStub server. Bodies are sent as GBK bytes, the encoding decode() also reads answers in.
 */
package com.zk.adms.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

import com.zk.adms.TestServer;
import com.zk.adms.dev.AdmsDevInfo;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.util.Redis;
import com.zkteco.ZKCryptoClientService;

/** Jobs 15 to 19: the encrypted link, attendance terminals and POS terminals, played as the terminal. */
public class AttPosEncryptTest {
	private final Redis redis = Redis.getInstance();

	// ---- job 16: attendance registration ----
	@Test
	public void attendanceTerminalRegisters() throws Exception {
		String sn = "I5ATTREG";
		// reset() also starts the server, so no @BeforeClass is needed in this class.
		reset(sn);
		String options = get("/iclock/cdata?SN=" + sn + "&options=all&pushver=2.2.14&language=69");
		// The options answer starts with a header line naming the serial number, followed by one
		// name=value per line with newline endings. ATTLOGStamp is 0 for a device that kept no
		// stamps.
		assertTrue(options, options.startsWith("200 GET OPTION FROM: " + sn + "\nATTLOGStamp=0\n"));
		assertTrue(options, options.contains("\nDelay=30\n") && options.contains("\nTimeZone=8\n") && options.contains("\nEncrypt=0\n"));
		assertEquals("att", query("select module from adms_device where sn=?", sn));
		// Registration queues one INFO command for the new device.
		assertEquals("INFO", query("select content from adms_dev_cmd where sn=?", sn));
		String reg = platformRequest("/att/setDevInfo", sn);
		assertTrue(reg, reg.contains("\"DeviceType\":\"att\"") && reg.contains("\"enable\":true"));

		// Uploading the options table completes registration: the serial number joins
		// PUSHDEV_REGISTE_SN and the uploaded values are kept under PUSH_DEV_INFO_.
		assertEquals("200 OK", post("/iclock/cdata?SN=" + sn + "&table=options", "~DeviceName=Front door,FWVersion=Ver 6.60,UserCount=3"));
		assertTrue(redis.smembers("PUSHDEV_REGISTE_SN").contains(sn));
		JSONObject info = redis.getJson("PUSH_DEV_INFO_" + sn);
		assertEquals("Front door", info.getString("~DeviceName"));
		// A stamp the terminal never reported reads 9999 in the stored info, as ATTPHOTOStamp does
		// in a later test.
		assertEquals("9999", info.getString("ATTLOGStamp"));
	}

	// ---- job 17: attendance uploads ----
	@Test
	public void attendanceTerminalUploads() throws Exception {
		String sn = registerAtt("I5ATTUP");
		String logs = "1\t2026-12-12 06:00:00\t0\t1\t\t0\t0\n2\t2026-12-12 06:01:00\t1\t1\t\t0\t0";
		// Attendance logs land in RT_LOGS_ATT_ as one entry: the serial number and # before the
		// lines, with newlines turned into CRLF.
		assertEquals("200 OK", post("/iclock/cdata?SN=" + sn + "&table=ATTLOG&Stamp=9", logs));
		assertEquals(Arrays.asList(sn + "#" + logs.replace("\n", "\r\n")), redis.lrange("RT_LOGS_ATT_" + sn));

		String user = "USER PIN=7\tName=Ann\tPri=0\tPasswd=\tCard=\tGrp=1\tTZ=0000000100000000\tVerify=0";
		assertEquals("200 OK", post("/iclock/cdata?SN=" + sn + "&table=OPERLOG&Stamp=3", user));
		String bio = "BIODATA Pin=7\tNo=0\tIndex=0\tValid=1\tDuress=0\tType=1\tMajorVer=10\tMinorVer=0\tFormat=0\tTmp=AAAA";
		assertEquals("200 OK", post("/iclock/cdata?SN=" + sn + "&table=BIODATA&Stamp=4", bio));
		// User and biometric records go to one upload list in the order posted, each prefixed with
		// the serial number and #.
		assertEquals(Arrays.asList(sn + "#" + user, sn + "#" + bio), redis.lrange("ADMS_UPLOAD_DATA_ATT_" + sn));

		// The photo body is a text header ending in a NUL byte, followed by size=4 raw bytes.
		byte[] head = ("PIN=7\nSN=" + sn + "\nsize=4\nCMD=uploadphoto\0").getBytes("UTF-8");
		byte[] photo = Arrays.copyOf(head, head.length + 4);
		System.arraycopy(new byte[] { 1, 2, (byte) 0xff, 4 }, 0, photo, head.length, 4);
		assertEquals("200 OK", TestServer.http("POST", "/iclock/cdata?SN=" + sn + "&table=ATTPHOTO&Stamp=5", "application/octet-stream", photo, null));
		// The stored photo keeps the header without its CMD line and adds the bytes as base64: 01
		// 02 FF 04 encode to AQL/BA==.
		assertEquals(Arrays.asList(sn + "#PIN=7\nSN=" + sn + "\nsize=4\nphotoContent=AQL/BA=="), redis.lrange("ADMS_PHOTO_ATT_" + sn));
	}

	// ---- job 18: attendance commands, replies, ping, remote attendance, files ----
	@Test
	public void attendanceTerminalPollsAndAnswers() throws Exception {
		String sn = registerAtt("I5ATTCMD");
		// The INFO command queued at registration is the one getrequest must hand out, and order
		// by id takes the first if there are several.
		String infoId = query("select id from adms_dev_cmd where sn=? and content='INFO' order by id", sn);
		// The INFO parameter is a comma list read by position: Ver 6.60 becomes FWVersion, 12
		// becomes UserCount, 150 becomes TransactionCount and 2 becomes FaceCount.
		String cmds = get("/iclock/getrequest?SN=" + sn + "&INFO=Ver%206.60,12,3,150,127.0.0.1,10,7,0,2,111");
		// Commands come back one per line as C:id:text with CRLF.
		assertTrue(cmds, cmds.startsWith("200 C:" + infoId + ":INFO\r\n"));
		JSONObject info = redis.getJson("PUSH_DEV_INFO_" + sn);
		assertEquals("Ver 6.60", info.getString("FWVersion"));
		assertEquals("12", info.getString("UserCount"));
		assertEquals("2", info.getString("FaceCount"));
		assertEquals("1", info.getString("PhotoFunOn"));
		assertTrue(platformRequest("/att/setDevOpt", sn).contains("\"TransactionCount\":\"150\""));

		// The reply body holds the ID, Return and CMD fields, then the INFO values one per line;
		// an empty FPVersion is stored as an empty string.
		assertEquals("200 OK", post("/iclock/devicecmd?SN=" + sn, "ID=" + infoId + "&Return=0&CMD=INFO\n~DeviceName=Hall\nMAC=00:17:61:10:42:aa\nFPVersion="));
		assertEquals("00:17:61:10:42:aa|", redis.getJson("PUSH_DEV_INFO_" + sn).getString("MAC") + "|" + redis.getJson("PUSH_DEV_INFO_" + sn).getString("FPVersion"));
		// The reply's Return=0 becomes the command's return_value.
		assertEquals("0", poll("select return_value from adms_dev_cmd where id=? and sn=?", Integer.valueOf(infoId), sn));
		// A VERIFY SUM reply with ID 0 belongs to no queued command, and its fields after CMD are
		// kept as text under ATT_LOG_VERIFY_SUM_.
		assertEquals("200 OK", post("/iclock/devicecmd?SN=" + sn,
				"ID=0&Return=0&CMD=VERIFY SUM&StartTime=2026-12-01 00:00:00&EndTime=2026-12-12 00:00:00&AttlogSum=42"));
		assertEquals("StartTime=2026-12-01 00:00:00&EndTime=2026-12-12 00:00:00&AttlogSum=42", redis.get("ATT_LOG_VERIFY_SUM_" + sn));

		assertEquals("200 OK", get("/iclock/ping?SN=" + sn));
		// The platform server is first given a user as tabledata. The RemoteAtt request then gets
		// that user back as a DATA UPDATE USERINFO line, with pin and name written as PIN and
		// Name.
		platformPost("/att/setTableData", "{\"sn\":\"" + sn + "\",\"type\":\"tabledata\",\"table\":\"user\",\"data\":\"pin=5107\\tname=Bo\"}");
		assertEquals("200 DATA UPDATE USERINFO PIN=5107\tName=Bo\r\n", get("/iclock/cdata?SN=" + sn + "&table=RemoteAtt&PIN=5107"));
		assertTrue(platformRequest("/att/remoteAtt", sn).contains("\"pin\":\"5107\""));

		// A file inside the webapp is served, while a path climbing above it answers an empty
		// body.
		assertTrue(get("/iclock/downloadFile?SN=" + sn + "&path=/WEB-INF/web.xml").contains("<web-app"));
		assertEquals("200 ", get("/iclock/downloadFile?SN=" + sn + "&path=/../../../pom.xml"));
	}

	/** The pushver rule of registration, and what an attendance SN gets while it is not registered. */
	@Test
	public void attendancePushVersionAndRegistrationRules() throws Exception {
		String sn = "I5ATTVER";
		reset(sn);
		// Registration needs pushver 2.2.14 or later: each older version, and an empty one,
		// answers UNKNOWN DEVICE and stores no device. 2.2.9 sorts after 2.2.14 as text but is the
		// older version.
		for (String old : new String[] { "2.2.13", "2.2.9", "2.2", "1.9.99", "" }) {
			assertEquals(old, "200 UNKNOWN DEVICE", get("/iclock/cdata?SN=" + sn + "&options=all&language=69&pushver=" + old));
		}
		assertEquals(null, query("select module from adms_device where sn=?", sn));
		registerAtt(sn);
		redis.srem("PUSHDEV_REGISTE_SN", sn); // as after a restart: known, not registered
		// While the serial number is missing from PUSHDEV_REGISTE_SN, uploads and polls answer
		// UNKNOWN DEVICE and no log is stored.
		assertEquals("200 UNKNOWN DEVICE", post("/iclock/cdata?SN=" + sn + "&table=ATTLOG&Stamp=1", "1\t2026-12-12 06:00:00\t0\t1"));
		assertEquals("200 UNKNOWN DEVICE", get("/iclock/getrequest?SN=" + sn));
		assertEquals(Collections.emptyList(), redis.lrange("RT_LOGS_ATT_" + sn));
		redis.delFromHash("ADMS_ATT_DEVICES", sn); // known in memory only: its options upload registers it again
		assertEquals("200 OK", post("/iclock/cdata?SN=" + sn + "&table=options", "~DeviceName=" + sn));
		assertTrue(redis.smembers("PUSHDEV_REGISTE_SN").contains(sn));
	}

	/** Stamps the terminals report are handed back in their next options. */
	@Test
	public void stampsAreKeptForTheNextOptions() throws Exception {
		String att = registerAtt("I5STAMPATT");
		assertEquals("200 OK", post("/iclock/cdata?SN=" + att + "&table=ATTLOG&Stamp=9", "1\t2026-12-12 06:00:00\t0\t1"));
		assertEquals("200 OK", post("/iclock/cdata?SN=" + att + "&table=OPERLOG&Stamp=8", "OPLOG 4\t0\t2026-12-12 06:00:00\t0\t0\t0\t0"));
		String again = get("/iclock/cdata?SN=" + att + "&options=all&pushver=2.2.14&language=69");
		// The stamps from the ATTLOG and OPERLOG uploads come back in that order, while
		// ATTPHOTOStamp, never reported, stays 9999.
		assertTrue(again, again.contains("\nATTLOGStamp=9\nOPERLOGStamp=8\nATTPHOTOStamp=9999\n"));

		String pos = registerPos("I5STAMPPOS");
		assertEquals("200 OK", post("/iclock/cpos?SN=" + pos + "&table=FULLLOG&StampId=6", "f"));
		assertEquals("200 OK", post("/iclock/cpos?SN=" + pos + "&table=BUYLOGBAK&StampId=7", "b"));
		JSONObject info = redis.getJson("PUSH_DEV_INFO_" + pos);
		assertEquals("6", info.getString("FullLogStampId"));
		// FULLLOG and BUYLOGBAK uploads set FullLogStampId to 6 and leave PosLogStampId at 0; the
		// BUYLOG upload in the next test sets it.
		assertEquals("0", info.getString("PosLogStampId"));
		String options = get("/iclock/cpos?SN=" + pos + "&options=all&pushver=1.0&language=83&devicename=P&fireVer=1");
		assertTrue(options, options.contains("\nFullLogStampId=6\n"));
	}

	// ---- job 19: POS terminals ----
	@Test
	public void posTerminalRegistersUploadsAndPolls() throws Exception {
		String sn = "I5POSREG";
		reset(sn);
		String options = get("/iclock/cpos?SN=" + sn + "&options=all&pushver=1.0&language=83&devicename=Till%201&fireVer=2.1");
		// POS options begin with Stamp=0 instead of ATTLOGStamp and end with Encrypt=NONE.
		assertTrue(options, options.startsWith("200 GET OPTION FROM: " + sn + "\nStamp=0\n"));
		assertTrue(options, options.contains("\nPosLogStampId=0\n") && options.endsWith("\nEncrypt=NONE\n"));
		assertEquals("pos", query("select module from adms_device where sn=?", sn));
		// Registration posts the device's info, its state and its IP to the platform.
		assertTrue(platformRequest("/pos/setDevInfo", sn).contains("\"~DeviceName\":\"Till 1\""));
		assertTrue(platformRequest("/pos/updateDeviceState", sn).contains("\"state\":true"));
		assertTrue(platformRequest("/pos/sendDevIp", sn).contains("\"ip\":\"127.0.0.1\""));

		assertEquals("200 OK", post("/iclock/cpos?SN=" + sn + "&table=BUYLOG&StampId=5", "1\t2\t3.50"));
		// POS log entries are laid out as table name, #, body, #, serial number, unlike attendance
		// entries.
		assertEquals(Arrays.asList("BUYLOG#1\t2\t3.50#" + sn), redis.lrange("RT_LOGS_POS_" + sn));
		assertEquals("5", redis.getJson("PUSH_DEV_INFO_" + sn).getString("PosLogStampId"));

		String id = TestServer.postJson("/rs/adms/setCmdList",
				"{\"sn\":\"" + sn + "\",\"module\":\"pos\",\"cmdType\":false,\"commType\":3,\"cmd\":[\"DATA QUERY tablename=card\"]}")
				.substring(4).replaceAll("\\D", "");
		String cmds = get("/iclock/posrequest?SN=" + sn);
		assertTrue(cmds, cmds.startsWith("200 C:" + id + ":DATA QUERY tablename=card\r\n"));
		assertEquals("200 OK", post("/iclock/posdevicecmd?SN=" + sn, "ID=" + id + "&Return=0&CMD=DATA"));
		assertEquals("0", poll("select return_value from adms_dev_cmd where id=? and sn=?", Integer.valueOf(id), sn));
		// The answered command is no longer in PUSH_COMMON_CMD_.
		assertEquals(Collections.emptyList(), redis.lrange("PUSH_COMMON_CMD_" + sn));

		// The time answer is Time= followed by fourteen digits beginning with 20.
		assertTrue(get("/iclock/cpos?SN=" + sn + "&type=time").matches("200 Time=20\\d{12}"));
	}

	// ---- job 15: encrypted link ----
	@Test
	public void encryptedLinkExchangesKeysThenCodesBodies() throws Exception {
		String sn = "I5ENCATT";
		reset(sn);
		String options = get("/iclock/cdata?SN=" + sn + "&options=all&pushver=2.4.0&language=83");
		// pushver 2.4.0 gives PushProtVer and Encrypt=1 as the last lines, with no trailing
		// newline.
		assertTrue(options, options.startsWith("200 GET OPTION FROM: " + sn) && options.endsWith("\nPushProtVer=2.4.0\nEncrypt=1"));
		assertFalse(options, options.contains("Encrypt=0"));
		assertEquals("200 OK", post("/iclock/cdata?SN=" + sn + "&table=options", "~DeviceName=Plain")); // before the key exchange
		assertEquals("Plain", redis.getJson("PUSH_DEV_INFO_" + sn).getString("~DeviceName"));

		// The public key sent is 140 zero bytes in base64, and the answer carries the server's key
		// in at least 100 base64 characters.
		String key = post("/iclock/exchange?SN=" + sn + "&type=publickey", "PublicKey=" + B64(new byte[140]));
		assertTrue(key, key.matches("200 PublicKey=[A-Za-z0-9+/=]{100,}"));
		// 258 seeded random bytes make 344 base64 characters (86 groups of three bytes at four
		// characters each), the length setParameter is given below.
		byte[] factors = new byte[258];
		new java.util.Random(5).nextBytes(factors);
		String factorText = B64(factors);
		assertEquals(344, factorText.length());
		String answer = post("/iclock/exchange?SN=" + sn + "&type=factors", "Factors=" + factorText);
		assertTrue(answer, answer.matches("200 Factors=[A-Za-z0-9+/=]{20,}"));

		// A client session that holds the same factors encodes and decodes bodies on the
		// terminal's side, so the server's answers can be checked as plain text.
		long terminal = terminalSession(factorText);
		assertEquals("OK", decode(terminal, post("/iclock/cdata?SN=" + sn + "&table=options", encode(terminal, "~DeviceName=Safe"))));
		assertEquals("Safe", redis.getJson("PUSH_DEV_INFO_" + sn).getString("~DeviceName"));
		String log = "3\t2026-12-12 06:00:00\t0\t1\t\t0\t0";
		assertEquals("OK", decode(terminal, post("/iclock/cdata?SN=" + sn + "&table=ATTLOG&Stamp=2", encode(terminal, log))));
		assertEquals(Arrays.asList(sn + "#" + log), redis.lrange("RT_LOGS_ATT_" + sn));
		String cmds = decode(terminal, get("/iclock/getrequest?SN=" + sn));
		assertTrue(cmds, cmds.startsWith("C:") && cmds.contains(":INFO\r\n"));
		// The photo upload is coded in two parts, header then bytes, joined by a NUL character,
		// and the stored result must match the plain upload's.
		String photo = encode(terminal, "PIN=7\nSN=" + sn + "\nsize=4\nCMD=uploadphoto") + "\0" + encode(terminal, new byte[] { 1, 2, (byte) 0xff, 4 });
		assertEquals("OK", decode(terminal, post("/iclock/cdata?SN=" + sn + "&table=ATTPHOTO&Stamp=5", photo)));
		assertEquals(Arrays.asList(sn + "#PIN=7\nSN=" + sn + "\nsize=4\nphotoContent=AQL/BA=="), redis.lrange("ADMS_PHOTO_ATT_" + sn));
	}

	/** What the filter answers without a key exchange: a request with no SN, factors before the public key, an exchange of no type. */
	@Test
	public void requestsOutsideTheKeyExchangeAreAnswered() throws Exception {
		reset("I5ENCNONE");
		// Without an SN these requests answer 406 in the body, with status 200.
		assertEquals("200 406", get("/iclock/getrequest?INFO=Ver%206.60"));
		assertEquals("200 406", get("/iclock/ping"));
		// Factors sent before any public key give an empty body, and an exchange without a type
		// answers 404.
		assertEquals("200 ", post("/iclock/exchange?SN=I5ENCNONE&type=factors", "Factors=" + B64(new byte[258])));
		assertEquals("200 404", post("/iclock/exchange?SN=I5ENCNONE", "PublicKey="));
	}

	/** Which pushver asks for the encrypted link: access 3.1.1 and up, attendance 2.3.0 and up; POS never. */
	@Test
	public void encryptionFollowsThePushVersion() throws Exception {
		// Access terminals get a bare OK for options. From pushver 3.1.1, PushProtVer and
		// Encrypt=1 follow; 3.0.9 and a missing pushver get neither.
		assertEquals("200 OK\nPushProtVer=3.1.1\nEncrypt=1", get("/iclock/cdata?SN=I5ENCACC&options=all&pushver=3.1.1"));
		assertEquals("200 OK", get("/iclock/cdata?SN=I5ENCACC&options=all&pushver=3.0.9"));
		assertEquals("200 OK", get("/iclock/cdata?SN=I5ENCACC&options=all"));
		reset("I5ENCTEN");
		// 2.10.0 is newer than 2.3.0 as a version though it sorts lower as text, and it still gets
		// Encrypt=1.
		String ten = get("/iclock/cdata?SN=I5ENCTEN&options=all&pushver=2.10.0&language=69");
		assertTrue(ten, ten.startsWith("200 GET OPTION FROM: I5ENCTEN") && ten.endsWith("\nEncrypt=1"));
		reset("I5ENCOLD");
		String att = get("/iclock/cdata?SN=I5ENCOLD&options=all&pushver=2.2.14&language=69");
		// An attendance terminal at 2.2.14 gets Encrypt=0 followed by ServerVer and SupportPing,
		// without PushProtVer.
		assertTrue(att, att.endsWith("\nEncrypt=0\nServerVer=2.2.14\nSupportPing=1\n") && !att.contains("PushProtVer"));
		reset("I5ENCPOS");
		String pos = get("/iclock/cpos?SN=I5ENCPOS&options=all&pushver=3.1.1&language=83&devicename=P&fireVer=1");
		assertTrue(pos, pos.endsWith("\nEncrypt=NONE\n"));
	}

	// ---- helpers ----
	private String registerAtt(String sn) throws Exception {
		reset(sn);
		// The options request with pushver 2.2.14 creates the device, and the options upload then
		// registers it; uploads are refused until both have run.
		assertTrue(get("/iclock/cdata?SN=" + sn + "&options=all&pushver=2.2.14&language=69").startsWith("200 GET OPTION FROM: "));
		assertEquals("200 OK", post("/iclock/cdata?SN=" + sn + "&table=options", "~DeviceName=" + sn));
		return sn;
	}

	private String registerPos(String sn) throws Exception {
		reset(sn);
		// POS terminals need only the options request, with no options upload after it.
		assertTrue(get("/iclock/cpos?SN=" + sn + "&options=all&pushver=1.0&language=83&devicename=P&fireVer=1").startsWith("200 GET OPTION FROM: "));
		return sn;
	}

	/** The terminal's side of the link: a session of the library holding the same factors. */
	private static long terminalSession(String factorText) {
		long handle = ZKCryptoClientService.init();
		// The first parameter is the 344 factor characters; copyOf pads or cuts the bytes to
		// exactly 344.
		assertEquals(0, ZKCryptoClientService.setParameter(handle, 1, Arrays.copyOf(factorText.getBytes(), 344), 344));
		int r2 = 54321;
		// 54321 is written as four bytes, lowest first: 0x31, 0xD4, 0, 0.
		assertEquals(0, ZKCryptoClientService.setParameter(handle, 4, new byte[] { (byte) r2, (byte) (r2 >> 8), 0, 0 }, 4));
		return handle;
	}

	private static String encode(long handle, String text) throws Exception {
		return encode(handle, text.getBytes("GBK"));
	}

	private static String encode(long handle, byte[] in) throws Exception {
		// The output buffer is twice the input length plus 8 bytes; size[0] is read afterwards as
		// the length of the coded text.
		byte[] out = new byte[in.length * 2 + 8];
		int[] size = { out.length };
		assertEquals(0, ZKCryptoClientService.encryptDataBase64(handle, in, in.length, out, size));
		return new String(out, 0, size[0], "US-ASCII");
	}

	private static String decode(long handle, String answer) throws Exception {
		assertTrue(answer, answer.startsWith("200 "));
		byte[] in = answer.substring(4).getBytes("US-ASCII"), out = new byte[in.length];
		int[] size = { out.length };
		assertEquals(answer, 0, ZKCryptoClientService.decryptDataBase64(handle, in, in.length, out, size));
		// The plain text is read back as GBK, the encoding post() sends bodies in.
		return new String(out, 0, size[0], "GBK");
	}

	private static String B64(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	private static String get(String path) throws Exception {
		return TestServer.get(path);
	}

	private static String post(String path, String body) throws Exception {
		return TestServer.http("POST", path, "text/plain", body.getBytes("GBK"), null);
	}

	/** Forgets a test SN everywhere: memory, Redis and database. */
	private void reset(String sn) throws Exception {
		TestServer.start();
		// Removing the in-memory entry first makes the server treat the serial number as new on
		// its next request.
		AdmsDevInfo.totalDevInfoMap.remove(sn);
		// Every Redis key whose name contains the serial number is deleted; hashes and sets under
		// other names need the separate removals below.
		for (String key : redis.keys("*" + sn + "*")) {
			redis.del(key);
		}
		redis.delFromHash("ADMS_ATT_DEVICES", sn);
		redis.delFromHash("ATT_DEV_MONITOR", sn);
		redis.srem("PUSHDEV_REGISTE_SN", sn);
		redis.srem("ALL_ADMS_PUSHDEV_SN", sn);
		update("delete from adms_dev_cmd where sn=?", sn);
		// Option rows are deleted through the device id before the device row, which the subquery
		// still needs.
		update("delete from adms_device_option where device_id in (select id from adms_device where sn=?)", sn);
		update("delete from adms_device where sn=?", sn);
	}

	private static Connection db() throws Exception {
		return DriverManager.getConnection(PropertiesUtil.getValue("datasource.url"), PropertiesUtil.getValue("datasource.username"),
				PropertiesUtil.getValue("datasource.password"));
	}

	private static void update(String sql, String sn) throws Exception {
		try (Connection c = db(); PreparedStatement st = c.prepareStatement(sql)) {
			st.setString(1, sn);
			st.executeUpdate();
		}
	}

	/** The first column of the first row, or null. */
	private static String query(String sql, Object... params) throws Exception {
		try (Connection c = db(); PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** Polls a query until it gives a value (the command results are stored by a background thread). */
	private static String poll(String sql, Object... params) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		String value;
		// Stops at the first non-null value, or after 10 s, when it answers null.
		while ((value = query(sql, params)) == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		return value;
	}

	/** The last request the platform got on that path for that SN. */
	private static String platformRequest(String path, String sn) throws Exception {
		String found = "";
		try (Scanner in = new Scanner(new URL(platformBase() + "requests").openStream(), "UTF-8")) {
			while (in.hasNextLine()) {
				String line = in.nextLine();
				// The platform log writes / as \/, so the path is escaped the same way. Later
				// matches replace earlier ones, so the last one is kept.
				if (line.contains("\"path\":\"" + path.replace("/", "\\/") + "\"") && line.contains("\"" + sn + "\"")) {
					found = line;
				}
			}
		}
		assertFalse("no " + path + " for " + sn, found.isEmpty());
		return found;
	}

	private static void platformPost(String path, String json) throws Exception {
		// substring(1) drops the path's leading slash, since platformBase already ends with one.
		java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new URL(platformBase() + path.substring(1)).openConnection();
		conn.setDoOutput(true);
		conn.getOutputStream().write(json.getBytes("UTF-8"));
		assertEquals(200, conn.getResponseCode());
	}

	private static String platformBase() {
		return "http://127.0.0.1:" + TestServer.platform.getAddress().getPort() + "/";
	}
}
