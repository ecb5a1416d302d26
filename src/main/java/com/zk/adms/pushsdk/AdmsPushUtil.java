/*
 * Serves devices that push data over HTTP. For attendance ("att") and POS devices it builds the
 * newline-separated option text a device asks for, registering new devices through AdmsDataRouter
 * and the admsDevBiz bean and recording their option JSON in Redis. It also reads request bodies
 * as text or Base64, checks incoming requests against known push devices, parses key=value lines
 * from device replies, and compares push protocol versions. Shared state is static:
 * AdmsDevInfo.totalDevInfoMap is read to tell whether a serial number is already a push device
 * (commType 3), and several Redis keys hold registration data.
 */
package com.zk.adms.pushsdk;

import com.zk.adms.biz.impl.AdmsDevBiz;
import com.zk.adms.dev.AdmsDevInfo;
import com.zk.adms.dev.AdmsPushDevInfo;
import com.zk.adms.router.AdmsDataRouter;
import com.zk.adms.util.AdmsConstUtil;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.util.Redis;
import com.zk.common.util.Validator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import com.zk.common.util.B64;

/**
 * 为接收设备Push数据提供一些通用方法工具类
 */
public class AdmsPushUtil {
    
	/**
	 * Static, so the static helpers and the instance methods all log through the same logger.
	 */
	public static Logger log = Logger.getLogger(AdmsPushUtil.class);
    
	
	/**
	 * For a serial number already held as a commType 3 device, this reuses that device's stored
	 * JSON. Otherwise it builds a default option set and stores it as a JSON string in the Redis
	 * hash ADMS_ATT_DEVICES under the serial. It does not register the device; that happens in
	 * attDeviceReg. Either way the JSON is rendered by getAttDevOptionInfo, and any exception
	 * gives an empty reply.
	 */
	public String getAttDevOptions(String devSn, String language, String ipAddress, int ipPort, String PushOptionsFlag, String deviceType) {
		try {
			AdmsDevInfo tempDev = AdmsDevInfo.totalDevInfoMap.get(devSn);
			AdmsPushDevInfo pushDev = null;

			JSONObject optionsJson = new JSONObject();
			// A device with the same serial in another comm type falls to the default branch, so
			// its object is never cast.
			if(tempDev != null && tempDev.commType == 3){
				pushDev = (AdmsPushDevInfo) tempDev;
				// The device's own object is used rather than a copy, so the rendered stamps are
				// its current values.
				optionsJson = pushDev.devInfoJson;
				log.info("re get options=" + optionsJson);
			} else {
				optionsJson.put("SN", devSn);
				optionsJson.put("language", language);
				optionsJson.put("ATTLOGStamp", "0");
				optionsJson.put("OPERLOGStamp", "0");
				optionsJson.put("ATTPHOTOStamp", "0");
				optionsJson.put("BIODATAStamp", "0");
				optionsJson.put("ErrorDelay", "60");
				optionsJson.put("Delay", "30");
				// The two transfer times are separated by a tab character inside the single value.
				optionsJson.put("TransTimes", "00:00\t14:00");
				optionsJson.put("TransInterval", "1");
				optionsJson.put("TransFlag", "111111111111");
				optionsJson.put("TimeZone", "8");
				optionsJson.put("Realtime", "1");
				optionsJson.put("Encrypt", "0");
				optionsJson.put("IPAddress", ipAddress);
				optionsJson.put("DeviceType", "att");
				optionsJson.put("ServerVer", "2.2.14");
				
				optionsJson.put("language", language);
				optionsJson.put("SN", devSn);
				optionsJson.put("~DeviceName", devSn);
				optionsJson.put("CommType", 3);
				optionsJson.put("IPAddress", ipAddress);
				optionsJson.put("IpPort", ipPort);
				// Only a flag of exactly "1" makes getAttDevOptionInfo add the PushOptions line.
				optionsJson.put("PushOptionsFlag", PushOptionsFlag);
				optionsJson.put("SupportPing", "1");
				// True only for a non-empty type listed in DEVICE_TYPE_FOR_ATT; those serials are
				// also collected in the Redis set ALL_INS_DEVICE_SN.
				if(isOtherDeviceByAtt(deviceType)){
					optionsJson.put("isDeviceTypeForAtt", deviceType);
					Redis.getInstance().sadd("ALL_INS_DEVICE_SN", devSn);
				}
				// This runs on every request from an unregistered serial, so the hash entry is
				// replaced each time with fresh defaults.
				Redis.getInstance().setValueToHash("ADMS_ATT_DEVICES",
						devSn, optionsJson.toString());
			}

			return getAttDevOptionInfo(optionsJson);

		} catch (Exception e) {
			// Also reached when getAttDevOptionInfo's getString finds a required key missing.
			log.error("Att device handle error", e);
			return "";
		}

	}
	
