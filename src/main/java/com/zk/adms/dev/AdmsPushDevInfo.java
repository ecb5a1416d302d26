/*
 * Keeps the live state of devices that talk to the server over the HTTP push channel, and handles
 * their requests. It covers heartbeat and connection state, token and registration checks,
 * building the command text sent back on each poll, applying command results, forwarding uploaded
 * data, and registering child devices reported by a parent. Instances are shared through the
 * inherited totalDevInfoMap keyed by serial number, and mirrored in Redis under PUSH_DEV_INFO_
 * plus the serial, with the heartbeat under ADMS_PUSHDEV_HEARTBEAT_. A device becomes visible to
 * other code only after loadPushDev or the constructor is followed by addPushDev. The background
 * thread started by monitorDevConnState then rechecks every serial in ALL_ADMS_PUSHDEV_SN on a
 * fixed interval.
 */
package com.zk.adms.dev;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.zk.adms.biz.IAdmsDevBiz;
import com.zk.adms.biz.IAdmsDeviceOptionBiz;
import com.zk.adms.biz.impl.AdmsDevBiz;
import com.zk.adms.biz.impl.AdmsDevCmdBiz;
import com.zk.adms.biz.impl.AdmsDeviceOptionBiz;
import com.zk.adms.entity.AdmsDevCmd;
import com.zk.adms.entity.AdmsDevice;
import com.zk.adms.entity.AdmsDeviceOption;
import com.zk.adms.pushsdk.AdmsPushUtil;
import com.zk.adms.router.AdmsDataRouter;
import com.zk.adms.util.AdmsConstUtil;
import com.zk.common.biz.BaseBiz;
import com.zk.common.biz.IBaseBiz;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.B64;
import com.zk.common.util.Validator;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Push-channel device record. Command queues live in Redis lists: PUSH_IMME_CMD_, PUSH_COMMON_CMD_
 * and PUSH_COMMON_WAIT_CMD_, each suffixed with a serial. Command entries begin with "C:<id>:",
 * which is the form addCmdReturn searches for.
 */
public class AdmsPushDevInfo extends AdmsDevInfo{
	
	/**
	 * Millisecond time of the last accepted heartbeat. It is compared with the heartbeat interval
	 * to decide between connected and not connected, and updateDevConnState writes it to Redis
	 * only when at least half an interval has passed.
	 */
	public  long heartbeat = 0L;
	
	/**
	 * Compared by isRegister with each cookie value sent by the device.
	 */
	public  String token = null;
	
	/**
	 * One-shot flag: when true, the next checkDevValid answers "406" and clears it, so only that
	 * single request is refused.
	 */
	public boolean needRegistry = false;
	
	/**
	 * Interval used by the monitor thread. enableOrDisableDev reads the constant directly instead
	 * of this field.
	 */
	public int heartbeatDif = AdmsConstUtil.PUSHDEV_HEARTBEAT_DIF;
	
	/**
	 * Caps the number of immediate commands taken per poll in getImmeCmd and bounds the head range
	 * read from common queues. In getNewCmd it also limits how many child immediate commands are
	 * gathered.
	 */
	private static final int maxCmdCount = 10;

	public AdmsPushDevInfo(String devSn, String module, boolean enabled, short commType,long heartbeat, JSONObject devInfoJson,boolean needInitDevState) {
		super(devSn, module, enabled, commType, devInfoJson, needInitDevState);
		this.heartbeat = heartbeat;
		try{
			// A missing Token becomes an empty string rather than null.
			this.token = devInfoJson.has("Token") ? devInfoJson.getString("Token") : "";
			// A freshly initialised device must re-fetch its communication parameters, so the
			// first validity check forces a "406".
			if(needInitDevState){
				this.needRegistry = true;
			}
			// Child serials stored in the device JSON are copied into the inherited childDevList,
			// which updateDevConnState and getNewCmd iterate over.
			if(devInfoJson.has("childDevList")){
				JSONArray jsonArray = devInfoJson.getJSONArray("childDevList");
				int len = jsonArray.length();
				for(int i = 0;i < len; i++){
					this.childDevList.add(jsonArray.getString(i));
				}
			}
		}catch(Exception e){
			// Any JSON failure is only logged. Fields set before the failure keep their values,
			// and the object is still usable.
			log.error("exception sn=" + devSn, e);
		}
	}
	
	/**
	 * 添加推送设备到dev缓存中
	 */
	public void addPushDev(){
		// Without this put, serial lookups done elsewhere find nothing. That includes the monitor
		// thread, getImmeCmd, addCmdReturn for children and the parent cascade. A second put with
		// the same serial replaces the earlier instance.
		totalDevInfoMap.put(devSn,this);
	}
	
	@Override
	public boolean delDev(){
		// The database delete comes first. Queued commands, cached states, Redis keys and set
		// memberships are cleared only when it succeeds, so a failed delete leaves the device
		// fully in place.
		boolean ret = ((AdmsDevBiz)ApplicationContextUtil.getContext().getBean("admsDevBiz")).delDev(devSn);
		if(ret){
			((AdmsDevCmdBiz)ApplicationContextUtil.getContext().getBean("admsDevCmdBiz")).delCmdBySn(devSn);
			clearDevImmeCmd();
			clearDevCommonCmd();
			clearDevOperateState();
			clearRTMonitorState();
			clearAttDevMonitor();
			
			redis.del("PUSH_DEV_INFO_" + devSn);
			redis.del("ADMS_PUSHDEV_HEARTBEAT_" + devSn);
			// Removing the serial from ALL_ADMS_PUSHDEV_SN is what stops the monitor thread from
			// reloading the device on its next pass.
			redis.srem("ALL_ADMS_PUSHDEV_SN",devSn);
			redis.srem("PUSHDEV_REGISTE_SN",devSn);
			
			totalDevInfoMap.remove(devSn);
			if(module.equals("acc")){
				// The queue index is the number after the last underscore of rtLogQueneName; a
				// name ending in "_3" selects index 3. The serial is then dropped from that entry
				// of queneNameList.
				int queneIndex = Integer.parseInt(rtLogQueneName.substring(rtLogQueneName.lastIndexOf("_")+1, rtLogQueneName.length()));
				queneNameList.get(queneIndex).remove(devSn);
			}
			try{
				// For a child whose parent is loaded, the serial is removed from the parent's
				// child list both in memory and in the parent's cached JSON, so the parent stops
				// cascading states to it.
				if(devInfoJson.has("ParentSN") && totalDevInfoMap.containsKey(devInfoJson.getString("ParentSN"))){
					AdmsDevInfo admsDevInfo = totalDevInfoMap.get(devInfoJson.getString("ParentSN"));
					admsDevInfo.childDevList.remove(devSn);
					admsDevInfo.devInfoJson.put("childDevList", admsDevInfo.childDevList);
					redis.setJson("PUSH_DEV_INFO_" + admsDevInfo.devSn, admsDevInfo.devInfoJson);
				}
			}catch(JSONException e){
				log.error("",e);
			} 
		}
		return ret;
	}
	
