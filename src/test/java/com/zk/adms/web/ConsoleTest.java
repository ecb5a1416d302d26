/*
 * Drives the web console's .action pages over HTTP, posting forms as its pages do: device listing
 * and editing, command listing, filtering and CSV export, the Redis console, and server
 * parameters. The public static helpers register devices, send heartbeats, queue commands and wait
 * for rows. Tests seed state through registration, direct SQL or Redis, call a page, then check
 * the table rows, Redis, the in-memory device map and static settings. Tests that wipe shared
 * tables, Redis or the properties file save what was there and put it back in finally. Export
 * tests swap the default CookieHandler so that requests share a server session or use separate
 * ones.
 */
package com.zk.adms.web;

import static com.zk.adms.TestServer.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;

import com.zk.adms.TestServer;
import com.zk.adms.biz.impl.AdmsDevCmdBiz;
import com.zk.adms.dev.AdmsDevInfo;
import com.zk.adms.dev.AdmsPushDevInfo;
import com.zk.adms.pullsdk.AdmsDevPullCommServlet;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.util.Redis;

import redis.clients.jedis.Jedis;

/** Jobs 29 to 32: the console actions over HTTP, as its pages call them. */
public class ConsoleTest {
	/**
	 * One Redis wrapper for all tests; fetched when the class loads.
	 */
	static final Redis redis = Redis.getInstance();

	// ---- helpers shared with ScheduleTest ----

	/** Removes the device's rows, Redis keys and cache entry, then registers it as a push terminal. */
	public static void register(String sn) throws Exception {
		// Tests often start the server themselves and then call this again, so it runs more than
		// once in one test.
		TestServer.start();
		// Options are deleted before their device because the subquery finds them through the
		// device's id.
		sql("delete from adms_device_option where device_id in (select id from adms_device where sn=?)", sn);
		sql("delete from adms_device where sn=?", sn);
		sql("delete from adms_dev_cmd where sn=?", sn);
		// Any key containing the serial goes; the two sets are cleared by member because their
		// names do not contain it.
		for (String key : redis.keys("*" + sn + "*")) {
			redis.del(key);
		}
		redis.srem("ALL_ADMS_PUSHDEV_SN", sn);
		redis.srem("PUSHDEV_REGISTE_SN", sn);
		AdmsDevInfo.totalDevInfoMap.remove(sn);
		// Only the first registry answer is checked; the in-memory device it creates is what
		// connect later reads the token from.
		String reg = TestServer.http("POST", "/iclock/registry?SN=" + sn, "text/plain",
				"DeviceType=acc,~DeviceName=Door1,FirmVer=AC Ver 5.7,LockCount=4,ReaderCount=4,AuxInCount=4,AuxOutCount=4"
						.getBytes("UTF-8"), null);
		assertTrue(reg, reg.startsWith("200 RegistryCode="));
	}

	/** Heartbeat as the terminal sends it after registering: first to re-get its parameters, then with its token. */
	public static String connect(String sn) throws Exception {
		// The first ping carries no token; the second uses the token kept on the in-memory push
		// device, and its answer is returned.
		TestServer.get("/iclock/ping?SN=" + sn);
		String token = ((AdmsPushDevInfo) AdmsDevInfo.totalDevInfoMap.get(sn)).token;
		return TestServer.http("GET", "/iclock/ping?SN=" + sn, null, null, "token=" + token);
	}

	/** Queues commands through the platform's REST call and answers their ids. */
	public static String[] queue(String sn, String... cmds) throws Exception {
		// cmdType false puts the commands on the common queue; every command goes into one call.
		String ans = TestServer.postJson("/rs/adms/setCmdList", new JSONObject().put("sn", sn).put("module", "acc")
				.put("cmdType", false).put("commType", "3").put("cmd", new JSONArray(java.util.Arrays.asList(cmds))).toString());
		// retValue holds comma-separated ids, one for each command, so "41,42" gives ["41", "42"];
		// substring(4) drops "200 ".
		return new JSONObject(ans.substring(4)).getString("retValue").split(",");
	}