    /**
     * The router receives the options and returns a JSON reply. Only a retValue of "success" leads
     * to registration. An absent "enable" in the reply counts as false, and only enabled devices
     * get attGetOptionInfo. The method returns "OK", or "406" when the router refuses or
     * registration yields null. Router exceptions propagate to the caller.
     */
    public String attDeviceReg(String devSn, JSONObject optionsJson) throws Exception {
		JSONObject attJsonObject = new AdmsDataRouter().sendDevInfoReturnJson(optionsJson);
		log.info(devSn + "------ATT register----------------------------------------" + attJsonObject);
        if ("success".equals(attJsonObject.get("retValue"))) {
            // set options if command is success
            setAttOptions(optionsJson, attJsonObject);
            AdmsPushDevInfo pushDev = registerAttDevice(devSn, optionsJson);
            if (pushDev == null) {
                return "406";
            }
            pushDev.enableOrDisableDev(attJsonObject.has("enable") ? attJsonObject.getBoolean("enable") : false);
            
            if (pushDev.enabled) {
            	pushDev.attGetOptionInfo();
            }
            return "OK";
        } else {
            return "406";
        }
	}
	
    /**
     * Copies only keys present in the router reply, so any key the reply omits keeps the value
     * already in optionsJson.
     */
    private static void setAttOptions(JSONObject optionsJson, JSONObject jsonObject)
            throws JSONException {
    	if(jsonObject.has("Stamp")){
            optionsJson.put("Stamp", jsonObject.get("Stamp"));
    	}
		if(jsonObject.has("OpStamp")){
			optionsJson.put("OpStamp", jsonObject.get("OpStamp"));
		}
		if(jsonObject.has("PhotoStamp")){
			optionsJson.put("PhotoStamp", jsonObject.get("PhotoStamp"));			
		}
		if(jsonObject.has("ErrorDelay")){
			optionsJson.put("ErrorDelay", jsonObject.get("ErrorDelay"));			
		}
		if(jsonObject.has("Delay")){
			optionsJson.put("Delay", jsonObject.get("Delay"));		
		}
		if(jsonObject.has("TransTimes")){
			optionsJson.put("TransTimes", jsonObject.get("TransTimes"));
		}
		if(jsonObject.has("TransInterval")){
			optionsJson.put("TransInterval", jsonObject.get("TransInterval"));
		}
		if(jsonObject.has("TransFlag")){
			optionsJson.put("TransFlag", jsonObject.get("TransFlag"));
		}
		if(jsonObject.has("TimeZone")){
			optionsJson.put("TimeZone", jsonObject.get("TimeZone"));
		}
		if(jsonObject.has("Realtime")){
			optionsJson.put("Realtime", jsonObject.get("Realtime"));
		}
		if(jsonObject.has("Encrypt")){
			optionsJson.put("Encrypt", jsonObject.get("Encrypt"));
		}
	}
	
