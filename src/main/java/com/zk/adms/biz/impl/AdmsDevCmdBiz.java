/*
 * Stores device commands as AdmsDevCmd rows, queues them in Redis for delivery and records the
 * results devices send back. addCmdList saves each command to get its id, then appends it to a
 * per-SN Redis list chosen by communication type (3 uses the PUSH_ keys, others PULL_) and by
 * immediacy, returning the ids comma-joined. Results arrive as cmdId:retValue strings on the
 * static cmdRetQueue, which the worker started by dealDevCmdResultThread writes into the rows;
 * getCmdResult polls those rows until they settle or the timeout passes. The other methods clear,
 * bulk-mark, resend or count pending commands by SN.
 */
package com.zk.adms.biz.impl;

import com.zk.adms.biz.IAdmsDevCmdBiz;
import com.zk.adms.dev.AdmsDevInfo;
import com.zk.adms.entity.AdmsDevCmd;
import com.zk.adms.entity.AdmsDevice;
import com.zk.adms.util.AdmsConstUtil;
import com.zk.common.dao.BaseDao;
import com.zk.common.dao.IBaseDao;
import com.zk.common.exception.ZKBusinessException;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.Redis;
import com.zk.common.util.Validator;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 *  <p>Name: com.zk.adms.biz.impl.AdmsDevCmdBiz </p>
 *  <p>Description: 设备命令业务类 </p>
 */
@Service
public class AdmsDevCmdBiz implements IAdmsDevCmdBiz {
    /**
     * Autowired, but addCmdList overwrites it with the baseDao bean from the application context
     * on every call.
     */
    @Autowired
    public IBaseDao baseDao;
    private Logger logger = Logger.getLogger(AdmsDevCmdBiz.class);
    private Redis redis = Redis.getInstance();

    /**
     * Static, so every instance and worker thread shares one queue; each entry must read
     * cmdId:retValue with both parts integers, or the worker throws on it.
     */
    public static ConcurrentLinkedQueue<String> cmdRetQueue = new ConcurrentLinkedQueue<String>();

    @Override
    public String delCmdAll() {
        try {
            baseDao.delete(AdmsDevCmd.class);
            return "SUCCESS";
        } catch (Exception e) {
            logger.error("exception", e);
        }
        return "FAILED";
    }

    @Override
    public List<AdmsDevCmd> getCmdAll() {
        List<AdmsDevCmd> cmdList = null;
        try {
            cmdList = baseDao.getAll(AdmsDevCmd.class);
        } catch (Exception e) {
            logger.error("exception", e);
        }
        return cmdList;
    }

    @Override
    public void delCmdBySn(String sn) {
        // Removes only this SN's unanswered commands: no return value, the -2 value, or
        // ADMSCMD_WAIT_CMD_RETVALUE; rows with any other value stay.
        baseDao.excuteHql("delete from AdmsDevCmd where (returnValue is null or returnValue=? or returnValue=?) and sn = ?", new Object[]{-2,AdmsConstUtil.ADMSCMD_WAIT_CMD_RETVALUE, sn});
    }

    private List<AdmsDevCmd> queryCmdByIds(String ids) throws Exception {
        List<AdmsDevCmd> cmdList = new ArrayList<AdmsDevCmd>();
        String hql = "select id, returnValue, sn, isImme from AdmsDevCmd where id in (%s)";
        StringBuilder idList = new StringBuilder();
        // Each id is parsed as an int and rewritten, so the IN list holds only numbers; " 3, 7"
        // becomes 3,7, and a non-numeric or empty id throws NumberFormatException.
        for (String id : ids.split(",")) {
            if (idList.length() > 0) {
                idList.append(",");
            }
            idList.append(Integer.parseInt(id.trim()));
        }
        List<Object> list = (List<Object>) baseDao.executeHQL(String.format(hql, idList.toString()));
        AdmsDevCmd cmd = null;
        for(Object row: list){
        	// Columns arrive in select order id, returnValue, sn, isImme; a null returnValue stays
        	// null so callers can tell an unanswered command.
        	Object[] obj=  (Object[])row;
        	if (obj != null){
        		Integer returnValue = null; 
        		if ( obj[1] != null) {
        			returnValue = Integer.parseInt(obj[1].toString());
        		}
        		cmd = new AdmsDevCmd(Integer.parseInt(obj[0].toString()), returnValue, obj[2].toString(), Boolean.parseBoolean(obj[3].toString()));
                cmdList.add(cmd);
        	}
        }
    	
    	
        return cmdList;
    }