	public static String waitFor(String query, String expected, Object... params) throws Exception {
		List<String> rows = sql(query, params);
		// Rereads every 200 ms for up to 15 seconds until a row equals expected, then returns the
		// rows as text either way, so the caller's assertion shows what was found.
		for (long end = System.currentTimeMillis() + 15000; !rows.contains(expected) && System.currentTimeMillis() < end;) {
			Thread.sleep(200);
			rows = sql(query, params);
		}
		return rows.toString();
	}

	static String post(String path, Object... nameValues) throws Exception {
		StringBuilder body = new StringBuilder();
		// Arguments alternate name and value; only values are URL-encoded, so ("a", "x y", "b", 1)
		// gives "a=x+y&b=1". An odd count runs past the array's end.
		for (int i = 0; i < nameValues.length; i += 2) {
			body.append(i > 0 ? "&" : "").append(nameValues[i]).append('=')
					.append(URLEncoder.encode(String.valueOf(nameValues[i + 1]), "UTF-8"));
		}
		return TestServer.http("POST", path, "application/x-www-form-urlencoded", body.toString().getBytes("UTF-8"), null);
	}

	static JSONObject json(String answer) throws Exception {
		// Fails on anything but a 200 JSON object, then parses what follows "200 ".
		assertTrue(answer, answer.startsWith("200 {"));
		return new JSONObject(answer.substring(4));
	}

	static String values(String answer) throws Exception {
		// The Redis console pages nest their text under data.values.
		return json(answer).getJSONObject("data").getString("values");
	}

	/** The named values of a device's edit page, as its form posts them. */
	static Map<String, String> editPage(int id) throws Exception {
		Map<String, String> form = new LinkedHashMap<String, String>();
		// Catches inputs written with name then value, in page order; the LinkedHashMap keeps that
		// order, and a repeated name keeps its last value.
		Matcher m = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(TestServer.get("/admsDevice_getById.action?id=" + id));
		while (m.find()) {
			form.put(m.group(1), m.group(2));
		}
		return form;
	}

	/** Presses Save on the edit page with these values. */
	static String save(Map<String, String> form) throws Exception {
		// Flattens the form into the alternating name/value list that post expects and returns the
		// page's ret field.
		List<Object> fields = new ArrayList<Object>();
		for (Map.Entry<String, String> e : form.entrySet()) {
			fields.add(e.getKey());
			fields.add(e.getValue());
		}
		return json(post("/admsDevice_edit.action", fields.toArray())).getString("ret");
	}

	// ---- job 29 ----