	/**
	 * Output starts with "GET OPTION FROM: <SN>" and every line ends with "\n". The four stamps
	 * fall back to 9999 when absent, but ErrorDelay through ServerVer use getString, which throws
	 * JSONException on a missing key. With the defaults from getAttDevOptions the output includes
	 * "ATTLOGStamp=0", "Delay=30" and "SupportPing=1".
	 */
	private String getAttDevOptionInfo(JSONObject devInfoJson) throws JSONException {
		StringBuffer devOptions = new StringBuffer();
		devOptions.append("GET OPTION FROM: " + devInfoJson.getString("SN"));
		devOptions.append("\nATTLOGStamp=" + ((devInfoJson.has("ATTLOGStamp")) ? devInfoJson.getString("ATTLOGStamp") : 9999));
		devOptions.append("\nOPERLOGStamp=" + ((devInfoJson.has("OPERLOGStamp")) ? devInfoJson.getString("OPERLOGStamp") : 9999));
		devOptions.append("\nATTPHOTOStamp=" + ((devInfoJson.has("ATTPHOTOStamp")) ? devInfoJson.getString("ATTPHOTOStamp") : 9999));
		devOptions.append("\nBIODATAStamp=" + ((devInfoJson.has("BIODATAStamp")) ? devInfoJson.getString("BIODATAStamp") : 9999));
		devOptions.append("\nErrorDelay=" + devInfoJson.getString("ErrorDelay"));
		devOptions.append("\nDelay=" + devInfoJson.getString("Delay"));
		devOptions.append("\nTransTimes=" + devInfoJson.getString("TransTimes"));
		devOptions.append("\nTransInterval=" + devInfoJson.getString("TransInterval"));
		devOptions.append("\nTransFlag=" + devInfoJson.getString("TransFlag"));
		devOptions.append("\nTimeZone=" + devInfoJson.getString("TimeZone"));
		devOptions.append("\nRealtime=" + devInfoJson.getString("Realtime"));
		devOptions.append("\nEncrypt=" + devInfoJson.getString("Encrypt"));
		devOptions.append("\nServerVer=" + devInfoJson.getString("ServerVer"));
		// The list of fields is fixed text and does not depend on the device type.
		if(devInfoJson.has("PushOptionsFlag") && "1".equals(devInfoJson.getString("PushOptionsFlag"))){
			devOptions.append("\nPushOptions=RegDeviceType,FingerFunOn,FaceFunOn,FPVersion,FaceVersion,BioPhotoFun,BioDataFun,VisilightFun");
		}
		if(devInfoJson.has("SupportPing")){
			devOptions.append("\nSupportPing=" + devInfoJson.getString("SupportPing"));
		}
		devOptions.append("\n");

		return devOptions.toString();
	}
	
	/**
	 * Persists the device through admsDevBiz.addDev and builds the in-memory push device only when
	 * that returns true. When addDev is false, or it throws, the result is null. If a step after
	 * the constructor throws, the already built object is still returned, because pushDev was
	 * assigned first.
	 */
	public static AdmsPushDevInfo registerAttDevice(String devSn, JSONObject optJson) {
		

        AdmsPushDevInfo pushDev = null;

        try {
        	boolean addDevRet = ((AdmsDevBiz) ApplicationContextUtil.getContext().getBean("admsDevBiz")).addDev(optJson);
            if (addDevRet) {
                // The arguments are the serial, the DeviceType from the JSON, true, commType 3,
                // the current time, the option JSON and false.
                pushDev = new AdmsPushDevInfo(devSn, optJson.getString("DeviceType"), true, (short) 3,
                		System.currentTimeMillis(), optJson ,false);

                pushDev.addPushDev();
                
                //update dev operate state
                pushDev.updateDevOperateState("CONNECT", "0");
                
                // The stored JSON records enabled as true at registration; attDeviceReg afterwards
                // applies the router's enable flag to the object.
                optJson.put("enabled", true);
                // Per-device JSON under PUSH_DEV_INFO_<serial>, plus membership in the set of all
                // push serials.
                Redis.getInstance().setJson("PUSH_DEV_INFO_" + devSn, optJson);
                Redis.getInstance().sadd("ALL_ADMS_PUSHDEV_SN", devSn);
                
                log.info("----------------PushDevice_" + devSn + " register succeed...");
            }
        	
        } catch (Exception e) {
            log.error("att device add error", e);
        }
        return pushDev;
	}
    
	/**
	 * MD5 security hash
	 * 
	 * @param s
	 * @return lowercase hex digest, or null on failure
	 */
	public static final String MD5(String s) {
		try {
			byte[] Input = s.getBytes();
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			mdInst.update(Input);
			byte[] md = mdInst.digest();
			StringBuffer hexValue = new StringBuffer();
			for (int i = 0; i < md.length; i++) {
				// Masking turns the signed byte into 0..255, so negative bytes do not print as
				// sign-extended ffffff.. strings.
				int val = md[i] & 0xff;
				// Padding keeps two hex characters per byte; for example 0x0a becomes "0a", so the
				// 16-byte digest always gives 32 characters.
				if (val < 16) {
					hexValue.append("0");
				}
				hexValue.append(Integer.toHexString(val));
			}
			return hexValue.toString();
		} catch (Exception e) {
			log.error("exception", e);
			return null;
		}
	}

	/**
	 * The charset comes from the adms.pushUnicode property. Lines are rejoined with "\r\n"
	 * whatever line ending the device sent, and the final trim drops leading and trailing
	 * whitespace. The reader is closed in finally even when a read fails.
	 */
	public String getStreamData(HttpServletRequest request) throws IOException {
		BufferedReader br = null;
		StringBuilder bufferData = new StringBuilder();
		try {
			String admsUnicode = PropertiesUtil.getValue("adms.pushUnicode");
			// Sets the request's own decoding charset to the same value used for the reader below.
			request.setCharacterEncoding(admsUnicode);
			br = new BufferedReader(new InputStreamReader(request.getInputStream(), admsUnicode));
			String inline = "";
			while ((inline = br.readLine()) != null) {
				bufferData.append(inline + "\r\n");
			}
		} finally {
			if (br != null) {
				br.close();
			}
		}
		
		return bufferData.toString().trim();
	}
	