    @Override
    public JSONObject getCmdResult(JSONObject queryInfo) {
        JSONObject devCmdJson = new JSONObject();
        JSONObject cmdRetInfo = null;
        List<AdmsDevCmd> devCmds = null;
        try {
            String cmdIds = queryInfo.getString("id");
            int timeout = queryInfo.getInt("timeout");

            // Polls every 2 seconds while i stays within timeout: timeout 5 gives queries at i =
            // 0, 2 and 4, with a 2 s sleep after each round that still has pending ids.
            for (int i = 0; i <= timeout; i += 2) {
                devCmds = queryCmdByIds(cmdIds);
                // cmdIds is rebuilt each round from the commands still pending, so settled ones
                // are not queried again but keep their last entry in devCmdJson.
                cmdIds = "";
                for (AdmsDevCmd cmd: devCmds) {
                    Integer ret = cmd.getReturnValue();
                    cmdRetInfo = new JSONObject();
                    cmdRetInfo.put("sn", cmd.getSn());
                    cmdRetInfo.put("result", ret == null ? "-2" : ret);

                    // On the final round (timeout 5, i = 4, since 6 > 5) a command still at the
                    // wait value is reported as -2.
                    if(i + 2 > timeout && ret != null && ret == AdmsConstUtil.ADMSCMD_WAIT_CMD_RETVALUE){
                    	cmdRetInfo.put("result", "-2");
                    }
                    
                    // Pending means no result yet, a non-immediate command with a negative result,
                    // or the wait value; immediate commands with another negative result are
                    // final.
                    if (ret == null || (!cmd.getIsImme() && ret < 0) || ret == AdmsConstUtil.ADMSCMD_WAIT_CMD_RETVALUE) {
                        cmdIds += cmd.getId() + ",";
                    }
                    devCmdJson.put(cmd.getId().toString(), cmdRetInfo);
                }
                if("".equals(cmdIds)){
                    return devCmdJson;
                }
                // Drops the trailing comma, so 12,15, becomes 12,15.
                cmdIds = cmdIds.substring(0, cmdIds.length() - 1);
                Thread.sleep(2000);
            }
        } catch (Exception e) {
            // On failure the results gathered so far are still returned.
            logger.error("exception", e);
        }
        return devCmdJson;
    }

    @Override
    public String addCmdList(JSONObject jsonObject) {
        int cmdId = 0;
        String content = "";
        AdmsDevCmd devcmd = null;
        StringBuffer cmdIdBuff = new StringBuffer();
        this.baseDao = (BaseDao) ApplicationContextUtil.getContext().getBean("baseDao");
        try {
            String devSn = jsonObject.getString("sn");
            // A request carrying a sync key stores and queues nothing and returns an empty id
            // string, but still refreshes the device state below.
            if (!jsonObject.has("sync")) {
                String appName = jsonObject.getString("module");
                boolean isImme = jsonObject.getBoolean("cmdType");
                Short commType = Short.parseShort(jsonObject.getString("commType"));
                JSONArray cmdJsonArray = jsonObject.getJSONArray("cmd");
                int cmdCountInc = cmdJsonArray.length();
                // timeout is the expiry passed to redis.expire for immediate commands; absent or
                // null means DEV_CMD_TIMEOUT.
                int timeout = jsonObject.isNull("timeout") ? AdmsConstUtil.DEV_CMD_TIMEOUT : jsonObject.getInt("timeout");
                for (int i = 0; i < cmdCountInc; i++) {
                    devcmd = new AdmsDevCmd();
                    devcmd.setAppName(appName);
                    devcmd.setSn(devSn);
                    devcmd.setCommType(commType);
                    devcmd.setIsImme(isImme);
                    content = cmdJsonArray.getString(i);

                    // For comm type 3 control commands are rewritten by cmdHex before saving, so
                    // the stored row and the queued text match.
                    if( 3 == commType && content.indexOf("CONTROL DEVICE")>=0){
                        content = cmdHex(content);
                    }
                    devcmd.setContent(content);
                    devcmd.setCommitTime(new Timestamp(new Date().getTime()));

                    // The row is saved first because its generated id is part of every Redis entry
                    // below.
                    cmdId = baseDao.save(devcmd);
                    if(i == 0){
                        cmdIdBuff.append(cmdId);
                    }else{
                        cmdIdBuff.append("," + cmdId);
                    }

                    if ( 3 == commType) {
                        // Example: id 15 with content X queues C:15:X followed by CRLF.
                        String cmd = "C:" + cmdId+":" + content + "\r\n";
                        if (isImme) {
                            // Immediate commands keep their text under the id key with an expiry
                            // and put only the id on the SN's list; common commands put the full
                            // text on the list with no expiry.
                            redis.set(cmdId + "", cmd);
                            redis.expire(cmdId + "", timeout);
                            redis.rpush("PUSH_IMME_CMD_" + devSn, cmdId + "");
                        } else {
                            redis.rpush("PUSH_COMMON_CMD_" + devSn, cmd);
                        }
                    } else {
                        if (isImme) {
                            redis.set(cmdId + "", content);
                            redis.expire(cmdId + "", timeout);
                            redis.rpush("PULL_IMME_CMD_" + devSn, cmdId + "");
                            AdmsDevInfo dev = AdmsDevInfo.totalDevInfoMap.get(devSn);
                            if(dev != null){
                                dev.addDevSnToImmeDevSnQueue();
                            }
                        } else {
                            // Common pull entries carry id:content, e.g. 15:X, without the C:
                            // prefix and line end used for push.
                            String cmdContent = cmdId + ":" + content;
                            redis.rpush("PULL_COMMON_CMD_" + devSn, cmdContent);
                        }
                    }
                }
            }

            // 更新设备操作状态
            AdmsDevInfo dev = AdmsDevInfo.totalDevInfoMap.get(devSn);
            // Devices absent from totalDevInfoMap get their rows and queue entries but no state
            // update.
            if (dev != null) {
                dev.updateDevOperateState(null, null);
                dev.updateHaveCmd(true);
            }

        } catch (Exception e) {
            // Rows saved before the failure stay in the database; the caller gets a
            // ZKBusinessException.
            logger.error("cmd save failed", e);
            throw new ZKBusinessException(e);
        }

        return cmdIdBuff.toString();
    }