	@Test
	public void devicesPageEditAndSave() throws Exception {
		TestServer.start();
		// the child device of the last run refers to I8DEV3
		sql("delete from adms_device_option where device_id in (select id from adms_device where sn=?)", "I8KID3");
		sql("delete from adms_device where sn=?", "I8KID3");
		for (String sn : new String[] { "I8DEV1", "I8DEV2", "I8DEV3" }) {
			register(sn);
		}
		// Two pages of two rows each; their first rows must hold different serials.
		JSONObject page1 = json(TestServer.get("/admsDevice_getAll.action?pager.pageSize=2&pager.pageNo=1"));
		JSONObject page2 = json(TestServer.get("/admsDevice_getAll.action?pager.pageSize=2&pager.pageNo=2"));
		assertTrue(page1.getInt("total") >= 3);
		assertEquals(2, page1.getJSONArray("rows").length());
		assertEquals(2, page2.getInt("page"));
		assertFalse(page1.getJSONArray("rows").getJSONObject(0).getString("sn")
				.equals(page2.getJSONArray("rows").getJSONObject(0).getString("sn")));

		// The creation time is kept so that saving can be shown to leave it alone.
		int id = Integer.parseInt(sql("select id from adms_device where sn=?", "I8DEV2").get(0));
		String created = sql("select create_time from adms_device where id=?", id).get(0);
		// With TimeoutSec removed, the save below has to create the option rather than update it.
		sql("delete from adms_device_option where device_id=? and name='TimeoutSec'", id);
		Map<String, String> form = editPage(id);
		assertEquals("I8DEV2", form.get("admsDevice.sn"));
		assertFalse(form.containsKey("admsDevice.parentDevice.id"));
		assertEquals("60", form.get("ErrorDelay"));
		assertEquals("1", form.get("TransInterval"));

		form.put("admsDevice.alias", "I8DEV2x");
		form.put("admsDevice.ipAddress", "10.8.8.2");
		form.put("ErrorDelay", "30");
		form.put("TransInterval", "5");
		form.put("TimeoutSec", "20");
		assertEquals("ok", save(form));
		assertEquals("[I8DEV2x|null]", sql("select alias, parent_id from adms_device where id=?", id).toString());
		// Only the first 19 characters are compared, which is to the second.
		assertEquals(created.substring(0, 19), sql("select create_time from adms_device where id=?", id).get(0).substring(0, 19));
		assertEquals("[38400]", sql("select baudrate from adms_device where id=?", id).toString());
		assertEquals("[30]", sql("select value from adms_device_option where device_id=? and name='ErrorDelay'", id).toString());
		assertEquals("[5]", sql("select value from adms_device_option where device_id=? and name='TransInterval'", id).toString());
		AdmsPushDevInfo dev = (AdmsPushDevInfo) AdmsDevInfo.totalDevInfoMap.get("I8DEV2");
		// Concatenates value and type, so "20 1" means value 20 stored with type 1.
		assertEquals("[20 1]", sql("select value || ' ' || type from adms_device_option where device_id=? and name='TimeoutSec'", id).toString());
		assertEquals("30", dev.devInfoJson.getString("ErrorDelay"));
		assertEquals("20", dev.devInfoJson.getString("TimeoutSec"));
		// A saved edit marks the in-memory device as needing to register again.
		assertTrue(dev.needRegistry);
		// an option stored without a value, on a device not loaded since the start, still saves
		sql("update adms_device_option set value=null where device_id=? and name='Realtime'", id);
		// Dropping the in-memory device makes the next save work from the database alone.
		AdmsDevInfo.totalDevInfoMap.remove("I8DEV2");
		form.put("Realtime", "2");
		assertEquals("ok", save(form));
		assertEquals("[2]", sql("select value from adms_device_option where device_id=? and name='Realtime'", id).toString());

		// a child device, as its parent reports it, keeps its parent when its page is saved
		connect("I8DEV3");
		// The parent reports a child in the device table with tab-separated fields and the
		// parent's token; "device=1" counts the rows taken.
		assertEquals("200 device=1", TestServer.http("POST", "/iclock/cdata?SN=I8DEV3&table=tabledata&tablename=device&count=1&type=registry",
				"text/plain", "device SN=I8KID3\tDeviceType=acc\t~DeviceName=Sub\tLockCount=1\tFirmVer=AC Ver 5.7\tDevState=1\tIsAuthorize=1"
						.getBytes("UTF-8"), "token=" + ((AdmsPushDevInfo) AdmsDevInfo.totalDevInfoMap.get("I8DEV3")).token));
		List<String> parent = sql("select id from adms_device where sn=?", "I8DEV3");
		int child = Integer.parseInt(sql("select id from adms_device where sn=?", "I8KID3").get(0));
		assertEquals(parent, sql("select parent_id from adms_device where id=?", child));
		// Saves the child's page unchanged; its parent has to survive, although the top-level form
		// above has no parent field.
		assertEquals("ok", save(editPage(child)));
		assertEquals(parent, sql("select parent_id from adms_device where id=?", child));
	}

