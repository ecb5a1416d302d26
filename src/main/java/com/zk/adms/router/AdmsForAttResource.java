/*
 * Exposes POST endpoints under /operate that turn requests about attendance devices into queued
 * device commands and status replies. Most endpoints read an "sns" array of serial numbers from
 * the JSON body and quote it with array2HQLStr. They load the matching AdmsDevice rows through
 * getDeviceFunOnBySn, then wrap one payload object per device in a CmdPacket built by createCmds
 * with a CmdCreator flag. Each packet is serialized by GsonUtil, reparsed as a JSONObject and
 * handed to AdmsResource.setCmdList. Some endpoints also change entries of the shared in-memory
 * AdmsDevInfo.totalDevInfoMap, or read and delete Redis keys, and attVerify blocks while polling
 * Redis for replies. The three collaborators are set through setters before requests arrive, and
 * endpoints log exceptions from their work and return an error result instead of throwing.
 */
package com.zk.adms.router;

import com.zk.adms.biz.IAdmsDevCmdBiz;
import com.zk.adms.cmd.CmdCreator;
import com.zk.adms.cmd.CmdDevice;
import com.zk.adms.cmd.CmdPacket;
import com.zk.adms.cmd.ResultMessage;
import com.zk.adms.cmd.att.Account;
import com.zk.adms.cmd.att.AttLog;
import com.zk.adms.cmd.att.AttPhoto;
import com.zk.adms.cmd.att.CmdOperateAct;
import com.zk.adms.cmd.att.SmsMessage;
import com.zk.adms.cmd.att.SumAttLog;
import com.zk.adms.cmd.att.UserInfo;
import com.zk.adms.dev.AdmsDevInfo;
import com.zk.adms.dev.AdmsPushDevInfo;
import com.zk.adms.entity.AdmsDevice;
import com.zk.adms.util.AdmsConstUtil;
import com.zk.common.biz.IBaseBiz;
import com.zk.common.util.GsonUtil;
import com.zk.common.util.Redis;
import com.zk.common.util.Validator;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Spring registers this bean and JAX-RS maps it to /operate. Its fields are not final because the
 * setters at the end of the class fill them after construction.
 */
@Component
@Path("/operate")
public class AdmsForAttResource {
    /**
     * Each catch block below logs the exception here with its stack trace, while the caller only
     * gets a fixed error text.
     */
    private Logger logger = Logger.getLogger(getClass());

    /**
     * Receives every packet built here and the device and Redis deletion calls. It is null until
     * setAdmsResource runs, and any endpoint that uses it before then fails into its catch block.
     */
    private AdmsResource admsResource;

    /**
     * Reads a single "SN" string, not the "sns" array the other endpoints use, and has no null
     * check on the body. A missing SN makes getString throw, and the request then ends in the
     * catch block with nothing queued.
     */
    @POST
    @Path("/setAttOptions")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String setAttOptions(JSONObject cmdJson) throws org.codehaus.jettison.json.JSONException {
        try {
            // Quotes the serial by hand in the same way array2HQLStr does, so it can go into the
            // IN list. For example, SN ABC'1 becomes 'ABC''1'.
            List<CmdDevice> listCmdDevice = this.getDeviceFunOnBySn("'" + cmdJson.getString("SN").replace("'", "''") + "'");
            List<CmdOperateAct> listCmdOperateAct = null;
            CmdOperateAct cmdOperateAct = null;
            CmdPacket<CmdOperateAct> cmdPacket = null;
            for (CmdDevice cmdDevice : listCmdDevice) {
                // The payload is an empty-string CmdOperateAct. The isCheck flag passed next picks
                // the command, and the payload carries nothing of its own.
                cmdOperateAct = new CmdOperateAct("");
                listCmdOperateAct = new ArrayList<CmdOperateAct>();
                listCmdOperateAct.add(cmdOperateAct);

                cmdPacket = new CmdPacket<CmdOperateAct>();
                /**
                 * ADMSFORATTDEV-<PmSn> SET_OPTIONS 期望设备重新传输数据
                 */
                cmdPacket = cmdPacket.createCmds(cmdDevice, listCmdOperateAct, CmdCreator.isCheck);
                // The map entry is changed in place, so other code that reads totalDevInfoMap sees
                // the new options. If the serial has a database row but no map entry, tempDev is
                // null, and the put below throws into the catch block. Packets queued for earlier
                // devices in the loop stay queued.
                AdmsDevInfo tempDev = AdmsDevInfo.totalDevInfoMap.get(cmdDevice.getDevSn());

                // Only the option keys present in the request are copied, and each is stored as a
                // string because getString is used. Absent keys keep their previous values in
                // devInfoJson.
                if (cmdJson.has("TimeZone")) {
                    tempDev.devInfoJson.put("TimeZone", cmdJson.getString("TimeZone"));
                }
                if (cmdJson.has("TransFlag")) {
                    tempDev.devInfoJson.put("TransFlag", cmdJson
                            .getString("TransFlag"));
                }
                if (cmdJson.has("TransInterval")) {
                    tempDev.devInfoJson.put("TransInterval", cmdJson
                            .getString("TransInterval"));
                }
                if (cmdJson.has("TransTimes")) {
                    tempDev.devInfoJson.put("TransTimes", cmdJson
                            .getString("TransTimes"));
                }
                if (cmdJson.has("Realtime")) {
                    tempDev.devInfoJson.put("Realtime", cmdJson
                            .getString("Realtime"));
                }
                // All four stamps are overwritten with "9999" for every matched device, whether or
                // not any option key was sent.
                tempDev.devInfoJson.put("ATTLOGStamp", "9999");
                tempDev.devInfoJson.put("OPERLOGStamp", "9999");
                tempDev.devInfoJson.put("BIODATAStamp", "9999");
                tempDev.devInfoJson.put("ATTPHOTOStamp", "9999");

                // The packet is converted through Gson into a JSONObject because setCmdList takes
                // a JSONObject. It is queued only after devInfoJson has been updated for this
                // device.
                admsResource.setCmdList(new JSONObject(GsonUtil.toJson(cmdPacket)));
            }
        } catch (Exception e) {
            // Any failure, including a missing SN or a missing map entry, ends here with a -1
            // result. Packets already sent for earlier devices are not withdrawn.
            logger.error("set att options error", e);
            return GsonUtil.toJson(new ResultMessage(-1, "error"));
        }
        // Success is reported even when no database row matched the serial, because the loop then
        // runs zero times.
        return GsonUtil.toJson(new ResultMessage());
    }