	/**
	 * Reads the raw body in 8192-byte chunks without decoding characters, so binary content
	 * survives and is returned Base64-encoded. An empty body gives a zero-length array to the
	 * encoder.
	 */
	public static String getStreamAccountData(HttpServletRequest request) throws IOException {
		String admsUnicode = PropertiesUtil.getValue("adms.pushUnicode");
		request.setCharacterEncoding(admsUnicode);
		InputStream ins = request.getInputStream();
		int bytesRead = 0;
		List<Byte> bytes = new ArrayList<Byte>();
		byte[] buffer = new byte[8192];
		
		while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {
			for(int i=0; i<bytesRead; i++){
				bytes.add(buffer[i]);
			}
		}
		
		// The boxed list is copied into a primitive array because the encoder takes byte[].
		byte[] bys= new byte[bytes.size()];
		
		for(int i=0; i<bytes.size(); i++){
			bys[i] = bytes.get(i);
		}

		return B64.encode(bys);
	}
	
	/**
	 * Extracts the bytes between a header blank line and the next "\r\n--" boundary and
	 * Base64-encodes them. beginIndex keeps the last blank line seen before the first boundary.
	 * For example, "H\r\n\r\nAB\r\n--" gives begin 5 and end 7, so "AB" is encoded.
	 */
	private static String getAccountRealData(byte[] bys) throws UnsupportedEncodingException{
		List<Byte> byteList = new ArrayList<Byte>();
		int beginIndex = 0;
		int endIndex = 0;
		int length = bys.length;
		for(int i=0; i<bys.length; i++){
			// The i+3 check alone keeps the four-byte look-ahead inside the array; the other
			// checks are implied by it.
			if(i<length && i+1<length &&  i+2<length && i+3<length){
				// "\r\n\r\n" marks the start of the body
				if(bys[i] == 13 && bys[i+1] == 10 && bys[i+2] == 13 && bys[i+3] == 10){
					beginIndex = i+4;
				}
				// "\r\n--" marks the end of the body
				if(bys[i] == 13 && bys[i+1] == 10 && bys[i+2] == 45 && bys[i+3] == 45){
					endIndex = i;
					break;
				}
			}
		}

		// With no boundary endIndex stays 0, and a boundary right after the blank line makes the
		// range empty; both return "".
		if(beginIndex<endIndex){
			for(int i=beginIndex; i<endIndex; i++){
				byteList.add(bys[i]);
			}
			byte[] byteArray = new byte[byteList.size()];
			for(int i=0; i<byteList.size(); i++){
				byteArray[i] = byteList.get(i);
			}
			return B64.encode(byteArray);
		}else{
			return "";
		}
	}
	