	@Test
	public void deviceAliasAndIpChecksAndExportPage() throws Exception {
		register("I8DEV4");
		sql("update adms_device set alias=?, ip_address=? where sn=?", "I8DEV4a", "10.8.8.4", "I8DEV4");
		// isExist answers true when the alias is free; with alias set to the current one, a new
		// free alias is accepted.
		assertEquals("200 false", TestServer.get("/admsDevice_isExist.action?admsDevice.alias=I8DEV4a"));
		assertEquals("200 true", TestServer.get("/admsDevice_isExist.action?admsDevice.alias=I8DEV4free"));
		assertEquals("200 true", TestServer.get("/admsDevice_isExist.action?admsDevice.alias=I8DEV4b&alias=I8DEV4a"));
		// The IP comes either as four parts or as newIp; newIp equal to the device's own ip counts
		// as free, and a used one with a different ip does not.
		assertEquals("200 false", TestServer.get("/admsDevice_isExistsIp.action?ip1=10&ip2=8&ip3=8&ip4=4"));
		assertEquals("200 false", TestServer.get("/admsDevice_isExistsIp.action?newIp=10.8.8.4&ip=10.8.8.5"));
		assertEquals("200 true", TestServer.get("/admsDevice_isExistsIp.action?newIp=10.8.8.99"));
		assertEquals("200 true", TestServer.get("/admsDevice_isExistsIp.action?newIp=10.8.8.4&ip=10.8.8.4"));
		assertTrue(TestServer.get("/admsDevice_export.action").contains("admsDevice_edit.action"));
	}

	// ---- job 30 ----

	/** A device with three commands: the registration's time command (no result), one failed, one done. */
	static String[] commands(String sn) throws Exception {
		// Registration queues the time command, so each device holds three rows; results go into
		// cmdRetQueue as "id:value" strings.
		register(sn);
		String[] ids = queue(sn, "DATA QUERY i8failed", "DATA QUERY i8done");
		AdmsDevCmdBiz.cmdRetQueue.add(ids[0] + ":-3");
		AdmsDevCmdBiz.cmdRetQueue.add(ids[1] + ":0");
		// Waits only on the done command's row, until it reads 0.
		waitFor("select return_value from adms_dev_cmd where id=?", "0", Integer.valueOf(ids[1]));
		return ids;
	}

	@Test
	public void commandsPageExportAndClear() throws Exception {
		String[] ids = commands("I8CMD1");
		JSONObject page = json(TestServer.get("/admsDevCmd_getAll.action?admsDevCmd.sn=I8CMD1&pager.pageSize=2&pager.pageNo=1"));
		// The total includes the registration's time command; the default order puts the newest id
		// first.
		assertEquals(3, page.getInt("total"));
		assertEquals(2, page.getJSONArray("rows").length());
		assertEquals(ids[1], page.getJSONArray("rows").getJSONObject(0).getString("id"));

		CookieHandler.setDefault(new CookieManager()); // the export and its result in one session
		try {
			// queryConditions is itself a query string; returnedResult=1 keeps only the failed
			// command, and the CSV cuts content short with "...".
			String csv = post("/admsDevCmd_export.action", "queryConditions", "admsDevCmd.sn=I8CMD1&returnedResult=1&sortName=id&sortOrder=asc",
					"jsonColumn", "{\"id\":\"ID\",\"content\":\"Content\"}", "exportType", "1", "reportType", "csv");
			assertEquals("200 ID,Content\r\n" + ids[0] + ",DATA QUERY i8failed...\r\n", csv);
			// In the same session, a successful export reads back as 1.
			assertEquals("200 1", TestServer.get("/admsDevCmd_getExportResult.action"));
		} finally {
			CookieHandler.setDefault(null);
		}
		// An export with no matching rows answers 500.
		assertEquals("500", json(post("/admsDevCmd_export.action", "queryConditions", "admsDevCmd.sn=I8NONE",
				"jsonColumn", "{\"id\":\"ID\"}", "exportType", "1", "reportType", "csv")).getString("ret"));

		// clearData empties the shared table: the other commands are put back afterwards
		sql("drop table if exists i8_saved_cmd");
		// Keeps every row but this device's; the finally block puts them back even if an assertion
		// fails.
		sql("create table i8_saved_cmd as select * from adms_dev_cmd where sn <> ?", "I8CMD1");
		try {
			assertEquals("ok", json(TestServer.get("/admsDevCmd_clearData.action")).getString("ret"));
			assertEquals("[0]", sql("select count(*) from adms_dev_cmd").toString());
		} finally {
			sql("insert into adms_dev_cmd select * from i8_saved_cmd");
			sql("drop table i8_saved_cmd");
		}
	}