	private void clearAttDevMonitor() {
		// The hash entry is deleted only when one exists.
		if (redis.getFromHash("ATT_DEV_MONITOR", devSn) != null) {
			redis.delFromHash("ATT_DEV_MONITOR", devSn);
		}
	}

	@Override
	public boolean enableOrDisableDev(boolean enabledPar) throws Exception{
		// Enabling picks state 0 or 1 from the heartbeat age, and disabling picks 2. This call
		// runs before this.enabled changes, so when enabling a disabled device a requested 1 is
		// still turned into 2 inside updateDevConnState.
		if(enabledPar){
			if((System.currentTimeMillis() -  heartbeat) > AdmsConstUtil.PUSHDEV_HEARTBEAT_DIF){
				updateDevConnState(0);
			}else{
				updateDevConnState(1);
			}
		}else{
			updateDevConnState(2);
		}
		String key = "PUSH_DEV_INFO_" + devSn; 
		// The cached JSON is patched only if it exists. When it is absent, loadPushDev rebuilds it
		// from the database together with the enabled flag.
		if(redis.exists(key)){
			JSONObject optJson = redis.getJson(key);
			optJson.put("enabled", enabledPar);
			redis.setJson(key, optJson); 
		}
		// The in-memory flag follows only a successful database update, while the connection state
		// and Redis JSON above have already been changed by then.
		boolean ret = ((AdmsDevBiz)ApplicationContextUtil.getContext().getBean("admsDevBiz")).enableOrDisableDev(enabledPar,devSn);
		if(ret){
			this.enabled = enabledPar;
		}
		return ret;
	}
	
	/**
	 * 修改设备配置
	 * @param options
	 * @return
	 * @throws Exception
	 */
	@Override
	public boolean modDevOption(JSONArray options) throws Exception{
		// After a successful database update the in-memory devInfoJson is written back to Redis,
		// but only when the cache key already exists.
		boolean ret = ((AdmsDevBiz)ApplicationContextUtil.getContext().getBean("admsDevBiz")).modDevOption(options,devInfoJson,devSn);
		if (ret){
			String key = "PUSH_DEV_INFO_" + devSn; 
			if(redis.exists(key)){
				redis.setJson(key, devInfoJson);
			}
		}
		return ret;
	}

	@Override
	public boolean addDevSnToImmeDevSnQueue(){
		// Push devices always answer false, so they are never put on the immediate serial queue
		// through this path.
		return false;
	}
	
	/**
	 * 更新设备连接状态
	 * @param curConnState 0-未连接 1-已连接 2-禁用
	 */
	public void updateDevConnState(int curConnState){
		try{
			if (1 == curConnState){
				long currentTime = System.currentTimeMillis();
				//如果距离上次心跳包超过了推送连接心跳间隔的一半，则更新心跳
				if((currentTime - heartbeat) >= AdmsConstUtil.PUSHDEV_HEARTBEAT_DIF/2){
					heartbeat = currentTime;
					redis.set("ADMS_PUSHDEV_HEARTBEAT_" + devSn, String.valueOf(heartbeat));
				}
				// A connected but disabled device records "-1002" under its current action. The
				// other states record "-1001" for 0 and "-1002" for 2.
				if(this.enabled){
					updateDevOperateState(this.actionName, "0");
				}else{
					updateDevOperateState(this.actionName, "-1002");
				}
			}else if(0 == curConnState){
				updateDevOperateState(this.actionName, "-1001");
			}else if(2 == curConnState){
				updateDevOperateState(this.actionName, "-1002");
			}
			
			// The comparison uses the requested state before the remap below. A disabled device
			// already at 2 that is asked for 1 therefore still runs this block, rewriting the
			// monitor state and re-querying children.
			if(this.connect != curConnState){
				//只有当前是启用状态的情况下，连接状态才能为已连接
				if(1 == curConnState && ! this.enabled){
					curConnState = 2;
				}
				this.connect = (short)curConnState;
				JSONObject oldDoorStateJson = redis.getJson("DEV_RTMONITOR_STATE_" + devSn);
				if(oldDoorStateJson != null){
					// JSONObject.put returns the same object, so the stored real-time monitor JSON
					// is passed on with only "connect" replaced. Nothing is written if no such
					// JSON exists yet.
					updateDevRTMonitorState(oldDoorStateJson.put("connect", curConnState));
				}
				if(! childDevList.isEmpty()){
					// A disconnect is pushed down to every loaded child. Any other state sends the
					// CONTROL DEVICE query from getChildState instead, leaving the children to
					// report their own state.
					if(0 == curConnState){
						AdmsPushDevInfo childDevInfo = null;
						for(String sn : childDevList){
							childDevInfo = (AdmsPushDevInfo)totalDevInfoMap.get(sn);
							if(childDevInfo != null){
								childDevInfo.updateDevConnState(curConnState);
							}
						}
					}else{
						getChildState();
					}
				}
			}
		}catch(Exception e){
			// Failures are logged and swallowed; steps already done, such as the heartbeat write,
			// stay in effect.
			log.error("exception",e);
		}
	}
	
	/**
	 * 检查设备是否有效
	 * @param request
	 * @return "OK"-有效 "406"-未授权 "403"-非法sn
	 */
	public String checkDevValid(HttpServletRequest request, boolean checkToken){
		String retInfo = "OK";
		// The order of checks decides the answer. A disabled device gets "403", then a child (one
		// with ParentSN) gets "403" because it may not talk directly. Next comes the one-shot
		// registry "406", and only then the token check.
		if(! enabled){
			retInfo = "403";
			log.info("----------------PushDevice_" + devSn + " is disabled...");
		}else if(devInfoJson.has("ParentSN")){
			retInfo = "403";
		}else if(needRegistry){
			retInfo = "406";
			needRegistry = false;
			log.info("----------------PushDevice_" + devSn + " is re-get comm param...");
		}else{
			// Attendance and POS devices skip the token check whatever the caller passed.
			if("att".equals(module) || "pos".equals(module)){
				checkToken = false;
			}
			// A failed token check records "-8" under GET_RT_LOG. A pass marks the device
			// connected, which also refreshes the throttled heartbeat, and clears GET_RT_LOG to
			// "0".
			if(checkToken && !isRegister(request)){
				retInfo = "406";
				updateDevOperateState("GET_RT_LOG", "-8");
				log.info("PushDev_" + devSn + " not registered...");
			}else{
				updateDevConnState(1);
				updateDevOperateState("GET_RT_LOG", "0");
			}
		}
		return retInfo;
	}
	
	public Boolean isRegister(HttpServletRequest request){
		boolean isReg = false;
		Cookie[] cookies = request.getCookies();
		// Any cookie whose value equals the token counts, whatever its name. A request without
		// cookies is never registered.
		if(cookies != null){
			for(Cookie cookie : cookies){
				String cookiesToken = cookie.getValue();
				if(cookiesToken.equals(token)){
					isReg  = true;
				}
			}
		}
		return isReg;
	}
	