    /**
     * hex编码
     * @param content
     * @return
     */
    public String cmdHex(String content) {

        // Every CRLF-separated line must contain CONTROL DEVICE followed by four decimal integers,
        // or indexing throws.
        String[] cmds = content.split("\r\n");
        String cmdContent = "";

        for(String cmd:cmds){
            String[] cmdParamArray = cmd.split("CONTROL DEVICE ")[1].split(" ");

            // Each number becomes lowercase hex, zero-padded only when one digit long: CONTROL
            // DEVICE 1 2 10 255 becomes CONTROL DEVICE 01020aff; values above 255 give longer
            // fields.
            String operationIdHex = Integer.toHexString(Integer.parseInt(cmdParamArray[0]));
            String param1Hex = Integer.toHexString(Integer.parseInt(cmdParamArray[1]));
            String param2Hex = Integer.toHexString(Integer.parseInt(cmdParamArray[2]));
            String param3Hex = Integer.toHexString(Integer.parseInt(cmdParamArray[3]));

            String operationId = operationIdHex.length() == 1 ? "0" + operationIdHex : operationIdHex;
            String param1 = param1Hex.length() == 1 ? "0" + param1Hex : param1Hex;
            String param2 = param2Hex.length() == 1 ? "0" + param2Hex : param2Hex;
            String param3 = param3Hex.length() == 1 ? "0" + param3Hex : param3Hex;

            cmdContent += "CONTROL DEVICE " + operationId + param1 + param2 + param3 + "\r\n";
        }
        return cmdContent;
    }

    /**
     * 校准同步设备时间
     * @throws Exception
     */
    public void syncTimeFromDev() throws Exception {
        // Sends a time command only to devices whose Redis state DEV_RTMONITOR_STATE_<sn> exists
        // and whose connect field is neither 0 nor 2; a state without connect throws out of the
        // method.
        Map<String, AdmsDevInfo> totalDevInfoMap = AdmsDevInfo.totalDevInfoMap;
        Set<String> snKey = totalDevInfoMap.keySet();
        Iterator<String> it = snKey.iterator();
        String sn;
        while (it.hasNext()){
            sn = it.next();
            JSONObject retJson = redis.getJson("DEV_RTMONITOR_STATE_"+sn);
            if (Validator.isNull(retJson) || retJson.getInt("connect")==0 || retJson.getInt("connect")==2) {
                continue;
            }
            AdmsDevInfo devInfo = totalDevInfoMap.get(sn);
            devInfo.sendDevTimeCmd();
        }
    }