	@Test
	public void commandFiltersSortChecksAndExportFailure() throws Exception {
		String[] ids = commands("I8CMD2");
		String all = "/admsDevCmd_getAll.action?admsDevCmd.sn=I8CMD2";
		// returnedResult 1 selects the failed command, 2 the done one, and 0 the one without a
		// result, which is the registration's time command.
		JSONArray rows = json(TestServer.get(all + "&returnedResult=1")).getJSONArray("rows");
		assertEquals(1, rows.length());
		assertEquals(ids[0], rows.getJSONObject(0).getString("id"));
		assertEquals(ids[1], json(TestServer.get(all + "&returnedResult=2")).getJSONArray("rows").getJSONObject(0).getString("id"));
		assertTrue(json(TestServer.get(all + "&returnedResult=0")).getJSONArray("rows").getJSONObject(0).getString("content")
				.startsWith("SET OPTIONS DateTime="));
		assertEquals(1, json(TestServer.get(all + "&content=i8done&appName=acc")).getInt("total"));
		assertEquals(0, json(TestServer.get(all + "&appName=att")).getInt("total"));
		assertEquals(0, json(TestServer.get(all + "&commitBeginTime=2100-01-01%2000:00:00")).getInt("total"));
		assertEquals(3, json(TestServer.get(all + "&commitBeginTime=2000-01-01%2000:00:00&commitEndTime=2100-01-01%2000:00:00")).getInt("total"));
		// Only the two answered rows have a return time, so the return-time filter counts 2.
		assertEquals(2, json(TestServer.get(all + "&returnBeginTime=2000-01-01%2000:00:00")).getInt("total"));
		// Ascending by id with one row per page, page 3 is the last id, the done command.
		JSONObject sorted = json(TestServer.get(all + "&sortName=id&sortOrder=asc&pager.pageSize=1&pager.pageNo=3"));
		assertEquals(3, sorted.getInt("total"));
		assertEquals(ids[1], sorted.getJSONArray("rows").getJSONObject(0).getString("id"));
		// An unknown sort name, or one with extra text after it, answers 200 with an empty body.
		assertEquals("200 ", TestServer.get(all + "&sortName=nosuch&sortOrder=asc"));
		assertEquals("200 ", TestServer.get(all + "&sortName=id%20desc,%20sn&sortOrder=asc"));
		// An empty returnValue condition is ignored, so all three rows count.
		assertEquals(3, json(TestServer.get(all + "&admsDevCmd.returnValue=")).getInt("total"));

		// unfilled and encoded conditions, the sort order before its name or left out
		sql("update adms_dev_cmd set app_name=? where sn=?", "i8 app", "I8CMD2");
		String done = ids[1] + ",DATA QUERY i8done...\r\n", failed = ids[0] + ",DATA QUERY i8failed...\r\n";
		// The first query puts the order before the name and holds an empty content and an encoded
		// space; the second leaves the order out. Descending gives done then failed, and the
		// default gives failed then done.
		String[] csv = new String[2], query = { "appName=i8%20app&content=&sortOrder=desc&sortName=id", "sortName=id" };
		for (int i = 0; i < 2; i++) {
			csv[i] = post("/admsDevCmd_export.action", "queryConditions", "admsDevCmd.sn=I8CMD2&" + query[i],
					"jsonColumn", "{\"id\":\"ID\",\"content\":\"C\"}", "exportType", "1", "reportType", "csv");
		}
		assertTrue(csv[0], csv[0].startsWith("200 ID,C\r\n" + done + failed));
		assertTrue(csv[1], csv[1].endsWith("\r\n" + failed + done));
		// A missing or unparsable column map is refused with 400.
		for (String cols : new String[] { "", "{id" }) {
			assertEquals("400", json(post("/admsDevCmd_export.action", "queryConditions", "admsDevCmd.sn=I8CMD2", "jsonColumn", cols,
					"exportType", "1", "reportType", "csv")).getString("ret"));
		}
		// a failed export reads as failed in its session, whatever another user exports meanwhile
		CookieManager session = new CookieManager();
		try {
			CookieHandler.setDefault(session);
			// The first session's export fails; a second session then succeeds, and the first
			// still reads 2.
			assertFalse(post("/admsDevCmd_export.action", "queryConditions", "admsDevCmd.returnValue=x", "jsonColumn", "{\"id\":\"ID\"}",
					"exportType", "1", "reportType", "csv").startsWith("200 ID"));
			CookieHandler.setDefault(new CookieManager());
			assertTrue(post("/admsDevCmd_export.action", "queryConditions", "admsDevCmd.sn=I8CMD2", "jsonColumn", "{\"id\":\"ID\"}",
					"exportType", "1", "reportType", "csv").startsWith("200 ID"));
			CookieHandler.setDefault(session);
			assertEquals("200 2", TestServer.get("/admsDevCmd_getExportResult.action"));
		} finally {
			CookieHandler.setDefault(null);
		}
	}