	/**
	 * 拼装指令buffer
	 * @param buffer
	 * @return true-立即指令  false-普通指令
	 */
	@Override
	public boolean getCmd(StringBuffer buffer){
		try {
			// A device whose CmdFormat option is "1" gets the multi-device line format from
			// getNewCmd. A JSON error falls through to the plain format below.
			if (this.devInfoJson.has("CmdFormat") && "1".equals(this.devInfoJson.getString("CmdFormat"))) {
				return getNewCmd(buffer);
			}
		} catch (JSONException e) {
			log.error("JSONException getCmd() " + e.getMessage());
		}
		List<String> cmdList = Lists.newArrayList();
		boolean isImme = false;
		// Nothing is read unless the have-command flag is set. Immediate commands win; common
		// commands are read only when no immediate command was found.
		if(isHaveCmd()){
			getImmeCmd(cmdList, devSn);
			if(cmdList.size() > 0){
				updateDevOperateState(null, null);
				isImme = true;
			}else{
				//只取这个队列前面部分指令
				cmdList = redis.lrange("PUSH_COMMON_CMD_" + devSn, 0, maxCmdCount);
			}
			if(Validator.isNotNull(cmdList)){
				int cmdCount = 0,size = 0;
				for(String devCmd : cmdList){
					if(cmdCount == 0){
						// Uses the third colon-separated field of the first command as the current
						// action; for "C:57:REBOOT" that is "REBOOT".
						updateDevOperateState(devCmd.split(":")[2], "0");
					}
					buffer.append(devCmd + "\r\n");
					// Each pass adds the line count of the whole buffer, not 1. Starting from an
					// empty buffer, n commands give n(n+1)/2, so 31 commands reach 496 and the
					// 32nd reaches 528 and stops the loop.
					cmdCount += buffer.toString().split("\r\n").length;
					size = buffer.length()/1024;
					// A command is appended before the check, so a REBOOT, CHECK or CLEAR DATA
					// command is the last one sent. Reaching 40 KB of buffer (integer length/1024)
					// also stops it.
					if(cmdCount >= 500 || size >= 40 || devCmd.contains("REBOOT") || devCmd.contains("CHECK") || devCmd.contains("CLEAR DATA")){
						break;
					}
				}
			}
			// The flag is cleared even when nothing was appended, so the next poll reads the
			// queues only after the flag is set again.
			updateHaveCmd(false);
		}
		return isImme;
	}
	
	private boolean getNewCmd(StringBuffer buffer) {
		Map<String, List<String>> cmdMap = Maps.newHashMap();
		boolean isImme = false;
		if (isHaveCmd()) {
			// Own immediate commands come first. Children's immediate queues are read only when
			// the device itself has none, and stop once more than maxCmdCount have been gathered.
			List<String> cmdList = getImmeCmd(null, devSn);
			if (Validator.isNotNull(cmdList)) {
				cmdMap.put(devSn, cmdList);
			}
			if (cmdMap.isEmpty() && !childDevList.isEmpty()) {
				int count = 0;
				for (String sn : childDevList) {
					cmdList = getImmeCmd(null, sn);
					if (Validator.isNotNull(cmdList)) {
						cmdMap.put(sn, cmdList);
						count += cmdList.size();
						if (count > maxCmdCount)
							break;
					}
				}
			}
			if (cmdMap.size() > 0) {
				isImme = true;
			} else {
				// With no immediate work, the device's own common queue is used. Children's common
				// queues are read only when the device's own queue is empty.
				cmdList = redis.lrange("PUSH_COMMON_CMD_" + devSn, 0, maxCmdCount);
				if(Validator.isNotNull(cmdList)){
					cmdMap.put(devSn, cmdList);
				}
				if (Validator.isNull(cmdList) && !childDevList.isEmpty()) {
					int maxChildCmdTotal = 32, devSize = childDevList.size();
					long avgCount = maxChildCmdTotal / devSize;
					long cmdCount = 0;
					long cmdTotal = 0;
					long index = 0;
					for (String sn : childDevList) {
						cmdList = null;
						// Shares a budget of 32 commands fairly among the remaining children. With
						// 3 children the first gets 32/3=10. If it yields 10, the second gets
						// (32-10)/2=11 and the third gets whatever is left.
						avgCount = (maxChildCmdTotal - cmdTotal) / (devSize - index++);
						cmdCount = redis.llenKey("PUSH_COMMON_WAIT_CMD_" + sn);
						// Children with maxCmdCount or more commands already waiting are skipped.
						// Otherwise the read range is the waiting count plus the share, capped at
						// maxCmdCount: 2 waiting plus a share of 10 gives 12, capped to 10.
						if (cmdCount < maxCmdCount) {
							cmdCount += avgCount;
							cmdCount = cmdCount > maxCmdCount ? maxCmdCount : cmdCount;
							cmdList = redis.lrange("PUSH_COMMON_CMD_" + sn, 0, cmdCount);
							if (Validator.isNotNull(cmdList)) {
								List<String> waitCmds = redis.lrange("PUSH_COMMON_WAIT_CMD_" + sn);
								if (Validator.isNotNull(waitCmds)) {
									// Commands already in the child's wait list are dropped from
									// what is sent, so a command a child reported as waiting is
									// not resent.
									for (String waitCmd : waitCmds) {
										Iterator<String> cmdIterator = cmdList.iterator();
										while (cmdIterator.hasNext()) {
											if (waitCmd.equals(cmdIterator.next())) {
												cmdIterator.remove();
											}
										}
									}
								}
								if (Validator.isNotNull(cmdList)) {
									cmdMap.put(sn, cmdList);
								}
							}
						}
						if (Validator.isNotNull(cmdList)) {
							cmdTotal += cmdList.size();
						}
					}
				}
			}

		    // Each line names its target serial, uses priority 1 for immediate and 0 for common,
		    // and takes CmdID from the second colon-separated field. The full queue entry is
		    // carried as CmdDesc.
		    String cmdFormat = "DataType=1,SN=%s,Priority=%d,CmdID=%s,CmdDesc=%s";
		    if (!cmdMap.isEmpty()) {
		    	int cmdCount = 0, size = 0, childCmdCount;
				for (Map.Entry<String, List<String>> entry : cmdMap.entrySet()) {
					cmdList = entry.getValue();
					// Each target serial must be loaded in totalDevInfoMap, because its operate
					// state is updated from its first command.
					AdmsDevInfo admsDevInfo = totalDevInfoMap.get(entry.getKey());
					childCmdCount = 0;
					for (String devCmd : cmdList) {
						if (childCmdCount == 0) {
							admsDevInfo.updateDevOperateState(devCmd.split(":")[2], "0");
						}
						buffer.append(String.format(cmdFormat, entry.getKey(), isImme ? 1 : 0, devCmd.split(":")[1], devCmd) + "\r\n");
						childCmdCount++;
						size = buffer.length() / 1024;
						// Immediate batches are written whole, since getImmeCmd already capped
						// them. A common batch stops per device at 100 lines, at 40 KB, or after a
						// REBOOT, CHECK or CLEAR DATA command. HashMap order decides which device
						// is written first.
						if (isImme || childCmdCount < 100 && size < 40 && !devCmd.contains("REBOOT") && !devCmd.contains("CHECK")
								&& !devCmd.contains("CLEAR DATA")) {
							continue;
						}
						break;
					}
					cmdCount += childCmdCount;
					// For common commands, the 500-line or 40 KB total ends the batch after the
					// current device's lines.
					if (isImme || cmdCount < 500 && size < 40) {
						continue;
					}
					break;
				}
			}
			updateHaveCmd(false);
		}
		return isImme;
	}

