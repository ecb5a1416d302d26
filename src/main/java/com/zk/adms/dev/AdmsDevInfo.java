/*
 * Keeps an in-memory record for one device, keyed by serial number, and mirrors its real-time
 * monitor state and operate state into Redis under per-device keys. Each time a stored value
 * changes, the serial is also added to a per-module "changed" set so readers can find updated
 * devices. The constructor picks the device's real-time log queue name, can reset both Redis
 * states, and seeds the monitor state. Commands are wrapped in JSON and handed to the command
 * service, while command counts are read from PUSH_ lists when commType is 3 and from PULL_ lists
 * otherwise. Static collections share all device objects by serial and spread "acc" devices over
 * numbered real-time log queues.
 */
package com.zk.adms.dev;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.zk.adms.biz.IAdmsDevCmdBiz;
import com.zk.adms.biz.impl.AdmsDevCmdBiz;
import com.zk.adms.router.AdmsDataRouter;
import com.zk.adms.util.AdmsDateUtil;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.util.Redis;
import com.zk.common.util.Validator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * @Comments ADMS设备信息基类，维护设备在redis中的状态与命令
 */
public abstract class AdmsDevInfo {
	
	/**
	 * Part of every Redis key built here and the key into totalDevInfoMap; equals and hashCode use
	 * only this field.
	 */
	public String devSn;
	
	/**
	 * The value 3 selects the PUSH_ command list keys; any other value selects PULL_.
	 */
	public short commType;
	
	public String module;
	
	/**
	 * Read here for "LockCount", "DeviceType" and "ParentSN".
	 */
	public JSONObject devInfoJson = null; 
	
	public boolean isFree = true;
	
	/**
	 * The constructor sets 0 when enabled and 2 when disabled; child devices are only updated with
	 * the parent's operate state while this is 1, unless the action is -1001 or -1002.
	 */
	public short connect = 0;
	
	/**
	 * Together with actionNo, the last operate state written; updateDevOperateState skips the
	 * Redis write when both match.
	 */
	public String actionName = "CONNECT";
	
	public String actionNo = "1001";
	
	/**
	 * Last monitor state written, compared by its string form to skip unchanged writes.
	 */
	public JSONObject devStateJson = new JSONObject();
	
	/**
	 * Used to find parent and child device objects; its size also picks a queue once every queue
	 * is full.
	 */
	public static Map<String, AdmsDevInfo> totalDevInfoMap = new ConcurrentHashMap<String, AdmsDevInfo>();
	
	/**
	 * Each inner list holds the serials sharing one real-time log queue; its position is the
	 * queue's numeric suffix.
	 */
	public static final List<List<String>> queneNameList = Collections.synchronizedList(new ArrayList<List<String>>());
	
	public static boolean pushFinishInit = false;
	
	public static boolean pullFinishInit = false;
	
	public static Redis redis = Redis.getInstance();
	
	private IAdmsDevCmdBiz admsDevCmdBiz = ApplicationContextUtil.getContext().getBean(AdmsDevCmdBiz.class);
	
	private boolean haveCmd = true;

	public String rtLogQueneName = null;
	
	/**
	 * With the defaults of 15 queues and 30 devices per queue, 450 devices fit before overflow
	 * placement starts.
	 */
	private static final int maxQueneCount = Integer.parseInt(PropertiesUtil.getProperties().getProperty("adms.maxQueneCount", "15").trim());
	
	private static final int maxDevCountOfQuene = Integer.parseInt(PropertiesUtil.getProperties().getProperty("adms.maxDevCountOfQuene", "30").trim());

	public final Logger log = Logger.getLogger(getClass());

	/**
	 * @Comments 获取设备的命令信息
	 * @param cmdSb
	 * @return
	 */
	public abstract boolean getCmd(StringBuffer cmdSb);

	/**
	 * @Comments 删除设备
	 */
	public abstract boolean delDev();

	/**
	 * @param enabled
	 * @throws Exception 
	 * @Comments 禁用或激活时，修改设备信息
	 */
	public abstract boolean enableOrDisableDev(boolean enabled) throws Exception;

	public abstract boolean modDevOption(JSONArray pushParam) throws Exception;
	
