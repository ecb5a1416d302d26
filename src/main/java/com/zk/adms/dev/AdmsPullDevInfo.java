/*
 * Wraps one access device reached through a pull-style SDK handle: it connects and disconnects,
 * counts retries, takes pending commands from per-device Redis lists and turns command strings
 * into SDK calls. processCommTask picks a handler by the command's prefix. Query-type handlers
 * forward device results through AdmsDataUtil or AdmsDataRouter, and several handlers record
 * progress with updateDevOperateState. The comm handle is built in the constructor from the same
 * devInfoJson as the superclass, and connect, isFree and devStateJson are shared with the base
 * class. The door-state helpers decode real-time log fields bit by bit, one value per door up to
 * devInfoJson's LockCount.
 */
package com.zk.adms.dev;

import com.zk.adms.biz.impl.AdmsDevBiz;
import com.zk.adms.entity.AdmsDevCmd;
import com.zk.adms.pullsdk.AdmsPullSDK;
import com.zk.adms.pullsdk.AdmsThreadTaskProcess;
import com.zk.adms.router.AdmsDataRouter;
import com.zk.adms.util.AdmsDataUtil;
import com.zk.adms.util.AdmsDateUtil;
import com.zk.common.biz.BaseBiz;
import com.zk.common.biz.IBaseBiz;
import com.zk.common.util.ApplicationContextUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Date;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class AdmsPullDevInfo extends AdmsDevInfo {
  private static final long serialVersionUID = 1L;
  /**
   * Set to true only by delDev, before the database delete runs.
   */
  public boolean needDel = false;//设备是否被删除的标志
  /**
   * Created in the constructor from the same devInfoJson passed to the superclass; every device
   * operation in this class goes through it.
   */
  public AdmsPullSDK comm;//设备连接句柄
  /**
   * Reset to 0 on disconnect and on a successful connect, and never incremented in this class.
   */
  public int tryFailedTime = 0;//尝试连接设备时，连接次数的累加值（失败后依次循环加1）
  /**
   * Incremented on each connectDev attempt that leaves the handle unconnected, and reset to 0 on
   * success.
   */
  public int tryConnCount = 0;//尝试连接设备次数，连接成功后置为0
  /**
   * Epoch seconds (milliseconds divided by 1000), written on every connect attempt whether or not
   * it succeeds; enableOrDisableDev resets it to 0 on disable.
   */
  public long lastTryConnTime = 0;//上次尝试连接设备的时间（秒）
  /**
   * Stays null until assigned elsewhere; while it is null, addDevSnToImmeDevSnQueue returns false.
   */
  public AdmsThreadTaskProcess monitorThread = null;//分发该设备到线程处理类

  
  public AdmsPullDevInfo(String devSn, String module, boolean enabled,
      short commType, JSONObject devInfoJson, boolean needInitDevState) {
    super(devSn, module, enabled, commType, devInfoJson, needInitDevState);
    comm = new AdmsPullSDK(devInfoJson);
  }

  /**
   * 断开设备， 如果已经连接，则断开设备
   */
  public void disconnectDev() {
    try {
      // If disconnect throws, the exception is only logged and tryFailedTime keeps its old value.
      comm.disconnect();
      tryFailedTime = 0;
    } catch (Exception e) {
    	 log.error("exception", e);
    }
  }

  /**
   * 连接PULL设备
   */
  public JSONObject connectDev() {
    // Stays an empty object if an exception occurs before connectExt returns.
    JSONObject ret = new JSONObject();
    try {
      // Any live connection is dropped first, so connectExt always starts from a disconnected
      // handle.
      if (comm.isConnected()) {
        comm.disconnect();
      }
      ret = comm.connectExt();
      lastTryConnTime = System.currentTimeMillis() / 1000;
      // Success is judged by the handle's state after the call, not by the returned JSON.
      if (comm.isConnected()) {
        tryConnCount = 0;
        tryFailedTime = 0;
      } else {
        tryConnCount++;
        log.info("-------dev " + devSn + " connect failed by PULL!");
      }
    } catch (Exception e) {
    	 log.error("exception", e);
      log.info("-------dev " + devSn + " connect failed by PULL! cause by Exception");
    }
    return ret;
  }

  /**
   * 判断错误码是否通信IO错误
   * @param errorNo
   * @return
   */
  public boolean isCommIoError(int errorNo) {
    // True for every code from -1 to -119, plus -1007 and -307; for example -50 gives true, while
    // -120, 0 and positive codes give false.
    return (errorNo < 0 && (errorNo >= -119 || errorNo == -1007 || errorNo == -307));
  }

  /**
   * 获取待执行命令
   * @param buffer
   */
  @Override
  public boolean getCmd(StringBuffer buffer) {
    // Only immediate commands return true; a common command still fills the buffer but returns
    // false.
    boolean isImmeCmd = false;
    if (isHaveCmd()) {
      try {
        //执行即时命令
        long immeCmdCount = redis.llenKey("PULL_IMME_CMD_" + devSn);
        // Immediate commands take priority: the list holds command IDs, and each ID is also the
        // Redis key of that command's body.
        if (immeCmdCount > 0) {
          String immeCmdId = redis.lpop("PULL_IMME_CMD_" + devSn);
          String immeCmd = redis.get(immeCmdId);
          if (null != immeCmd) {
            buffer.append(immeCmdId).append(":").append(immeCmd);
            // The ID is popped and its body key deleted, so an immediate command is handed out
            // once; the buffer receives "id:body".
            redis.del(immeCmdId);
            isImmeCmd = true;
          } else {
            // The body has vanished, so the database record with this ID gets return value -1009
            // and a return time; an ID that is not numeric throws from parseInt and ends up in the
            // catch below.
            IBaseBiz baseBiz = (BaseBiz) ApplicationContextUtil.getContext().getBean("baseBiz");
            AdmsDevCmd devCmd = (AdmsDevCmd) baseBiz.get(
                AdmsDevCmd.class, Integer.parseInt(immeCmdId));
            if (devCmd != null) {
              devCmd.setReturnValue(-1009);//设置返回码为-1009
              devCmd.setReturnTime(new Timestamp(new Date().getTime()));
              baseBiz.update(devCmd);
            }
          }
        }
        //执行一般命令
        if (!isImmeCmd) {
          long commonCmdCount = redis.llenKey("PULL_COMMON_CMD_" + devSn);
          if (commonCmdCount > 0) {
            // lrange(0, 1) returns up to two entries and only the first is used; the entry stays
            // in the list, so it is read but not removed here.
            buffer.append(redis.lrange("PULL_COMMON_CMD_" + devSn, 0, 1).get(0));
          }
        }
      } catch (Exception e) {
    	  log.error("exception", e);
      }
      // Runs even when a Redis call threw, because the catch above is inside this if, so the
      // have-command flag is cleared on every path that reaches the queues.
      updateHaveCmd(false);
    }
    return isImmeCmd;
  }

  /**
   * 删除设备，从数据库删除
   */
  @Override
  public boolean delDev() {
    // The device leaves the in-memory map before the database delete, so it is gone from the map
    // even when delDev returns false.
    needDel = true;
    totalDevInfoMap.remove(devSn);
    return ((AdmsDevBiz) ApplicationContextUtil.
           getContext().getBean("admsDevBiz")).delDev(devSn);
  }

  /**
   * 启用或禁用设备
   * @param enabledPar
   */
  @Override
  public boolean enableOrDisableDev(boolean enabledPar) throws Exception {
    // Reported state: "0" enabled and connected, "-1001" enabled but not connected, "-1002"
    // disabled; connect becomes 1, 0 or 2 in the same cases.
    String devCurState = "0";
    if (enabledPar) {
      connect = comm.isConnected() ? 
          (short) 1 : (short) 0;
      if (connect == 0) {
        devCurState = "-1001";//启用设备但没连接成功
      }
    } else {
      connect = 2;
      devCurState = "-1002";//禁用设备成功
      lastTryConnTime = 0;
    }
    // Passing null keeps the last stored device state and only updates its connect value.
    setMonitorState(null, connect);
    updateDevOperateState("GET_RT_LOG", devCurState);

    // Monitor and operate states are already written before this database update, but the enabled
    // field changes only if the update succeeds.
    boolean ret = ((AdmsDevBiz) ApplicationContextUtil.
        getContext().getBean("admsDevBiz")).enableOrDisableDev(enabledPar, devSn);

    if (ret) {
      enabled = enabledPar;
    } 
    return ret;
  }

  /**
   * 修改设备参数
   */
  @Override
  public boolean modDevOption(JSONArray options) throws Exception {
    // Always returns false; option changes go through setDevOption instead.
    return false;
  }
  
  /**
   * 添加新设备到立即执行命令的设备Sn队列中
   */
  @Override
  public boolean addDevSnToImmeDevSnQueue() {
    boolean ret = false;
    if (monitorThread != null) {
      ret = monitorThread.addDevSnToImmeDevSnQueue(devSn);
    }
    return ret;
  }
  
  /**
   * 升级设备固件程序
   * @param commParam
   * @return
   */
  public JSONObject upgradeFirmware(String commParam) {
	  JSONObject ret = new JSONObject();
	  BufferedInputStream bufferedInPutStream = null;
	  StringBuffer buffer = new StringBuffer();	  
	  try {
		  // Marks the device busy; the finally block restores isFree even when an exception is
		  // thrown.
		  isFree = false;
		  updateDevOperateState("UPGRADE", "0");
		  // Expects comma-separated fields: field 1 holds key=url and field 2 holds key=size; each
		  // value is the text between the first and second '='.
		  String[] paramStr = commParam.split(",");//UPGRADE
		  // The URL arrives with '*' in place of ':' and backslashes in place of '/', and both are
		  // turned back here.
		  String fileUrl = paramStr[1].split("=")[1].replace("*", ":").replace("\\", "/");
		  // Only URLs containing emfw.cfg are sent to the device; any other file gets result "-25"
		  // with empty data.
		  if(fileUrl.contains("emfw.cfg")){
			  int fileSize = Integer.parseInt(paramStr[2].split("=")[1].trim());
			  bufferedInPutStream = new BufferedInputStream(new URL(fileUrl).openStream());
			  ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
			  byte[] tempbytes = new byte[5120];
			  int cursor = 0;
			  // Reads in 5120-byte chunks into memory so the whole file can be decoded at once
			  // afterwards.
			  while ((cursor = bufferedInPutStream.read(tempbytes)) != -1) {
				  fileBytes.write(tempbytes, 0, cursor);
			  }  
			  buffer.append(new String(fileBytes.toByteArray(), "UTF-8"));//整个文件一次解码，多字节字符不被分块截断
			  ret = comm.setDeviceFileData("emfw.cfg", buffer.toString(), fileSize, "");//升级固件
		  }else{
			  ret.put("result", "-25");//错误的升级文件后缀
			  ret.put("data", "");
		  }
	  } catch (Exception e) {
		  log.error("exception", e);
	 } finally {		  
		 try {
			 buffer = null;
			 isFree = true;
			 if (bufferedInPutStream!= null) {
			     bufferedInPutStream.close();
			 }		 
		  } catch (IOException e) {
		    log.error("exception", e);
		  }
	  }
	  // Runs after the finally block, so the final operate state is the text of whatever ret
	  // holds, including an empty object after an exception.
	  updateDevOperateState("UPGRADE", String.valueOf(ret));
	  return ret;
  }
  
  /**
   * 下载考勤记录
   * @param cmdId
   * @param commParam
   * @return
   */
  public JSONObject getLogRecord(String cmdId, String commParam) {
    JSONObject retJson = new JSONObject();
    try {
      isFree = false;     
      // indexOf > 0 matches "SD" anywhere except at position 0.
      if (commParam.indexOf("SD") > 0) {  
        int strBufLen = 8*1024*1024;//批量处理最大8M数据
        StringBuffer strBuf = new StringBuffer(strBufLen);
        // The buffer has 8 MB of capacity but no content, so an empty string is passed with length
        // 8 MB; this call's result is replaced by the getDeviceData call below, so only that
        // result is returned.
        retJson = comm.processBackupData(strBuf.toString(), 0, strBufLen);
      }    
      // "NewRecord" requests only new records, and the operate state key is DOWN_NEWLOG; otherwise
      // all records are fetched under DOWN_ALLLOG.
      if (commParam.indexOf("NewRecord") > 0) {
        updateDevOperateState("DOWN_NEWLOG", "0");
        retJson = comm.getDeviceData("transaction", "*", "", "NewRecord");
      } else {
        updateDevOperateState("DOWN_ALLLOG", "0");
        retJson = comm.getDeviceData("transaction", "*", "", "");
      }
      // A missing or null "result" means nothing is pushed onward.
      if (!retJson.isNull("result")) {
        // 组装数据并推送到Redis
        JSONObject dataJson = assembleSendData("tabledata", "transaction", 
            retJson.getString("result"), cmdId, "1", "1", retJson.getString("data"));
        // The module name is upper-cased for cutPullData; a false return is only logged and the
        // device result is still returned.
        boolean cutResult = AdmsDataUtil.cutPullData(module.toUpperCase(), dataJson);
        if (!cutResult) {
          log.info("----------------pullDev:" + devSn
              + " rpush queryData_" + "transaction" + " to Redis failed!");
        }
      }
    } catch (Exception e) {
      log.error("exception", e);
    }
    // Placed after the catch, so the busy flag is cleared whether or not a step threw.
    isFree = true;
    return retJson;
  }   
  
  /**
   * 下载设备数据
   * @param commParam
   * @return
   */
  public JSONObject getDevData(String cmdId, String commParam) {
    JSONObject retJson = new JSONObject();
    try {
      isFree = false;    
      updateDevOperateState(commParam, "0");
      // 如：DATA QUERY tablename=userinfo,fielddesc=*,filter=*
      String[] paramStr = commParam.split("\r\n")[0].split(" ")[2].split(",");
      // The limit of 2 keeps any further '=' inside the value, such as in a filter expression.
      String tableName = paramStr[0].split("=",2)[1];
      String fieldName = paramStr[1].split("=",2)[1];
      String filterParam = paramStr[2].split("=",2)[1];
      retJson = comm.getDeviceData(tableName, fieldName, filterParam, "");
      if (!retJson.isNull("result")) {
        // 组装数据并推送到Redis
        JSONObject dataJson = assembleSendData("tabledata", tableName, 
            retJson.getString("result"), cmdId, "1", "1", retJson.getString("data"));
        boolean cutResult = AdmsDataUtil.cutPullData(module.toUpperCase(), dataJson);
        if (!cutResult) {
          log.info("----------------pullDev:" + devSn
              + " rpush queryData_" + tableName + " to Redis failed!");
        }
      }
    } catch (Exception e) {
      log.error("exception", e);
    }
    isFree = true;
    return retJson;
  } 
  
  /**
   * 设置设备数据
   * @param commParam
   * DATA UPDATE user \t Cardno=9\t Pin=9876\t \t  Password=4321\t Group=7\t Starttime=2012-12-19 00:00:00\t Endtime=2012-12-22 23:23:59
   * @return
   */
  public JSONObject setDevData(String commParam) {
    JSONObject retJson = new JSONObject();
    try {
      updateDevOperateState(commParam, "0");
      // DATA UPDATE user \t Cardno=9\t Pin=9876\t \t  Password=4321\t Group=7\t Starttime=2012-12-19 00:00:00\t Endtime=2012-12-22 23:23:59
      String[] paramStr = commParam.split(" ");    
      String tableName = paramStr[2];     
      // Everything after the first occurrence of the table name and one following character is the
      // field content.
      String strTmp = commParam.substring(commParam.indexOf(tableName) + tableName.length() + 1);
      // Every backslash becomes a carriage return before the content is trimmed and sent; unlike
      // the query handlers, this method leaves isFree unchanged.
      String cmdContent = strTmp.replace("\\", "\r"); // 把反斜杠换成 \r
      retJson = comm.setDeviceData(tableName.trim(), cmdContent.trim(), "");
    } catch (Exception e) {
      log.error("exception", e);
    }
    return retJson;
  }  
  
  /**
   * 删除设备数据
   * @param commParam
   * @return
   */
  public JSONObject delDevData(String commParam) {
    JSONObject retJson = new JSONObject();
    try {
      updateDevOperateState(commParam, "0");
      // DATA DELETE user Pin=9876
      String[] paramStr = commParam.split(" ");
      String tableName = paramStr[2];
      // For "DATA DELETE user Pin=9876" the table is "user" and the condition passed is
      // "Pin=9876", the text after the name and one following character.
      retJson = comm.deleteDeviceData(tableName, commParam.substring(commParam.indexOf(
    	        tableName) + tableName.length() + 1),"");
    } catch (Exception e) {
      log.error("exception", e);
    }
    return retJson;
  }   
  
  /**
   * 获取设备数据条数
   * @param commParam
   * @return
   */
  public JSONObject getDevDataCount(String cmdId, String commParam) {
    JSONObject retJson = new JSONObject();
    try {
      updateDevOperateState(commParam, "0");
      // DATA COUNT user
      String[] paramStr = commParam.split(" ");
      String tableName = paramStr[2];
      retJson = comm.getDeviceDataCount(tableName, "", "");
      // Only a non-negative result is treated as a row count; for table "user" with 12 rows the
      // data sent is {"user":"12"}.
      if (!retJson.isNull("result") && retJson.getInt("result") >= 0) {   
        JSONObject optJson = new JSONObject();
        optJson.put(tableName, retJson.getString("result"));
        JSONObject dataJson = assembleSendData("count", tableName, "1", cmdId,
            "1", "1", optJson.toString());
        // Unlike the query handlers, the module name is passed here without upper-casing.
        boolean sendResult = new AdmsDataRouter().sendAutoTableData(module, dataJson);
        if (!sendResult) {
          log.info("----------------pullDev:" + devSn
            + " send table_" + tableName + " count data failed!");
        }
      }
    } catch (Exception e) {
      log.error("exception", e);
    }
    return retJson;
  }   

  /**
   * 控制设备
   * @param commParam
   * @return
   */
  public JSONObject controlDevice(String commParam) {
    JSONObject retJson = new JSONObject();
    try {
      updateDevOperateState("CONTROL DEVICE", "0");
      // Several commands may be joined by CRLF; each runs in turn, only the last result is
      // returned, and a parse failure on one line stops the remaining lines.
      String[] cmdArray = commParam.split("\r\n");
      for (int i = 0; i < cmdArray.length; i++) {
        // CONTROL DEVICE 1 1 0 5 0 4 0
        String[] paramStr = cmdArray[i].split(" ");
        // For "CONTROL DEVICE 1 1 0 5 0 4 0": actionType is 1 from token 2, no is 1 from token 3,
        // type is 0 from token 4 and interval is 5 from token 5; the call takes type before
        // interval.
        int actionType = Integer.parseInt(paramStr[2].trim());
        int no = Integer.parseInt(paramStr[3].trim());
        int interval = Integer.parseInt(paramStr[5].trim());
        int type = Integer.parseInt(paramStr[4].trim());
        retJson = comm.controlDevice(actionType, no, type, interval, 0, "");
      }
    } catch(Exception e) {
      log.error("exception", e);
    }
    return retJson;
  }   
  
  /**
   * 获取设备参数
   * @param commParam
   * @return
   */
  public JSONObject getDevOption(String cmdId, String commParam) {
    JSONObject retJson = new JSONObject();
    try {
      updateDevOperateState("GET OPTIONS", "0");
      // GET OPTIONS IPAddress
      String[] paramStr = commParam.split(" ");
      String optItem = paramStr[2];//IPAddress
      // The option name is the third space-separated token.
      retJson = comm.getDeviceParam(optItem.trim());
      if (!retJson.isNull("result") && retJson.getInt("result") >= 0) {
        String data = retJson.getString("data");//IPAddress=192.168.1.201
        JSONObject optJson = new JSONObject();
        // The reply is parsed as comma-separated key=value pairs; a pair without exactly one '='
        // (an empty value, or a value that itself contains '=') is dropped from the JSON sent.
        String[] optArray = data.trim().split(",");
        String[] optionArray = null;
        for (String opt : optArray) {
          optionArray = opt.trim().split("=");
          if (optionArray.length == 2) {
            optJson.put(optionArray[0], optionArray[1]);
          }
        }
        JSONObject dataJson = assembleSendData("options", "options", "1", cmdId,
            "1", "1", optJson.toString());
        boolean sendResult = new AdmsDataRouter().sendAutoTableData(module, dataJson);
        if (!sendResult) {
          log.info("----------------pullDev:" + devSn + " send table_options data failed!");
        }
      }
    } catch (Exception e) {
      log.error("exception", e);
    }
    return retJson;
  }   

  /**
   * 设置设备参数
   * @param commParam
   * @return
   */
  public JSONObject setDevOption(String commParam) {
    JSONObject retJson = new JSONObject();
    try {
      updateDevOperateState(commParam, "0");
      // SET OPTIONS IPAddress=192.168.1.201，制表符换成逗号
      String[] paramStr = commParam.split(" ");
      // Only the third space-separated token is used, and tabs inside it become commas, so
      // "A=1\tB=2" is sent as "A=1,B=2".
      String optItem = paramStr[2].replace("\t", ",").trim();
      if (optItem.startsWith("DateTime=")) {
        // Any supplied DateTime value is discarded and replaced with
        // AdmsDateUtil.getDateByDevSn(devSn).
        optItem = "DateTime=" + AdmsDateUtil.getDateByDevSn(devSn);
      }
      retJson = comm.setDeviceParam(optItem.trim());
      // After a successful set, the IP address, password and device ID are copied into the
      // handle's connection info and the database, so later connects use the new values.
      if (!retJson.isNull("result") && retJson.getInt("result") >= 0) {
        if (optItem.startsWith("IPAddress=")) { // 设置ip地址
          // Only the value of the first comma-separated pair is stored.
          String devIP = optItem.split(",")[0].split("=")[1].trim();
          comm.getDevCommInfo().put("IPAddress", devIP);
          ((AdmsDevBiz) ApplicationContextUtil.getContext().getBean("admsDevBiz")).
          updateIPAddress(devSn, devIP);
        } else if (optItem.startsWith("ComPwd=")) { 
          String commPwd = optItem.split("=", 2)[1].trim();
          comm.getDevCommInfo().put("CommPwd", commPwd);
          ((AdmsDevBiz) ApplicationContextUtil.getContext().getBean("admsDevBiz")).
          updateCommPwd(devSn, commPwd);
        } else if (optItem.startsWith("DeviceID=")) {
          String deviceID = optItem.split("=", 2)[1].trim();
          comm.getDevCommInfo().put("ComAddress", deviceID);
          ((AdmsDevBiz) ApplicationContextUtil.getContext().getBean("admsDevBiz")).
          updateComAddress(devSn, Short.valueOf(deviceID));
        }
      }
    } catch (Exception e) {
      log.error("exception", e);
    }
    return retJson;
  }   
  
  /**
   * 处理设备命令
   * commParam:
   * (1) DATA UPDATE user \t Cardno=9\t Pin=9876\t \t  Password=4321\t 
   *     Group=7\t Starttime=2012-12-19 00:00:00\t Endtime=2012-12-22 23:23:59
   * (2) DATA QUERY tablename=userinfo, fielddesc=*,filter=*
   * (3) DEVICE GET transaction all
   * (4) DATA DELETE user Pin=938
   * @param commParam
   * @return
   */
  public JSONObject processCommTask(String cmdId, String commParam) {
    JSONObject retJson = new JSONObject();
    try {
      // Prefixes are checked in this order, and the first match wins.
      if (commParam.startsWith("DATA UPDATE")) {
        retJson = setDevData(commParam);
      } else if (commParam.startsWith("DATA QUERY")) {
        // A query naming transaction anywhere after position 0 goes to the attendance-record
        // handler rather than the generic table query.
        if (commParam.indexOf("transaction") > 0) { // 下载考勤记录
          retJson = getLogRecord(cmdId, commParam);
        } else {
          retJson = getDevData(cmdId, commParam);
        }
      } else if (commParam.startsWith("DATA DELETE")) {
        retJson = delDevData(commParam);
      } else if (commParam.startsWith("DEVICE GET")) {
        // DEVICE GET 命令不做处理，返回空结果
        
      } else if (commParam.startsWith("DATA COUNT")) {
        retJson = getDevDataCount(cmdId, commParam);
      } else if (commParam.startsWith("CONTROL DEVICE")) {
        retJson = controlDevice(commParam);
      } else if (commParam.startsWith("GET OPTIONS")) {
        retJson = getDevOption(cmdId, commParam);
      } else if (commParam.startsWith("SET OPTIONS")) {
        retJson = setDevOption(commParam);
      } else if(commParam.startsWith("UPGRADE")){
    	retJson = upgradeFirmware(commParam);
      } else {
        // An unrecognized command yields result "0" as a string with data "unknown command";
        // DEVICE GET returns an empty object.
        retJson.put("result", "0");
        retJson.put("data", "unknown command");
      }
    } catch (Exception e) {
      log.error("exception", e);
    }
    return retJson;
  }

  /**
   * 解析RT_LOG数据部分中的继电器状态
   * @param relayVal
   * @return
   * @throws Exception
   */
  public String getDoorRelayState(int relayVal) throws Exception {
    String doorRelayState = "";
    // One bit per door, door n taking bit n-1; doors past 8 all reuse bit 7. With relayVal 5
    // (binary 101) and LockCount 4 the result is "1,0,1,0".
    int length = devInfoJson.getInt("LockCount");
    for (int doorNo = 1; doorNo <= length; doorNo++) {
      if (doorNo == 1) {
        doorRelayState += (relayVal & 0x01) + ",";
      } else if (doorNo == 2) {
        doorRelayState += ((relayVal & 0x02) >> 1) + ",";
      } else if (doorNo == 3) {
        doorRelayState += ((relayVal & 0x04) >> 2) + ",";
      } else if (doorNo == 4) {
        doorRelayState += ((relayVal & 0x08) >> 3) + ",";
      } else if (doorNo == 5) {
        doorRelayState += ((relayVal & 0x10) >> 4) + ",";
      } else if (doorNo == 6) {
        doorRelayState += ((relayVal & 0x20) >> 5) + ",";
      } else if (doorNo == 7) {
        doorRelayState += ((relayVal & 0x40) >> 6) + ",";
      } else {
        doorRelayState += ((relayVal & 0x80) >> 7) + ",";
      }
    }
    // The trailing comma is stripped only if something was appended; LockCount 0 gives "".
    if (doorRelayState.length() - 1 > 0) {
      doorRelayState = doorRelayState.substring(0, doorRelayState.length() - 1); //去掉最后那个","
    }
    return doorRelayState;
  }

  /**
   * 解析RT_LOG数据部分中的门警状态
   * @param thirdVal
   * @param fifthVal
   * @return
   * @throws Exception
   */
  public String getDoorAlarmState(int thirdVal, int fifthVal) throws Exception {
    String alarmState = "";
    int length = devInfoJson.getInt("LockCount");
    // One 4-bit value per door: doors 1 and 2 come from thirdVal's low and high nibble, doors 3
    // and 4 from fifthVal, and doors past 4 add nothing. With thirdVal 0x21, fifthVal 0 and
    // LockCount 2 the result is "1,2".
    for (int doorNo = 1; doorNo <= length; doorNo++) {
      if (doorNo == 1) {
        alarmState += (thirdVal & 0x0F) + ",";
      } else if (doorNo == 2) {
        alarmState += ((thirdVal & 0xF0) >> 4) + ",";
      } else if (doorNo == 3) {
        alarmState += (fifthVal & 0x0F) + ",";
      } else if (doorNo == 4) {
        alarmState += ((fifthVal & 0xF0) >> 4) + ",";
      }
    }
    if (alarmState.length() - 1 > 0) {
      alarmState = alarmState.substring(0, alarmState.length() - 1); //去掉最后那个","
    }
    return alarmState;
  }

  /**
   * 解析RT_LOG数据部分中的门状态
   * @param val
   * @return
   * @throws Exception
   */
  public String getDoorState(long val) throws Exception {
    String doorState = "";
    int length = devInfoJson.getInt("LockCount");
    // Door n takes the low nibble of byte n-1 of val, and doors past 8 add nothing; val 0x0201
    // with LockCount 2 gives "1,2".
    for (int doorNo = 1; doorNo <= length; doorNo++) {
      if (doorNo == 1) {
        doorState += (val & 0x0FL) + ",";
      } else if (doorNo == 2) {
        doorState += ((val & 0x0F00L) >> 8) + ",";
      } else if (doorNo == 3) {
        doorState += ((val & 0x0F0000L) >> 16) + ",";
      } else if (doorNo == 4) {
        doorState += ((val & 0x0F000000L) >> 24) + ",";
      } else if (doorNo == 5) {
        doorState += ((val & 0x0F00000000L) >> 32) + ",";
      } else if (doorNo == 6) {
         doorState += ((val & 0x0F0000000000L) >> 40) + ",";
      } else if (doorNo == 7) {
         doorState += ((val & 0x0F000000000000L) >> 48) + ",";
      } else if (doorNo == 8) {
         doorState += ((val & 0x0F00000000000000L) >> 56) + ",";
      } 
    }
    if (doorState.length() - 1 > 0) {
      doorState = doorState.substring(0, doorState.length() - 1); //去掉最后那个","
    }
    return doorState;
  }
  
  public void setMonitorStateOld(String rtLogs[], int connect) {
    try {
      // Starts from a copy of the stored state, which is replaced by a fresh object when log
      // fields are given.
      JSONObject devStateJson = new JSONObject(this.devStateJson.toString());
      if (rtLogs != null) {
        devStateJson = new JSONObject();
        // Field 1 gives the sensor state, and a blank field counts as 0.
        long sensorState = rtLogs[1].trim().equals("") ? 0 : Long.parseLong(rtLogs[1]);
        devStateJson.put("sensor", getDoorState(sensorState));
        int thirdVal = Integer.parseInt(rtLogs[3]);
        int fifthVal = Integer.parseInt(rtLogs[5]);
        // When fields 3 and 5 are both zero, the alarm is decoded from field 2 with the per-byte
        // door layout instead of the nibble layout; field 6 gives the relay bits.
        if (thirdVal == 0 && fifthVal == 0) {
          devStateJson.put("alarm", getDoorState(Long.parseLong(rtLogs[2])));
        } else {
          devStateJson.put("alarm", getDoorAlarmState(thirdVal, fifthVal));
        }
        devStateJson.put("relay", getDoorRelayState(Integer.parseInt(rtLogs[6])));
      }   
      devStateJson.put("connect", connect);
      this.connect = (short) connect;
      updateDevRTMonitorState(devStateJson);
    } catch(Exception e) {
      log.error("exception", e);
    }     
  }
  
  
  
  
  /**
   * 设置监控状态
   * @param rtLogs
   * @param connect
   */
  public void setMonitorState(String rtLogs, int connect) {
	  try {
		  // Copying through toString means the edits below do not touch the stored object until
		  // updateDevRTMonitorState is called.
		  JSONObject devStateJson = new JSONObject(this.devStateJson.toString());
		  if (rtLogs != null) {
			  // parseDevState returns a map keyed by serial number, and this device's entry
			  // replaces the copy.
			  devStateJson = parseDevState(rtLogs, (short)connect).get(devSn);
		  }   
		  devStateJson.put("connect", connect);
		  // The connect field and the stored state are updated together, so both hold the same
		  // connect value.
		  this.connect = (short) connect;
		  updateDevRTMonitorState(devStateJson);
	    } catch(Exception e) {
	      log.error("exception", e);
	    } 
  }  
}