	@SuppressWarnings("deprecation")
	private List<String> getImmeCmd(List<String> cmdList,String sn) {
		//取立即指令队列，每次最多处理maxCmdCount条
		List<String> cmdListKey = redis.lrange("PUSH_IMME_CMD_" + sn);
		String cmd = null;
		if(Validator.isNotNull(cmdListKey)){
			try{
				// getCmd passes a list to fill in place. getNewCmd passes null and gets back null
				// when the queue is empty, which it checks with Validator.isNotNull.
				if(cmdList == null){
					cmdList = Lists.newArrayList();
				}
				
				AdmsDevInfo admsDevInfo = totalDevInfoMap.get(sn);
				for(String cmdKey : cmdListKey){
					// The head of the id list is popped for each key visited, so even an id whose
					// text has gone is consumed.
					redis.lpop("PUSH_IMME_CMD_" + sn);
					cmd = redis.get(cmdKey);
					if(null != cmd){
						redis.del(cmdKey);
						cmdList.add(cmd);
						admsDevInfo.updateDevOperateState(cmd.split(":")[2], "0");
					}else{
						// When the command text no longer exists, the database record is closed
						// with return value -1009 and the current time rather than being sent.
						IBaseBiz baseBiz = ((BaseBiz)ApplicationContextUtil.getContext().getBean("baseBiz"));
						AdmsDevCmd devCmd = (AdmsDevCmd)baseBiz.get(AdmsDevCmd.class, Integer.parseInt(cmdKey));
						if(devCmd != null){
							devCmd.setReturnValue(-1009);
							devCmd.setReturnTime(new Timestamp(new Date().getTime()));
							baseBiz.update(devCmd);
						}
					}
					// Stops after maxCmdCount commands; the ids not yet visited stay queued for
					// the next poll.
					if(cmdList.size() >= maxCmdCount) break;
				}
			}catch(Exception e){
				log.error("getImmeCmd() error", e);
			}
		}
		return cmdList;
	}
	
	/**
	 * 添加指令返回内容
	 * @param cmdReturn 
	 * @param devSN 
	 * @return true-成功  false-失败
	 */
	public boolean addCmdReturn(String cmdReturn,String devSN){
		try{
			String retCmdId = "";
			String retValueStr = "";
			String returnCmdHead="";
			String[] cmdReturnLine = cmdReturn.trim().split("\n");
			
			// An INFO reply refreshes the device options, and a failure there is the only way this
			// method returns false. A VERIFY reply stores the start time, end time and log sum
			// under ATT_LOG_VERIFY_SUM with an expiry of 70.
			if(cmdReturn.contains("&CMD=INFO") || cmdReturn.contains("&CMD=VERIFY")){
				if(cmdReturn.contains("&CMD=INFO")){
					Map<String, String> attDevOptions = AdmsPushUtil.getAttOptions(cmdReturnLine);
					if(!updateAttDeviceOptions(attDevOptions)){
						return false;
					}
				}else if(cmdReturn.contains("&CMD=VERIFY")){
					Map<String, String> attDevOptions = AdmsPushUtil.getAttVerify(cmdReturnLine);
					String content = "StartTime=" + attDevOptions.get("StartTime") + "&EndTime=" + attDevOptions.get("EndTime") + "&AttlogSum=" + attDevOptions.get("AttlogSum");
					redis.set(AdmsConstUtil.ATT_LOG_VERIFY_SUM + devSN, content);
					redis.expire(AdmsConstUtil.ATT_LOG_VERIFY_SUM + devSN, 70);
				}
			}

			String sn = "";
			Set<String> failedChildSns = Sets.newHashSet();
			for(String lineData : cmdReturnLine){
				sn = devSn;//设置子设备与主设备sn一样，否则判断设值错误
				boolean isChild = false;
				boolean isContainsn = lineData.contains("&SN=");
				// Result lines start with "ID=" and are split on "&". The values of the first two
				// fields give the id and return value, and a third field, if present, gives the
				// command head: "ID=57&Return=0&CMD=DATA" gives 57, 0 and "DATA".
				if(lineData.startsWith("ID=")){
					String[] tempDatas = lineData.trim().split("&");
					retCmdId = tempDatas[0].trim().split("=")[1];
					retValueStr = tempDatas[1].trim().split("=")[1];
					
					//根据返回SN区分主子设备
					if(isContainsn){
						sn = StringUtils.substringAfter(lineData, "&SN=");
						// Keeps the text after "&SN=" up to the next "&" and drops carriage
						// returns, so "...&SN=ABC&CMD=X" yields "ABC". A serial different from
						// this device marks the line as a child result.
						sn = sn.replaceAll("\r|&.*", "");
						isChild = !devSn.equals(sn);
					}
					
					if(tempDatas.length > 2){
						String[] cmdStr = tempDatas[2].trim().split("=");
						if(cmdStr.length > 1 ){
							returnCmdHead = cmdStr[1];
						}
					}
					int cmdId = Integer.parseInt(retCmdId);
					int retValue = Integer.parseInt(retValueStr);
					
					// Every result, including id 0 and filtered child results, is queued for
					// AdmsDevCmdBiz before any filtering below.
					if (!AdmsDevCmdBiz.cmdRetQueue.add(cmdId + ":" + retValue)){
						log.info("---------------PushDev_" + devSn + " save the cmd result failed! cmdId=" + cmdId +", retVaule: " + retValue);
					}
					
					//cmdId为0时不再处理
					if (cmdId == 0){
						continue;
					}
					
					// Once a child has failed within this reply, its later results only clear
					// their wait entries and change nothing else.
					if(isChild && failedChildSns.contains(sn)){ // 过滤子设备执行其他失败指令
						removeWaitCmd(sn, retCmdId);
						continue;
					}
					
					// For modules other than att and pos, a negative value above the wait value is
					// a failure. The device's own failure only records the value under the command
					// head, so the command stays in PUSH_COMMON_CMD_. A child failure is recorded
					// on the child and remembered for this reply.
					if(retValue < 0 && retValue > AdmsConstUtil.ADMSCMD_WAIT_CMD_RETVALUE && !"att".equals(this.module) && !"pos".equals(this.module)){ //过滤掉非间接指令正常id
						if(!isChild){
							updateDevOperateState(returnCmdHead,retValue+"");  
							continue;
						}
						
						AdmsDevInfo admsDevInfo = totalDevInfoMap.get(sn);
						if(admsDevInfo != null){
							admsDevInfo.updateDevOperateState(returnCmdHead,retValue+"");
						}
						
						failedChildSns.add(sn);
					}else{
						List<String> commonCmds = redis.lrange("PUSH_COMMON_CMD_" + sn, 0, maxCmdCount);
						if(Validator.isNotNull(commonCmds)){
							// Only the head of the common queue is searched, the same range getCmd
							// sends. A child answering with the wait value has the command copied
							// once into its wait list; any other result removes one matching entry
							// from the common queue.
							for(String cmd : commonCmds){ // 只在队列前面部分指令中查找
								if(cmd.contains("C:" + retCmdId + ":")){
									if(isChild && retValue == AdmsConstUtil.ADMSCMD_WAIT_CMD_RETVALUE){	//子设备添加到待等待队列
										boolean alreadyWaiting = false;
										List<String> waitCmds = redis.lrange("PUSH_COMMON_WAIT_CMD_" + sn);
										if(Validator.isNotNull(waitCmds)){
											for(String waitCmd : waitCmds){
												if(waitCmd.contains("C:" + retCmdId + ":")){
													alreadyWaiting = true;
													break;
												}
											}
										}
										if(!alreadyWaiting){
											redis.rpush("PUSH_COMMON_WAIT_CMD_" + sn, cmd);
										}									
									}else{
										redis.lrem("PUSH_COMMON_CMD_" + sn, 1, cmd);
									}
									break;
								}
							}
						}
					}
					// Any child result other than the wait value ends the waiting, including
					// failures.
					if(isChild && retValue != AdmsConstUtil.ADMSCMD_WAIT_CMD_RETVALUE){
						removeWaitCmd(sn, retCmdId);
					}
				}
			}
			updateDevOperateState(null,null);
		}catch(Exception e){
			log.error("DevCmdbiz.java addCmdReturn() error", e);
		}
		return true;
	}

