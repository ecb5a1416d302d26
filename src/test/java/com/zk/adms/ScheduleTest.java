/*
 * Integration tests for the server's own background work: the syncDevTime job queuing time
 * commands for connected devices, the monitor and command-result threads, and
 * AdmsDataRouter.polling forwarding Redis queues to the stub platform. They share the running
 * TestServer, its Redis and database, and helpers from ConsoleTest, so each test cleans up
 * anything it touches outside its own devices.
 */
package com.zk.adms;

import static com.zk.adms.TestServer.sql;
import static com.zk.adms.web.ConsoleTest.connect;
import static com.zk.adms.web.ConsoleTest.queue;
import static com.zk.adms.web.ConsoleTest.register;
import static com.zk.adms.web.ConsoleTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;

import com.zk.adms.biz.impl.AdmsDevCmdBiz;
import com.zk.adms.router.AdmsDataRouter;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.util.Redis;

/** Jobs 33 to 35: what the server runs on its own. */
public class ScheduleTest {
	/**
	 * The same Redis instance as the server's, so the tests read and change the server's live
	 * keys.
	 */
	static final Redis redis = Redis.getInstance();

	/**
	 * Counts the time-setting commands queued for one serial number.
	 */
	static final String TIME_CMDS = "select count(*) from adms_dev_cmd where sn=? and content like 'SET OPTIONS DateTime=%'";

	/**
	 * The \A delimiter makes next() return the whole body; an empty body gives "".
	 */
	static String platformRequests() throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:" + TestServer.platform.getAddress().getPort() + "/requests").openStream();
				Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	@Test
	public void syncDevTimeSendsTimeToConnectedDevices() throws Exception {
		register("I8SYNC1");
		register("I8SYNC2");
		assertEquals("200 OK", connect("I8SYNC1"));
		assertEquals(1, new JSONObject(redis.get("DEV_RTMONITOR_STATE_I8SYNC1")).getInt("connect"));
		// Connecting queues exactly one time command, so a second one can only come from the job.
		assertEquals("[1]", sql(TIME_CMDS, "I8SYNC1").toString());
		// The highest command id before the job runs; later cleanup touches only rows above it.
		int before = Integer.parseInt(sql("select coalesce(max(id), 0) from adms_dev_cmd").get(0));
		Scheduler scheduler = ApplicationContextUtil.getContext().getBean(Scheduler.class);
		// Fires the job bound to the syncDevTime trigger right away instead of waiting for its
		// schedule.
		scheduler.triggerJob(scheduler.getTrigger(TriggerKey.triggerKey("syncDevTime", "DEFAULT")).getJobKey());
		try {
			// Waits for the count to reach 2 and shows the current count if it does not.
			assertTrue(waitFor(TIME_CMDS, "2", "I8SYNC1"), sql(TIME_CMDS, "I8SYNC1").contains("2"));
			// I8SYNC2 never connected, so the job leaves its count at 1.
			assertEquals("[1]", sql(TIME_CMDS, "I8SYNC2").toString());
			String id = sql("select max(id) from adms_dev_cmd where sn=?", "I8SYNC1").get(0);
			// The new command's id must be in the device's immediate push list.
			assertTrue(redis.lrange("PUSH_IMME_CMD_I8SYNC1").contains(id));
		} finally {
			// the job also queued time commands for other tests' connected devices: take them back
			for (long end = System.currentTimeMillis() + 10000; !scheduler.getCurrentlyExecutingJobs().isEmpty()
					&& System.currentTimeMillis() < end;) {
				// Waits up to 10 seconds for the job to finish so that it does not add rows after
				// cleanup.
				Thread.sleep(100);
			}
			// Time commands created after the baseline for devices that do not belong to this
			// test.
			String others = " from adms_dev_cmd where id > ? and sn not like 'I8SYNC%' and content like 'SET OPTIONS DateTime=%'";
			// Joins id and serial in SQL, then splits them back at the first space.
			for (String row : sql("select id || ' ' || sn" + others, before)) {
				String[] idSn = row.split(" ", 2);
				// Removes every copy of the id from that device's push list, then the key named by
				// the id.
				redis.lrem("PUSH_IMME_CMD_" + idSn[1], 0, idSn[0]);
				redis.del(idSn[0]);
			}
			// Deletes the rows last, after their Redis entries are gone.
			sql("delete" + others, before);
		}
	}

	@Test
	public void monitorAndCommandResultThreadsRun() throws Exception {
		TestServer.start();
		boolean monitor = false, results = false;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Looks for the two worker threads by name among all live threads.
			monitor |= t.isAlive() && "AdmsDeviceMonitorThread".equals(t.getName());
			results |= t.isAlive() && "Handle Cmd Return Thread".equals(t.getName());
		}
		// The monitor thread runs only when adms.masterServer is true; the result thread runs in
		// any case.
		assertEquals(Boolean.parseBoolean(PropertiesUtil.getValue("adms.masterServer")), monitor);
		assertTrue(results);
		register("I8MON1");
		assertEquals("200 OK", connect("I8MON1"));
		// A newly connected device is stored with operate action 0.
		assertTrue(redis.get("DEV_OPERATE_STATE_I8MON1").contains("\"actionNo\":\"0\""));
		String[] ids = queue("I8MON1", "DATA QUERY i8mon");
		// Feeds a result of -7 for the queued command as "id:value", as a device reply would.
		AdmsDevCmdBiz.cmdRetQueue.add(ids[0] + ":-7");
		assertTrue(waitFor("select return_value from adms_dev_cmd where id=?", "-7", Integer.valueOf(ids[0])).contains("-7"));
		// Handling the result also stamps return_time.
		assertEquals("[true]", sql("select return_time is not null from adms_dev_cmd where id=?", Integer.valueOf(ids[0])).toString());
	}

	@Test
	public void pollingForwardsQueuedData() throws Exception {
		TestServer.start();
		redis.rpush("ATT_RT_LOG", "I8 rtlog one", "I8 rtlog two");
		// Option data for a device that is not registered, stored under the DEV_OPTION_ key.
		redis.rpush("DEV_OPTION_", "{\"SN\":\"I8OPT1\",\"IPAddress\":\"10.8.0.5\"}");
		((AdmsDataRouter) ApplicationContextUtil.getContext().getBean("admsDataRouter")).polling();
		// Polling must have taken the real-time log entries off the list.
		assertFalse(redis.lrange("ATT_RT_LOG").contains("I8 rtlog one"));
		assertFalse(redis.exists("DEV_OPTION_"));
		String requests = platformRequests();
		// The Java string "\\\\/" is the regex \\/, which matches the escaped slash "\/" in the
		// recorded JSON; [^\n]* keeps the match inside that request's line.
		assertTrue(requests, requests.matches("(?s).*\\\\/att\\\\/setRtlog\",\"body\":\\{[^\n]*I8 rtlog two.*"));
		assertTrue(requests, requests.matches("(?s).*\\\\/acc\\\\/setOpt\",\"body\":\\{[^\n]*I8OPT1.*"));
	}
}
