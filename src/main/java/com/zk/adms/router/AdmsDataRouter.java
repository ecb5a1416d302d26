/*
 * Forwards device data from the push layer to a backend through PropertiesUtil.sendWebRequest.
 * Each relative URL is built from a module or device-type path segment followed by an operation
 * name. Realtime logs are queued in Redis lists, and polling drains the ATT_RT_LOG and DEV_OPTION_
 * lists to the backend. Every method catches its own exceptions and reports failure through its
 * return value or the log, so callers never receive an exception from here.
 */
package com.zk.adms.router;

import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.zk.adms.dev.AdmsDevInfo;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.util.Redis;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.annotation.WebListener;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@WebListener
public class AdmsDataRouter 
{	
	private Redis redis = Redis.getInstance();
	ClientConfig clientConfig = new DefaultClientConfig(); //取缺省配置值
	private static Logger log = Logger.getLogger(AdmsDataRouter.class);
	
	/**
	 * 将模块名编码为单个URL路径段
	 */
	private static String pathSegment(String value) throws UnsupportedEncodingException
	{
		// A null value is handed back as null rather than rejected.
		if (value == null)
		{
			return null;
		}
		// URLEncoder leaves "." unchanged, so these two values would otherwise pass through as
		// relative path steps. Other reserved characters stay inside the one segment, for example
		// "a/b" becomes "a%2Fb".
		if (".".equals(value) || "..".equals(value))
		{
			throw new IllegalArgumentException("Invalid path segment: " + value);
		}
		return URLEncoder.encode(value, "UTF-8");
	}
	
	/**
	 	向spring boot发送注册信息
		@param devInfo长连接注册设备信息，
	 * 注册类型devInfo.DeviceType,格式如"acc"
	 * 表示URL 格式(http://ip:port/spring boot/<DeviceType>/setDevInfo)
	 * @return返回请求结果
	 */
	public String sendDevInfo(JSONObject devInfo)
	{
		JSONObject esbResultJson = null;
		String esbResult = "";
		try{
			// When DeviceType is missing, the JSON is only logged; the getString that follows then
			// throws and the method returns "JSON ERROR".
			if (!devInfo.has("DeviceType"))
			{
				log.error(devInfo);
			}
			String devType = devInfo.getString("DeviceType");
			String url = pathSegment(devType) + "/setDevInfo";
			log.info("PropertiesUtil.sendWebRequest...begin-----");

			// Returns the backend's retValue string, which registry compares against "success".
			// JSON problems collapse to "JSON ERROR" and every other failure collapses to "ESB
			// CONNECTION".
			esbResultJson = PropertiesUtil.sendWebRequest(url,devInfo);
			esbResult = esbResultJson.getString("retValue");
		}catch(JSONException e){
			log.error("JSON ERROR",e);
			return "JSON ERROR";
		}catch(Exception e){
			log.error("ESB CONNECTION",e);
			return "ESB CONNECTION";
		}
		return esbResult;
	}
	
	/**
	 * Posts the serial and state to a fixed path and ignores the reply. It returns an empty string
	 * on success, or an error label on failure.
	 */
	public String updateDeviceState(String devSn, boolean state) {
		try {
			String url = "pos/updateDeviceState";
			
			JSONObject json = new JSONObject();
			json.put("devSn", devSn);
			json.put("state", state);
			PropertiesUtil.sendWebRequest(url, json);
			
		} catch (JSONException e) {
			log.error("JSON ERROR",e);
			return "JSON ERROR";
		} catch (Exception e) {
			log.error("ESB CONNECTION",e);
			return "ESB CONNECTION";
		}
		return "";
	}