	/**
	 * @return 
	 * @Comments 添加到immeDevSnQueue
	 */
	public abstract boolean addDevSnToImmeDevSnQueue();

	public AdmsDevInfo(String devSn, String module, boolean enabled, short commType, JSONObject devInfoJson, boolean needInitDevState) {
		this.devSn = devSn;
		this.module = module;
		this.commType = commType;
		this.enabled = enabled;
		// Also chooses the initial action number below: -1002 for a disabled device, 1001
		// otherwise.
		this.connect = (short) (enabled ? 0 : 2);
		this.devInfoJson = devInfoJson;
		// Only "acc" modules, in any case, get a numbered suffix such as RT_LOGS_ACC_0; this call
		// also registers the serial in queneNameList, so each construction adds one entry.
		if ("acc".equals(module.toLowerCase())){
			rtLogQueneName = "RT_LOGS" + "_" + module.toUpperCase() + "_" + putDevSntoQueneNameList();
		}else{
			rtLogQueneName = "RT_LOGS" + "_" + module.toUpperCase();
		}
		if(needInitDevState){
			// Both Redis states and their changed-set entries are removed before being rewritten.
			// The null action name always differs from "CONNECT", so the write happens and the
			// name stays "CONNECT".
			clearRTMonitorState();
			clearDevOperateState();
			String actionNo = connect == 2 ? "-1002" : "1001";
			updateDevOperateState(null, actionNo);
		}
		// This check is case-sensitive, unlike the one above; "att" and "pos" devices keep the
		// empty devStateJson.
		if (!module.equals("att") && !module.equals("pos")){
			devStateJson = initRTMonitorState(connect, needInitDevState);
		}
	}

	/**
	 * @Comments 清除设备监控信息
	 */
	public void clearRTMonitorState() {
		try {
			String rtStateKey = "DEV_RTMONITOR_STATE" + "_" + devSn;
			String changeRTStateKey = module.toUpperCase() + "_" + "DEV_RTMONITOR_STATE_CHANGED";
			if (redis.exists(rtStateKey)) {
				redis.del(rtStateKey);
			}
			// Removing the serial from the changed set stops readers from picking up a state that
			// no longer exists.
			redis.srem(changeRTStateKey, devSn);
		} catch (Exception e) {
			this.log.error("exception", e);
		}
	}

	/**
	 * @param needInitDevState 
	 * @Comments 初始化设备监控信息
	 */
	public JSONObject initRTMonitorState(int connect, boolean needInitDevState) {
		JSONObject rtStateJson = new JSONObject();
		try {
			String devRTMonitorKey = "DEV_RTMONITOR_STATE" + "_" + devSn;
			// Stored state is reused only when not resetting and the key exists; otherwise
			// defaults are built and written.
			if(!needInitDevState && redis.exists(devRTMonitorKey)){
				rtStateJson = redis.getJson(devRTMonitorKey);
			}else{
				// For LockCount 3 each field becomes "0,0,0"; for 0 every field is an empty
				// string. A missing LockCount throws and the method returns whatever was built so
				// far.
				int lockCount = devInfoJson.getInt("LockCount");
				String defaultValue = "";
				for(int i=0; i < lockCount; i++){
					defaultValue += "0,";
				}
				defaultValue = defaultValue.replaceAll(",$", "");
				rtStateJson.put("sensor", defaultValue);
				rtStateJson.put("alarm", defaultValue);
				rtStateJson.put("relay", defaultValue);
				rtStateJson.put("door", defaultValue);
				rtStateJson.put("connect", connect);
				// At construction devStateJson is still empty, so this comparison differs and the
				// defaults are written.
				updateDevRTMonitorState(rtStateJson);
			}
		} catch (Exception e) {
			this.log.error("exception", e);
			this.log.info("Error: dev:"+devSn+"haven't inited failed!");
		}
		return rtStateJson;
    }
	

	/**
	 * @Comments 清除设备操作状态信息
	 */
	public void clearDevOperateState() {
		try {
			String devStateKey = "DEV_OPERATE_STATE" + "_" + devSn;
			String changedDevStateKey = module.toUpperCase() + "_" + "DEV_OPERATE_STATE_CHANGED";
			if (redis.exists(devStateKey)) {
				redis.del(devStateKey);
			}
			redis.srem(changedDevStateKey, devSn);
		} catch (Exception e) {
			this.log.error(
					new StringBuilder()
							.append("--------clear devSn:")
							.append(this.devSn)
							.append("operate state failed! error:")
							.toString(), e);
		}
	}