	/**
	 * Same line reading as getStreamData, but with the fixed charset GB2312 instead of the
	 * configured one.
	 */
	public static String getStreamDataForAtt(HttpServletRequest request) throws IOException {
		BufferedReader br = null;
		StringBuilder bufferData = new StringBuilder();
		try {
			request.setCharacterEncoding("GB2312");
			br = new BufferedReader(new InputStreamReader(request.getInputStream(), "GB2312"));
			String inline = "";
			while ((inline = br.readLine()) != null) {
				bufferData.append(inline + "\r\n");
			}
		} finally {
			if (br != null) {
				br.close();
			}
		}
		
		return bufferData.toString().trim();
	}
	
    
    /**
     * 
     * @param request
     * @param checkToken  optional, defaults to true
     * @return	checkInfo.get(0) = "OK" or err-num
     * 			checkInfo.get(1) = AdmsPushDevInfo
     */
    public List<Object> checkDevValid(HttpServletRequest request, boolean... checkToken) {
		// "406" is kept when initialization is unfinished, when the serial belongs to a non-push
		// device, or when the device cannot be loaded.
		String retInfo = "406";
        AdmsPushDevInfo pushDev = null;//checkInfo.get(1)
		String devSn = request.getParameter("SN");
		// Until both push and pull initialization have finished, every request gets "406" and a
		// null device.
		if (AdmsDevInfo.pushFinishInit && AdmsDevInfo.pullFinishInit) {
			boolean check = true;
			// The varargs acts as an optional flag; with no argument the token check is on.
			if (checkToken.length > 0) {
				check = checkToken[0];
			}
			AdmsDevInfo tempDev = AdmsDevInfo.totalDevInfoMap.get(devSn);
			pushDev = (tempDev != null && tempDev.commType == 3) ? (AdmsPushDevInfo) tempDev : null;

			// The cast above happens only for commType 3, so this branch returns a null device
			// alongside "406".
			if(tempDev != null && tempDev.commType != 3){
				//同sn设备pull模式下
				log.info("----------------PushDevice_" + devSn + " is exist by pull...");
				retInfo = "406";
				
			}else if(pushDev != null){
				retInfo = pushDev.checkDevValid(request, check);
			}else{
				//Re add pushDev init instance
				pushDev = AdmsPushDevInfo.loadPushDev(devSn, false, System.currentTimeMillis());
				if(pushDev != null){
					retInfo = pushDev.checkDevValid(request, check);
				}else{
					//device could not be loaded
					log.info("----------------return 406,PushDevice_" + devSn + " ready registered...");
				}
			}
		} else {
			log.info("----------------PULL and PUSH haven't finished init, when pushDeive_" + devSn + request);
		}
		
        // Callers read index 0 as the status string and index 1 as the device, which may be null.
        List<Object> checkInfo = new ArrayList<Object>();
        checkInfo.add(retInfo);
        checkInfo.add(pushDev);
        return checkInfo;
    }
    
    /**
     * invoke other adms server device information and operation synchronization interface
     * url  device param sync url address
     * data	 device data
     */
    public static void syncAdmsServerInfo(String url, JSONObject data){
    	
    	// The property holds base URLs separated by ";". The empty default splits into one empty
    	// entry, which is skipped, so nothing is sent.
    	String admsServerUrl = PropertiesUtil.getProperties().getProperty("adms.admsServerUrl", "");
    	String[] urls = admsServerUrl.split(";");
    	for(String rootUrl : urls){
    		try {
    			if(!rootUrl.equals("")){
    				// The base URL and the path are joined with "/rs/"; for example base "A" and
    				// url "dev/sync" give "A/rs/dev/sync".
    				PropertiesUtil.sendJsonWebRequest(rootUrl + "/rs/" + url, data);
    			}
    		} catch (Exception e) {
    			log.error("exception", e);
    		}
    	}
    	
    }
    
    /**
     * get the options data,key-value map data
     * @param  cmdReturnLine data array from push device
     * @return push options data
     */
	public static Map<String, String> getAttOptions(String[] cmdReturnLine) {
		Map<String, String> options = new HashMap<String, String>();
		String[] splitArray = null;
		for (int i = 0; i < cmdReturnLine.length; i++) {
			//each line is key=value
			splitArray = cmdReturnLine[i].split("=", -1);
			if (splitArray.length == 2) {
				// Only the value has carriage returns removed; keys are stored as split.
				options.put(splitArray[0], splitArray[1].replaceAll("\r", ""));
			}
		}

		return options;
	}
	
	public static Map<String, String> getAttVerify(String[] cmdReturnLine) {
		Map<String, String> kv = new HashMap<String, String>();
		String[] splitArray = null;
		String[] keyValueArray = null;
		for (int i = 0; i < cmdReturnLine.length; i++) {
			//parameters are separated by &
			//user=pin=0&type=fp&cardno=1&data=rnVscHJ6MuP7wJI4kQKRzmpv5QGAAAAACD54GwWAADnEgAAzwIAAN4A
			splitArray = cmdReturnLine[i].split("&");
			for(String sa : splitArray){
				//values are separated by equal sign but real value not should be split
				keyValueArray = sa.split("=", 2);
				if (keyValueArray.length == 2) {
					kv.put(keyValueArray[0], keyValueArray[1]);
				}
			}
		}
		return kv;
	}
	
	/**
	 * convert string array to  map
	 * @param dataArray data array
	 * @param splitChar split character
	 * @return
	 */
	public static Map<String, String> strArrayToMap(String[] dataArray, String splitChar){
		Map<String, String> kv = new HashMap<String, String>();
		String[] splitArray = null;
		for (int i = 0; i < dataArray.length; i++) {
			//only the first splitChar separates key and value
			splitArray = dataArray[i].split(splitChar, 2);
			if (splitArray.length == 2) {
				kv.put(splitArray[0], splitArray[1]);
			}
		}
		
		return kv;
	}
	
