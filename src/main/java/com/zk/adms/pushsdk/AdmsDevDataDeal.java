/*
 * Answers the HTTP requests that devices push to the server: real-time logs and states, option
 * uploads, table and bio data, connection state, attendance and POS device protocols, time sync,
 * account data and file downloads. Most handlers follow one pattern. pushUtil.checkDevValid
 * returns a list whose first element is a status string and, when that is "OK", whose second
 * element is the cached AdmsPushDevInfo. The handler then reads the body, hands it to that device
 * object or to AdmsDataRouter, and writes a plain-text answer, mostly "406" after an exception.
 * The attendance and POS paths instead key off the SN parameter, the shared
 * AdmsDevInfo.totalDevInfoMap and Redis hashes, sets and lists. The return values are null or
 * void, so the device sees only what is written to the response.
 */
package com.zk.adms.pushsdk;

import com.google.common.collect.Maps;
import com.zk.adms.dev.AdmsDevInfo;
import com.zk.adms.dev.AdmsPushDevInfo;
import com.zk.adms.router.AdmsDataRouter;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.PrintUtil;
import com.zk.common.util.Redis;
import com.zk.common.util.Validator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class AdmsDevDataDeal {
	private final Logger log = Logger.getLogger(AdmsDevDataDeal.class);
	private Redis redis = Redis.getInstance();
	private AdmsPushUtil pushUtil = new AdmsPushUtil();
	/**
	 * Assigned only by attRequestCmd. dealVerifyEvent, dealAttData and dealPosData each declare a
	 * local devSn that shadows this field.
	 */
	private String devSn;

	/**
	 * Forwards the raw body to AdmsDataRouter.sendRTLog and records the outcome under operation
	 * "GET_RT_LOG". The device receives the checkDevValid status text, or "406" if anything in the
	 * try block throws.
	 */
	public String dealRTLog(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String retInfo = null;
		try {
			List<Object> checkInfo = pushUtil.checkDevValid(request);
			retInfo = checkInfo.get(0).toString();
			if (retInfo.equals("OK")) {
				// 获取缓存的设备信息
				AdmsPushDevInfo pushDev = (AdmsPushDevInfo)checkInfo.get(1);
				String data = pushUtil.getStreamData(request);
				boolean retValue = new AdmsDataRouter().sendRTLog(pushDev, data);
				// Failure code by default; it is replaced by "0" only when the router reports
				// success.
				String opState = "-1007";
				if (retValue) {
					opState = "0";
				}
				pushDev.updateDevOperateState("GET_RT_LOG", opState);
			}
		} catch (Exception e) {
			log.error("dealRTLog  error",e);
			retInfo = "406";
		}
		response.getWriter().write(retInfo);
		return null;
	}
	
	/**
	 * parseDevState turns the body into a map keyed by SN. The host's own entry updates the host's
	 * monitor state. Every other entry is treated as a child device and updates both that child's
	 * connection state and its monitor state. An empty map leaves everything unchanged, and the
	 * device still gets the status text.
	 */
	public String dealRTState(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String retInfo = null;
		try {
			List<Object> checkInfo = pushUtil.checkDevValid(request);
			retInfo = checkInfo.get(0).toString();
			if (retInfo.equals("OK")) {
				// 获取缓存的设备信息
				AdmsPushDevInfo pushDev = (AdmsPushDevInfo)checkInfo.get(1);
				String stateData = pushUtil.getStreamData(request);
				HashMap<String, JSONObject> devStateMap = pushDev.parseDevState(stateData);
				if (!devStateMap.isEmpty()) {
					 for (Map.Entry<String, JSONObject> entry : devStateMap.entrySet()) {
						 String key = entry.getKey();
						 JSONObject doorStateJson = entry.getValue();
						 // 非主机的状态更新到对应的子设备
						if(!pushDev.devSn.equals(key)) {
							// The child is looked up by the "sn" field inside the JSON, not by the
							// map key. parseDevState leaves out SNs that no device is registered
							// under, so the lookup finds the child.
							AdmsPushDevInfo childDevInfo = (AdmsPushDevInfo)AdmsDevInfo.totalDevInfoMap.get(doorStateJson.getString("sn"));
							// The JSON "connect" value is narrowed to short before being passed
							// on.
							childDevInfo.updateDevConnState((short)doorStateJson.getInt("connect"));
							childDevInfo.updateDevRTMonitorState(doorStateJson);
						} else {
							pushDev.updateDevRTMonitorState(doorStateJson);
						}
					 }
				}
			}
		} catch (Exception e) {
			log.error("dealRTState  error",e);
			retInfo = "406";
		}
		response.getWriter().write(retInfo);
		return null;
	}
	
	/**
	 * 处理设备上传的选项参数
	 */
	public String dealOptions(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The body is a comma-separated list of key=value pairs, for example "A=1,B=2,C" gives
		// {A=1, B=2}, because a token with no "=" is dropped. "K=a=b" splits into three parts, so
		// only "a" is kept for K.
		String retInfo =null;
		try {
			List<Object> checkInfo = pushUtil.checkDevValid(request);
			retInfo = checkInfo.get(0).toString();
			if (retInfo.equals("OK")) {
				// 获取缓存的设备信息
				AdmsPushDevInfo pushDev = (AdmsPushDevInfo)checkInfo.get(1);
				String optData = pushUtil.getStreamData(request);
				JSONObject optJson = new JSONObject();
				log.info("---------PushDevice_"+pushDev.devSn+" send options...data=:"+optData);
				optJson.put(pushDev.devSn, optData);
				String[] optionKeyValues = optData.split(",");
				Map<String,String> optionMap = new HashMap<String, String>();
				for(String okv : optionKeyValues){
					String[] keyValue = okv.split("=");
					if(keyValue.length>1){
						optionMap.put(keyValue[0], keyValue[1]);
					}
				}
				// These are put after parsing, so they overwrite any SN or DeviceType the device
				// sent.
				optionMap.put("SN", pushDev.devSn);
				optionMap.put("DeviceType", pushDev.module);
				// The router is taken from the Spring context here, while other handlers create
				// AdmsDataRouter directly.
				AdmsDataRouter router = (AdmsDataRouter)ApplicationContextUtil.getContext().getBean("admsDataRouter");
				router.sendDevOpt(new JSONObject(optionMap));
			}
		} catch(Exception e){
			log.error("Exception  error",e);
			retInfo = "406";
		}
		response.getWriter().write(retInfo);
		return null;
	}
	
	/**
	 * Content-Type is set before anything is written. Unlike the other handlers, the catch block
	 * does not reset the answer. If checkDevValid throws, the device gets the initial "404";
	 * otherwise it gets the status text or whatever pushDev.dealVerifyEvent returned.
	 */
	public String dealVerifyEvent(HttpServletRequest request,
			HttpServletResponse response) throws IOException{
		response.addHeader("Content-Type", "text/plain");
		String devSn = request.getParameter("SN");
		String retInfo = "404";
        try {
        	List<Object> checkInfo = pushUtil.checkDevValid(request);
			retInfo = checkInfo.get(0).toString();
			if(retInfo.equals("OK")) {
		        AdmsPushDevInfo pushDev = (AdmsPushDevInfo)checkInfo.get(1);
	            retInfo = pushDev.dealVerifyEvent(request);
			}
        } catch (Exception e) {
        	log.error("exception",e);
        }
        log.debug("---------PushDevice_"+devSn+" retCmd="+retInfo);
        response.getWriter().write(retInfo);
		return null;
	}
	
	public String dealQuerydata(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// The "<tablename>=0" default is overwritten by the check status right away. If
		// checkDevValid throws, the catch replaces it with "406", so this handler never sends it.
		String retInfo = request.getParameter("tablename")
				+ "=0";
		try {
			List<Object> checkInfo = pushUtil.checkDevValid(request);
			retInfo = checkInfo.get(0).toString();
			if (retInfo.equals("OK")) {
				// 获取缓存的设备信息
				AdmsPushDevInfo pushDev = (AdmsPushDevInfo)checkInfo.get(1);
				retInfo = pushDev.dealDevQueryData(request);
			}
		} catch (Exception e) {
			log.error("dealQuerydata  error",e);
			retInfo = "406";
		}
		response.getWriter().write(retInfo);
		return null;
	}

	/**
	 * 发送设备表格数据到业务平台
	 */
	public String dealTableData(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// Here the catch keeps the default. If checkDevValid throws, the device gets
		// "<tablename>=0", for example "user=0", or "null=0" when tablename is absent.
		String retInfo = request.getParameter("tablename")
				+ "=0";
		try {
			List<Object> checkInfo = pushUtil.checkDevValid(request);
			retInfo = checkInfo.get(0).toString();
			if (retInfo.equals("OK")) {
				// 获取缓存的设备信息
				AdmsPushDevInfo pushDev = (AdmsPushDevInfo)checkInfo.get(1);
				retInfo = pushDev.dealDevTableData(request);
			}
		} catch (Exception e) {
			log.error("Exception  error",e);
		}
		response.getWriter().write(retInfo);
		return null;
	}
	
	/**
	 * 发送设备表格数据到业务平台
	 */
	public String dealBioData(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String retInfo = request.getParameter("tablename")
				+ "=0";
		try {
			List<Object> checkInfo = pushUtil.checkDevValid(request);
			retInfo = checkInfo.get(0).toString();
			if (retInfo.equals("OK")) {
				// The body is a tab-separated record. For example, "PIN=7\tNo=0\tTmp=abc" yields
				// {"PIN":"7","sn":<SN parameter>,"data":<whole body>} for the static
				// sendAutoBioData.
				String allData = pushUtil.getStreamData(request);
				String [] datas = StringUtils.split(allData,"\t");
				JSONObject dataJson = new JSONObject();
				for(String data : datas){
					// Only a field named PIN is copied out on its own. A "PIN" token without "="
					// throws out of bounds and the device is answered "406".
					if("PIN".equals(data.split("=")[0])){
						dataJson.put(data.split("=")[0], data.split("=")[1]);
					}
				}
				dataJson.put("sn", request.getParameter("SN"));
				dataJson.put("data", allData);
				AdmsDataRouter.sendAutoBioData(dataJson);
			}
		} catch (Exception e) {
			log.error("Exception  error",e);
			retInfo = "406";
		}
		response.getWriter().write(retInfo);
		return null;
	}
	
	/**
	 * 发送设备表格数据到业务平台
	 */
	public String dealTestData(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// As in dealTableData, a throw from checkDevValid leaves "<tablename>=0" as the answer,
		// because the catch does not set "406".
		String retInfo = request.getParameter("tablename")
				+ "=0";
		try {
			List<Object> checkInfo = pushUtil.checkDevValid(request);
			retInfo = checkInfo.get(0).toString();
			if (retInfo.equals("OK")) {
				// 获取缓存的设备信息
				 AdmsPushDevInfo pushDev = (AdmsPushDevInfo)checkInfo.get(1);
				retInfo = pushDev.dealDevTestData(request);
			}
		} catch (Exception e) {
			log.error("Exception  error",e);
		}
		response.getWriter().write(retInfo);
		return null;
	}
	
	/**
	 * 处理设备连接状态返回
	 */
	public String dealConnectState(HttpServletRequest request,HttpServletResponse response) throws IOException {
		String retInfo =null;
		try {
			List<Object> checkInfo = pushUtil.checkDevValid(request);
			retInfo = checkInfo.get(0).toString();
			if (retInfo.equals("OK")) {
				String data = pushUtil.getStreamData(request);
				log.debug("dealConnectState \uff1a "+data);
				String [] stateArray =  data.trim().split("\r\n");
				Map<String, String> map = Maps.newHashMap();
				for (String stateStr : stateArray) {
					String [] fields = stateStr.trim().split("\t");
					for (String field : fields) {
						String [] keyValue = field.trim().split("=");
						map.put(keyValue[0], keyValue[1]);
					}
					// An SN that is not in the in-memory device map is skipped without error.
					AdmsPushDevInfo admsDevInfo = (AdmsPushDevInfo)AdmsDevInfo.totalDevInfoMap.get(map.get("SN"));
					if (admsDevInfo != null) {
						int  curConnState = Integer.valueOf(map.get("DevState"));
						admsDevInfo.updateDevConnState(curConnState);
						// A state of 0 also produces a synthetic real-time log for that device,
						// routed the same way as dealRTLog's data.
						if(curConnState==0){
							String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
							// The log uses the server's local time, an empty pin and cardno, fixed
							// values for the other fields, and the device's SN.
							String rtLog = "time="+time+"\tpin=\tcardno=\teventaddr=0\tevent=700\tinoutstatus=2\tverifytype=200\tsn="+map.get("SN");
							new AdmsDataRouter().sendRTLog(admsDevInfo, rtLog);
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("dealConnectState  error",e);
			retInfo ="406";
		}
		response.getWriter().write(retInfo);
		return null;
	}
	
	/******考勤设备处理功能开始****/
    public boolean dealAttData(HttpServletRequest request, HttpServletResponse response,boolean isRegiste){
    	boolean isAtt = false;
        try {
            //获取请求的设备SN号，用于获取缓存中的设备信息
            String devSn = request.getParameter("SN");           
            String method = request.getMethod();
            String requestUrl = request.getRequestURL().toString();
            String devOptionJson = Redis.getInstance().getFromHash("ADMS_ATT_DEVICES", devSn);
            // Redis is checked first. When only the in-memory device is found, its devInfoJson is
            // copied into the hash so later requests hit Redis.
            if (StringUtils.isNotEmpty(devOptionJson)) {
            	//设备存在于缓存中，认为是考勤设备处理
            	isAtt = true;
            } else {
            	AdmsDevInfo tempDev = AdmsDevInfo.totalDevInfoMap.get(devSn);
                if (tempDev != null) {
                	isAtt = null!= tempDev ? "att".equals(tempDev.module) : false;
                	if (isAtt) {
                		devOptionJson = tempDev.devInfoJson.toString();
                		Redis.getInstance().setValueToHash("ADMS_ATT_DEVICES", devSn, devOptionJson);
                	}
                }
            }
            // The registration branch returns true even for a device that is not attendance,
            // unless something throws first.
            if (isRegiste) {
            	log.info("att device begin registe.....sn="+devSn);
	            String language = request.getParameter("language");
	            // Missing or empty language defaults to "83".
	            language = StringUtils.isEmpty(language)?"83":language;
	            String ipAddress = request.getRemoteAddr();
	            int ipPort = request.getServerPort();
	            String PushOptionsFlag = request.getParameter("PushOptionsFlag");
	            String deviceType = request.getParameter("DeviceType");
	            String pushver = request.getParameter("pushver");
        		// A push version rejected by checkAttPushVer gets "UNKNOWN DEVICE" and is not
        		// registered.
        		if (AdmsPushUtil.checkAttPushVer(pushver)) {
	                //调用设备注册
	                String devOptions =  pushUtil.getAttDevOptions(devSn,language,ipAddress,ipPort,PushOptionsFlag,deviceType);
	                devOptionJson = Redis.getInstance().getFromHash("ADMS_ATT_DEVICES", devSn);
	                // With PushOptionsFlag "1", only the options are sent. Registration is left to
	                // the table=options upload handled further down.
	                if ("1".equals(PushOptionsFlag)) {
	                	PrintUtil.writeToClient(response, devOptions);
	                } else {
	                	 JSONObject opJson = new JSONObject(devOptionJson);
	 	                opJson.put("RegDeviceType", "");
	 	                // A stored PUSH_DEV_INFO_<sn> JSON replaces the options JSON, including
	 	                // the empty RegDeviceType just set.
	 	                if (redis.exists("PUSH_DEV_INFO_"+devSn)) {
	 	                	opJson = redis.getJson("PUSH_DEV_INFO_"+devSn);
	 	                }
	                    String result = pushUtil.attDeviceReg(devSn,opJson);
	                    if("OK".equals(result)){
	                    	// Adding the SN to this set is what lets the device's later data
	                    	// requests pass the check further down.
	                    	redis.sadd("PUSHDEV_REGISTE_SN", devSn);
	                    	PrintUtil.writeToClient(response, devOptions);
	                    } else {
	                    	log.info("ATT UNKNOWN DEVICE SN = "+devSn+",att regResult="+result);
	                    	PrintUtil.writeToClient(response, "UNKNOWN DEVICE");
	                    }
	                }
        		} else {
        			 log.info("ATT UNKNOWN DEVICE SN = "+devSn+",pushver="+pushver);
                     PrintUtil.writeToClient(response, "UNKNOWN DEVICE");
        		}
            	return true;
            }
            if(!isAtt) return isAtt;
            AdmsDevInfo tempDev = AdmsDevInfo.totalDevInfoMap.get(devSn);
            AdmsPushDevInfo pushDev = (AdmsPushDevInfo) tempDev;
            // An options upload is handled before the registration check, so an unregistered
            // device can register through it. The pushed options are merged into the cached
            // options JSON and registered, and the registration result text is the reply.
            if ("options".equals(
            		request.getParameter("table")) && "POST"
                    .equals(method)&&requestUrl.contains("cdata")) {

                // 获取考勤机推送的option
                String data = AdmsPushUtil.getStreamDataForAtt(request);
                log.info("att push option data="+data);
                JSONObject opJson = pushUtil.getWithAttPushOptions(new JSONObject(devOptionJson),data);
                String result = pushUtil.attDeviceReg(devSn,opJson);
                if("OK".equals(result)){
                	redis.sadd("PUSHDEV_REGISTE_SN", devSn);
                }
                PrintUtil.writeToClient(response, result);
            	return isAtt;
            }
            // 如果注册列表里已存该设备SN号代表已注册过
            if (redis.smembers("PUSHDEV_REGISTE_SN").contains(devSn)) { 
                                
                // Download and ping are answered before the in-memory module and enabled checks
                // below.
                if ("GET".equals(method)&&requestUrl.contains("iclock/downloadFile")){
                    // 更新最后连接时间
                    pushDev.updateDevConnState(1);
                    String path = request.getParameter("path");
                    outPutFile(request,response,path);
                    return isAtt;
                }

                if ("GET".equals(method)&&requestUrl.contains("iclock/ping")){
                    // 更新最后连接时间
                    pushDev.updateDevConnState(1);
                    PrintUtil.writeToClient(response, "OK");
                    return isAtt;
                }
              //保存考勤机上传的数据到缓存里面
                isAtt = null!= tempDev ? "att".equals(tempDev.module) : false;
                if (null == tempDev || !isAtt || !tempDev.enabled) {
                	PrintUtil.writeToClient(response, "UNKNOWN DEVICE");
                	return isAtt;
                }  
                String table = request.getParameter("table");
                // Uploads go to per-device Redis lists as "<sn>#<data>". The device's Stamp is
                // kept in devInfoJson under a per-table key. A table not listed here is still
                // answered "OK" and its body is not stored.
                if(("POST".equals(method)&&requestUrl.contains("cdata"))
                		|| ("POST".equals(method)&&requestUrl.contains("fdata"))) {
                    String data = "";
                    String stamp  = request.getParameter("Stamp");
                    if("ATTLOG".equals(table)){
                        // 获取考勤机推送的data
                        data = AdmsPushUtil.getStreamDataForAtt(request);
                        redis.rpush("RT_LOGS_ATT_"+devSn, devSn+"#"+data);
                        tempDev.devInfoJson.put("ATTLOGStamp", stamp);
                    }else if("ATTPHOTO".equals(table)){
                        handleAttPhoto(devSn,request);
                        tempDev.devInfoJson.put("ATTPHOTOStamp", stamp);
                    }else if("OPERLOG".equals(table)){
                        // 获取考勤机推送的operlogdata
                        data = AdmsPushUtil.getStreamDataForAtt(request);
                        // Operation logs that mention user or biometric records are queued for
                        // upload. Plain OPLOG content is only logged, and anything else is
                        // dropped.
                        if (data.contains("USER") || data.contains("FP")
                                || data.contains("FACE")
                                || data.contains("USERPIC")||data.contains("BIOPHOTO")){
                        	redis.rpush("ADMS_UPLOAD_DATA_ATT_" + devSn,  devSn+"#"+data);
                        }else if(data.contains("OPLOG")){
                            log.info("att device oplog="+data);
                        }
                        tempDev.devInfoJson.put("OPERLOGStamp", stamp);
                    }else if("BIODATA".equals(table)){
                        // 获取考勤机推送的biodata
                        data = AdmsPushUtil.getStreamDataForAtt(request);
                        redis.rpush("ADMS_UPLOAD_DATA_ATT_" + devSn, devSn+"#"+data);
                        tempDev.devInfoJson.put("BIODATAStamp", stamp);
                    }
                    // 更新最后连接时间
                    pushDev.updateDevConnState(1);
                    PrintUtil.writeToClient(response, "OK");
                    return isAtt;
                } else if("GET".equals(method)&&requestUrl.contains("getrequest")){
                    // requestCmd writes the command reply. The INFO sync below only updates stored
                    // options and writes nothing.
                    new AdmsDevCmdDeal().requestCmd(request,response);
                    // 同步设备基本信息到平台
                    String devInfo = request.getParameter("INFO");
                    if(StringUtils.isNotBlank(devInfo)){
                        // INFO fields are read by position, and index 7 is not used. Fewer than 10
                        // fields throw before updateAttDeviceOptions runs. For example, a tenth
                        // field of "11101" gives FingerFunOn 1, FaceFunOn 1, PhotoFunOn 1,
                        // BioPhotoFun 0 and BioDataFun 1, and a flag string shorter than 3
                        // characters throws.
                        String [] devInfoArray = devInfo.split(",");
                        Map<String,String> attDevOptions = new HashMap<String, String>();
                        attDevOptions.put("FWVersion", devInfoArray[0]);
                        attDevOptions.put("UserCount", devInfoArray[1]);
                        attDevOptions.put("FPCount", devInfoArray[2]);
                        attDevOptions.put("TransactionCount", devInfoArray[3]);
                        attDevOptions.put("IPAddress", devInfoArray[4]);
                        attDevOptions.put("FPVersion", devInfoArray[5]);
                        attDevOptions.put("FaceVersion", devInfoArray[6]);
                        attDevOptions.put("FaceCount", devInfoArray[8]);
                        attDevOptions.put("downFlagFunOn", devInfoArray[9]);
                        if(Validator.isNotNull(devInfoArray[9])){
                        	String funOn = devInfoArray[9];
                        	attDevOptions.put("FingerFunOn", funOn.charAt(0)+"");
                            attDevOptions.put("FaceFunOn", funOn.charAt(1)+"");
                            attDevOptions.put("PhotoFunOn", funOn.charAt(2)+"");
                            if(funOn.length()>3){
                            	attDevOptions.put("BioPhotoFun", funOn.charAt(3)+"");
                            }
                            if(funOn.length()>4){
                            	attDevOptions.put("BioDataFun", funOn.charAt(4)+"");
                            }
                        }
                        pushDev.updateAttDeviceOptions(attDevOptions);
                    }
                    return isAtt;
                } else if("POST".equals(method)&&requestUrl.contains("devicecmd")){
                    new AdmsDevCmdDeal().dealCmdResult(request,response);
                    return isAtt;
                }else if("GET".equals(method)&&"RemoteAtt".equals(table)){
                	 // pushUtil.attDeviceRemoteAtt writes the reply for this request itself.
                	 String pin = request.getParameter("PIN");
                     pushUtil.attDeviceRemoteAtt(pin,devSn,response);
                }
                return isAtt;
            }
            else {
                PrintUtil.writeToClient(response, "UNKNOWN DEVICE");
                return isAtt;
            }

        } catch (Exception e) {
            log.error("att device data handle error", e);
        }
        return isAtt;
    }
    /**
     * The whole body is read as bytes. Only the text before "CMD=uploadphoto" is parsed as header
     * lines, and it must contain "size". The photo is taken as the last size bytes of the body.
     * For example, a 1000-byte body with size=800 uses bytes 200 to 999, Base64-encoded and queued
     * as "<sn>#<header>photoContent=<base64>". A size of 0 or less queues nothing.
     */
    private void handleAttPhoto(String devSn,HttpServletRequest request) throws Exception{
        byte[] arrayBytes = IOUtils.toByteArray(request.getInputStream());
        int buflength = arrayBytes.length;
        String data = new String(arrayBytes,"UTF-8");
        String [] headArray = data.split("CMD=uploadphoto");
        Map<String,String> mapContent = AdmsPushUtil.getAttOptions(headArray[0].split("\n"));
        int photoBufLength = Integer.valueOf(mapContent.get("size"));
        if(photoBufLength>0){
            // 照片数据位于请求体末尾
            byte [] fileDataBytesBase64 = Base64.encodeBase64(ArrayUtils.subarray(arrayBytes,buflength-photoBufLength,buflength));
            String fileDataStrBase64 = new String(fileDataBytesBase64);
            String attPhoto = devSn+"#"+headArray[0]+"photoContent="+fileDataStrBase64;
            redis.rpush("ADMS_PHOTO_ATT_"+devSn, attPhoto);
        }
    }


    /**
     * Returns "OK", or "LS" when an IDENTITYCARD or USERPIC line has a tab field without a value.
     * Both "Name=" and "Name" split to one part. Once set, "LS" is never cleared, and each break
     * leaves only the inner loop.
     */
    private String validateDataFormate(String data){
        String returnValue = "OK";
        String dataNewlines [] = data.trim().split("\n");
        for (String dataNewline : dataNewlines) {
            if(dataNewline.contains("IDENTITYCARD PIN")){
                if(dataNewline.contains("\tName=\tNation=0\tBirthday=\tGender=0")){
                    // A line matching the empty identity-card template ends the scan and returns
                    // the verdict so far, so later lines are not checked.
                    return returnValue;
                }
                // Skipping 13 characters drops the "IDENTITYCARD " prefix, so the fields start at
                // "PIN=". The 8 below does the same for "USERPIC ".
                String dataKeyValue = dataNewline.trim().substring(13);
                String [] dataTabs = dataKeyValue.split("\t");
                for(String dataTab:dataTabs){
                    String [] dataEqual = dataTab.trim().split("=");
                    if(dataEqual.length<2){
                        returnValue = "LS";
                        break;
                    }
                }
            }else if(dataNewline.contains("USERPIC PIN")){
                String dataKeyValue = dataNewline.trim().substring(8);
                String [] dataTabs = dataKeyValue.split("\t");
                for(String dataTab:dataTabs){
                    String [] dataEqual = dataTab.trim().split("=");
                    if(dataEqual.length<2){
                        returnValue = "LS";
                        break;
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * 上送数据后设备在这条指令来获取返回值
     */
    public String attRequestCmd(HttpServletRequest request,HttpServletResponse response){
    	// The device calls this after uploading. It stamps the monitor with GET_RT_LOG state "0"
    	// and answers "OK".
    	devSn=  request.getParameter("SN");
        updateMonitor(devSn,"GET_RT_LOG","0");
        PrintUtil.writeToClient(response, "OK");
        return null;
    }
    
    /**
     * Overwrites the per-SN entry in the Redis hash ATT_DEV_MONITOR with the current epoch
     * milliseconds, the action type and the action state. Only JSON errors are caught here.
     */
    private void updateMonitor(String sn, String actionType,String actionState){
    	JSONObject jsonObject = new JSONObject();
    	try {
			jsonObject.put("time", new Date().getTime());
			jsonObject.put("actionType", actionType);
			jsonObject.put("actionState", actionState);
			redis.setValueToHash("ATT_DEV_MONITOR", sn, jsonObject.toString());
		} catch (JSONException e) {
			log.error("update pushDev monitor info error", e);
		}
    }
    /******考勤设备处理功能结束****/

    public void dealRTData(HttpServletRequest request,
                           HttpServletResponse response) {
        try {
            String type = request.getParameter("type");
            if("time".equals(type)) {
                String retStr = "";
                Calendar cd = Calendar.getInstance();
                SimpleDateFormat gmtFormat = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                // Formatting in GMT and parsing back in the default zone gives a Date whose field
                // getters return UTC wall-clock values, which enCodeTime then reads.
                String str = gmtFormat.format(cd.getTime());
                // 通用的时间格式转换
                SimpleDateFormat generalFormat = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                Date date = generalFormat.parse(str);
                Calendar cal = Calendar.getInstance();
                // "Z" yields the server's own offset, for example "+0800".
                SimpleDateFormat sdf = new SimpleDateFormat("Z");
                retStr = String.format("DateTime=%d,ServerTZ=%s",
                        enCodeTime(date),
                        sdf.format(cal.getTime()));
                response.getWriter().write(retStr);
            }
        } catch (Exception e) {
            log.error("dealRTData error",e);
        }
    }

    /**
     * Counts seconds from 2000-01-01 00:00:00 as if every month had 31 days. getYear is the year
     * minus 1900, hence the minus 100. For example, 2001-02-03 04:05:06 gives days 1*372+31+2 =
     * 405, then 405*86400 + 4*3600 + 5*60 + 6 = 35006706. The int result exceeds Integer.MAX_VALUE
     * for years past 2066.
     */
    public int enCodeTime(Date date) {
        // 计算每天的秒 +每天的分钟。。。。+每月的天。。。。+
        int time = (date.getYear() - 100) * 12 * 31 + date.getMonth() * 31
                + (date.getDate() - 1);
        time = time * 24 * 60 * 60 + date.getHours() * 60 * 60
                + date.getMinutes() * 60 + date.getSeconds();
        return time;
    }
    
    public void dealAccountDesc(HttpServletRequest request,
                               HttpServletResponse response) throws IOException {
        // An empty default means a device whose check throws before "406" is assigned still gets a
        // written reply. Here the catch always sets "406".
        String retInfo =  "";
        try {
            List<Object> checkInfo = pushUtil.checkDevValid(request);
            retInfo = checkInfo.get(0).toString();
            if (retInfo.equals("OK")) {
                // 获取缓存的设备信息
                AdmsPushDevInfo pushDev = (AdmsPushDevInfo)checkInfo.get(1);
                retInfo = pushDev.dealDevAccountDesc(request);
            }
        } catch (Exception e) {
            log.error("dealQuerydata  error",e);
            retInfo = "406";
        }
        response.getWriter().write(retInfo);
    }
    
    public void dealAccountData(HttpServletRequest request,
                                HttpServletResponse response) throws IOException {
        // The SN and cmdid are logged before validation, so rejected requests are logged as well.
        log.info("account upload data:sn="+request.getParameter("SN")+",cmdid="+request.getParameter("cmdid"));
        String retInfo = "";
        try {
            List<Object> checkInfo = pushUtil.checkDevValid(request);
            retInfo = checkInfo.get(0).toString();
            if (retInfo.equals("OK")) {
                // 获取缓存的设备信息
                AdmsPushDevInfo pushDev = (AdmsPushDevInfo)checkInfo.get(1);
                retInfo = pushDev.dealDevAccountData(request);
            }
        } catch (Exception e) {
            log.error("dealQuerydata  error",e);
            retInfo = "406";
        }
        response.getWriter().write(retInfo);
    }
    
 
    
	/******pos设备处理功能开始****/
    public void dealPosData(HttpServletRequest request, HttpServletResponse response,boolean posRegiste){
    	boolean isPos = false;
	     try {
	         //获取请求的设备SN号，用于获取缓存中的设备信息
	         String devSn = request.getParameter("SN");  
	         if (posRegiste) {
            	log.info("pos device begin registe.....sn="+devSn);
	            String language = request.getParameter("language");
	            language = StringUtils.isEmpty(language)?"83":language;
	            String ipAddress = request.getRemoteAddr();
	            int ipPort = request.getServerPort();
	            String deviceName = request.getParameter("devicename");
	            String fireVer = request.getParameter("fireVer");
	            String pushVer = request.getParameter("pushver");
	            
                //调用设备注册
                String devOptions =  pushUtil.getPosDevOptions(devSn,language,ipAddress,ipPort,deviceName,fireVer,pushVer);
                PrintUtil.writeToClient(response, devOptions);
                
                // The online report and IP update happen after the reply has already been written.
                if(StringUtils.isNotEmpty(devOptions)) {
                	// 上线上报
                    new AdmsDataRouter().updateDeviceState(devSn,true);
                    String key = "PUSH_DEV_INFO_"+devSn;
                    JSONObject devOptJson = redis.getJson(key);
                    if(devOptJson != null){
                    	devOptJson.put("ip", request.getRemoteHost());
                    	redis.setJson(key, devOptJson);
                        new AdmsDataRouter().sendDevIp(devOptJson);
                    }
                }
	            isPos = true;
            } else {
	            AdmsDevInfo tempDev = AdmsDevInfo.totalDevInfoMap.get(devSn);
	            isPos = null!= tempDev ? "pos".equals(tempDev.module) : false;
	            if (null != tempDev && isPos) {
		            String method = request.getMethod();
		            String requestUrl = request.getRequestURL().toString();
		            String table = request.getParameter("table");
		            if("POST".equals(method)&&requestUrl.contains("cpos")) {
		                String data = "";
		                String stampId = request.getParameter("StampId");
		                data = AdmsPushUtil.getStreamDataForAtt(request);
		                // Every cpos upload is queued as "<table>#<data>#<sn>", whatever the
		                // table. The attendance lists instead put the SN first.
		                redis.rpush("RT_LOGS_POS_"+devSn, table+"#"+data+"#"+devSn);
		                
		                if ("BUYLOG".equals(table)) {
		                	 // For BUYLOG, FULLLOG and ALLOWLOG, the StampId is kept both in the
		                	 // Redis JSON and in the in-memory devInfoJson. A missing Redis key
		                	 // throws, and no "OK" is written.
		                	 String key = "PUSH_DEV_INFO_"+devSn;
			                 JSONObject devOptJson = redis.getJson(key);
			                 // Jettison's put returns the same object, so this assignment keeps
			                 // the JSON that is saved afterwards.
			                 devOptJson = devOptJson.put("PosLogStampId", stampId);
			                 tempDev.devInfoJson.put("PosLogStampId", stampId);
			                 redis.setJson(key, devOptJson);
		                } else if("BUYLOGBAK".equals(table)) {
		                	
		                } else if("timedetail".equals(table)) {
		                	
		                } else if("keydetail".equals(table)) {
		                	
		                } else if("storedetail".equals(table)) {
		                	
		                } else if("FULLLOG".equals(table)) {
		                	String key = "PUSH_DEV_INFO_"+devSn;
			                JSONObject devOptJson = redis.getJson(key);
			                devOptJson = devOptJson.put("FullLogStampId", stampId);
			                redis.setJson(key, devOptJson);
			                tempDev.devInfoJson.put("FullLogStampId", stampId);
		                } else if ("FULLLOGBAK".equals(table)) {
		                	
		                } else if("ALLOWLOG".equals(table)) {
		                	String key = "PUSH_DEV_INFO_"+devSn;
			                JSONObject devOptJson = redis.getJson(key);
			                devOptJson = devOptJson.put("AllowLogStampId", stampId);
			                tempDev.devInfoJson.put("AllowLogStampId", stampId);
			                redis.setJson(key, devOptJson);
		                } else if("ALLOWLOGBAK".equals(table)) {
		                	
		                }
		                
		                PrintUtil.writeToClient(response, "OK");
		            } else if("GET".equals(method)&&requestUrl.contains("posrequest")) {
		            	
			            // 记录设备的远程地址
			          String	key = "PUSH_DEV_INFO_"+devSn;
			          // The remote host is stored and reported before requestCmd writes the
			          // command reply. This requires PUSH_DEV_INFO_<sn> to exist.
			          JSONObject devOptJson = redis.getJson(key);
			          devOptJson.put("ip", request.getRemoteHost());
			          redis.setJson(key, devOptJson);
                      new AdmsDataRouter().sendDevIp(devOptJson);
            
                      new AdmsDevCmdDeal().requestCmd(request,response);
                      
		            } else if("POST".equals(method)&&requestUrl.contains("posdevicecmd")) {
		            	new AdmsDevCmdDeal().dealCmdResult(request,response);
		            } else if("time".equals(request.getParameter("type"))) {
		            	 // Server local time in yyyyMMddHHmmss, prefixed with "Time=".
		            	 String dateStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		            	 dateStr = "Time="+dateStr;
		            	 PrintUtil.writeToClient(response, dateStr);
		            }
	            	 isPos = true;
		            return;
	            }
	
	        }
	     } catch (Exception e) {
	         log.error("att device data handle error", e);
	     }
    	return;
	}
 
    /**
     * Serves a file from under the web application's root. When the resolved file is outside that
     * root or missing, nothing is written and the device gets an empty response.
     */
    private void outPutFile(HttpServletRequest request,HttpServletResponse response, String path){  
    	FileInputStream adFis = null;
    	OutputStream out = null;
        try {  
            String webRoot = request.getSession().getServletContext().getRealPath("");
            File adFile = new File(webRoot+path);
            // 只允许下载应用目录内的文件
            String basePath = new File(webRoot).getCanonicalPath();
            // Canonical paths resolve ".." segments and links before the comparison. Appending the
            // separator means the root itself, or a sibling whose name shares its prefix, does not
            // match.
            boolean insideBase = adFile.getCanonicalPath().startsWith(basePath + File.separator);
            if(insideBase && adFile.exists()) {
	            adFis = new FileInputStream(adFile);
	            String filename = URLEncoder.encode(adFile.getName(), "utf-8");
	            // The buffer is sized from available() and filled with a single read. The whole
	            // file is held in memory before writing.
	            byte[] adByteArray = new byte[adFis.available()];
	            adFis.read(adByteArray);
	            // The reply is always labelled as an Android package, whatever the file type.
	            response.setContentType("application/vnd.android.package-archive; charset=utf-8");
	            response.setCharacterEncoding("utf-8");
	            response.setHeader("Content-Disposition", "attachment; filename="+filename+"");
	            out = response.getOutputStream();
	            out.write(adByteArray);
            }
        }catch (Exception e) {  
            log.error("====outPutFile=error==",e);
        } finally {  
        	// The output stream is flushed and closed first, then the file stream. Each close has
        	// its own try, so a failure in one does not skip the other.
        	if(out != null){
        		try {
					out.flush();
					out.close();
					out = null;
				} catch (IOException e) {
					e.printStackTrace();
				}  
        	}
        	if(adFis != null) {
        		try {
					adFis.close();
					adFis = null;
				} catch (IOException e) {
					e.printStackTrace();
				}  
        	}
        }
    }
    
    
	/**
     * 发送设备表格数据到业务平台(bio model业务)
     */
    public String dealBioPhoto(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        String retInfo = request.getParameter("tablename")
                + "=0";
        try {
            List<Object> checkInfo = pushUtil.checkDevValid(request);
            retInfo = checkInfo.get(0).toString();
            if (retInfo.equals("OK")) {
                String allData = pushUtil.getStreamData(request);
                String [] datas = StringUtils.split(allData,"\t");
                JSONObject dataJson = new JSONObject();
                for(String data : datas){
                    if("PIN".equals(data.split("=")[0])){
                        dataJson.put(data.split("=")[0], data.split("=")[1]);
                    }
                }
                dataJson.put("sn", request.getParameter("SN"));
                dataJson.put("data", allData);
                AdmsDataRouter.sendBioPhoto(dataJson);
            }
        } catch (Exception e) {
            log.error("Exception  error",e);
            retInfo = "406";
        }
        response.getWriter().write(retInfo);
        return null;
    }
    /**
     * 应答设备询问，按需回传PushOptionsFlag
     */
    public String dealAsk(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        String retInfo = "OK";
        try {
        	String pushOptionsFlag = request.getParameter("PushOptionsFlag");
        	if (Validator.isNotNull(pushOptionsFlag) && "1".equals(pushOptionsFlag)) {
        		retInfo += "\nPushOptionsFlag="+pushOptionsFlag;
        	}
        } catch (Exception e) {
            log.error("dealPushOptions error", e);
            retInfo ="406";
        }
        response.getWriter().write(retInfo);
        return null;
    }
   
}