	/**
	 * @param curDevStateJson
	 * @Comments 更新设备监控信息
	 */
	public void updateDevRTMonitorState(JSONObject curDevStateJson) {
		try {
			// When the string forms match, neither the key nor the changed set is touched.
			if (!this.devStateJson.toString().equals(curDevStateJson.toString())) {
				String devRTMonitorKey = "DEV_RTMONITOR_STATE" + "_" + devSn;
				redis.setJson(devRTMonitorKey, curDevStateJson);
				redis.sadd(
						module.toUpperCase() + "_"
								+ "DEV_RTMONITOR_STATE_CHANGED",
						this.devSn);
				this.devStateJson = curDevStateJson;
			}
		} catch (Exception e) {
			this.log.error(
					new StringBuilder()
							.append("--------set devSn:")
							.append(this.devSn)
							.append("rtmonitor state failed! error:")
							.toString(), e);
		}
	}

	/**
	 * @param actionName
	 * @param actionNo
	 * @Comments 更新设备操作状态信息，并同步到子设备
	 */
	public void updateDevOperateState(String actionName, String actionNo) {
		try {
			if(!this.actionName.equals(actionName) || !this.actionNo.equals(actionNo)){
				JSONObject operateStateJson = new JSONObject();
				String devStateKey = "DEV_OPERATE_STATE" + "_" + devSn;
				String immeKey = "PUSH_IMME_CMD_" + devSn;
				String commKey = "PUSH_COMMON_CMD_" + devSn;
				if (3 != commType) {
					immeKey = "PULL_IMME_CMD_" + devSn;
					commKey = "PULL_COMMON_CMD_" + devSn;
				}
				// Entries in the immediate list name other keys. Each entry whose key no longer
				// exists lowers the count by one and pops one element off the list head.
				List<String> immeList = redis.lrange(immeKey);
				long immeLen = 0;
				if (immeList != null) {
					immeLen = immeList.size();
					for (String imme : immeList) {
						if (!redis.exists(imme)) {
							redis.lpop(immeKey);
							immeLen--;
						}
					}
				}
				// For example, 2 common commands plus 3 immediate entries, one of them gone, gives
				// a cmdCount of 4.
				long devCmdCount = redis.llenKey(commKey) + immeLen;
				// For a top-level "acc" device, action -1001 or -307 also emits a real-time log
				// with event 700, stamped with the local time.
				if (("-1001".equals(actionNo) || "-307".equals(actionNo)) && module.equals("acc") && !devInfoJson.has("ParentSN")){
					String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.format(new Date());
					String rtLog = new StringBuilder()
							.append("time=").append(time)
							.append("\tpin=\tcardno=\t")
							.append("eventaddr=0\t")
							.append("event=").append(700).append("\t")
							.append("inoutstatus=2\t").append("verifytype=200")
							.toString();
					new AdmsDataRouter().sendRTLog(this, rtLog);
				}
				this.actionName = actionName == null ? this.actionName : actionName;
				this.actionNo = actionNo == null ? this.actionNo : actionNo;
				operateStateJson.put("actionName", this.actionName);
				operateStateJson.put("actionNo", this.actionNo);
				operateStateJson.put("cmdCount", devCmdCount);
				String changedDevStateKey = module.toUpperCase() + "_"
					+ "DEV_OPERATE_STATE_CHANGED";
				redis.setJson(devStateKey, operateStateJson);
				redis.sadd(changedDevStateKey, this.devSn);
			}
			// Propagation runs even when this device's own state was unchanged, and each child's
			// call can in turn reach that child's own children.
			if(!childDevList.isEmpty()){
				if (actionName == null
					|| "GET_RT_LOG"
							.equals(actionName)
					|| "DEV_HEARTBEAT"
							.equals(actionName)
					|| "-1001".equals(actionNo)
					|| "-1002".equals(actionNo)){
					for (String sn : childDevList) {
						AdmsDevInfo admsDevInfo = totalDevInfoMap.get(sn);
						if (admsDevInfo != null) {
							if(admsDevInfo.connect == 1 || "-1001".equals(actionNo)
									|| "-1002".equals(actionNo)){
								admsDevInfo.updateDevOperateState(actionName, actionNo);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			this.log.error(
					new StringBuilder()
							.append("--------set devSn:")
							.append(this.devSn)
							.append("operate state failed! error:")
							.toString(), e);
		}
	}
	/**
	 * @param cmd
	 * @param isImme
	 * @Comments 下发设备命令
	 */
	public void sendDevCmd(String cmd, boolean isImme) {
		// Null or empty commands are dropped without being queued.
		if (Validator.isNull(cmd)) return;
		try {
			JSONArray devCmdList = new JSONArray();
			devCmdList.put(cmd);
			JSONObject cmdJson = new JSONObject();
			cmdJson.put("module", module);
			cmdJson.put("sn", devSn);
			// The boolean isImme is sent as cmdType; the command travels as a one-element array.
			cmdJson.put("cmdType", isImme);
			cmdJson.put("commType", commType);
			cmdJson.put("cmd", devCmdList);
			admsDevCmdBiz.addCmdList(cmdJson);
		} catch (Exception e) {
			// Failures are only logged, so callers get no sign that queuing failed.
			this.log.error("exception", e);
		}
	}
	
	/**
	 * @throws Exception 
	 * @Comments 发送同步时间命令
	 */
	public void sendDevTimeCmd() throws Exception {
		// Sends "SET OPTIONS DateTime=<value>\r\n", with the value taken from AdmsDateUtil for
		// this serial, as an immediate command.
		sendDevCmd(String.format("%s DateTime=%d\r\n", "SET OPTIONS", AdmsDateUtil.getDateByDevSn(this.devSn)), true);
	}
	
	/**
	 * @Comments 发送查询新考勤记录命令
	 */
	public void sendDevTransactionCmd() throws Exception {
		sendDevCmd("DATA QUERY tablename=transaction,fielddesc=*,filter=NewRecord", true);
	}
	
	/**
	 * @Comments 获取设备信息
	 */
	public void attGetOptionInfo() {
		// This and the other helpers here all queue immediate commands.
		sendDevCmd("INFO", true);
	}
	
	/**
	 * @Comments 清空考勤数据
	 */
	public void attClearData() {
		sendDevCmd("CLEAR DATA", true);
	}

	/**
	 * @Comments 发送 LimitFlow = 1 参数
	 */
	public void sendDevParam() {
		sendDevCmd(String.format("%s LimitFlow=1\r\n", "SET OPTIONS"), true);		
	}
	
	/**
	 * @Comments 清除设备的立即命令队列
	 */
	public void clearDevImmeCmd() {
		String key = "PUSH_IMME_CMD_";
		if (3 != commType) {
			key = "PULL_IMME_CMD_";
		}
		key += devSn;
		// Deletes the whole list, so every pending immediate command is lost.
		redis.del(key);
	}

	/**
	 * @Comments 清除设备的普通命令队列
	 */
	public void clearDevCommonCmd() {
		String key = "PUSH_COMMON_CMD_";
		if (3 != commType) {
			key = "PULL_COMMON_CMD_";
		}
		key += devSn;
		redis.del(key);
		// The wait list is deleted under its PUSH_ name whatever the commType.
		redis.del("PUSH_COMMON_WAIT_CMD_" + devSn);
	}
	
	/**
	 * The string fields are stored as given; sn and commType are taken from this device.
	 */
	public JSONObject assembleSendData(String type, String table, String count, String cmdId, String packCnt, String packIdx, String data) throws Exception{
		JSONObject dataJson = new JSONObject();
		dataJson.put("type", type);
		dataJson.put("table", table);
		dataJson.put("count", count);
		dataJson.put("cmdId", cmdId);
		dataJson.put("packCnt", packCnt);
		dataJson.put("packIdx", packIdx);
		dataJson.put("data", data);
		dataJson.put("sn", this.devSn);
		dataJson.put("commType", this.commType);
		return dataJson;
	}
	
	/**
	 * Input is CRLF-separated lines of tab-separated key=value fields. The result maps each
	 * reported serial to its parsed sensor, alarm, door, relay and connect values.
	 */
	public HashMap<String, JSONObject> parseDevState(String doorStateStr, short... connectState){
		HashMap<String, JSONObject> map = Maps.newHashMap();
		try {
			String[] split = doorStateStr.trim().split("\r\n");
			for (String stateStrs : split) {
				JSONObject doorStateJson = new JSONObject();
				String[] stateArray = stateStrs.trim().split("\t");
				JSONObject tempDoorStateJson = new JSONObject();
				for (String stateStr : stateArray) {
					String[] staArray = stateStr.trim().split("=");
					// A field without '=' is printed to stderr and skipped; with more than one
					// '=', only the first two parts are used.
					if (staArray.length == 1){
						System.err.println(this.devSn + "------------  doorStateStr:"
								+ staArray[0]);
						continue;
					}
					tempDoorStateJson.put(staArray[0], staArray[1]);
				}
				JSONObject devInfo = devInfoJson;
				AdmsDevInfo admsDevInfo = totalDevInfoMap.get(this.devSn);
				// A line with an sn field is read with that device's lock data; a line whose
				// serial is unknown is skipped.
				if (tempDoorStateJson.has("sn")){
					doorStateJson.put("sn", tempDoorStateJson.get("sn"));
					
					admsDevInfo = totalDevInfoMap.get(tempDoorStateJson
							.get("sn"));
					if (admsDevInfo == null){
						continue;
					}
					devInfo = admsDevInfo.devInfoJson;
				} else {
					doorStateJson.put("sn", this.devSn);
				}
				// A missing LockCount, DeviceType or sensor throws JSONException, which ends the
				// whole parse and returns only the lines already collected.
				int lockCount = devInfo
						.getInt("LockCount");
				String deviceType = devInfo
						.getString("DeviceType");
				// A device with zero locks is logged and left out of the result.
				if (lockCount != 0) {
					// 16进制的字符串，先转换成2进制，再转换成10进制
					String alarm = tempDoorStateJson
							.has("alarm") ? tempDoorStateJson
							.getString("alarm") : "";
					if (tempDoorStateJson
							.has("exalarm")) {
						// With exalarm present, it is appended to alarm and read at 16 bits per
						// lock instead of 8, so each lock yields two byte values.
						String exalarm = tempDoorStateJson
								.getString("exalarm");
						alarm += exalarm;
						// 先根据锁数和报警字符串长度，获得有效的低位报警字符串，在转2进制
						alarm = getNewBinary(alarm, lockCount, 16, true, deviceType);
					}else{
						alarm = getNewBinary(alarm, lockCount, 8, true, deviceType);
					}
					if (tempDoorStateJson
							.has("door")) {
						// 16进制的字符串，先转换成2进制，再转换成10进制
						String door = getNewBinary(tempDoorStateJson.getString("door"), lockCount, 8, true, deviceType);
						doorStateJson.put("door", door);
					}
					String sensor = getNewBinary(tempDoorStateJson
							.getString("sensor"), lockCount, 2, false, deviceType);
					// 16进制的字符串，先转换成2进制，再转换成10进制
					doorStateJson.put("sensor", sensor);
					if (tempDoorStateJson
							.has("relay")) {
						// 16进制的字符串，先转换成2进制，再转换成10进制
						String relay = getNewBinary(tempDoorStateJson.getString("relay"), lockCount, 1, false, deviceType);
						doorStateJson.put("relay", relay);
					}
					// An explicit connectState wins; otherwise the device's enabled flag gives 1,
					// or 2 when disabled.
					doorStateJson.put("connect", connectState.length > 0 ? (int) connectState[0] : admsDevInfo.enabled ? 1 : 2);
					doorStateJson.put("alarm", alarm);
					map.put(doorStateJson.getString("sn"), doorStateJson);
				} else {
					this.log.info("devSn = "
							+ doorStateJson.getString("sn") + "------lockCount=" + lockCount);
				}
			}
		} catch (JSONException e) {
			this.log.info("---parse push rt state error e=" + e.getMessage());
		}
		return map;
	}
	
	public String getNewBinary(String hexStrValue, int lockCount, int bitConvert, boolean reverse, String deviceType){
		String ret = "";
		// A lockCount of zero or less returns an empty string.
		if (lockCount > 0){
			// "ele" devices with 10 or more locks are read as 4 locks.
			if ("ele".equals(deviceType)){
				lockCount = lockCount < 10 ? lockCount : 4;
			}
			if (reverse){
				// Reads bitConvert*lockCount/4 hex characters as byte pairs from the start, each
				// as a decimal. For bitConvert 8 and lockCount 4, "01000200" gives "1,0,2,0".
				// Pairs past the end of the input are skipped.
				int validLetterLen = bitConvert * lockCount / 4;
				for(int i=0; i<validLetterLen/2; i++){
					if (hexStrValue.length() >= (i+1)*2){
						ret += Short.parseShort(hexStrValue.substring(i*2, (i+1)*2), 16) + ",";
					}
				}
			}else{
				// Other mode walks the bytes from the last one back, and within each byte takes
				// bitConvert-bit groups from the low end. With bitConvert 2 and "1B" (00011011) it
				// yields "3,2,1,0" for lockCount 4. Both loops stop once lockCount values are read.
				// An odd-length value is read as if led by a 0, so "5" reads as "05".
				String binStr = hexString2binaryString(hexStrValue.length() % 2 == 0 ? hexStrValue : "0" + hexStrValue);
				int l = binStr.length() / 8; 
				int c = 0;
				for(int i=l; i>0 && c < lockCount; i--){
					String s = binStr.substring((i-1)*8, i*8);
					for(int j=s.length() / bitConvert; j>0; j--){
						ret += Short.parseShort(s.substring((j-1)*bitConvert, j*bitConvert), 2) + ",";
						c++;
						if (c >= lockCount){
							break;
						}
					}
				}
			}
		}
		return ret.replaceAll(",$", "");
	}
	
    public String hexString2binaryString(String hexString)  
    {  
        // Null or odd-length input returns null; a non-hex character throws NumberFormatException.
        if (hexString == null || hexString.length() % 2 != 0)  
            return null;  
        String bString = "", tmp;  
        for (int i = 0; i < hexString.length(); i++)  
        {  
            tmp = "0000"  
                    + Integer.toBinaryString(Integer.parseInt(hexString  
                            .substring(i, i + 1), 16));  
            // Each hex digit becomes exactly 4 bits, so "1B" becomes "00011011".
            bString += tmp.substring(tmp.length() - 4);  
        }  
        return bString;  
    }  

	
	public String getBinary(String hexStrValue, int lockCount, int bitConvert, boolean reverse, String deviceType){
		if ("ele".equals(deviceType)){
			lockCount = lockCount < 10 ? lockCount : 4;
		}
		String setValue = "";
		long intValue = 0;
		if (reverse){
			// Reverse mode reverses the byte order of the first validLetterLen characters. For
			// bitConvert 8 and lockCount 2, "0102" becomes "0201", which is 513, giving fields
			// "1,2".
			int validLetterLen = bitConvert * lockCount / 4;
			for(int i=0; i<validLetterLen/2; i++){
				setValue += hexStrValue.substring(validLetterLen-(i+1)*2, validLetterLen-i*2);
			}
			intValue = Long.parseLong(setValue, 16);
		}else{
			// Parsing the whole string as a long limits it to 16 hex digits; longer input throws.
			intValue = Long.parseLong(hexStrValue, 16);
		}
		String ret = "";
		long fieldMask = 0;
		// fieldMask is 2^bitConvert - 1; bitConvert 2 gives 3.
		for(int i=0; i<bitConvert; i++){
			fieldMask += Math.pow(2, i);
		}
		// Fields are taken from the lowest bits upward, one per lock.
		for(int i=0; i<lockCount; i++){
			if ("".equals(ret)){
				ret += intValue&fieldMask;
			}else{
				ret += "," + ((intValue >> bitConvert*i)&fieldMask);
			}
		}
		return ret;
	}

	public boolean isHaveCmd() {
		return this.haveCmd;
	}

	/**
	 * @param isAdd
	 * @Comments 更新是否有待下发命令的标记；添加时同时标记父设备，否则根据本设备及子设备的命令队列长度重新计算
	 */
	public synchronized boolean updateHaveCmd(boolean isAdd) {
		// Adding marks this device and, through ParentSN, each ancestor in turn; while the
		// parent's synchronized method runs, the child's lock is still held.
		if (isAdd){
			this.haveCmd = true;
			try {
				if(this.devInfoJson.has("ParentSN")){
					AdmsDevInfo admsDevInfo = totalDevInfoMap.get(this.devInfoJson.getString("ParentSN"));
					if (admsDevInfo != null) {
						admsDevInfo.updateHaveCmd(true);
					}
				}
			} catch (JSONException e) {
				this.log.error("", e);
			}
		}else{
			// Clearing recounts this device's lists, then its children's if this device has none.
			long immeCmdCount = 0;
			long commonCmdCount = 0;
			String immeCmdKey = "PUSH_IMME_CMD_" + this.devSn;
			String commonCmdKey = "PUSH_COMMON_CMD_" + this.devSn;
			if(3 != this.commType) {
				immeCmdKey = "PULL_IMME_CMD_" + this.devSn;
				commonCmdKey = "PULL_COMMON_CMD_" + this.devSn;
			}
			immeCmdCount = redis.llenKey(immeCmdKey);
			commonCmdCount = redis.llenKey(commonCmdKey);
			haveCmd = false;
			if(immeCmdCount + commonCmdCount > 0){
				this.haveCmd = true;
			}
			if(!this.haveCmd){
				if(!childDevList.isEmpty()){
					for(String sn:childDevList){
						// Child lists are always read under PUSH_ keys, whatever this device's
						// commType.
						immeCmdKey = "PUSH_IMME_CMD_" + sn;
						commonCmdKey = "PUSH_COMMON_CMD_" + sn;
						immeCmdCount = redis.llenKey(immeCmdKey);
						commonCmdCount = redis.llenKey(commonCmdKey);
						if(immeCmdCount + commonCmdCount > 0){
							this.haveCmd = true;
							break;
						}
					}
				}
			}
		}
		return this.haveCmd;
	}

	/**
	 * @Comments 将设备分配到实时事件队列，返回队列序号
	 */
	public int putDevSntoQueneNameList() {
		// Fills the last queue up to maxDevCountOfQuene and opens a new one while there are fewer
		// than maxQueneCount. Once all are full, the index is the map size modulo maxQueneCount:
		// with the defaults, a size of 452 gives queue 2.
		int index = 0;
		List<String> devSnList = null;
		synchronized (queneNameList) {
			if(queneNameList.size() < maxQueneCount){
				if(queneNameList.size() > 0 && queneNameList.get(queneNameList.size()-1).size() < maxDevCountOfQuene){
					queneNameList.get(queneNameList.size()-1).add(devSn);
				} else {
					devSnList = Collections.synchronizedList(new ArrayList<String>()); 
					devSnList.add(devSn);
					queneNameList.add(devSnList);
				}
				index = queneNameList.size()-1;
			} else {
				if(queneNameList.get(queneNameList.size()-1).size() < maxDevCountOfQuene){
					queneNameList.get(queneNameList.size()-1).add(devSn);
					index = queneNameList.size()-1;
				} else {
					// totalDevInfoMap.size() is read during construction, so it may not yet
					// include this device.
					index = totalDevInfoMap.size() % maxQueneCount;
					queneNameList.get(index).add(devSn);
				}
			}
		}
		return index;
	}

	public static final Set<String> activeQueneNameSet = Sets.newHashSet();
	/**
	 * Set by the constructor; supplies the default connect value in parseDevState.
	 */
	public boolean enabled;
	public List<Integer> doorIdList = Lists.newArrayList();
	/**
	 * Serials of child devices, used for operate-state propagation and the command check in
	 * updateHaveCmd.
	 */
	public Set<String> childDevList = Sets.newHashSet();

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((devSn == null) ? 0 : devSn.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because classes are compared exactly, objects of different subclasses with the same
		// serial are not equal.
		if (getClass() != obj.getClass())
			return false;
		AdmsDevInfo other = (AdmsDevInfo) obj;
		if (devSn == null) {
			if (other.devSn != null)
				return false;
		} else if (!devSn.equals(other.devSn))
			return false;
		return true;
	}

	public JSONObject getDevInfoJson() {
		return devInfoJson;
	}
}