	/**
	 * Unlike the att path, an unknown serial is sent to the router and registered within this same
	 * call. A refusal by the router returns an empty reply. A known commType 3 device is rendered
	 * from its stored JSON without contacting the router.
	 */
	public String getPosDevOptions(String devSn, String language, String ipAddress, int ipPort, String deviceName, String fireVer,
			String pushVer) {
		try {
			AdmsDevInfo tempDev = AdmsDevInfo.totalDevInfoMap.get(devSn);
			AdmsPushDevInfo pushDev = null;

			if(tempDev != null && tempDev.commType == 3){
				pushDev = (AdmsPushDevInfo) tempDev;
			} else {

				JSONObject optionsJson = new JSONObject();
				optionsJson.put("SN", devSn);
				optionsJson.put("Stamp", "0");
				optionsJson.put("OpStamp", "0");
				optionsJson.put("PosLogStamp", "0");
				optionsJson.put("FullLogStamp", "0");
				optionsJson.put("AllowLogStamp", "0");
				optionsJson.put("FullLogStampId", 0);
				optionsJson.put("AllowLogStampId", 0);
				optionsJson.put("PosLogStampId", 0);
				optionsJson.put("PosBakLogStampId", 0);
				optionsJson.put("FullBakLogStampId", 0);
				optionsJson.put("AllowBakLogStampId", 0);
				optionsJson.put("UseStampId", 1);
				optionsJson.put("TableNameStamp", 0);
				optionsJson.put("ErrorDelay", "1");
				optionsJson.put("Delay", 10);
				optionsJson.put("TransTimes", "NONE");
				optionsJson.put("TransInterval", "1");
				optionsJson.put("Realtime", "1");
				optionsJson.put("Encrypt", "NONE");
				optionsJson.put("SyncTime", 10);
				optionsJson.put("UseSection", 1);
				optionsJson.put("BackSection", 2);
				optionsJson.put("DeviceType", "pos");
				optionsJson.put("language", language);
				optionsJson.put("~DeviceName", deviceName);
				optionsJson.put("CommType", 3);
				optionsJson.put("IPAddress", ipAddress);
				optionsJson.put("IpPort", ipPort);
				optionsJson.put("ServerVer", "adms server");
				optionsJson.put("fireVer", fireVer);
				optionsJson.put("pushVer", pushVer);

				JSONObject posJsonObject = new AdmsDataRouter().sendDevInfoReturnJson(optionsJson);
				log.info(devSn + "------ register----------------------------------------" + posJsonObject);
				if (!"success".equals(posJsonObject.get("retValue"))) {
					return "";
				}

				// Copies the router's chosen values into the defaults before they are persisted by
				// registerPosDevice.
				setPosOptions(optionsJson, posJsonObject);

				// When registration fails this is null; the rendering below then throws, and the
				// catch turns that into an empty reply.
				pushDev = registerPosDevice(devSn, optionsJson);
			}
			
			return getPosDevOptionInfo(pushDev);

		} catch (Exception e) {
			log.error("Pos device handle error", e);
			return "";
		}

	}
	