	// ---- job 31 ----

	@Test
	public void redisConsoleCommandsAndKeys() throws Exception {
		TestServer.start();
		// Clears the keys from an earlier run, so the list length and key matches below hold.
		redis.del("I8R_K", "I8R_L", "PUSH_IMME_CMD_I8R1", "PUSH_COMMON_CMD_I8R1", "PUSH_COMMON_WAIT_CMD_I8R1");
		assertTrue(TestServer.get("/admsDataManage_getAll.action").contains("admsDataManage_redisCmd.action"));
		// Each pair is a console command and its text: errors start "(error)", a missing key shows
		// "(nil)", keys numbers from 1, while lrange numbers from 0.
		String[][] cmds = { { "ping", "PONG" }, { "set I8R_K v8", "OK" }, { "get I8R_K", "v8" }, { "get I8R_none", "(nil)" },
				{ "type I8R_K", "string" }, { "keys I8R_K", "1) I8R_K\r\n" }, { "echo hi", "hi" },
				{ "get", "(error) ERR wrong number of arguments for 'get' command" },
				{ "keys", "(error) ERR wrong number of arguments for 'keys' command" },
				{ "llen", "(error) ERR wrong number of arguments for 'llen' command" },
				{ "lrange I8R_L 0", "(error) ERR wrong number of arguments for 'lrange' command" },
				{ "nope x", "(error) ERR unknown command 'nope x'" } };
		for (String[] c : cmds) {
			assertEquals(c[0], c[1], values(post("/admsDataManage_redisCmd.action", "redisCmd", c[0])));
		}
		redis.rpush("I8R_L", "a", "b");
		assertEquals("(integer) 2", values(post("/admsDataManage_redisCmd.action", "redisCmd", "llen I8R_L")));
		assertEquals("0) a\r\n1) b\r\n", values(post("/admsDataManage_redisCmd.action", "redisCmd", "lrange I8R_L 0 -1")));
		// With 0.5 as the end index, only the first element is listed.
		assertEquals("0) a\r\n", values(post("/admsDataManage_redisCmd.action", "redisCmd", "lrange I8R_L 0 0.5")));
		assertTrue(values(post("/admsDataManage_redisCmd.action", "redisCmd", "info")).contains("redis_version:"));
		assertTrue(values(post("/admsDataManage_redisCmd.action", "redisCmd", "dbsize")).matches("\\(integer\\) [1-9][0-9]*"));

		assertEquals("0) a\r\n1) b\r\n", values(TestServer.get("/admsDataManage_getRedisByKey.action?key=I8R_L")));
		assertEquals("2", values(TestServer.get("/admsDataManage_getRedisLengthByKey.action?key=I8R_L")));
		assertTrue(values(TestServer.get("/admsDataManage_getAllKey.action")).contains(") I8R_K\r\n"));
		assertTrue(values(TestServer.get("/admsDataManage_getAllData.action")).contains(") v8\r\n"));
		// The fuzzy search on the I8R_ prefix finds exactly the two keys set here.
		assertEquals(2, values(TestServer.get("/admsDataManage_getAllFuzzyKey.action?key=I8R_")).split("\r\n").length);
		redis.rpush("PUSH_IMME_CMD_I8R1", "81");
		redis.rpush("PUSH_COMMON_CMD_I8R1", "C:82:X");
		redis.rpush("PUSH_COMMON_WAIT_CMD_I8R1", "C:83:Y");
		assertEquals("0) 81\r\n", values(TestServer.get("/admsDataManage_getRedisImmeCmd.action?sn=I8R1")));
		// The common view shows the waiting list after the common list.
		assertEquals("0) C:82:X\r\n1) C:83:Y\r\n", values(TestServer.get("/admsDataManage_getRedisCommonCmd.action?sn=I8R1")));
		// An empty serial is refused with 500.
		assertEquals("500", json(TestServer.get("/admsDataManage_getRedisCommonCmd.action?sn=")).getString("ret"));
		assertEquals("ok", json(TestServer.get("/admsDataManage_delRedisDataByKey.action?key=I8R_K")).getString("ret"));
		assertFalse(redis.exists("I8R_K"));
		redis.del("I8R_L", "PUSH_IMME_CMD_I8R1", "PUSH_COMMON_CMD_I8R1", "PUSH_COMMON_WAIT_CMD_I8R1");
	}

