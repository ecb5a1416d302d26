/*
 * Checks the device command texts that CmdPacket.createCmds builds from creator objects for a
 * device with serial SN1, one case for each action number. cmds wraps one creator in a list and
 * returns the packet's command strings, or null when createCmds returns no packet. fill builds
 * creators from JSON through GsonUtil.
 */
package com.zk.adms.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.zk.adms.cmd.att.Account;
import com.zk.adms.cmd.att.AttLog;
import com.zk.adms.cmd.att.AttPhoto;
import com.zk.adms.cmd.att.CmdOperateAct;
import com.zk.adms.cmd.att.SmsMessage;
import com.zk.adms.cmd.att.SumAttLog;
import com.zk.adms.cmd.att.UserInfo;
import com.zk.common.util.GsonUtil;

public class CmdPacketTest {
	private final CmdDevice device = new CmdDevice("SN1", false, (short) 3, "att", 60);

	private <T extends CmdCreator> List<String> cmds(T creator, int action) {
		CmdPacket<T> packet = new CmdPacket<T>().createCmds(device, Arrays.asList(creator), action);
		return packet == null ? null : packet.getCmd();
	}

	private static <T> T fill(String json, Class<T> clazz) {
		return GsonUtil.fromJson(json, clazz);
	}

	@Test
	public void operateCommandsKeepTheBareTail() {
		assertEquals(Arrays.asList("CLEAR LOG\r\n"), cmds(new CmdOperateAct(CmdCreator.LOG), 2));
		assertEquals(Arrays.asList("CLEAR PHOTO\r\n"), cmds(new CmdOperateAct(CmdCreator.PHOTO), 2));
		// An empty argument still leaves the space after the command word, giving "REBOOT \r\n".
		assertEquals(Arrays.asList("REBOOT \r\n"), cmds(new CmdOperateAct(""), 5));
		assertEquals(Arrays.asList("CHECK \r\n"), cmds(new CmdOperateAct(""), 6));
		assertEquals(Arrays.asList("INFO \r\n"), cmds(new CmdOperateAct(""), 7));
	}

	@Test
	public void timeRangesAndHeaders() {
		String range = "{\"startTime\":\"2026-01-01 00:00:00\",\"endTime\":\"2026-01-31 23:59:59\"}";
		// Each time field ends with a tab, and the line ends with CRLF after the last tab.
		String body = " StartTime=2026-01-01 00:00:00\tEndTime=2026-01-31 23:59:59\t\r\n";
		assertEquals(Arrays.asList("DATA QUERY ATTLOG" + body), cmds(fill(range, AttLog.class), 4));
		assertEquals(Arrays.asList("VERIFY SUM ATTLOG" + body), cmds(fill(range, SumAttLog.class), 3));
		assertEquals(Arrays.asList("ACCOUNT ATTLOG" + body), cmds(fill(range, Account.class), 8));
		assertEquals(Arrays.asList("DATA QUERY USERINFO PIN=7\r\n"), cmds(fill("{\"pin\":\"7\"}", UserInfo.class), 4));
		// an end time alone keeps its space after the header
		String end = "{\"endTime\":\"2026-01-31 23:59:59\"}";
		assertEquals(Arrays.asList("DATA QUERY ATTLOG EndTime=2026-01-31 23:59:59\t\r\n"), cmds(fill(end, AttLog.class), 4));
		assertEquals(Arrays.asList("DATA QUERY ATTPHOTO EndTime=2026-01-31 23:59:59\t\r\n"), cmds(fill(end, AttPhoto.class), 4));
	}

	@Test
	public void smsAddAndDelete() {
		SmsMessage sms = fill("{\"uid\":3,\"msg\":\"hi\",\"tag\":253,\"min\":10,\"startTime\":\"2026-01-01 08:00:00\"}", SmsMessage.class);
		assertEquals(Arrays.asList("DATA UPDATE SMS MSG=hi\tTAG=253\tUID=3\tMIN=10\tStartTime=2026-01-01 08:00:00\r\n"), cmds(sms, 1));
		// The delete form keeps two spaces before UID, as the expected text shows.
		assertEquals(Arrays.asList("DATA DELETE SMS  UID=3\r\n"), cmds(sms, 0));
	}

	@Test
	public void emptyListsUnknownActionsAndBatches() {
		assertNull(new CmdPacket<AttLog>().createCmds(device, new ArrayList<AttLog>(), 4));
		// Action 9 for an attendance log and action 1 for user info give no packet, so cmds
		// answers null.
		assertNull(cmds(new AttLog(), 9));
		assertNull(cmds(new UserInfo(), 1));
		List<UserInfo> users = new ArrayList<UserInfo>();
		// Each packet holds MAX_CMD_COUNT commands, so 2 × MAX_CMD_COUNT + 5 queries fill two
		// packets and leave 5 for a third. Splitting that third packet on CRLF counts its 5 lines.
		for (int i = 0; i < CmdCreator.MAX_CMD_COUNT * 2 + 5; i++) {
			users.add(fill("{\"pin\":\"" + i + "\"}", UserInfo.class));
		}
		List<String> packets = new CmdPacket<UserInfo>().createCmds(device, users, 4).getCmd();
		assertEquals(3, packets.size());
		assertEquals(5, packets.get(2).split("\r\n").length);
	}
}
