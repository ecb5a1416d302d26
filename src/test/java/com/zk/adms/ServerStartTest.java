/*
 * Starts the shared test server once and checks that its parts work together: Spring beans resolve
 * with their DAO injected, and a REST call, a Redis ping action and a parameter page all answer.
 */
package com.zk.adms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.zk.adms.biz.impl.AdmsDevCmdBiz;
import com.zk.common.util.ApplicationContextUtil;

public class ServerStartTest {

	@Test
	public void startsWiredAsOneWhole() throws Exception {
		TestServer.start();
		assertNotNull(ApplicationContextUtil.getContext().getBean("admsDataRouter"));
		assertNotNull(ApplicationContextUtil.getContext().getBean(AdmsDevCmdBiz.class).baseDao);
		// The middle of the statistics body holds counts that vary, so only its start and end are
		// checked.
		String stats = TestServer.postJson("/rs/adms/getDeviceStatistics", "{}");
		assertTrue(stats, stats.startsWith("200 {\"onlineCount\":"));
		assertTrue(stats, stats.endsWith("\"retValue\":\"SUCCESS\"}"));
		assertEquals("200 {\"ret\":\"ok\",\"msg\":\"\",\"data\":{\"values\":\"PONG\"}}",
				TestServer.get("/admsDataManage_redisCmd.action?redisCmd=ping"));
		assertTrue(TestServer.get("/admsParamSet_getParam.action").contains("name=\"maxThread\""));
	}
}