	/**
 	向spring boot发送注册信息
			@param devInfo长连接注册设备信息，
		 * 注册类型devInfo.DeviceType,格式如"acc"
		 * 表示URL 格式(http://ip:port/spring boot/<DeviceType>/setDevInfo)
		 * @return返回请求结果
	*/
	public JSONObject sendDevInfoReturnJson(JSONObject devInfo)
	{
		// The preset "failed" retValue is what the caller receives if reading DeviceType, encoding
		// it or sending the request throws.
		JSONObject esbResultJson = new JSONObject();
		try{
			esbResultJson.put("retValue", "failed");
			String devType = devInfo.getString("DeviceType");
			String url = pathSegment(devType) + "/setDevInfo";
			log.info("PropertiesUtil.sendWebRequest...begin-----");
			esbResultJson = PropertiesUtil.sendWebRequest(url,devInfo);
		}catch(Exception e){
			log.error("ESB CONNECTION",e);
			return esbResultJson;
		}
		return esbResultJson;
	}
	public JSONObject sendDevIp(JSONObject devInfo)
	{
		JSONObject esbResultJson = new JSONObject();
		try{
			esbResultJson.put("retValue", "failed");
			String devType = devInfo.getString("DeviceType");
			String url = pathSegment(devType) + "/sendDevIp";
			esbResultJson = PropertiesUtil.sendWebRequest(url,devInfo);
		}catch(Exception e){
			log.error("ESB CONNECTION",e);
			return esbResultJson;
		}
		return esbResultJson;
	}
	/**
	向spring boot发送登记卡，登记指纹，登记人脸，删除卡，删除指纹，删除人脸，删除人员等操作
			@param options，设备操作信息，
		 * 注册类型options.DeviceType,格式如"acc"
		 * 表示URL 格式(http://ip:port/spring boot/<DeviceType>/setDevOpt)
		 * @return返回请求结果
	*/
	public JSONObject sendDevOpt(JSONObject options){
		// Returns null on any failure, so callers must check for null before using the result.
		JSONObject resultJson = null;
		try{
			String type = options.getString("DeviceType");
			String url = pathSegment(type)+"/setDevOpt";
			resultJson = PropertiesUtil.sendWebRequest(url,options);
		}catch(Exception e){
			log.error("sendDevOpt() error",e);
		}
		return resultJson;
	}
	
	/**
	 	发送实时日志
		@param dev设备信息
		 * dev.rtLogQueneName为实时日志队列名
		 @param data设备实时日志数据
		 @return如果入队失败，返回false，否则，true
	*/
	public boolean sendRTLog(AdmsDevInfo dev,String data){
		// Appends {devSn: data} to the device's own queue. For "acc" devices, the queue name is
		// recorded once per process in activeQueneNameSet and in the Redis set
		// ACC_RTLOG_QUENE_NAME_SET. The return value is the rpush result, or false on an
		// exception.
		boolean ret = false;
		//redis队列放入数据
		JSONObject rtLogJson = new JSONObject();
		try{
			rtLogJson.put(dev.devSn, data);
			ret = redis.rpush(dev.rtLogQueneName, rtLogJson.toString());
			if ("acc".equals(dev.module)&& !AdmsDevInfo.activeQueneNameSet.contains(dev.rtLogQueneName))
			{
				AdmsDevInfo.activeQueneNameSet.add(dev.rtLogQueneName);
				redis.sadd("ACC_RTLOG_QUENE_NAME_SET", dev.rtLogQueneName);
			}
		}catch(Exception e){
			log.error("sendRTLog() error",e);
		}
		
		return ret;
	}
	
	/**
	发送验证对比信息
		@param module设备类型，data验证数据集
	 */
	public JSONObject sendVerifyEvent(String module,JSONObject data)
	{
		// Returns an empty JSON object when encoding the module or sending the request fails.
		JSONObject resultJson = new JSONObject();
		try 
		{
			String url = pathSegment(module) + "/setVerify";
			resultJson = PropertiesUtil.sendWebRequest(url,data);
		} catch (JSONException e) {
			log.error("exception", e);
		} catch (Exception e) {
			log.error("exception", e);
		}
		return resultJson;
	}

	/**
	 * Being synchronized, calls on the same router run one at a time. The method returns true only
	 * when retValue is exactly "SUCCESS".
	 */
	public synchronized boolean sendAutoTableData(String module, JSONObject data)
	{
		boolean ret = false;
		try 
		{
			String url = pathSegment(module) + "/setTableData";
			JSONObject response = PropertiesUtil.sendWebRequest(url,data);
            String result = response.getString("retValue");
            if ("SUCCESS".equals(result))
            {
                  ret = true;
            }
		} catch (Exception e) {
			log.error("excepton message: " + e.getMessage());
		}
		return ret;
	}
	