	private void removeWaitCmd(String sn, String retCmdId) {
		// Removes only the first wait entry containing "C:<id>:".
		List<String> commonCmds = redis.lrange("PUSH_COMMON_WAIT_CMD_" + sn);
		if(Validator.isNotNull(commonCmds)){
			for(String cmd : commonCmds){
				if(cmd.contains("C:" + retCmdId + ":")){
					redis.lrem("PUSH_COMMON_WAIT_CMD_" + sn, 1, cmd);
					break;
				}
			}
		}
	}

	public boolean updateAttDeviceOptions(Map<String, String> attDevOptions) throws JSONException {
		JSONObject devInfoJson = getDevInfoJson();
		// Copies every reported option into the device JSON. A DeviceType that
		// AdmsPushUtil.isOtherDeviceByAtt accepts is stored as "att" instead of its reported
		// value.
		for(String key : attDevOptions.keySet()){
			if(key.equals("DeviceType") && AdmsPushUtil.isOtherDeviceByAtt(attDevOptions.get(key))){
				devInfoJson.put("DeviceType", "att");
			}else {
				devInfoJson.put(key, attDevOptions.get(key));
			}
		}
		redis.setJson("PUSH_DEV_INFO_"+devSn, getDevInfoJson());
		AdmsDataRouter dataRouter = new AdmsDataRouter();
		JSONObject jsonObject = dataRouter.sendDevOpt(getDevInfoJson());
		// Returns true only when the router's reply has retValue "success". The Redis copy has
		// already been written either way.
		return "success".equals(jsonObject.get("retValue"));
	}

	/**
	 * 处理属性数据或者选项
	 * @param request
	 * @throws Exception 
	 */
	public String dealDevQueryData(HttpServletRequest request) throws Exception {
		String table = request.getParameter("tablename");
		String count = request.getParameter("count");
		AdmsPushUtil util = new AdmsPushUtil();
		String data = util.getStreamData(request);
		// Counts CRLF-separated lines, with an empty body counting as 0.
		int size = "".equals(data) ? 0 : data.split("\r\n").length;
		String type = request.getParameter("type");
		String retInfo = "OK";
		if("tabledata".equals(type)){
			retInfo = table + "=" + count;
			String datafmt = request.getParameter("datafmt");
			// Data format 3 is account data: only the text after the first NUL character is kept.
			// It is pushed to the head of the ACCOUNT_DATA list with accountCmdType 1, while
			// dealDevAccountData appends file parts at the tail with type 2.
			if(Validator.isNotNull(datafmt) && Integer.parseInt(datafmt) == 3){
				String sn = request.getParameter("SN");
				String cmdId = request.getParameter("cmdid");
				JSONObject transactionJson = new JSONObject();
				transactionJson.put("filecount", "1");
				transactionJson.put("rowcount", count);
				transactionJson.put("fileseq", "1");
				transactionJson.put("type", type); // type分为tabledata、count、options
				transactionJson.put("table", table); // 表名： 可能的表名：user，template，attreport...
				transactionJson.put("sn", sn); //devSn
				transactionJson.put("count", count);
				data = data.split("\0")[1];
				transactionJson.put("data", data);
				transactionJson.put("cmdId", cmdId);
				transactionJson.put("accountCmdType", 1);
				redis.lpush("ACCOUNT_DATA_" + module.toUpperCase() + "_" + sn + "_" + cmdId, transactionJson.toString());
			}else if(size == Integer.parseInt(count)){
				JSONObject dataJson = assembleSendData(type, table, count, request.getParameter("cmdid"),
					request.getParameter("packcnt"), request.getParameter("packidx"), data);
				if(! redis.rpush("QUERY_DATA_" + module.toUpperCase(), dataJson.toString())){
					retInfo = table + "=0"; //处理异常
					log.info("----------------pushDev:" + devSn + " rpush queryData_" + table + " to Redis failed!");
				}
			}
		}else if("options".equals(type) || 	"count".equals(type)){
			JSONObject optJson = new JSONObject();
			if(! "".equals(data.trim())){
				// Parses comma-separated key=value pairs and keeps only pairs with exactly one
				// "=": "A=1,B,C=2=3" keeps just A. An empty body answers "406", as does a failed
				// send.
				String[] optArray = data.trim().split(",");
				String[] optionArray = null;
				for(String opt : optArray){
					optionArray = opt.trim().split("=");
					if(optionArray.length == 2){
						optJson.put(optionArray[0],optionArray[1]);
					}
				}
				JSONObject dataJson = assembleSendData(type, table, count, request.getParameter("cmdid"),
					request.getParameter("packcnt"), request.getParameter("packidx"), optJson.toString());
				boolean sendFlag = new AdmsDataRouter().sendAutoTableData(module,dataJson);
				if(! sendFlag){
					retInfo = "406";
					log.info("----------------pushDev:" + devSn + " send table_" + table + "_" + type + " data failed!");					
				}
			}else{
				retInfo = "406";
			}
		}else if("vmtable".equals(type)){//自定义表
			 JSONObject dataJson = assembleSendData(type, table, count, request.getParameter("cmdid"),
					request.getParameter("packcnt"), request.getParameter("packidx"), data);
			 retInfo = table + "=" + count;
			boolean sendFlag = new AdmsDataRouter().sendAutoTableData(module,dataJson);
			if(! sendFlag){
				retInfo = "406";
				log.info("----------------pushDev:" + devSn + " send table_" + table + "_" + type + " data failed!");					
			}
		}else if("registry".equals(type)){
			// Registry data only updates the child cache and registrations; the reply stays "OK".
			analyseDeviceAuthorize(request,table,data);
		}
		
		return retInfo;
	}
	