	@Test
	public void redisConsoleBulkDeletes() throws Exception {
		TestServer.start();
		redis.rpush("PUSH_IMME_CMD_I8R1", "81");
		redis.rpush("PUSH_COMMON_CMD_I8R1", "C:82:X");
		// The waiting key is a plain string here; the common bulk delete below still removes it
		// with every PUSH_COMMON_ key.
		redis.set("PUSH_COMMON_WAIT_CMD_I8R1", "C:83:Y");
		// the bulk deletes empty shared state: every key is put back afterwards
		Map<String, Object[]> saved = new HashMap<String, Object[]>();
		try (Jedis jedis = Redis.getJedis()) {
			for (String key : jedis.keys("*")) {
				// Keeps each key's dump and remaining time in milliseconds for the restore in
				// finally.
				saved.put(key, new Object[] { jedis.dump(key), jedis.pttl(key) });
			}
			try {
				json(TestServer.get("/admsDataManage_delRedisAllImmeCmd.action"));
				assertTrue(redis.keys("PUSH_IMME_CMD_*").isEmpty());
				assertTrue(redis.exists("PUSH_COMMON_CMD_I8R1"));
				json(TestServer.get("/admsDataManage_delRedisAllCommonCmd.action"));
				assertTrue(redis.keys("PUSH_COMMON_*").isEmpty());
				redis.rpush("PUSH_IMME_CMD_I8R1", "81");
				redis.rpush("PUSH_COMMON_CMD_I8R1", "C:82:X");
				json(TestServer.get("/admsDataManage_delRedisAllCmd.action"));
				assertTrue(redis.keys("PUSH_*_CMD_*").isEmpty());
				assertEquals("ok", json(TestServer.get("/admsDataManage_delRedisAllData.action")).getString("ret"));
				assertEquals(0L, (long) jedis.dbSize());
			} finally {
				for (Map.Entry<String, Object[]> e : saved.entrySet()) {
					long ttl = (Long) e.getValue()[1];
					// Skips keys whose dump is null or that had expired (-2); each key is deleted
					// first, since plain RESTORE fails on an existing key, and -1 becomes 0, which
					// means no expiry.
					if (e.getValue()[0] != null && ttl != -2) {
						jedis.del(e.getKey());
						jedis.restore(e.getKey(), ttl > 0 ? ttl : 0, (byte[]) e.getValue()[0]);
					}
				}
				// These keys were restored with the rest, so they are removed again.
				redis.del("PUSH_IMME_CMD_I8R1", "PUSH_COMMON_CMD_I8R1", "PUSH_COMMON_WAIT_CMD_I8R1");
			}
		}
	}

	// ---- job 32 ----