	/**
	 * Static with a fixed acc path. It returns true only when retValue is exactly "SUCCESS".
	 */
	public static boolean sendAutoBioData(JSONObject data)
	{
		boolean ret = false;
		try 
		{
			String url = "acc/setBioData";
			JSONObject response = PropertiesUtil.sendWebRequest(url,data);
            String result = response.getString("retValue");
            if ("SUCCESS".equals(result))
            {
                  ret = true;
            }
		} catch (Exception e) {
			log.error("excepton message: " + e.getMessage());
		}
		return ret;
	}
	
	

	/**
	 * Follows the same pattern as sendAutoTableData but posts to setWgTestData.
	 */
	public synchronized boolean sendWgTestData(String module, JSONObject data)
	{
		boolean ret = false;
		try 
		{
			String url = pathSegment(module) + "/setWgTestData";
			JSONObject response = PropertiesUtil.sendWebRequest(url,data);
            String result = response.getString("retValue");
            if ("SUCCESS".equals(result))
            {
                  ret = true;
            }
		} catch (Exception e) {
			log.error("excepton message: " + e.getMessage());
		}
		return ret;
	}

	public void polling() 
	{
		try {

			List<String> deviceRTLogList = redis.lrange("ATT_RT_LOG");
			// All pending options are read first and each one leaves the list once it is sent, so
			// options pushed while this loop runs wait for the next call.
			List<String> optList = redis.lrange("DEV_OPTION_");
			// All pending attendance logs go in one request, keyed rtlog0, rtlog1 and so on in
			// list order.
			if (deviceRTLogList != null && deviceRTLogList.size() > 0) {
				String devType = "att";
				String url = devType + "/setRtlog";
				JSONObject obj = new JSONObject();
				for (int i = 0; i < deviceRTLogList.size(); i++) {
					obj.put("rtlog" + i, deviceRTLogList.get(i));
				}

				JSONObject response = PropertiesUtil.sendWebRequest(url, obj);
				String result = response.toString();
				
				// keep the logs queued when the server reports a failure
				if (!response.get("retValue").toString().equals("-1")){
					for (String string : deviceRTLogList) {
						redis.lrem("ATT_RT_LOG", 0L, string);
					}
				}
				log.info("ADMS to send data results:" + result);
			}

			// 下发设备参数
			if (optList != null && optList.size() > 0) {
				// Each option is posted to acc/setOpt and then removed with count 1, whatever the
				// reply says. An entry that is not valid JSON throws and ends the loop, so it and
				// every later option stay queued.
				for (String optStr : optList) {
					String devType = "acc";
					JSONObject optJson = new JSONObject(optStr);
					String url = devType + "/setOpt";
					JSONObject response = PropertiesUtil.sendWebRequest(url, optJson);
					String result = response.toString();
					log.info("-----------send dev option result:" + result);
					redis.lrem("DEV_OPTION_", 1L, optStr);
				}
			}
		} catch (JSONException e) {
			log.error("run() JSON Format error", e);
		} catch (Exception e) {
			log.error("run() error", e);
		}

	}
	
	/**
	 * Static. It posts to the device type's remoteAtt path and returns an empty JSON object on
	 * failure.
	 */
	public static JSONObject getUserInfoReturnJson(JSONObject devInfo)
	{
		JSONObject esbResultJson = new JSONObject();
		try{
			String devType = devInfo.getString("DeviceType");
			String url = pathSegment(devType) + "/remoteAtt";
			esbResultJson = PropertiesUtil.sendWebRequest(url,devInfo);
		}catch(Exception e){
			log.error("ESB CONNECTION",e);
			return esbResultJson;
		}
		return esbResultJson;
	}
	
	/**
	 * Static with a fixed acc path. It returns true only when retValue is exactly "SUCCESS".
	 */
	public static boolean sendBioPhoto(JSONObject data)
	{
		boolean ret = false;
		try 
		{
			String url = "acc/setBioPhoto";
			JSONObject response = PropertiesUtil.sendWebRequest(url,data);
            String result = response.getString("retValue");
            if ("SUCCESS".equals(result))
            {
                  ret = true;
            }
		} catch (Exception e) {
			log.error("excepton message: " + e.getMessage());
		}
		return ret;
	}
}