	/**
	 * Most values come from the device JSON, but PhotoStamp, TransFlag, AllowOnline, CustomSector,
	 * UseSection and BackSection are written as fixed literals. Every value read through getString
	 * must be present in the JSON.
	 */
	private String getPosDevOptionInfo(AdmsPushDevInfo devInfo) throws JSONException {
		String devOptions = "GET OPTION FROM: " + devInfo.devInfoJson.getString("SN") + "\n" + "Stamp="
				+ devInfo.devInfoJson.getString("Stamp") + "\n" + "OpStamp="
				+ devInfo.devInfoJson.getString("OpStamp") + "\n" + "PosLogStamp="
				+ devInfo.devInfoJson.getString("PosLogStamp") + "\n" 
				+ "FullLogStamp="
				+ devInfo.devInfoJson.getString("FullLogStamp") + "\n" 
				+ "AllowLogStamp="
				+ devInfo.devInfoJson.getString("AllowLogStamp") + "\n" 
				+ "PosLogStampId="
				+ devInfo.devInfoJson.getString("PosLogStampId") + "\n" 
				+ "FullLogStampId="
				+ devInfo.devInfoJson.getString("FullLogStampId") + "\n" 
				+ "AllowLogStampId="
				+ devInfo.devInfoJson.getString("AllowLogStampId") + "\n" 
				+ "PosBakLogStampId="
				+ devInfo.devInfoJson.getString("PosBakLogStampId") + "\n" 
				+ "FullBakLogStampId="
				+ devInfo.devInfoJson.getString("FullBakLogStampId") + "\n" 
				+ "AllowBakLogStampId="
				+ devInfo.devInfoJson.getString("AllowBakLogStampId") + "\n" 
				+ "UseStampId="
				+ devInfo.devInfoJson.getString("UseStampId") + "\n" 
				+ "TableNameStamp="
				+ devInfo.devInfoJson.getString("TableNameStamp") + "\n" 
				+ "PhotoStamp=" + "0" 
				+ "\n" + "ErrorDelay="
				+ devInfo.devInfoJson.getString("ErrorDelay") + "\n" + "Delay="
				+ devInfo.devInfoJson.getString("Delay") + "\n" + "TransTimes="
				+ devInfo.devInfoJson.getString("TransTimes") + "\n" + "TransInterval="
				+ devInfo.devInfoJson.getString("TransInterval") + "\n" + "TransFlag=" + "NONE" 
				+ "\n"
				+ "SyncTime="
				+ devInfo.devInfoJson.getString("SyncTime") + "\n" 
				+ "AllowOnline=" + "0" + "\n" 
				+ "CustomSector="
				+ "0" + "\n" 
				+ "UseSection=" + "1" + "\n" 
				+ "BackSection="
				+ "2" + "\n" 
				+ "Realtime="
				+ devInfo.devInfoJson.getString("Realtime") + "\n" + "Encrypt="
				+ devInfo.devInfoJson.getString("Encrypt") + "\n";

		return devOptions;
	}
	
    /**
     * Same steps and Redis keys as registerAttDevice, with its own log text. It returns null when
     * addDev is false or throws.
     */
    private AdmsPushDevInfo registerPosDevice(String devSn, JSONObject optJson) {
        AdmsPushDevInfo pushDev = null;

        try {
        	boolean addDevRet = ((AdmsDevBiz) ApplicationContextUtil.getContext().getBean("admsDevBiz")).addDev(optJson);
        	if (addDevRet) {
                pushDev = new AdmsPushDevInfo(devSn, optJson.getString("DeviceType"), true, (short) 3,
                		System.currentTimeMillis(), optJson ,false);

                pushDev.addPushDev();
                
                //update dev operate state
                pushDev.updateDevOperateState("CONNECT", "0");
                optJson.put("enabled", true); 
                Redis.getInstance().setJson("PUSH_DEV_INFO_" + devSn, optJson);
                Redis.getInstance().sadd("ALL_ADMS_PUSHDEV_SN", devSn);
                
                log.info("----------------Pos PushDevice_" + devSn + " register succeed...");

            }
        } catch (Exception e) {
            log.error("pos device add error", e);
        }
        return pushDev;
    }
    
    /**
     * Each key is copied only when the router reply contains it, through setOptionJson.
     */
    private static void setPosOptions(JSONObject optionsJson, JSONObject posJsonObject)
			throws JSONException {

		setOptionJson(optionsJson, posJsonObject, "Stamp");
		setOptionJson(optionsJson, posJsonObject, "OpStamp");
		setOptionJson(optionsJson, posJsonObject, "PosLogStamp");
		setOptionJson(optionsJson, posJsonObject, "FullLogStamp");
		setOptionJson(optionsJson, posJsonObject, "AllowLogStamp");
		setOptionJson(optionsJson, posJsonObject, "ErrorDelay");
		setOptionJson(optionsJson, posJsonObject, "Delay");
		setOptionJson(optionsJson, posJsonObject, "TransTimes");
		setOptionJson(optionsJson, posJsonObject, "TransInterval");
		setOptionJson(optionsJson, posJsonObject, "TransFlag");
		setOptionJson(optionsJson, posJsonObject, "Realtime");
		setOptionJson(optionsJson, posJsonObject, "Encrypt");
		setOptionJson(optionsJson, posJsonObject, "Timeout");
		setOptionJson(optionsJson, posJsonObject, "SyncTime");
		setOptionJson(optionsJson, posJsonObject, "ServerVer");
		setOptionJson(optionsJson, posJsonObject, "TableNameStamp");
		setOptionJson(optionsJson, posJsonObject, "MachineType");
		
		// Pos add sector Option
		setOptionJson(optionsJson, posJsonObject, "UseSection");
		setOptionJson(optionsJson, posJsonObject, "BackSection");		
		setOptionJson(optionsJson, posJsonObject, "UseStampId");
		setOptionJson(optionsJson, posJsonObject, "UseStampId");
	    setOptionJson(optionsJson, posJsonObject, "PosLogStampId");
	    setOptionJson(optionsJson, posJsonObject, "FullLogStampId");
	    setOptionJson(optionsJson, posJsonObject, "AllowLogStampId");
	    setOptionJson(optionsJson, posJsonObject, "PosBakLogStampId");
	    setOptionJson(optionsJson, posJsonObject, "FullBakLogStampId");
	    setOptionJson(optionsJson, posJsonObject, "AllowBakLogStampId");
		
		
	}
    