    /**
     * Reports a status for each requested serial that has an entry in totalDevInfoMap. Serials
     * without an entry are left out of "data" and are not reported as errors.
     */
    @SuppressWarnings("unchecked")
    @POST
    @Path("/getAttDeviceInfo")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String getAttDeviceInfo(JSONObject cmdJson)
            throws org.codehaus.jettison.json.JSONException {
        // The reply has the shape {"retValue":0,"data":[...]} on success, and
        // {"retValue":-1,"msg":...} on failure.
        JSONObject json = new JSONObject();

        try {
            JSONArray devicesArray = new JSONArray();
            // A null body gives retValue 0 with an empty data array.
            if (Validator.isNotNull(cmdJson)) {
                JSONArray sns = cmdJson.getJSONArray("sns");
                AdmsPushDevInfo tempDev = null;
                String sn = "";
                JSONObject devJson = null;
                String devStateKey;

                String operatStatus = "";
                for (int i = 0; i < sns.length(); i++) {
                    sn = sns.getString(i);
                    // The cast assumes every map entry is an AdmsPushDevInfo. Any other subtype
                    // throws ClassCastException and fails the whole request, so partial results
                    // are dropped.
                    tempDev = (AdmsPushDevInfo) AdmsDevInfo.totalDevInfoMap.get(sn);
                    if (null != tempDev) {
                        devJson = new JSONObject();
                        devJson.put("sn", sn);

                        // Redis may hold JSON under DEV_OPERATE_STATE_<sn>. When that key is
                        // absent, cmdCount is simply left out of this device's entry.
                        devStateKey = "DEV_OPERATE_STATE_" + sn;
                        operatStatus = Redis.getInstance().get(devStateKey);

                        if (Validator.isNotNull(operatStatus)) {
                            JSONObject opJson = new JSONObject(operatStatus);
                            devJson.put("cmdCount", opJson.getInt("cmdCount"));
                        }
                        // 1:在线,0:离线,2:未配置
                        if (tempDev.enabled) {
                            // Heartbeat age is compared in milliseconds. For example, with
                            // heartbeatDif 30000, a heartbeat 10000 ms old gives 1, while one
                            // 40000 ms old gives 0.
                            devJson.put("status", (System.currentTimeMillis()
                                    - tempDev.heartbeat > tempDev.heartbeatDif) ? 0 : 1);
                        } else {
                            // A device that is not enabled always reports 2, whatever its
                            // heartbeat is.
                            devJson.put("status", 2);
                        }
                        devicesArray.put(devJson);
                    }
                }
            }

            json.put("retValue", 0);
            json.put("data", devicesArray);
        } catch (Exception e) {
            logger.error(".....the serer is busy exception...", e);
            json.put("retValue", -1);
            json.put("msg", "System Exception");
        }
        return json.toString();
    }

    /**
     * Passes each serial with the type "att" straight to admsDevCmdBiz.reSendFailCmd, with no
     * lookup in the database or the device map. If one serial throws, later serials are skipped,
     * but earlier ones have already been resent.
     */
    @SuppressWarnings("unchecked")
    @POST
    @Path("/reSendFailCmd")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String reSendFailCmd(JSONObject jsonData)
            throws org.codehaus.jettison.json.JSONException {
        // retValue is set to 0 only after the loop finishes, so a partial run reports -1.
        ResultMessage message = new ResultMessage();
        try {
            if (Validator.isNotNull(jsonData)) {
                JSONArray sns = jsonData.getJSONArray("sns");
                String sn = null;
                for (int i = 0; i < sns.length(); i++) {
                    sn = sns.getString(i);
                    admsDevCmdBiz.reSendFailCmd("att", sn);
                }
            }
            message.setRetValue(0);
        } catch (Exception e) {
            logger.error(".....the serer is busy exception...", e);
            message.setRetValue(-1);
            message.setMsg("the serer is busy exception");
        }
        return GsonUtil.toJson(message);
    }

    /**
     * 清除设备开门照片
     *
     * @param cmdJson
     * @return
     * @throws org.codehaus.jettison.json.JSONException
     */
    @SuppressWarnings("unchecked")
    @POST
    @Path("/clearPhoto")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String clearPhoto(JSONObject cmdJson) throws org.codehaus.jettison.json.JSONException {
        // When the body is null, neither setRetValue nor setFailMsg runs here, so the reply
        // carries whatever values ResultMessage holds by default.
        ResultMessage message = new ResultMessage();
        try {
            if (Validator.isNotNull(cmdJson)) {
                JSONArray sns = cmdJson.getJSONArray("sns");
                // array2HQLStr turns the serials into a quoted, comma-separated list that is safe
                // for the IN clause built in getDeviceFunOnBySn.
                String devSn = this.array2HQLStr(sns);
                List<CmdDevice> listCmdDevice = this.getDeviceFunOnBySn(devSn);
                // Unlike the other clear and query endpoints, this one checks the device list and
                // answers with a failure message when the check does not pass.
                if (Validator.isNotNull(listCmdDevice)) {
                    List<CmdOperateAct> listCmdOperateAct = null;
                    CmdOperateAct cmOperateAct = null;
                    CmdPacket<CmdOperateAct> cmdPacket = null;
                    for (CmdDevice cmdDevice : listCmdDevice) {
                        // Combining the PHOTO target with the isClear flag below selects the
                        // clear-photo command. clearAttLog uses the same flag with the LOG target.
                        cmOperateAct = new CmdOperateAct(CmdCreator.PHOTO);
                        listCmdOperateAct = new ArrayList<CmdOperateAct>();
                        listCmdOperateAct.add(cmOperateAct);
                        cmdPacket = new CmdPacket<CmdOperateAct>();
                        /**
                         * ADMSFORATTDEV-<PmSn> DATA CLEAR PHOTO 清除保存的开门照片
                         */
                        cmdPacket = cmdPacket.createCmds(cmdDevice, listCmdOperateAct,
                                CmdCreator.isClear);
                        admsResource.setCmdList(new JSONObject(GsonUtil.toJson(cmdPacket)));
                    }
                    // Set only after every matched device has had its packet queued.
                    message.setRetValue(0);
                } else {
                    message.setFailMsg("设备序列号为空");
                }
            }
        } catch (Exception e) {
            logger.error(".....the serer is busy exception...", e);
            message.setRetValue(-1);
            message.setMsg("System Exception");
        }
        return GsonUtil.toJson(message);
    }