	@Test
	public void serverParameters() throws Exception {
		TestServer.start();
		// The properties file is found on the classpath; its bytes, the loaded Properties, the
		// trigger and the servlet's statics are saved first and restored in finally.
		File file = new File(PropertiesUtil.class.getClassLoader().getResource("adms.properties").toURI());
		byte[] oldFile = Files.readAllBytes(file.toPath());
		Properties oldProps = (Properties) PropertiesUtil.getProperties().clone();
		Scheduler scheduler = ApplicationContextUtil.getContext().getBean(Scheduler.class);
		// The syncDevTime trigger in the DEFAULT group, whose cron expression the save replaces.
		TriggerKey key = TriggerKey.triggerKey("syncDevTime", "DEFAULT");
		CronTrigger oldTrigger = (CronTrigger) scheduler.getTrigger(key);
		int[] oldPull = { AdmsDevPullCommServlet.maxThreadCount, AdmsDevPullCommServlet.reconnectTime };
		boolean oldRt = AdmsDevPullCommServlet.needRTMonitor;
		try {
			String page = TestServer.get("/admsParamSet_getParam.action");
			assertTrue(page, page.contains("name=\"timeHour\" value=\"" + oldProps.getProperty("adms.syncTimeHour") + "\""));
			assertTrue(page, page.contains("name=\"maxThread\" value=\"" + oldProps.getProperty("adms.maxThread") + "\""));

			// Of the four URLs sent, the stored value keeps two: spaces after a separator are
			// dropped, one entry is left out, and the repeated entry appears once. Day 5 and hour
			// 3 give the cron "0 0 3 5 * ? *", that is second 0, minute 0, hour 3 on the fifth day
			// of the month.
			assertEquals("ok", json(post("/admsParamSet_setParam.action", "maxThread", "3", "realTimeForever", "false",
					"reconectTime", "31", "admsServerUrl", "http://127.0.0.2:90; http://127.0.0.1:8080;http://127.0.0.2:9;http://127.0.0.2:9",
					"masterServer", "true", "timeDay", "5", "timeHour", "3")).getString("ret"));
			// a refused value leaves every setting as it was
			for (String[] bad : new String[][] { { "x", "3" }, { "4", "25" } }) {
				assertEquals("400", json(post("/admsParamSet_setParam.action", "maxThread", bad[0], "realTimeForever", "true", "reconectTime", "32",
						"admsServerUrl", "", "masterServer", "false", "timeDay", "5", "timeHour", bad[1])).getString("ret"));
			}
			Properties stored = new Properties();
			try (FileInputStream in = new FileInputStream(file)) {
				stored.load(in);
			}
			assertEquals("3", stored.getProperty("adms.maxThread"));
			assertEquals("false", stored.getProperty("adms.realtimeForever"));
			assertEquals("31", stored.getProperty("adms.reconnectTime"));
			assertEquals("http://127.0.0.2:90;http://127.0.0.2:9", stored.getProperty("adms.admsServerUrl"));
			assertEquals("0 0 3 5 * ? *", stored.getProperty("adms.syncTimeExpression"));
			assertEquals(3, AdmsDevPullCommServlet.maxThreadCount);
			assertEquals(31, AdmsDevPullCommServlet.reconnectTime);
			assertFalse(AdmsDevPullCommServlet.needRTMonitor);
			CronTrigger trigger = (CronTrigger) scheduler.getTrigger(key);
			assertEquals("0 0 3 5 * ? *", trigger.getCronExpression());
			// The new trigger still fires the same job and has a next fire time.
			assertEquals(oldTrigger.getJobKey(), trigger.getJobKey());
			assertNotNull(trigger.getNextFireTime());

			// A post that lacks the other fields is refused.
			assertEquals("400", json(post("/admsParamSet_setParam.action", "maxThread", "4")).getString("ret"));
		} finally {
			Files.write(file.toPath(), oldFile);
			PropertiesUtil.getProperties().clear();
			PropertiesUtil.getProperties().putAll(oldProps);
			AdmsDevPullCommServlet.maxThreadCount = oldPull[0];
			AdmsDevPullCommServlet.reconnectTime = oldPull[1];
			AdmsDevPullCommServlet.needRTMonitor = oldRt;
			// Puts the earlier trigger back, with its old cron expression, under the same key.
			scheduler.rescheduleJob(key, oldTrigger.getTriggerBuilder().build());
		}
	}
}