    private static void setOptionJson(JSONObject optionsJson,
			JSONObject posJsonObject, String paramName) throws JSONException {
		// A copied value keeps the type it had in the reply, replacing the default's type.
		if(posJsonObject.has(paramName)){
			optionsJson.put(paramName, posJsonObject.get(paramName));
		}
	}
    
    /*
     * get device register and options with json(att)
     */
    public JSONObject getWithAttPushOptions(JSONObject jsonObject, String data) throws JSONException{
		// data is a comma-separated list of key=value entries. Each entry is trimmed and split at
		// its first "=", and entries without "=" are ignored; for example "a=1, b=x=y" gives a:"1"
		// and b:"x=y". The object passed in is modified and returned.
		if(StringUtils.isNotBlank(data)){
			String[] dataArr = data.split(",");
			String[] optionArray = null;
			for(String param : dataArr){
				optionArray = param.trim().split("=", 2);
				if(optionArray.length >= 2){
					jsonObject.put(optionArray[0], optionArray[1]);
				}
			}
		}

		// These four stamps are set after parsing, so any values for them in data are overwritten.
		jsonObject.put("ATTLOGStamp", "9999");
		jsonObject.put("OPERLOGStamp", "9999");
		jsonObject.put("BIODATAStamp", "9999");
		jsonObject.put("ATTPHOTOStamp", "9999");
		
		return jsonObject;
    }
    
    public static boolean checkAttPushVer(String pushver){
    	if(StringUtils.isNotBlank(pushver)){
    		String[] pushArray = pushver.split("\\.");
    		// Versions with fewer than three dot-separated parts are rejected before the
    		// comparison.
    		if(pushArray.length < 3){
    			return false;
    		}
    		// The parts are compared as numbers against 2.2.14, so 2.2.9 is older and 2.10.0 newer.
    		return compareVersion(pushver, "2.2.14") >= 0;
    	}
    	
    	return false;
    }

    /**
     * 按数字逐段比较版本号(2.10.0高于2.3.0),缺少的段按0算
     */
    public static int compareVersion(String version, String base) {
    	// NumberUtils.toInt turns a non-numeric part into 0, so "2.x.1" compares like "2.0.1".
    	String[] parts = version.split("\\.");
    	String[] baseParts = base.split("\\.");
    	for(int i=0; i<Math.max(parts.length, baseParts.length); i++){
    		int part = (i < parts.length) ? NumberUtils.toInt(parts[i]) : 0;
    		int basePart = (i < baseParts.length) ? NumberUtils.toInt(baseParts[i]) : 0;
    		if(part != basePart){
    			// The result is the difference of the first unequal parts; for 2.10.0 against
    			// 2.2.14 that is 10 - 2 = 8.
    			return part - basePart;
    		}
    	}
    	return 0;
    }
    
    public void attDeviceRemoteAtt(String pin, String devSn, HttpServletResponse response) throws Exception {
		// Builds a query from devSn, pin and DeviceType "att", asks the router, and writes the
		// reply's "cmd" field as the whole response body. getString throws JSONException when
		// "cmd" is missing, and that exception propagates.
		JSONObject attJsonObject = new JSONObject();
		attJsonObject.put("devSn", devSn);
		attJsonObject.put("pin", pin);
		attJsonObject.put("DeviceType", "att");
		attJsonObject = AdmsDataRouter.getUserInfoReturnJson(attJsonObject);
		String cmd = attJsonObject.getString("cmd");
		String unicode = "GB2312";
		// The encoding must be set before getWriter is called, or the writer would not use GB2312.
		response.setCharacterEncoding(unicode);
		response.getWriter().write(cmd);
	}
    
    /**
     * If the parameter device type is one of the values of DEVICE_TYPE_FOR_ATT, then return true
     * @param deviceType
     * @return
     */
	public static boolean isOtherDeviceByAtt(String deviceType){
		return Validator.isNotNull(deviceType) && AdmsConstUtil.DEVICE_TYPE_FOR_ATT.contains(deviceType);
	}
    
}