    /**
     * 清除考勤记录
     *
     * @param cmdJson
     * @return
     * @throws org.codehaus.jettison.json.JSONException
     */
    @SuppressWarnings("unchecked")
    @POST
    @Path("/clearAttLog")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String clearAttLog(JSONObject cmdJson) throws org.codehaus.jettison.json.JSONException {
        // Follows the same flow as clearPhoto but does not check the device list. Serials with no
        // matching row give retValue 0 and queue nothing.
        ResultMessage message = new ResultMessage();
        try {
            if (Validator.isNotNull(cmdJson)) {
                JSONArray sns = cmdJson.getJSONArray("sns");
                String devSn = this.array2HQLStr(sns);
                List<CmdDevice> listCmdDevice = this.getDeviceFunOnBySn(devSn);
                List<CmdOperateAct> listCmdOperateAct = null;
                CmdOperateAct cmOperateAct = null;
                CmdPacket<CmdOperateAct> cmdPacket = null;
                for (CmdDevice cmdDevice : listCmdDevice) {
                    // The LOG target together with isClear builds the clear-attendance-log command
                    // for each device.
                    cmOperateAct = new CmdOperateAct(CmdCreator.LOG);
                    listCmdOperateAct = new ArrayList<CmdOperateAct>();
                    listCmdOperateAct.add(cmOperateAct);
                    cmdPacket = new CmdPacket<CmdOperateAct>();
                    /**
                     * ADMSFORATTDEV-<PmSn> DATA CLEAR LOG 清除保存的考勤记录
                     */
                    cmdPacket = cmdPacket.createCmds(cmdDevice, listCmdOperateAct,
                            CmdCreator.isClear);
                    admsResource.setCmdList(new JSONObject(GsonUtil.toJson(cmdPacket)));
                }
            }
            message.setRetValue(0);
        } catch (Exception e) {
            logger.error(".....the serer is busy exception...", e);
            message.setRetValue(-1);
            message.setMsg("the serer is busy exception");
        }
        return GsonUtil.toJson(message);
    }

    /**
     * 下发短消息
     *
     * @param cmdJson
     * @return
     * @throws org.codehaus.jettison.json.JSONException
     */
    @SuppressWarnings("unchecked")
    @POST
    @Path("/addSMS")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String addSMS(JSONObject cmdJson) throws org.codehaus.jettison.json.JSONException {
        // The whole request body, including "sns", is deserialized into SmsMessage. The message
        // fields therefore sit at the top level of the request, next to the serial list.
        ResultMessage message = new ResultMessage();
        try {
            if (Validator.isNotNull(cmdJson)) {
                JSONArray sns = cmdJson.getJSONArray("sns");
                String devSn = this.array2HQLStr(sns);
                List<CmdDevice> listCmdDevice = this.getDeviceFunOnBySn(devSn);
                List<SmsMessage> smsMessages = null;
                SmsMessage smsMessage = null;
                CmdPacket<SmsMessage> cmdPacket = null;
                for (CmdDevice cmdDevice : listCmdDevice) {
                    // The body is deserialized again for each device, so every packet gets its own
                    // SmsMessage instance.
                    smsMessage = GsonUtil.fromJson(cmdJson.toString(), SmsMessage.class);
                    smsMessages = new ArrayList<SmsMessage>();
                    smsMessages.add(smsMessage);
                    cmdPacket = new CmdPacket<SmsMessage>();
                    /**
                     * ADMSFORATTDEV-<PmSn> DATA|APPEND SMS PIN=<PINId> TAG=<1-255> MSG=
                     * <SMSMessage> <StartTime=1361254778> <ValidMinute=1440> 下发短消息
                     */
                    cmdPacket = cmdPacket.createCmds(cmdDevice, smsMessages, CmdCreator.isAdd);
                    admsResource.setCmdList(new JSONObject(GsonUtil.toJson(cmdPacket)));
                }
            }
            message.setRetValue(0);
        } catch (Exception e) {
            logger.error(".....the serer is busy exception...", e);
            message.setRetValue(-1);
            message.setMsg("the serer is busy exception");
        }
        return GsonUtil.toJson(message);
    }