	public String dealDevAccountDesc(HttpServletRequest request) throws Exception{
		String cmdid = request.getParameter("cmdid");
		String desc = request.getParameter("desc");
		String sn = request.getParameter("SN");
		log.info("sn=" + sn + ",cmdid=" + cmdid + ",desc=" + desc);
		String data = (new AdmsPushUtil()).getStreamData(request);
		log.info("account upload data:\r\n" + data);
		String[] dataArray = data.split("\r\n");
		// The body lines are key=value pairs; only filecount and rowcount are kept, along with the
		// serial from the request.
		Map<String, String> dataMap =AdmsPushUtil.strArrayToMap(dataArray, "=");
		JSONObject accountDescJson = new JSONObject();
		accountDescJson.put("filecount", dataMap.get("filecount"));
		accountDescJson.put("rowcount", dataMap.get("rowcount"));
		accountDescJson.put("sn", sn);
		redis.set("ACCOUNT_DATA_DESC_" + module.toUpperCase() + "_" + sn + "_" + cmdid, accountDescJson.toString());
		// The description lives for 24*60*60 = 86400 seconds. It must be uploaded before the file
		// data, because dealDevAccountData answers "406" when it is missing.
		redis.expire("ACCOUNT_DATA_DESC_" + module.toUpperCase() + "_" + sn + "_" + cmdid, 24*60*60);
		return "OK";
	}
	
	public String dealDevAccountData(HttpServletRequest request) throws Exception{
		String sn = request.getParameter("SN");
		String cmdid = request.getParameter("cmdid");
		// The key uses the request's SN parameter and the upper-cased module, matching the key
		// written by dealDevAccountDesc.
		String accountJsonStr = redis.get("ACCOUNT_DATA_DESC_" + module.toUpperCase() + "_" + sn + "_" + cmdid);
		if(Validator.isNull(accountJsonStr)){
			return "406";
		}
		JSONObject accountDescJson = new JSONObject(accountJsonStr);
		String data = AdmsPushUtil.getStreamAccountData(request);
		JSONObject transactionJson = new JSONObject();
		transactionJson.put("filecount", accountDescJson.get("filecount"));
		transactionJson.put("rowcount", accountDescJson.get("rowcount"));
		transactionJson.put("type", "tabledata"); // type分为tabledata、count、options
		transactionJson.put("table", request.getParameter("table")); // 表名： 可能的表名：user，template，attreport...
		transactionJson.put("sn", sn); //devSn
		transactionJson.put("count", request.getParameter("count"));
		transactionJson.put("data", data);
		transactionJson.put("cmdId", cmdid);
		transactionJson.put("fileseq", request.getParameter("fileseq"));
		transactionJson.put("accountCmdType", 2);
		// Each file part is appended at the tail of the list, and every append resets the expiry
		// to 12*60*60 = 43200 seconds.
		redis.rpush("ACCOUNT_DATA_" + module.toUpperCase() + "_" + sn + "_" + cmdid, transactionJson.toString());
		redis.expire("ACCOUNT_DATA_" + module.toUpperCase() + "_" + sn + "_" + cmdid, 12*60*60);
		return "OK";
	}

	/**
	 * 接收表数据，当数据条数与count一致时发送数据
	 * @param request
	 * @return 
	 * @throws Exception 
	 */
	public String dealDevTableData(HttpServletRequest request) throws Exception{
		String table = request.getParameter("tablename");
		String count = request.getParameter("count");
		AdmsPushUtil util = new AdmsPushUtil();
		String data = util.getStreamData(request);
		int size = "".equals(data) ? 0 : data.split("\r\n").length;
		// The reply reports the lines actually received. With count=5 and 4 lines it answers
		// "table=4" and forwards nothing; a failed send answers "table=0".
		String retInfo = table + "=" + size;
		if(size == Integer.parseInt(count)){
			String type = request.getParameter("type");
			if("registry".equals(type)){
				analyseDeviceAuthorize(request,table,data);
			}else{
				// Uploads without a cmdid are forwarded with "-1" as the single package 1 of 1.
				String cmdId = "-1";
				if(Validator.isNotNull(request.getParameter("cmdid"))){
					cmdId = request.getParameter("cmdid");
				}
				JSONObject dataJson = assembleSendData("tabledata", table, count, cmdId, "1", "1", data);
				boolean sendFlag =  (new AdmsDataRouter()).sendAutoTableData(module, dataJson);
				if(! sendFlag){
					retInfo = table + "=0";
					log.info("----------------pushDev:" + devSn + " send table_" + table + " data failed!");
				}
			}
		}
		return retInfo;
	}

