/*
 * Plays both sides of the platform's REST API against a started TestServer: the platform posts
 * JSON to /rs/adms and /rs/operate, and the terminal registers, polls getrequest and answers
 * through devicecmd. Each test registers its own serial number through registerPush or
 * registerAtt. Both first call clean, which drops the device from the in-memory map, the database
 * tables and Redis. Effects are then checked in all three stores. Answers come back as one string
 * starting with the status, as in "200 OK". Tests that empty shared Redis or table state save it
 * first and put it back afterwards.
 */
package com.zk.adms.router;

import static com.zk.adms.TestServer.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zk.adms.TestServer;
import com.zk.adms.dev.AdmsDevInfo;
import com.zk.adms.dev.AdmsPushDevInfo;
import com.zk.common.util.Redis;

import redis.clients.jedis.Jedis;

/** Jobs 22 to 28: the platform's REST API (/rs/adms, /rs/operate) against a push and an attendance terminal. */
public class RestApiTest {
	/**
	 * A JSON fragment that begins with a comma, so it can only follow other fields; the caller
	 * closes the object with "}".
	 */
	private static final String RANGE = ",\"startTime\":\"2026-01-01 00:00:00\",\"endTime\":\"2026-01-31 23:59:59\"";
	/**
	 * The registry body of the push terminal: comma-separated name=value pairs, sent as plain
	 * text.
	 */
	private static final String REG = "DeviceType=acc,~DeviceName=I7,LockCount=4,ReaderCount=4,AuxInCount=4,AuxOutCount=4,FirmVer=1.0,CommType=ethernet";
	/**
	 * Set once in start, before any test runs, and used by every helper and test.
	 */
	private static Redis redis;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		redis = Redis.getInstance();
	}

	private static String post(String path, String json) throws Exception {
		return TestServer.postJson(path, json);
	}

	/**
	 * Posts a plain-text body the way a terminal does; a non-null token is passed as
	 * "token=<value>", and null passes nothing.
	 */
	private static String text(String path, String body, String token) throws Exception {
		return TestServer.http("POST", path, "text/plain", body.getBytes("UTF-8"), token == null ? null : "token=" + token);
	}

	/**
	 * The terminal's command poll; its answer lists queued commands as lines of the form
	 * "C:<id>:<command>", which ids parses.
	 */
	private static String getrequest(String sn, String token) throws Exception {
		return TestServer.http("GET", "/iclock/getrequest?SN=" + sn, null, null, token == null ? null : "token=" + token);
	}

	/** Forgets the devices everywhere, so each test starts from a fresh registration. */
	private static void clean(String... sns) throws Exception {
		// Registration writes to the in-memory map, three tables and Redis, so each is cleared for
		// every serial given.
		for (String sn : sns) {
			AdmsDevInfo.totalDevInfoMap.remove(sn);
			sql("delete from adms_dev_cmd where sn=?", sn);
			// Options go before the device because the subquery finds them through the device's
			// id; with the device row gone first, their rows would no longer match.
			sql("delete from adms_device_option where device_id in (select id from adms_device where sn=?)", sn);
			sql("delete from adms_device where sn=?", sn);
			// Drops every key whose name contains the serial, such as PUSH_DEV_INFO_<sn> and
			// PUSH_COMMON_CMD_<sn>; the shared hash and sets below do not contain it in their
			// names, so their members are removed one by one.
			for (String key : redis.keys("*" + sn + "*")) {
				redis.del(key);
			}
			redis.delFromHash("ADMS_ATT_DEVICES", sn);
			redis.srem("PUSHDEV_REGISTE_SN", sn);
			redis.srem("ALL_ADMS_PUSHDEV_SN", sn);
		}
	}

	/** Registers a push terminal as it does (again after the first 406) and answers its token. */
	private static String registerPush(String sn) throws Exception {
		clean(sn);
		// Only the first registry answer is checked; the second call repeats what the terminal
		// sends, and the token is then read from Redis.
		String reg = text("/iclock/registry?SN=" + sn, REG, null);
		assertTrue(reg, reg.startsWith("200 RegistryCode="));
		text("/iclock/registry?SN=" + sn, REG, null);
		// The token lives in the device's JSON record under PUSH_DEV_INFO_<sn>.
		String token = redis.getJson("PUSH_DEV_INFO_" + sn).getString("Token");
		// Registration queues a SET OPTIONS DateTime command, so the first authorised poll must
		// carry it.
		assertTrue(getrequest(sn, token).contains(":SET OPTIONS DateTime="));
		return token;
	}

	private static void registerAtt(String sn) throws Exception {
		clean(sn);
		// An attendance terminal starts with a GET of cdata with options=all; the answer has to
		// name its serial.
		String opt = TestServer.get("/iclock/cdata?SN=" + sn + "&options=all&pushver=2.2.14&language=69");
		assertTrue(opt, opt.contains("GET OPTION FROM: " + sn));
		assertEquals("200 OK", text("/iclock/cdata?SN=" + sn + "&table=options", "~DeviceName=I7,FirmVer=Ver 6.60,IPAddress=127.0.0.1", null));
		// Drains what registration queued: each round answers every polled id with Return=0, for
		// up to five rounds. A poll of "C:12:INFO\r\nC:13:CHECK\r\n" yields two reply lines, and a
		// poll with no ids ends the loop early.
		for (int round = 0; round < 5; round++) {
			String replies = "";
			for (int id : ids(getrequest(sn, null))) {
				replies += "ID=" + id + "&Return=0&CMD=INFO\n";
			}
			if (replies.isEmpty()) {
				break;
			}
			text("/iclock/devicecmd?SN=" + sn, replies, null);
		}
	}

	private static int addCmd(String sn, boolean imme, String cmd) throws Exception {
		// cmdType false queues on the common list and true on the immediate one; commType and
		// module are sent as the platform sends them.
		String r = post("/rs/adms/setCmdList", "{\"sn\":\"" + sn + "\",\"module\":\"acc\",\"cmdType\":" + imme
				+ ",\"commType\":\"3\",\"cmd\":[\"" + cmd + "\"]}");
		// matches() needs the whole answer to be one id in a string, so any other answer, such as
		// an error code, fails the assertion.
		Matcher m = Pattern.compile("200 \\{\"retValue\":\"(\\d+)\"\\}").matcher(r);
		assertTrue(r, m.matches());
		return Integer.parseInt(m.group(1));
	}

	private static List<Integer> ids(String commands) {
		// Collects every "C:<digits>:" id in order of appearance: "C:7:INFO\r\nC:8:CHECK" gives
		// [7, 8], and text without commands gives an empty list.
		List<Integer> ids = new ArrayList<Integer>();
		Matcher m = Pattern.compile("C:(\\d+):").matcher(commands);
		while (m.find()) {
			ids.add(Integer.valueOf(m.group(1)));
		}
		return ids;
	}

	private static String result(int id) throws Exception {
		// Rereads the row every 100 ms for up to 10 seconds; sql shows a SQL NULL as the string
		// "null", which is also what comes back if no result arrives in time.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			String value = sql("select return_value from adms_dev_cmd where id=?", id).get(0);
			if (!"null".equals(value)) {
				return value;
			}
		}
		return "null";
	}

	@Test
	public void setCmdListReachesTheTerminalAndGetCmdResultFollowsIt() throws Exception {
		String sn = "I7P22", token = registerPush(sn);
		// The escaped \\t puts a backslash and t into the JSON, which decodes to a real tab, so
		// the queued line below holds a tab.
		int id = addCmd(sn, false, "DATA UPDATE user CardNo=\\tPin=1");
		String line = "C:" + id + ":DATA UPDATE user CardNo=\tPin=1\r\n";
		assertEquals(Arrays.asList(line), redis.lrange("PUSH_COMMON_CMD_" + sn));
		assertEquals(Arrays.asList(sn + "|DATA UPDATE user CardNo=\tPin=1|null"), sql("select sn, content, return_value from adms_dev_cmd where id=?", id));
		String cmds = getrequest(sn, token);
		assertTrue(cmds, cmds.contains(line));
		// With timeout 0 and no reply yet, the result is the string "-2"; a real result, as below,
		// comes back as a number.
		assertEquals("200 {\"" + id + "\":{\"sn\":\"" + sn + "\",\"result\":\"-2\"}}", post("/rs/adms/getCmdResult", "{\"id\":\"" + id + "\",\"timeout\":0}"));
		assertEquals("200 OK", text("/iclock/devicecmd?SN=" + sn, "ID=" + id + "&Return=0&CMD=DATA", token));
		// A timeout of 6 lets the call wait while the reply posted just before is being stored.
		assertEquals("200 {\"" + id + "\":{\"sn\":\"" + sn + "\",\"result\":0}}", post("/rs/adms/getCmdResult", "{\"id\":\"" + id + "\",\"timeout\":6}"));
		assertTrue(redis.lrange("PUSH_COMMON_CMD_" + sn).isEmpty());

		String all = TestServer.get("/rs/adms/getCmdAll");
		// substring(4) drops the "200 " prefix; rows of other tests are skipped, since only the
		// row with this id adds to listed.
		JSONArray list = new JSONObject(all.substring(4)).getJSONArray("CMD");
		String listed = "";
		for (int i = 0; i < list.length(); i++) {
			JSONObject cmd = list.getJSONObject(i);
			listed += cmd.getInt("id") == id ? cmd.getString("sn") + "|" + cmd.getString("content") + "|" + cmd.getInt("returnValue") : "";
		}
		assertEquals(all, sn + "|DATA UPDATE user CardNo=\tPin=1|0", listed);
		// delCmdAll empties the whole table, not just this device's rows.
		assertEquals("200 {\"retValue\":\"0\"}", TestServer.get("/rs/adms/delCmdAll"));
		assertEquals(Arrays.asList("0"), sql("select count(*) from adms_dev_cmd"));
		assertEquals("200 {\"CMD\":[]}", TestServer.get("/rs/adms/getCmdAll"));
		// A body with no fields is refused with -2000.
		assertEquals("200 {\"retValue\":\"-2000\"}", post("/rs/adms/setCmdList", "{}"));
		clean(sn);
	}

	@Test
	public void getCmdResultKeepsOpenCommandsAndControlDeviceGoesHex() throws Exception {
		String sn = "I7P22R";
		registerPush(sn);
		// The four numbers become two hex digits each: 1 gives 01, 10 gives 0a, 2 gives 02 and 255
		// gives ff, so the content is 010a02ff. The Redis entry adds one more \r\n after the
		// stored line.
		int ctl = addCmd(sn, false, "CONTROL DEVICE 1 10 2 255");
		assertEquals(Arrays.asList("CONTROL DEVICE 010a02ff\r\n"), sql("select content from adms_dev_cmd where id=?", ctl));
		assertEquals(Arrays.asList("C:" + ctl + ":CONTROL DEVICE 010a02ff\r\n\r\n"), redis.lrange("PUSH_COMMON_CMD_" + sn));
		int waiting = addCmd(sn, false, "DATA UPDATE user Pin=2"), imme = addCmd(sn, true, "DATA UPDATE user Pin=3"),
				done = addCmd(sn, false, "DATA UPDATE user Pin=4");
		// Pairs of id and return_value, written straight to the table to set each state without a
		// terminal reply.
		int[][] values = { { ctl, -1 }, { waiting, -5000 }, { imme, -1 }, { done, 0 } };
		for (int[] v : values) {
			sql("update adms_dev_cmd set return_value=? where id=?", v[1], v[0]);
		}
		// -5000 (waiting) reads as no result on the last round, an odd timeout too
		assertEquals("200 {\"" + waiting + "\":{\"sn\":\"" + sn + "\",\"result\":\"-2\"}}", post("/rs/adms/getCmdResult", "{\"id\":\"" + waiting + "\",\"timeout\":1}"));
		// a failed immediate command and a done one are final: answered at once
		long begin = System.currentTimeMillis();
		String r = post("/rs/adms/getCmdResult", "{\"id\":\"" + imme + "," + done + "\",\"timeout\":10}");
		// Both results are final, so the answer arrives well before the 10-second timeout.
		assertTrue(System.currentTimeMillis() - begin < 1500);
		assertTrue(r, r.contains("\"" + imme + "\":{\"sn\":\"" + sn + "\",\"result\":-1}") && r.contains("\"" + done + "\":{\"sn\":\"" + sn + "\",\"result\":0}"));
		// a failed common command stays open until the timeout
		begin = System.currentTimeMillis();
		assertEquals("200 {\"" + ctl + "\":{\"sn\":\"" + sn + "\",\"result\":-1}}", post("/rs/adms/getCmdResult", "{\"id\":\"" + ctl + "\",\"timeout\":2}"));
		// The open command is only answered once the full 2-second timeout has passed.
		assertTrue(System.currentTimeMillis() - begin >= 2000);
		// a list that fails partway (a CONTROL DEVICE line short of a value) is a failure, not the ids stored before it
		String failed = post("/rs/adms/setCmdList", "{\"sn\":\"" + sn + "\",\"module\":\"acc\",\"cmdType\":false,\"commType\":\"3\",\"cmd\":[\"DATA UPDATE user Pin=5\",\"CONTROL DEVICE 1 10 2\"]}");
		assertTrue(failed, failed.startsWith("500 "));
		clean(sn);
	}

	@Test
	public void enableDisableModifyOptionAndDeleteDevices() throws Exception {
		String a = "I7P23A", b = "I7P23B", token = registerPush(a);
		registerPush(b);
		// The body maps each serial to its new state; the change has to show in the table, the
		// Redis record and the in-memory device.
		assertEquals("200 {\"retValue\":true}", post("/rs/adms/enableOrDisableDev", "{\"" + a + "\":false}"));
		assertEquals(Arrays.asList("false"), sql("select enabled from adms_device where sn=?", a));
		assertFalse(redis.getJson("PUSH_DEV_INFO_" + a).getBoolean("enabled"));
		assertFalse(AdmsDevInfo.totalDevInfoMap.get(a).enabled);
		// A disabled device's poll gets 403 as the body under a 200 status.
		assertEquals("200 403", getrequest(a, token));
		assertEquals("200 {\"retValue\":true}", post("/rs/adms/enableOrDisableDev", "{\"" + a + "\":true}"));
		assertEquals(Arrays.asList("true"), sql("select enabled from adms_device where sn=?", a));
		assertTrue(redis.getJson("PUSH_DEV_INFO_" + a).getBoolean("enabled"));
		assertEquals("200 OK", getrequest(a, token));

		// The body maps a serial to a list of optName/optValue pairs; the value lands in the
		// option table and in the Redis record.
		assertEquals("200 {\"retValue\":true}", post("/rs/adms/modDevOption", "{\"" + a + "\":[{\"optName\":\"ErrorDelay\",\"optValue\":\"30\"}]}"));
		assertEquals(Arrays.asList("30"), sql("select o.value from adms_device_option o join adms_device d on o.device_id=d.id where d.sn=? and o.name='ErrorDelay'", a));
		assertEquals("30", redis.getJson("PUSH_DEV_INFO_" + a).getString("ErrorDelay"));

		// One string of comma-separated serials deletes both devices from the table, Redis and the
		// map.
		assertEquals("200 {\"retValue\":\"true\"}", post("/rs/adms/delDevInfo", "{\"sn\":\"" + a + "," + b + "\"}"));
		assertEquals(new ArrayList<String>(), sql("select sn from adms_device where sn in (?,?)", a, b));
		for (String sn : new String[] { a, b }) {
			assertFalse(redis.exists("PUSH_DEV_INFO_" + sn));
			assertFalse(AdmsDevInfo.totalDevInfoMap.containsKey(sn));
		}
	}

	@Test
	public void redisDataCommandQueuesStatisticsAndFlush() throws Exception {
		String sn = "I7P24", token = registerPush(sn);
		// Cleared first so keys from an earlier run cannot have another type.
		redis.del("I7K1", "I7K2", "I7K3");
		redis.set("I7K1", "v");
		redis.rpush("I7K2", "a", "b");
		redis.sadd("I7K3", "x");
		// A string comes back as a JSON string; a list or a set comes back as an array.
		assertEquals("200 {\"retValue\":\"v\"}", TestServer.get("/rs/adms/getRedisData?key=I7K1"));
		assertEquals("200 {\"retValue\":[\"a\",\"b\"]}", TestServer.get("/rs/adms/getRedisData?key=I7K2"));
		assertEquals("200 {\"retValue\":[\"x\"]}", TestServer.get("/rs/adms/getRedisData?key=I7K3"));
		// Comma-separated keys; the answer is the number of keys deleted.
		assertEquals("200 {\"retValue\":\"2\"}", TestServer.get("/rs/adms/delRedisData?key=I7K1,I7K2"));
		assertFalse(redis.exists("I7K1") || redis.exists("I7K2"));
		assertTrue(redis.exists("I7K3"));

		int common = addCmd(sn, false, "DATA UPDATE user Pin=5"), imme = addCmd(sn, true, "DATA UPDATE user Pin=6");
		// Only the common list goes, and its command rows get -1111; the immediate row stays
		// unanswered until delRedisCmd drops that list and marks it -1112.
		assertEquals("200 {\"retValue\":\"SUCCESS\"}", post("/rs/adms/delRedisCommonCmd", "{\"SN\":\"" + sn + "\"}"));
		assertFalse(redis.exists("PUSH_COMMON_CMD_" + sn));
		assertTrue(redis.exists("PUSH_IMME_CMD_" + sn));
		assertEquals(Arrays.asList("-1111"), sql("select return_value from adms_dev_cmd where id=?", common));
		assertEquals(Arrays.asList("null"), sql("select return_value from adms_dev_cmd where id=?", imme));
		assertEquals("200 {\"retValue\":\"SUCCESS\"}", post("/rs/adms/delRedisCmd", "{\"SN\":\"" + sn + "\"}"));
		assertFalse(redis.exists("PUSH_IMME_CMD_" + sn));
		assertEquals(Arrays.asList("-1112"), sql("select return_value from adms_dev_cmd where id=?", imme));

		getrequest(sn, token);
		// One poll is enough to mark the device as connected.
		assertEquals(1, AdmsDevInfo.totalDevInfoMap.get(sn).connect);
		// the counts of the devices in memory (asked again should another test's device change state meanwhile)
		String expected = null, stats = "";
		// The expected counts are worked out from the map again before each of up to three asks,
		// stopping once the server's answer matches.
		for (int attempt = 0; attempt < 3 && !stats.equals(expected); attempt++) {
			int online = 0, total = AdmsDevInfo.totalDevInfoMap.size();
			for (AdmsDevInfo dev : AdmsDevInfo.totalDevInfoMap.values()) {
				online += dev.connect == 1 ? 1 : 0;
			}
			expected = "200 {\"onlineCount\":" + online + ",\"offlineCount\":" + (total - online) + ",\"total\":" + total
					+ ",\"retValue\":\"SUCCESS\"}";
			stats = post("/rs/adms/getDeviceStatistics", "{}");
		}
		assertEquals(expected, stats);

		// delRedisAllData empties the server's Redis database; what the other tests' devices keep there is put back
		Map<String, byte[]> dump = new HashMap<String, byte[]>();
		Map<String, Long> ttl = new HashMap<String, Long>();
		try (Jedis jedis = Redis.getJedis()) {
			// Saves each key's serialized value and its remaining time in milliseconds; a key gone
			// between KEYS and DUMP gives null and is skipped when restoring.
			for (String key : jedis.keys("*")) {
				dump.put(key, jedis.dump(key));
				ttl.put(key, jedis.pttl(key));
			}
			assertEquals("200 success", TestServer.http("POST", "/rs/adms/delRedisAllData", null, null, null));
			assertFalse(redis.exists("I7K3") || redis.exists("PUSH_DEV_INFO_" + sn));
			for (Map.Entry<String, byte[]> e : dump.entrySet()) {
				if (e.getValue() != null) {
					// A PTTL of -1 (no expiry) is clamped to 0, which RESTORE takes as no expiry;
					// the replace form overwrites keys the server wrote again in the meantime.
					jedis.restoreReplace(e.getKey(), (int) Math.max(0, ttl.get(e.getKey())), e.getValue());
				}
			}
		}
		// I7K3 was restored with the rest, so it is dropped again.
		redis.del("I7K3");
		clean(sn);
	}

	@Test
	public void attendanceCommandsReachTheTerminal() throws Exception {
		// one opens a JSON object with the sns array; each call adds its own fields and the
		// closing brace.
		String sn = "I7A26", one = "{\"sns\":[\"" + sn + "\"]";
		registerAtt(sn);
		// Cleared so the reboot sent to this unknown serial later starts with no rows or list.
		clean("I7NONE");
		// Each row holds the endpoint under /rs/operate, its body, then the command contents it
		// should store, in order. queryData stores two because isUploadAttLog is 0, so it has no
		// ATTLOG query.
		String[][] calls = { { "setAttOptions", "{\"SN\":\"" + sn + "\",\"TimeZone\":\"7\"}", "CHECK " },
				{ "clearPhoto", one + "}", "CLEAR PHOTO" }, { "clearAttLog", one + "}", "CLEAR LOG" },
				{ "addSMS", one + ",\"msg\":\"hi\",\"tag\":253,\"uid\":3,\"min\":10,\"startTime\":\"2026-01-01 08:00:00\"}",
						"DATA UPDATE SMS MSG=hi\tTAG=253\tUID=3\tMIN=10\tStartTime=2026-01-01 08:00:00" },
				{ "reboot", one + "}", "REBOOT " }, { "getOption", one + "}", "INFO " },
				{ "getAttLog", one + RANGE + "}", "DATA QUERY ATTLOG StartTime=2026-01-01 00:00:00\tEndTime=2026-01-31 23:59:59\t" },
				{ "queryData", one + RANGE + ",\"isUploadAttLog\":\"0\",\"isUploadUserInfo\":\"1\",\"isUploadAttPhoto\":\"1\"}",
						"DATA QUERY USERINFO", "DATA QUERY ATTPHOTO StartTime=2026-01-01 00:00:00\tEndTime=2026-01-31 23:59:59\t" },
				{ "getAttUser", one + "}", "DATA QUERY USERINFO" },
				{ "checkData", one + ",\"isUploadAttLog\":\"1\",\"isUploadOperLog\":\"1\",\"isUploadAttPhoto\":\"0\"}", "CHECK " },
				{ "checkAccount", one + RANGE + "}", "ACCOUNT ATTLOG StartTime=2026-01-01 00:00:00\tEndTime=2026-01-31 23:59:59\t" },
				{ "setCmds", "{\"sn\":\"" + sn + "\",\"module\":\"att\",\"cmdType\":false,\"commType\":\"3\",\"cmd\":[\"DATA QUERY ATTLOG\\r\\nDATA QUERY USERINFO\"]}",
						"DATA QUERY ATTLOG\r\nDATA QUERY USERINFO" } };
		List<String> expected = new ArrayList<String>();
		for (String[] call : calls) {
			// The endpoint name is the assertion message, so a failure names the call.
			assertEquals(call[0], "200 {\"retValue\":0}", post("/rs/operate/" + call[0], call[1]));
			expected.addAll(Arrays.asList(call).subList(2, call.length));
			if (call[0].equals("setAttOptions")) {
				assertEquals("7", AdmsDevInfo.totalDevInfoMap.get(sn).devInfoJson.getString("TimeZone"));
				// Right after setAttOptions the ATTLOG stamp reads 9999.
				assertEquals("9999", AdmsDevInfo.totalDevInfoMap.get(sn).devInfoJson.getString("ATTLOGStamp"));
			}
		}
		String stamps = "";
		for (String table : new String[] { "ATTLOG", "OPERLOG", "BIODATA", "ATTPHOTO" }) {
			stamps += AdmsDevInfo.totalDevInfoMap.get(sn).devInfoJson.getString(table + "Stamp") + ",";
		}
		// By the end only the ATTPHOTO stamp reads 9999, although ATTLOGStamp was 9999 after
		// setAttOptions, so a later call in the list changes it.
		assertEquals("0,0,0,9999,", stamps);
		List<String> stored = new ArrayList<String>();
		// Only common commands, in id order, with their trailing \r\n stripped, so they compare
		// with the expected contents.
		for (String content : sql("select content from adms_dev_cmd where sn=? and not is_imme order by id", sn)) {
			stored.add(content.replaceAll("\r\n$", ""));
		}
		assertEquals(expected, stored);
		// A serial with no device still answers 0, but stores no row and creates no Redis list.
		assertEquals("200 {\"retValue\":0}", post("/rs/operate/reboot", "{\"sns\":[\"I7NONE\"]}"));
		assertEquals(Arrays.asList("0"), sql("select count(*) from adms_dev_cmd where sn='I7NONE'"));
		assertFalse(redis.exists("PUSH_COMMON_CMD_I7NONE"));

		// the terminal fetches and answers until its queue is empty
		String seen = "";
		// Plays the terminal for up to 20 rounds until the common list key is gone, answering
		// every polled id with Return=0.
		for (int round = 0; round < 20 && redis.exists("PUSH_COMMON_CMD_" + sn); round++) {
			String cmds = getrequest(sn, null);
			seen += cmds;
			String replies = "";
			for (int id : ids(cmds)) {
				replies += "ID=" + id + "&Return=0&CMD=DATA\n";
			}
			assertEquals("200 OK", text("/iclock/devicecmd?SN=" + sn, replies, null));
		}
		for (String row : sql("select id, content from adms_dev_cmd where sn=? and not is_imme", sn)) {
			// sql joins columns with "|"; the limit of 2 keeps a content holding "|" in one piece.
			String[] idContent = row.split("\\|", 2);
			assertTrue(row, seen.contains("C:" + idContent[0] + ":" + idContent[1]));
		}
		clean(sn);
	}

	@Test
	public void attVerifyAnswersTheTerminalsSum() throws Exception {
		final String sn = "I7A27";
		registerAtt(sn);
		// A one-element array lets the anonymous thread hand its answer back to the test.
		final String[] answer = new String[1];
		// attVerify blocks until the terminal replies, so it runs on its own thread while the test
		// plays the terminal.
		Thread platform = new Thread() {
			public void run() {
				try {
					answer[0] = post("/rs/operate/attVerify", "{\"sns\":[\"" + sn + "\"]" + RANGE + "}");
				} catch (Exception e) {
					answer[0] = e.toString();
				}
			}
		};
		platform.start();
		String cmds = "";
		// Polls every 100 ms for up to 10 seconds until the VERIFY SUM ATTLOG command is queued.
		for (long end = System.currentTimeMillis() + 10000; !cmds.contains("VERIFY SUM ATTLOG") && System.currentTimeMillis() < end; Thread.sleep(100)) {
			cmds = getrequest(sn, null);
		}
		assertTrue(cmds, cmds.contains(":VERIFY SUM ATTLOG StartTime=2026-01-01 00:00:00\tEndTime=2026-01-31 23:59:59\t\r\n"));
		String sum = "StartTime=2026-01-01 00:00:00&EndTime=2026-01-31 23:59:59&AttlogSum=5";
		// The reply carries the sum fields after CMD=; the platform echoes them back as AttlogSum.
		assertEquals("200 OK", text("/iclock/devicecmd?SN=" + sn, "ID=" + ids(cmds).get(0) + "&Return=0&CMD=VERIFY SUM ATTLOG&" + sum, null));
		// If the platform has not answered within 35 seconds, answer[0] stays null and the check
		// below fails.
		platform.join(35000);
		assertEquals("200 {\"retValue\":0,\"data\":[{\"sn\":\"" + sn + "\",\"AttlogSum\":\"" + sum + "\"}]}", answer[0]);
		assertFalse(redis.exists("ATT_LOG_VERIFY_SUM_" + sn));
		// a request without sns is a failure, not an empty answer
		assertEquals("200 {\"retValue\":-1,\"data\":[]}", post("/rs/operate/attVerify", "{\"startTime\":\"2026-01-01 00:00:00\"}"));
		clean(sn);
	}

	@Test
	public void attendanceDeviceStateCommandChecksResendAndRemoval() throws Exception {
		String sn = "I7A28", sns = "{\"sns\":[\"" + sn + "\"]}";
		registerAtt(sn);
		AdmsPushDevInfo dev = (AdmsPushDevInfo) AdmsDevInfo.totalDevInfoMap.get(sn);
		// States are stored at the index of their expected status: a fresh heartbeat gives 1,
		// disabled gives 2 and a zero heartbeat gives 0; the heartbeat is then restored so later
		// polls read as online.
		dev.heartbeat = System.currentTimeMillis();
		String[] states = new String[3];
		states[1] = post("/rs/operate/getAttDeviceInfo", sns);
		post("/rs/adms/enableOrDisableDev", "{\"" + sn + "\":false}");
		states[2] = post("/rs/operate/getAttDeviceInfo", sns);
		post("/rs/adms/enableOrDisableDev", "{\"" + sn + "\":true}");
		dev.heartbeat = 0;
		states[0] = post("/rs/operate/getAttDeviceInfo", sns);
		dev.heartbeat = System.currentTimeMillis();
		for (int status = 0; status < 3; status++) {
			assertTrue(states[status], states[status].matches("200 \\{\"retValue\":0,\"data\":\\[\\{\"sn\":\"" + sn + "\",\"cmdCount\":\\d+,\"status\":" + status + "\\}\\]\\}"));
		}

		// Each entry pairs a serial with a command text; the unknown serial answers rs -1, and the
		// queued INFO answers 1 until its reply, then 0.
		String check = "{\"sns\":[{\"sn\":\"" + sn + "\",\"cmdContent\":\"INFO\"},{\"sn\":\"I7NONE\",\"cmdContent\":\"INFO\"}]}";
		post("/rs/operate/getOption", sns);
		assertEquals("200 {\"retValue\":0,\"data\":[{\"sn\":\"" + sn + "\",\"rs\":1},{\"sn\":\"I7NONE\",\"rs\":-1}]}", post("/rs/operate/checkCmd", check));
		int info = ids(getrequest(sn, null)).get(0);
		// The reply holds an option line after the header, as a terminal's INFO answer does.
		text("/iclock/devicecmd?SN=" + sn, "ID=" + info + "&Return=0&CMD=INFO\n~DeviceName=I7", null);
		assertEquals("0", result(info));
		assertTrue(post("/rs/operate/checkCmd", check).contains("{\"sn\":\"" + sn + "\",\"rs\":0}"));

		// a failed and an unanswered command, lost from Redis, are queued again
		post("/rs/operate/clearPhoto", sns);
		post("/rs/operate/clearAttLog", sns);
		List<Integer> ids = ids(getrequest(sn, null));
		// The first command fails with -1 and the second is left unanswered; the list is then
		// deleted to stand for commands lost from Redis.
		text("/iclock/devicecmd?SN=" + sn, "ID=" + ids.get(0) + "&Return=-1&CMD=CLEAR", null);
		assertEquals("-1", result(ids.get(0)));
		redis.del("PUSH_COMMON_CMD_" + sn);
		assertEquals("200 {\"retValue\":0}", post("/rs/operate/reSendFailCmd", sns));
		// Both come back in id order, each with the \r\n added when queued.
		assertEquals(Arrays.asList("C:" + ids.get(0) + ":CLEAR PHOTO\r\n\r\n", "C:" + ids.get(1) + ":CLEAR LOG\r\n\r\n"), redis.lrange("PUSH_COMMON_CMD_" + sn));

		assertEquals("200 {\"retValue\":0}", post("/rs/operate/delRedisCmd", sns));
		assertFalse(redis.exists("PUSH_COMMON_CMD_" + sn) || redis.exists("PUSH_IMME_CMD_" + sn));
		// The operate form of delRedisCmd drops both lists and marks the still-open command -1112.
		assertEquals(Arrays.asList("-1112"), sql("select return_value from adms_dev_cmd where id=?", ids.get(1)));

		// A second attendance device shows that delAttDev takes several serials in one call.
		registerAtt("I7B28");
		assertTrue(redis.getFromHash("ADMS_ATT_DEVICES", sn) != null && redis.getFromHash("ADMS_ATT_DEVICES", "I7B28") != null);
		assertEquals("200 {\"retValue\":0}", post("/rs/operate/delAttDev", "{\"sns\":[\"" + sn + "\",\"I7B28\"]}"));
		assertNull(redis.getFromHash("ADMS_ATT_DEVICES", sn));
		assertNull(redis.getFromHash("ADMS_ATT_DEVICES", "I7B28"));
		assertFalse(AdmsDevInfo.totalDevInfoMap.containsKey(sn));
		assertEquals(new ArrayList<String>(), sql("select sn from adms_device where sn=?", sn));
	}
}