    /**
     * 考勤校验 <LogSum>, the ATTLOG whole quantity of counts and storage in <pm>,
     * unit is item, keywords: count cmd:ATTLOGSTAMP=None
     *
     * @param cmdJson
     * @return
     * @throws org.codehaus.jettison.json.JSONException
     */
    @SuppressWarnings("unchecked")
    @POST
    @Path("/attVerify")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String attVerify(JSONObject cmdJson) throws org.codehaus.jettison.json.JSONException {
        // Queues a verify command to each matched device, then polls Redis for the count each
        // device writes back under ATT_LOG_VERIFY_SUM plus its serial. The request thread blocks
        // for up to about 30 seconds while it waits.
        JSONObject retJson = new JSONObject();
        try {
            JSONArray rsArray = new JSONArray();
            if (Validator.isNotNull(cmdJson)) {
                JSONArray sns = cmdJson.getJSONArray("sns");
                String devSn = this.array2HQLStr(sns);
                List<CmdDevice> listCmdDevice = this.getDeviceFunOnBySn(devSn);

                for (CmdDevice cmdDevice : listCmdDevice) {
                    /**
                     * true:校验; false:push
                     */
                    cmdDevice.setCmdType(true);
                    // As in addSMS, any time range for the verify is taken from top-level fields
                    // of the same request body that holds "sns".
                    SumAttLog sumAttLog = GsonUtil.fromJson(cmdJson.toString(),SumAttLog.class);
                    List<SumAttLog> attLogs = new ArrayList<SumAttLog>();
                    attLogs.add(sumAttLog);
                    CmdPacket<SumAttLog> cmdPacket = new CmdPacket<SumAttLog>();
                    /**
                     * ADMSFORATTDEV-<PmSn> CHECK OPERLOG [StartTime=<StartTime>] [EndTime=
                     * <EndTime>] 考勤校验 [StartTime-区间起始时间] <EndTime-区间终止时间>
                     */
                    cmdPacket = cmdPacket.createCmds(cmdDevice, attLogs,
                            CmdCreator.isVerify);
                    admsResource.setCmdList(new JSONObject(GsonUtil.toJson(cmdPacket)));
                }
                // The timer starts only after all verify commands have been queued, so the time
                // spent queuing is not counted in the 30-second wait.
                long beginTime = System.currentTimeMillis();
                String sn = "";
                String attLogCount = "";

                // 最多等待 30 秒，收集各设备回传的考勤记录总数
                while (System.currentTimeMillis() - beginTime <= (30 * 1000) && !Validator.isNull(listCmdDevice)) {
                    for (int i = 0; i < listCmdDevice.size(); i++) {
                        sn = listCmdDevice.get(i).getDevSn();
                        attLogCount = Redis.getInstance().get(
                                AdmsConstUtil.ATT_LOG_VERIFY_SUM + sn);
                        if (Validator.isNotNull(attLogCount)) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("sn", listCmdDevice.get(i).getDevSn());
                            jsonObject.put("AttlogSum", attLogCount);
                            rsArray.put(jsonObject);
                            // Removing at i and then decrementing keeps the scan aligned. With
                            // [A,B], removing A shifts B to index 0, and i-- followed by i++
                            // checks index 0 again. The Redis key is deleted so that a later
                            // verify cannot read this count.
                            listCmdDevice.remove(i--);
                            Redis.getInstance().del(AdmsConstUtil.ATT_LOG_VERIFY_SUM + sn);
                        }
                    }
                    // The sleep runs even when the pass has just removed the last device, which
                    // adds one more second before the loop condition ends the wait.
                    Thread.sleep(1000);
                }
                // Devices that never answered in time still get an entry, with AttlogSum read from
                // Redis one last time. A count that arrived during the final sleep is picked up
                // here, and those keys are not deleted.
                if (Validator.isNotNull(listCmdDevice)) {
                    for (CmdDevice cmdDevice : listCmdDevice) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("sn", cmdDevice.getDevSn());
                        jsonObject.put("AttlogSum", Redis.getInstance().get(AdmsConstUtil.ATT_LOG_VERIFY_SUM + cmdDevice.getDevSn()));
                        rsArray.put(jsonObject);
                    }
                }
            }
            retJson.put("retValue", 0);
            retJson.put("data", rsArray);
        } catch (Exception e) {
            logger.error(".....the serer is busy exception...", e);
            retJson.put("retValue", -1);
            // On failure, any counts already collected are dropped and an empty data array is
            // returned.
            retJson.put("data", new JSONArray());
        }
        return retJson.toString();
    }

    /**
     * 重启设备
     *
     * @param cmdJson
     * @return
     * @throws org.codehaus.jettison.json.JSONException
     */
    @SuppressWarnings("unchecked")
    @POST
    @Path("/reboot")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String reboot(JSONObject cmdJson) throws org.codehaus.jettison.json.JSONException {
        // Builds an empty-string CmdOperateAct with the isReboot flag for each matched device. The
        // request body is used only for its serial list.
        ResultMessage message = new ResultMessage();
        try {
            if (Validator.isNotNull(cmdJson)) {
                JSONArray sns = cmdJson.getJSONArray("sns");
                String devSn = this.array2HQLStr(sns);
                List<CmdDevice> listCmdDevice = this.getDeviceFunOnBySn(devSn);
                List<CmdOperateAct> listCmdOperateAct = null;
                CmdOperateAct cmOperateAct = null;
                CmdPacket<CmdOperateAct> cmdPacket = null;
                for (CmdDevice cmdDevice : listCmdDevice) {
                    // The payload string is empty because the reboot flag alone picks the command.
                    cmOperateAct = new CmdOperateAct("");
                    listCmdOperateAct = new ArrayList<CmdOperateAct>();
                    listCmdOperateAct.add(cmOperateAct);
                    cmdPacket = new CmdPacket<CmdOperateAct>();
                    /**
                     * ADMSFORATTDEV-<PmSn> CONTROL DEVICE 4 OUTPUT 0 重启设备
                     */
                    cmdPacket = cmdPacket.createCmds(cmdDevice, listCmdOperateAct, CmdCreator.isReboot);
                    admsResource.setCmdList(new JSONObject(GsonUtil.toJson(cmdPacket)));
                }
            }
            message.setRetValue(0);
        } catch (Exception e) {
            logger.error(".....the serer is busy exception...", e);
            message.setRetValue(-1);
            message.setMsg("the serer is busy exception");
        }
        return GsonUtil.toJson(message);
    }

    /**
     * 获取下位机的配置信息
     *
     * @param cmdJson
     * @return
     * @throws org.codehaus.jettison.json.JSONException
     */
    @SuppressWarnings("unchecked")
    @POST
    @Path("/getOption")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String getOption(JSONObject cmdJson) throws org.codehaus.jettison.json.JSONException {
        // Same flow as reboot, but with the isInfo flag, so each matched device is asked for its
        // configuration. No reply is awaited here.
        ResultMessage message = new ResultMessage();
        try {
            if (Validator.isNotNull(cmdJson)) {
                JSONArray sns = cmdJson.getJSONArray("sns");
                String devSn = this.array2HQLStr(sns);
                List<CmdDevice> listCmdDevice = this.getDeviceFunOnBySn(devSn);
                List<CmdOperateAct> listCmdOperateAct = null;
                CmdOperateAct cmOperateAct = null;
                CmdPacket<CmdOperateAct> cmdPacket = null;
                for (CmdDevice cmdDevice : listCmdDevice) {
                    cmOperateAct = new CmdOperateAct("");
                    listCmdOperateAct = new ArrayList<CmdOperateAct>();
                    listCmdOperateAct.add(cmOperateAct);
                    cmdPacket = new CmdPacket<CmdOperateAct>();
                    /**
                     * ADMSFORATTDEV-<PmSn> CHECK INFO 取得下位机的配置信息
                     */
                    cmdPacket = cmdPacket.createCmds(cmdDevice, listCmdOperateAct, CmdCreator.isInfo);
                    admsResource.setCmdList(new JSONObject(GsonUtil.toJson(cmdPacket)));
                }
            }
            message.setRetValue(0);
        } catch (Exception e) {
            logger.error(".....the serer is busy exception...", e);
            message.setRetValue(-1);
            message.setMsg("the serer is busy exception");
        }
        return GsonUtil.toJson(message);
    }

    /**
     * 获取所有考勤记录
     *
     * @param cmdJson
     * @return
     * @throws org.codehaus.jettison.json.JSONException
     */
    @SuppressWarnings("unchecked")
    @POST
    @Path("/getAttLog")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String getAttLog(JSONObject cmdJson) throws org.codehaus.jettison.json.JSONException {
        // The body is deserialized into AttLog, so any range fields are sent at the top level of
        // the request. getAttUser and queryData pass the same isQuery flag, and only the payload
        // class differs between them.
        ResultMessage message = new ResultMessage();
        try {
            if (Validator.isNotNull(cmdJson)) {
                JSONArray sns = cmdJson.getJSONArray("sns");
                String devSn = this.array2HQLStr(sns);
                List<CmdDevice> listCmdDevice = this.getDeviceFunOnBySn(devSn);
                List<AttLog> listAttLog = null;
                AttLog attTransaction = null;
                CmdPacket<AttLog> cmdPacket = null;
                for (CmdDevice cmdDevice : listCmdDevice) {
                    // The body is deserialized again for each device, so each packet owns its own
                    // AttLog payload.
                    attTransaction = GsonUtil.fromJson(cmdJson.toString(),AttLog.class);
                    listAttLog = new ArrayList<AttLog>();
                    listAttLog.add(attTransaction);
                    cmdPacket = new CmdPacket<AttLog>();

                    /**
                     * ADMSFORATTDEV-<PmSn> CHECK LOG
                     * [StartTime=<StartTime>] [EndTime=<EndTime>]
                     * 取得现有所有未读的数据,[StartTime-区间起始时间] <EndTime-区间终止时间>
                     */
                    cmdPacket = cmdPacket.createCmds(cmdDevice, listAttLog,
                            CmdCreator.isQuery);
                    admsResource.setCmdList(new JSONObject(GsonUtil.toJson(cmdPacket)));
                }
            }
            message.setRetValue(0);
        } catch (Exception e) {
            logger.error(".....the serer is busy exception...", e);
            message.setRetValue(-1);
            message.setMsg("the serer is busy exception");
        }
        return GsonUtil.toJson(message);
    }

    /**
     * 获取 所有的用户
     *
     * @param cmdJson
     * @return
     * @throws org.codehaus.jettison.json.JSONException
     */
    @SuppressWarnings("unchecked")
    @POST
    @Path("/getAttUser")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String getAttUser(JSONObject cmdJson) throws org.codehaus.jettison.json.JSONException {
        // Same pattern as getAttLog, but the body becomes a UserInfo payload for the isQuery
        // packet.
        ResultMessage message = new ResultMessage();
        try {
            if (Validator.isNotNull(cmdJson)) {
                JSONArray sns = cmdJson.getJSONArray("sns");
                String devSn = this.array2HQLStr(sns);
                List<CmdDevice> listCmdDevice = this.getDeviceFunOnBySn(devSn);
                List<UserInfo> listUserInfo = null;
                UserInfo userInfo = null;
                CmdPacket<UserInfo> cmdPacket = null;
                for (CmdDevice cmdDevice : listCmdDevice) {
                    // A new UserInfo is built from the body on every pass, so no payload is shared
                    // between packets.
                    userInfo = GsonUtil.fromJson(cmdJson.toString(), UserInfo.class);
                    listUserInfo = new ArrayList<UserInfo>();
                    listUserInfo.add(userInfo);
                    cmdPacket = new CmdPacket<UserInfo>();

                    /**
                     * ADMSFORATTDEV-<PmSn> CHECK USER [StartTime=<StartTime>]
                     * [EndTime=<EndTime>] 取得现有所有用户信息,[StartTime-区间起始时间]
                     * <EndTime-区间终止时间>
                     */
                    cmdPacket = cmdPacket.createCmds(cmdDevice, listUserInfo,
                            CmdCreator.isQuery);
                    admsResource.setCmdList(new JSONObject(GsonUtil.toJson(cmdPacket)));
                }
            }
            message.setRetValue(0);
        } catch (Exception e) {
            logger.error(".....the serer is busy exception...", e);
            message.setRetValue(-1);
            message.setMsg("the serer is busy exception");
        }
        return GsonUtil.toJson(message);
    }

    /**
     * 获取 考勤数据
     *
     * @param cmdJson
     * @return
     * @throws org.codehaus.jettison.json.JSONException
     */
    @SuppressWarnings("unchecked")
    @POST
    @Path("/queryData")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String queryData(JSONObject cmdJson) throws org.codehaus.jettison.json.JSONException {
        // Can queue up to three query packets per device, in this order: attendance log, users,
        // photos. Each is enabled only when its flag is exactly the string "1".
        ResultMessage message = new ResultMessage();
        try {
            if (Validator.isNotNull(cmdJson)) {
                JSONArray sns = cmdJson.getJSONArray("sns");
                // All three flags are read before the device loop. A missing key throws here, and
                // the request fails with nothing queued for any device.
                String isUploadAttLog = cmdJson.getString("isUploadAttLog");
                String isUploadUserInfo = cmdJson.getString("isUploadUserInfo");
                String isUploadAttPhoto = cmdJson.getString("isUploadAttPhoto");
                String devSn = this.array2HQLStr(sns);
                List<CmdDevice> listCmdDevice = this.getDeviceFunOnBySn(devSn);

                for (CmdDevice cmdDevice : listCmdDevice) {
                    List<AttLog> listAttLog = null;
                    AttLog attTransaction = null;
                    CmdPacket<AttLog> cmdPacket = null;
                    // For example, isUploadAttLog "1" with the other two flags "0" queues one
                    // AttLog packet per device and nothing else.
                    if ("1".equals(isUploadAttLog)) {
                        attTransaction = GsonUtil.fromJson(cmdJson.toString(), AttLog.class);
                        listAttLog = new ArrayList<AttLog>();
                        listAttLog.add(attTransaction);
                        cmdPacket = new CmdPacket<AttLog>();

                        /**
                         * ADMSFORATTDEV-<PmSn> CHECK LOG [StartTime=<StartTime>] [EndTime=
                         * <EndTime>] 取得现有所有未读的数据,[StartTime-区间起始时间] <EndTime-
                         * 区间终止时间>
                         */
                        cmdPacket = cmdPacket.createCmds(cmdDevice, listAttLog, CmdCreator.isQuery);
                        admsResource.setCmdList(new JSONObject(GsonUtil.toJson(cmdPacket)));
                    }
                    if ("1".equals(isUploadUserInfo)) {
                        UserInfo userInfo = GsonUtil.fromJson(cmdJson.toString(),
                                UserInfo.class);
                        List<UserInfo> listUserInfo = new ArrayList<UserInfo>();
                        listUserInfo.add(userInfo);
                        CmdPacket<UserInfo> cmdUserPacket = new CmdPacket<UserInfo>();
                        /**
                         * ADMSFORATTDEV-<PmSn> CHECK USER [StartTime=<StartTime>]
                         * [EndTime=<EndTime>] 取得现有所有用户信息,[StartTime-区间起始时间]
                         * <EndTime-区间终止时间>
                         */
                        cmdUserPacket = cmdUserPacket.createCmds(cmdDevice, listUserInfo, CmdCreator.isQuery);
                        admsResource.setCmdList(new JSONObject(GsonUtil.toJson(cmdUserPacket)));
                    }
                    // The photo query also deserializes the whole body, here into AttPhoto, and
                    // uses the same isQuery flag as the other two packets.
                    if ("1".equals(isUploadAttPhoto)) {
                        AttPhoto attPhoto = GsonUtil.fromJson(cmdJson.toString(),
                                AttPhoto.class);
                        List<AttPhoto> listAttPhoto = new ArrayList<AttPhoto>();
                        listAttPhoto.add(attPhoto);
                        CmdPacket<AttPhoto> cmdAttPhotoPacket = new CmdPacket<AttPhoto>();

                        // 取得考勤照片
                        cmdAttPhotoPacket = cmdAttPhotoPacket.createCmds(cmdDevice, listAttPhoto,
                                CmdCreator.isQuery);
                        admsResource.setCmdList(new JSONObject(GsonUtil.toJson(cmdAttPhotoPacket)));
                    }
                }
            }
            message.setRetValue(0);
        } catch (Exception e) {
            logger.error(".....the serer is busy exception...", e);
            message.setRetValue(-1);
            message.setMsg("the serer is busy exception");
        }
        return GsonUtil.toJson(message);
    }

    /**
     * 请求设备重新上传数据
     *
     * @param cmdJson
     * @return
     * @throws org.codehaus.jettison.json.JSONException
     */
    @SuppressWarnings("unchecked")
    @POST
    @Path("/checkData")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String checkData(JSONObject cmdJson) throws org.codehaus.jettison.json.JSONException {
        // Queues an isCheck packet like setAttOptions does, but resets the chosen stamps to "0"
        // and copies no options. The packet is queued even when no flag is "1", and in that case
        // the stamps are left unchanged.
        ResultMessage message = new ResultMessage();
        try {
            if (Validator.isNotNull(cmdJson)) {
                JSONArray sns = cmdJson.getJSONArray("sns");
                // All three flags are read before the loop, so a missing key fails the whole
                // request before any packet is built.
                String isUploadAttLog = cmdJson.getString("isUploadAttLog");
                String isUploadOperLog = cmdJson.getString("isUploadOperLog");
                String isUploadAttPhoto = cmdJson.getString("isUploadAttPhoto");
                String devSn = this.array2HQLStr(sns);
                List<CmdDevice> listCmdDevice = this.getDeviceFunOnBySn(devSn);
                for (CmdDevice cmdDevice : listCmdDevice) {
                    List<CmdOperateAct> listCmdOperateAct = null;
                    CmdOperateAct cmOperateAct = null;
                    CmdPacket<CmdOperateAct> cmdPacket = null;

                    cmOperateAct = new CmdOperateAct("");
                    listCmdOperateAct = new ArrayList<CmdOperateAct>();
                    listCmdOperateAct.add(cmOperateAct);
                    cmdPacket = new CmdPacket<CmdOperateAct>();
                    /**
                     * ADMSFORATTDEV-<PmSn> SET_OPTIONS 期望设备重新传输数据
                     */
                    cmdPacket = cmdPacket.createCmds(cmdDevice, listCmdOperateAct, CmdCreator.isCheck);
                    // If the device has no totalDevInfoMap entry, tempDev is null and the first
                    // put throws. Packets for devices earlier in the loop stay queued.
                    AdmsDevInfo tempDev = AdmsDevInfo.totalDevInfoMap.get(cmdDevice.getDevSn());
                    if ("1".equals(isUploadAttLog)) {
                        tempDev.devInfoJson.put("ATTLOGStamp", "0");
                    }
                    // This one flag resets both OPERLOGStamp and BIODATAStamp.
                    if ("1".equals(isUploadOperLog)) {
                        tempDev.devInfoJson.put("OPERLOGStamp", "0");
                        tempDev.devInfoJson.put("BIODATAStamp", "0");
                    }
                    if ("1".equals(isUploadAttPhoto)) {
                        tempDev.devInfoJson.put("ATTPHOTOStamp", "0");
                    }
                    // The packet was built before the stamps were changed, but it is handed to
                    // setCmdList only after they have been changed.
                    admsResource.setCmdList(new JSONObject(GsonUtil.toJson(cmdPacket)));
                }
            }
            message.setRetValue(0);
        } catch (Exception e) {
            logger.error(".....the serer is busy exception...", e);
            message.setRetValue(-1);
            message.setMsg("the serer is busy exception");
        }
        return GsonUtil.toJson(message);
    }

    /**
     * 核对账号
     *
     * @param cmdJson
     * @return
     * @throws org.codehaus.jettison.json.JSONException
     */
    @SuppressWarnings("unchecked")
    @POST
    @Path("/checkAccount")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String checkAccount(JSONObject cmdJson) throws org.codehaus.jettison.json.JSONException {
        // Deserializes the body into an Account payload for each matched device.
        ResultMessage message = new ResultMessage();
        try {
            if (Validator.isNotNull(cmdJson)) {
                JSONArray sns = cmdJson.getJSONArray("sns");
                String devSn = this.array2HQLStr(sns);
                List<CmdDevice> listCmdDevice = this.getDeviceFunOnBySn(devSn);
                List<Account> listAccount = null;
                Account account = null;
                CmdPacket<Account> cmdPacket = null;
                for (CmdDevice cmdDevice : listCmdDevice) {
                    account = GsonUtil.fromJson(cmdJson.toString(), Account.class);
                    listAccount = new ArrayList<Account>();
                    listAccount.add(account);
                    cmdPacket = new CmdPacket<Account>();

                    /**
                     * ADMSFORATTDEV-<PmSn> CHECK ACCOUNT 核对帐号
                     */
                    cmdPacket = cmdPacket.createCmds(cmdDevice, listAccount, 8);
                    admsResource.setCmdList(new JSONObject(GsonUtil.toJson(cmdPacket)));
                }
            }
            message.setRetValue(0);
        } catch (Exception e) {
            logger.error(".....the serer is busy exception...", e);
            message.setRetValue(-1);
            message.setMsg("the serer is busy exception");
        }
        return GsonUtil.toJson(message);
    }

    /**
     * 删除设备
     *
     * @param cmdJson
     * @return
     * @throws org.codehaus.jettison.json.JSONException
     */
    @SuppressWarnings("unchecked")
    @POST
    @Path("/delAttDev")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String delAttDev(JSONObject cmdJson) throws org.codehaus.jettison.json.JSONException {
        // Joins the serials without quoting, for example ["A","B"] into "A,B". It passes that list
        // to delDevInfo under the key "sn", then splits it again to remove the same fields from
        // the Redis hash ADMS_ATT_DEVICES.
        ResultMessage message = new ResultMessage();
        try {
            if (Validator.isNotNull(cmdJson)) {
                JSONArray sns = cmdJson.getJSONArray("sns");
                JSONObject devSns = null;
                String devSn = array2String(sns);
                if (Validator.isNotNull(devSn)) {
                    devSns = new JSONObject();
                    devSns.put("sn", devSn);
                    // Device info is removed through AdmsResource first. The Redis hash is cleared
                    // only if that call returns without throwing.
                    admsResource.delDevInfo(devSns);
                    Redis.getInstance().delFromHash("ADMS_ATT_DEVICES", devSn.split(","));
                }
            }
            message.setRetValue(0);
        } catch (Exception e) {
            logger.error(".....the serer is busy exception...", e);
            message.setRetValue(-1);
            message.setMsg("the serer is busy exception");
        }
        return GsonUtil.toJson(message);
    }

    /**
     * 删除指定设备在 Redis 中的命令
     *
     * @param cmdJson
     * @return
     * @throws org.codehaus.jettison.json.JSONException
     */
    @SuppressWarnings("unchecked")
    @POST
    @Path("/delRedisCmd")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String delRedisCmd(JSONObject cmdJson) throws org.codehaus.jettison.json.JSONException {
        // Sends the unquoted, comma-joined serials under the key "SN". This is uppercase, unlike
        // the "sn" key that delAttDev passes to delDevInfo.
        ResultMessage message = new ResultMessage();
        try {
            if (Validator.isNotNull(cmdJson)) {
                JSONArray sns = cmdJson.getJSONArray("sns");
                JSONObject devSns = null;
                String devSn = array2String(sns);
                if (Validator.isNotNull(devSn)) {
                    devSns = new JSONObject();
                    devSns.put("SN", devSn);
                    admsResource.delRedisCmdBySn(devSns);
                }
            }
            message.setRetValue(0);
        } catch (Exception e) {
            logger.error(".....the serer is busy exception...", e);
            message.setRetValue(-1);
            message.setMsg("the serer is busy exception");
        }
        return GsonUtil.toJson(message);
    }

    /**
     * 普通命令
     *
     * @param cmdJson
     * @return
     * @throws org.codehaus.jettison.json.JSONException
     */
    @SuppressWarnings("unchecked")
    @POST
    @Path("/setCmds")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String setCmds(JSONObject cmdJson) throws org.codehaus.jettison.json.JSONException {
        // Passes the request body unchanged to setCmdList. The caller must therefore send a packet
        // in the same JSON shape that the other endpoints produce from CmdPacket through Gson.
        ResultMessage message = new ResultMessage();
        try {
            if (Validator.isNotNull(cmdJson)) {
                admsResource.setCmdList(cmdJson);
            }
            message.setRetValue(0);
        } catch (Exception e) {
            logger.error(".....the serer is busy exception...", e);
            message.setRetValue(-1);
            message.setMsg("the serer is busy exception");
        }
        return GsonUtil.toJson(message);
    }

    /**
     * Builds the body of an HQL IN list by wrapping each serial in single quotes and doubling any
     * quote inside it. For example, ["A1","B'2"] gives 'A1','B''2', and the trailing comma is cut
     * off.
     */
    private String array2HQLStr(JSONArray sns) throws Exception {
        String devSn = "";
        for (int i = 0; i < sns.length(); i++) {
            devSn += "'" + sns.getString(i).replace("'", "''") + "',";
        }
        if (Validator.isNotNull(devSn)) {
            devSn = devSn.substring(0, devSn.length() - 1);
        }
        return devSn;
    }

    /**
     * Plain comma join with no quoting, used where the serials go to AdmsResource and Redis rather
     * than into a query.
     */
    private String array2String(JSONArray sns) throws Exception {
        String devSn = "";
        for (int i = 0; i < sns.length(); i++) {
            devSn += sns.getString(i) + ",";
        }
        if (Validator.isNotNull(devSn)) {
            devSn = devSn.substring(0, devSn.length() - 1);
        }
        return devSn;
    }

    /**
     * Runs an HQL query with the already-quoted list inlined, so callers must pass output shaped
     * like array2HQLStr's. Serials with no row are silently dropped. It returns a new list,
     * possibly empty, and never null.
     */
    private List<CmdDevice> getDeviceFunOnBySn(String devSns) throws Exception {
        List<CmdDevice> cmdDevices = new ArrayList<CmdDevice>();
        if (Validator.isNotNull(devSns)) {
            // String.format places devSns directly inside the parentheses. The result follows the
            // order the query returns rows in, not the order of the request.
            List<AdmsDevice> device = baseBiz.find(String.format("from AdmsDevice e where e.sn in ( %s )",
                    devSns));

            /**
             * 构造 List<CmdDevice>
             */
            for (final AdmsDevice admsDevice : device) {
                // Every device starts with false in the second argument, which attVerify later
                // changes with setCmdType(true). Each device also gets the shared DEV_CMD_TIMEOUT.
                CmdDevice dev = new CmdDevice(admsDevice.getSn(), false,
                        admsDevice.getCommType(), admsDevice.getModule(),
                        AdmsConstUtil.DEV_CMD_TIMEOUT);
                cmdDevices.add(dev);
            }
        }
        return cmdDevices;
    }

    /**
     * 检测本命令是否已回传
     *
     * @param json
     * @return
     * @throws org.codehaus.jettison.json.JSONException
     */
    @SuppressWarnings("unchecked")
    @POST
    @Path("/checkCmd")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public String checkCmd(JSONObject json) throws org.codehaus.jettison.json.JSONException {
        // Here "sns" is an array of objects, each with "sn" and "cmdContent". A plain string
        // element makes getJSONObject throw, and the reply becomes retValue -1 with empty data.
        JSONObject message = new JSONObject();
        try {
            JSONArray resultArray = new JSONArray();
            if (Validator.isNotNull(json)) {
                JSONArray sns = json.getJSONArray("sns");
                JSONObject tempJson = null;
                JSONObject resultJson = null;
                for (int i = 0; i < sns.length(); i++) {
                    tempJson = sns.getJSONObject(i);
                    // Asks admsDevCmdBiz under the type "att" about this one command, and echoes
                    // its integer result, unchanged, as "rs" next to the serial.
                    int rs = admsDevCmdBiz.cmdIsReturn(tempJson.getString("sn"), tempJson.getString("cmdContent"), "att");
                    resultJson = new JSONObject();
                    resultJson.put("sn", tempJson.getString("sn"));
                    resultJson.put("rs", rs);
                    resultArray.put(resultJson);
                }
            }
            message.put("retValue", 0);
            message.put("data", resultArray);
        } catch (Exception e) {
            logger.error(".....the serer is busy exception...", e);
            message.put("retValue", -1);
            message.put("data", new JSONArray());
        }
        return message.toString();
    }

    /**
     * Used only by getDeviceFunOnBySn to run the device lookup query.
     */
    private IBaseBiz baseBiz;
    /**
     * Used by reSendFailCmd and checkCmd. It is null until setAdmsDevCmdBiz runs.
     */
    private IAdmsDevCmdBiz admsDevCmdBiz;

    public IBaseBiz getBaseBiz() {
        return baseBiz;
    }

    /**
     * Setter injection. It must run before any endpoint that looks up devices by serial.
     */
    public void setBaseBiz(IBaseBiz baseBiz) {
        this.baseBiz = baseBiz;
    }

    public AdmsResource getAdmsResource() {
        return admsResource;
    }

    /**
     * Sets the sink that receives the command packets and deletion requests from every endpoint.
     */
    public void setAdmsResource(AdmsResource admsResource) {
        this.admsResource = admsResource;
    }

    public IAdmsDevCmdBiz getAdmsDevCmdBiz() {
        return admsDevCmdBiz;
    }

    /**
     * Sets the collaborator used for resending failed commands and for checking whether a command
     * has returned.
     */
    public void setAdmsDevCmdBiz(IAdmsDevCmdBiz admsDevCmdBiz) {
        this.admsDevCmdBiz = admsDevCmdBiz;
    }
}