	@SuppressWarnings("unchecked")
	private void analyseDeviceAuthorize(HttpServletRequest request,String table,String data) throws Exception {
	 
		if (Validator.isNull(data)) {
			return;
		}
		String[] dataArray = data.split("\r\n");
		String[] fieldArr = null;
		String[] keyValArr = null;
		Map<String,String> fieldMap = null;
		JSONArray unAuthorizeData = new JSONArray();
		JSONArray authorizeData = new JSONArray();
		String cmdId = request.getParameter("cmdid");  
		for (String tempRecord : dataArray) {
			// Each record is the text after the table name, split into tab-separated fields. Each
			// field is split at its first "=" only, so values may themselves contain "=".
			fieldArr = StringUtils.split(tempRecord.split(table)[1].trim(), "\t");
			fieldMap = new HashMap<String, String>();
			for (int i = 0, len = fieldArr.length; i < len; i++) {
				keyValArr = fieldArr[i].trim().split("=", 2);
				
				// AuthorizeInfo and RegisterInfo values are Base64-encoded JSON. Their keys are
				// flattened into the same record instead of being stored as one field.
				if(("AuthorizeInfo".equals(keyValArr[0]) || "RegisterInfo".equals(keyValArr[0])) && Validator.isNotNull(keyValArr[1])){						
					 byte[] decode = B64.decode(keyValArr[1]);
					 JSONObject authorizeInfo = new JSONObject(new String(decode));
					 
					 //解析授权信息
					 Iterator<String> keys = authorizeInfo.keys();
					 while(keys.hasNext()){
						     String jkey = keys.next();
						     fieldMap.put(jkey, authorizeInfo.getString(jkey));
					 }
					 
					 log.info( keyValArr[0]+"  ------------  " + fieldMap.toString());
				}else{
					 fieldMap.put(keyValArr[0], keyValArr[1]);
				}
			}
			unAuthorizeData.put(fieldMap);
			int isAuthorize = Integer.valueOf(fieldMap.get("IsAuthorize"));
			// Every record goes to the cache, but a record with IsAuthorize 1 is registered only
			// when the upload carries no cmdid, that is when it is not a reply to a command.
			if (isAuthorize == 1  && Validator.isNull(cmdId)) {
				authorizeData.put(fieldMap);
			}
		}
		
		//上报的子设备暂存redis
		if(unAuthorizeData.length() > 0){
			String key = "Device_Authorize_" + this.devSn;
			// New records are appended to any cached list for this parent, and every write resets
			// the expiry to 600.
			JSONObject json = redis.getJson(key);
			if (json == null) {
				json = new JSONObject();
				json.put("sn", this.devSn);
				json.put("table", table);
				json.put("data", unAuthorizeData);
			} else {
				JSONArray jsonData = json.getJSONArray("data");
				for(int i = 0; i < unAuthorizeData.length();i++){
					jsonData.put(unAuthorizeData.get(i));
				}
				json.put("data", jsonData);
			}
			
			redis.setJson("Device_Authorize_" + this.devSn, json);
			redis.expire("Device_Authorize_" + this.devSn, 600);
		}else{//没有子设备数据时删除key
			redis.del("Device_Authorize_" + this.devSn);
		}
		
		if(authorizeData.length() > 0){
			
			String webServerURL = request.getRequestURL().toString().replace(request.getRequestURI(), "");
			int len = authorizeData.length();
			JSONObject optJson = null;
			for (int i = 0; i < len; i++) {
				optJson = authorizeData.getJSONObject(i);

				short netConnectMode = 0;
				// The reported link text becomes NetConnectMode: usb-4G-modem gives 1,
				// serial-wireless gives 2, anything else gives 0. CommType is then forced to 3,
				// the push type that loadPushDev and the monitor thread look for.
				if ("usb-4G-modem".equals(optJson.opt("CommType"))) {
					netConnectMode = 1;

				} else if ("serial-wireless".equals(optJson.opt("CommType"))) {
					netConnectMode = 2;
				}
				optJson.put("CommType", 3);
				optJson.put("NetConnectMode", netConnectMode);
				optJson.put("ParentSN", this.devSn);
				optJson.put("WebServerURL", webServerURL);

				AdmsDataRouter router = (AdmsDataRouter) ApplicationContextUtil.getContext().getBean("admsDataRouter");
				String result = router.sendDevInfo(optJson);
				// "success" from sendDevInfo registers a new child. Other results are treated as a
				// known child and only check whether its options changed.
				if ("success".equals(result)) {
					boolean addDevRet = ((AdmsDevBiz) ApplicationContextUtil.getContext().getBean("admsDevBiz")).addDev(optJson);
					if (addDevRet) {
						AdmsPushDevInfo pushDev = new AdmsPushDevInfo(optJson.getString("SN"), optJson.getString("DeviceType"), true,
								(short) 3, System.currentTimeMillis(), optJson, true);
						pushDev.addPushDev();
						pushDev.sendDevTimeCmd();
						pushDev.updateDevOperateState("CONNECT", "0");
						pushDev.updateDevConnState(optJson.getInt("DevState"));
						optJson.put("enabled", true);

						redis.setJson("PUSH_DEV_INFO_" + optJson.getString("SN"), optJson);
						// Adding the serial to the set makes the monitor thread track the child.
						// Storing the serial in the parent's JSON lets the child list be restored
						// by the constructor.
						redis.sadd("ALL_ADMS_PUSHDEV_SN", optJson.getString("SN"));
						childDevList.add(optJson.getString("SN"));
						devInfoJson.put("childDevList", childDevList);
						redis.setJson("PUSH_DEV_INFO_" + this.devSn, devInfoJson);
					}
				} else {   
					AdmsPushDevInfo devInfo = (AdmsPushDevInfo) totalDevInfoMap.get(optJson.getString("SN"));
					if (devInfo != null) {
						devInfo.checkDevOptChange(optJson, netConnectMode, router);
					}
				}
			}
		}
	}
	
	public  void checkDevOptChange(JSONObject optJson,short netConnectMode,AdmsDataRouter router)throws JSONException{
		JSONObject json = redis.getJson("PUSH_DEV_INFO_" + devSn);
		boolean optChanged = false;
		// Each setting is compared only when the cached JSON already holds it. The SSID is copied
		// only for the wireless mode 2.
		if(json.has("NetConnectMode") && json.getInt("NetConnectMode") != netConnectMode){
			json.put("NetConnectMode", netConnectMode);
			if(netConnectMode == 2 && optJson.has("WirelessSSID")){
				json.put("WirelessSSID", optJson.getString("WirelessSSID"));
			}
			optChanged = true;
		}
		// When the cached JSON has these keys, optJson must carry ServerCommIP and FirmVer,
		// otherwise JSONException propagates to the caller.
		if(json.has("ServerCommIP") && ! json.getString("ServerCommIP").equals(optJson.getString("ServerCommIP"))){
			json.put("ServerCommIP", optJson.getString("ServerCommIP"));
			json.put("ServerCommPort", optJson.getString("ServerCommPort"));
			optChanged = true;			
		}
		if(json.has("FirmVer") && ! json.getString("FirmVer").equals(optJson.getString("FirmVer"))){
			json.put("FirmVer", optJson.getString("FirmVer"));
			optChanged = true;
		}
		// Nothing is written or sent unless at least one setting differs.
		if(optChanged){
			redis.setJson("PUSH_DEV_INFO_" + devSn, json);
			router.sendDevOpt(json);
		}
		
	}
	
	/**
	 * 处理设备上传的测试数据
	 * @param request
	 * @return
	 * @throws Exception 
	 */
	public String dealDevTestData(HttpServletRequest request) throws Exception {
		String data = (new AdmsPushUtil()).getStreamData(request);
		JSONObject dataJson = new JSONObject();
		dataJson.put("data", data);
		// Everything after the first "sn=" in the body, to its end, becomes the serial; otherwise
		// this device's own serial is used. The reply is always "OK", and a failed send is only
		// logged.
		if(data.contains("sn=")){
			dataJson.put("sn", StringUtils.substringAfter(data, "sn="));
		}else{
			dataJson.put("sn", this.devSn);
		}
		boolean sendFlag =  (new AdmsDataRouter()).sendWgTestData(module, dataJson);
		if(! sendFlag){
			log.info("----------------pushDev:" + devSn + " send  sendWgTestData " + data + " data failed!");
		}
		return "OK";
	}
	
	public String dealVerifyEvent(HttpServletRequest request) throws Exception{
		String authType = request.getParameter("AuthType");
		String data = (new AdmsPushUtil()).getStreamData(request);
		// The auth type is sent as the data type, with "AuthType" as the table name and a single
		// package of 1 record.
		JSONObject dataJson = assembleSendData(authType, "AuthType", "1", "-1", "1", "1", data);
		JSONObject resultJson = new AdmsDataRouter().sendVerifyEvent(module, dataJson);
		// Returns the router's retValue string directly as the response.
		return resultJson.getString("retValue");
	}
	