    /**
     * 处理设备返回的命令
     */
    @Override
    public void dealDevCmdResultThread() {
        // Each call starts one more thread that loops forever; all such threads drain the same
        // static cmdRetQueue.
        Thread dealCmdRet = new Thread("Handle Cmd Return Thread") {
            @Override
            public void run() {
                AdmsDevCmd devCmd = null;
                int cmdId=0, retValue=0;
                // Local to this thread: remembers the last negative result of non-immediate
                // commands so an identical repeat is dropped without a database read.
                Map<Integer, Integer> badCmdRet = new HashMap<Integer, Integer>();
                while(true){
                    try {
                        String cmdRet;
                        while( (cmdRet = cmdRetQueue.poll()) != null) {
                            // 得到执行结果
                            cmdId = Integer.parseInt(cmdRet.split(":")[0]); // cmdId:retValue
                            retValue = Integer.parseInt(cmdRet.split(":")[1]);

                            // Example: 15:-1 twice writes the row once; a later 15:0 is written
                            // and clears the entry.
                            if (badCmdRet.containsKey(cmdId) && badCmdRet.get(cmdId) == retValue) {
                                continue;
                            }

                            devCmd = (AdmsDevCmd) baseDao.get(AdmsDevCmd.class, cmdId);

                            if (devCmd != null) {
                                if (retValue < 0 && !devCmd.getIsImme()) {
                                    // 存储错误命令
                                    badCmdRet.put(cmdId, retValue);
                                } else if (retValue >= 0 && badCmdRet.containsKey(cmdId)) {
                                    // 移出badCmdRet
                                    badCmdRet.remove(cmdId);
                                }

                                devCmd.setReturnTime(new Timestamp(new Date().getTime()));
                                devCmd.setReturnValue(retValue);
                                baseDao.merge(devCmd);
                            }
                            // The cache is emptied once it passes 10000 entries, after which
                            // repeats are written again until cached anew.
                            if(badCmdRet.size() > 10000){ // 清空缓存的错误命令
                                badCmdRet.clear();
                            }
                        }
                        // The sleep follows a fully drained queue; an exception skips it and
                        // polling resumes at once.
                        Thread.sleep(3000);
                    } catch (Exception e) {
                        logger.error("Exception deal cmdRet error", e);
                    }
                }
            }
        };

        dealCmdRet.start();
    }

    /**
     *  手动确认命令未执行
     *
     */
    @Override
    public void dealClearDevCmdResult(String sns, String cmdCode, boolean isImme) throws Exception{
        // sns is comma-separated; cmdCode must parse as an int and becomes the stored return
        // value, with the current time.
        String[] snArray = sns.split(",");
        for(String sn:snArray){
            if(!isImme){
                // Non-immediate: only unanswered rows of this SN whose isImme is false are marked.
                baseDao.excuteHql("update AdmsDevCmd set returnValue= ?,returnTime=? where returnValue is null and sn=? and isImme=?",
                        new Object[]{Integer.parseInt(cmdCode), new Date(), sn,isImme});
            }else{
                // Immediate: unanswered rows and rows at the wait value are marked for this SN
                // whatever their isImme flag.
                baseDao.excuteHql("update AdmsDevCmd set returnValue= ?,returnTime=? where (returnValue is null or returnValue=?) and sn=?",
                        new Object[]{Integer.parseInt(cmdCode), new Date(), AdmsConstUtil.ADMSCMD_WAIT_CMD_RETVALUE, sn});
            }
        }
    }

    /**
     * 再次发送执行失败的指令
     */
    @Override
    public void reSendFailCmd(String moduleType, String sn) {
        try {
            // Failed or unanswered commands of this module and SN, in id order so they go out in
            // their first order.
            List<AdmsDevCmd> cmds = baseDao.find(String.format(
                    "from AdmsDevCmd where appName='%s' and (returnValue<0 or returnValue is null) and sn='%s' order by id asc", escapeHql(moduleType), escapeHql(sn)));
            for (AdmsDevCmd admsDevCmd : cmds) {
                // Every resent command uses the push layout C:id:content plus CRLF; immediate ones
                // get DEV_CMD_TIMEOUT as expiry.
                String cmd = "C:" + admsDevCmd.getId() + ":" + admsDevCmd.getContent() + "\r\n";
                if (admsDevCmd.getIsImme()) {
                    redis.set(admsDevCmd.getId() + "", cmd);
                    redis.expire(admsDevCmd.getId() + "", AdmsConstUtil.DEV_CMD_TIMEOUT);
                    redis.rpush("PUSH_IMME_CMD_" + admsDevCmd.getSn(), admsDevCmd.getId() + "");
                } else {
                    redis.rpush("PUSH_COMMON_CMD_" + admsDevCmd.getSn(), cmd);
                }
            }
        } catch (Exception e) {
            // Failures are not logged here; they are wrapped and rethrown.
            throw new ZKBusinessException(e);
        }
    }
    
    /**
    *  命令是否已返回
    *
    */
    @Override
    public int cmdIsReturn(String sn, String cmdContent, String appName)  throws Exception{
        // -1 when no device has this SN; otherwise 1 if any command of this SN and app whose
        // content starts with cmdContent has no return value, else 0.
        AdmsDevice device = (AdmsDevice) baseDao.get(AdmsDevice.class, "sn", sn);
        if(null != device){
        	List<?> list = baseDao.find("from AdmsDevCmd where sn='" + escapeHql(sn) + "' and appName='" + escapeHql(appName) + "' and content like '" + escapeHql(cmdContent) + "%' and returnValue IS NULL");
            return list.size() == 0 ? 0 : 1;
        }
      
      return -1;
  }

    // 转义HQL字符串字面量中的单引号
    private static String escapeHql(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