	/**
	 * 从redis或数据库加载设备组装成AdmsPushDevInfo
	 * @param sn
	 * @param needInitState
	 * @param currentTime 传入时心跳时间取当前时间
	 * @return
	 */
	public static AdmsPushDevInfo loadPushDev(String sn, boolean needInitState,long... currentTime){
		AdmsPushDevInfo pushDev = null;
		Logger log = Logger.getLogger(AdmsPushDevInfo.class);
		try{
			long heartbeat = 0L;
			// The varargs only act as a flag: passing any value uses the current time as the
			// heartbeat. Otherwise the stored heartbeat is used, or 0 when none is stored, so the
			// monitor sees the device as stale at once.
			if(currentTime.length > 0){
				heartbeat = System.currentTimeMillis();
			}else{
				String temp = redis.get("ADMS_PUSHDEV_HEARTBEAT_" + sn);
				heartbeat = (temp != null)? Long.valueOf(temp) : 0;
			}
			String key = "PUSH_DEV_INFO_" + sn;
			// The cached JSON is preferred. The database is read only for a device with
			// communication type 3, and its options of type 1 become the JSON.
			if(redis.exists(key)){
				JSONObject optJson = redis.getJson(key);
				pushDev = new AdmsPushDevInfo(sn, optJson.getString("DeviceType"), optJson.getBoolean("enabled"),
						(short)3,heartbeat,optJson, needInitState);
				pushDev.addPushDev();
			}else {
				IAdmsDeviceOptionBiz admsDeviceOptionBiz = ((AdmsDeviceOptionBiz)ApplicationContextUtil.getContext().getBean("admsDeviceOptionBiz"));
				IAdmsDevBiz admsDevBiz = ((AdmsDevBiz)ApplicationContextUtil.getContext().getBean("admsDevBiz"));
				IBaseBiz baseBiz = ((BaseBiz)ApplicationContextUtil.getContext().getBean("baseBiz"));
				AdmsDevice dev = (AdmsDevice)baseBiz.get(AdmsDevice.class, "sn","commType",new Object[]{sn,(short)3});
				if(dev != null){
					JSONObject devOptJson = new JSONObject();
					List<AdmsDeviceOption> devOptList = admsDeviceOptionBiz.getOptionsByTypeAndId((short)1, dev.getId());
					for(AdmsDeviceOption devOpt : devOptList){
						devOptJson.put(devOpt.getName(), devOpt.getValue());
					}
					pushDev = new AdmsPushDevInfo(dev.getSn(), dev.getModule(), dev.getEnabled(),dev.getCommType(), heartbeat,devOptJson,needInitState);
					pushDev.addPushDev();
					
					devOptJson.put("DeviceType", dev.getModule());
					devOptJson.put("enabled", dev.getEnabled());
					
					// Children are found in the database and stored as a Set, so duplicates are
					// dropped. The rebuilt JSON, now with DeviceType, enabled and childDevList, is
					// cached for the next load.
					List<AdmsDevice> childDevices = admsDevBiz.getChildDeviceBySn(dev.getSn());
					if(childDevices.size() > 0){
						Set<String> childDevList = Sets.newHashSet();
						for(AdmsDevice admsDevice : childDevices){
							childDevList.add(admsDevice.getSn());
						}
						pushDev.childDevList = childDevList;
						devOptJson.put("childDevList", childDevList);
					}
					redis.setJson(key, devOptJson);
				}
			}
		}catch(Exception e){
			// Errors are logged and yield null, as does a serial found neither in Redis nor in the
			// database.
			log.error("exception", e);
		}
		return pushDev;
	}
	
	/**
	 * 设备心跳检测线程
	 */
	public static void monitorDevConnState(){
		(new Thread("AdmsDeviceMonitorThread"){
			@SuppressWarnings("static-access")
			public void run() {
				Logger logger = Logger.getLogger(AdmsPushDevInfo.class);
				try{
					// The first pass starts after 180*1000 ms, that is 3 minutes.
					Thread.currentThread().sleep(180 * 1000);
					AdmsPushDevInfo pushDev = null;
					AdmsDevInfo dev = null;
					Set<String> devSnSet = null;
					while (true) {
						devSnSet = redis.smembers("ALL_ADMS_PUSHDEV_SN");
						for (String devSn : devSnSet) {
							pushDev = null;
							dev = totalDevInfoMap.get(devSn);
							// Unloaded serials are loaded on demand. A loaded device whose
							// commType is not 3, or one that fails to load, leaves pushDev null
							// and is dropped from the set below.
							if (dev == null) {
								pushDev = loadPushDev(devSn, false);
							} else if (dev.commType == 3) {
								pushDev = (AdmsPushDevInfo) dev;
							}

							if (pushDev != null) {
								// 检测是否超过连接心跳时间间隔
								if (pushDev.connect == 2) {
									pushDev.updateDevConnState(2);
								} else if (System.currentTimeMillis() - pushDev.heartbeat > pushDev.heartbeatDif) {
									// When the in-memory heartbeat is stale, top-level devices
									// re-read the Redis heartbeat, which may be newer, before
									// deciding between 0 and 1. Children get the current time, so
									// they never time out here and follow their parent's cascade
									// instead.
									if (!pushDev.devInfoJson.has("ParentSN")) {
										String temp = redis.get("ADMS_PUSHDEV_HEARTBEAT_" + devSn);
										pushDev.heartbeat = (temp != null) ? Long.valueOf(temp) : 0;
										if (System.currentTimeMillis() - pushDev.heartbeat > pushDev.heartbeatDif) {
											pushDev.updateDevConnState(0);
										} else {
											pushDev.updateDevConnState(1);
										}
									} else {
										pushDev.heartbeat = System.currentTimeMillis();
									}
								} else if (System.currentTimeMillis() - pushDev.heartbeat < 0){
									// 心跳时间晚于当前时间时重置为当前时间
									pushDev.heartbeat = System.currentTimeMillis();
									redis.set("ADMS_PUSHDEV_HEARTBEAT_" + devSn, pushDev.heartbeat + "");
								}
								continue;
							}
							redis.srem("ALL_ADMS_PUSHDEV_SN", devSn);
						}
						// Waits CHECK_PUSHDEV_STATE_INTERVAL between passes over the set.
						sleep(AdmsConstUtil.CHECK_PUSHDEV_STATE_INTERVAL);
					}
				}catch (Exception e) {
					logger.error("exception", e);
					// Any exception ends this thread after logging and starts a new one, which
					// again waits 3 minutes before its first pass.
					monitorDevConnState();
				}
			};
		}).start();
	}

	public void getChildState(){
		// Builds the CONTROL DEVICE line with fixed numeric arguments and a CRLF ending.
		// updateDevConnState sends it on non-disconnect changes so children report their own
		// state.
		String controlCmd = String.format("%s %d %d %d %d\r\n", "CONTROL DEVICE", 13, 0, 0, 0);
		sendDevCmd(controlCmd, true);
	}
}
