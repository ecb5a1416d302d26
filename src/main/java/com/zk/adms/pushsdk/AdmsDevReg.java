/*
 * Serves the push-device HTTP endpoints for registration, reading back communication parameters,
 * and heartbeats. Each endpoint first calls AdmsPushUtil.checkDevValid, which returns a status
 * string and the known device, or null. For an unknown serial, registration parses the
 * comma-separated key=value body into JSON, adds server-chosen parameters and a random registry
 * code, and forwards the result through AdmsDataRouter.sendDevInfo. On success it stores the
 * device through AdmsDevBiz, caches it in Redis and replies with the code. getServerOpt later
 * formats the parameters that registration stored, and a class-level lock around a static counter
 * limits how many new registrations can run at the same time.
 */
package com.zk.adms.pushsdk;

import com.zk.adms.biz.impl.AdmsDevBiz;
import com.zk.adms.dev.AdmsDevInfo;
import com.zk.adms.dev.AdmsPushDevInfo;
import com.zk.adms.router.AdmsDataRouter;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.Redis;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class AdmsDevReg {
   private  final Logger log = Logger.getLogger(AdmsDevReg.class);
   private Redis redis = Redis.getInstance();

   private AdmsPushUtil pushUtil = new AdmsPushUtil();
   /**
    * The router is looked up by bean name when this object is constructed, so the application
    * context must already be available at that point.
    */
   private AdmsDataRouter router = (AdmsDataRouter) ApplicationContextUtil
            .getContext().getBean("admsDataRouter");
   
   //The maximum number of registered devices is recorded to prevent overload of registered devices
   private static int maxRegDevCount = 1;
   
   /**
    * Always returns null, because the reply is written to the response instead. The reply is
    * "RegistryCode=<code>" for a newly stored or already registered device, "406" when no
    * registration slot is free or a device carrying ParentSN registers again, or an error message
    * when any step throws.
    */
   public String registry(HttpServletRequest request,
         HttpServletResponse response) throws IOException 
   {
       response.addHeader("Content-Type", "text/plain");
       String retInfo = null;
       AdmsPushDevInfo pushDev = null;
       boolean addNewDev = false;
       String devSn = request.getParameter("SN");
       try{
    	   List<Object> checkInfo = pushUtil.checkDevValid(request,false);
    	   retInfo = checkInfo.get(0).toString();
           pushDev = (AdmsPushDevInfo)checkInfo.get(1);
           // A new registration starts only when checkDevValid found no device and the serial is
           // not in the in-memory device map; every other request is handled as a re-registration.
           if(null == pushDev && !AdmsDevInfo.totalDevInfoMap.containsKey(devSn)) {
           
				//limit the count of registered dev 
				synchronized (AdmsDevReg.class ) //__LockDeviceGuard__
				{  
	        	   // Because the counter starts at 1, a second unknown device that arrives while
	        	   // one registration is in progress sees 0 and gets "406". Returning here leaves
	        	   // addNewDev false, so the finally block does not give back a slot this request
	        	   // never took.
	        	   if(maxRegDevCount<=0) {//Don't allow new registered devices
	        		   response.getWriter().write("406"); 
	   	   			   return null;
	        	   }
	        	   maxRegDevCount--;
				}
				
				// This flag is set only after the decrement, so the finally block returns exactly
				// the one slot this request took, whether the registration succeeds, fails or
				// throws.
				addNewDev = true; //add new device(new device)
				
	   			// Picks 10 characters from the 62 letters and digits using SecureRandom. The code
	   			// is stored as registryCode, sent back to the device and mixed into the Token.
	   			String registryCode = RandomStringUtils.random(10, 0, 0, false, false,
				           ("abcdefghijklmnopqrstuvwxyz0123456789"
				                   + "ABCDEFGHIJKLMNOPQRSTUVWXYZ").toCharArray(), new SecureRandom());
	   			
	   			log.info("----------------Begin to register pushDevice_" + devSn + "...before sendDevInfo...");
	   			String result = "success";
	   				JSONObject optJson = new JSONObject();
	   				log.info("----------------Begin to register pushDevice_" + devSn + "...");
	   		    	String devOptions = pushUtil.getStreamData(request);
		   		    
	   		    	log.info("----------------Register data:" + devOptions);
	   		    	// A body such as "DeviceType=acc,CommType=usb-4G-modem" becomes
	   		    	// {"DeviceType":"acc","CommType":"usb-4G-modem"}. Pieces without '=' are
	   		    	// dropped, and only the first two parts of a split are kept, so "K=a=b" stores
	   		    	// K as "a".
	   		    	String[] optArray = devOptions.trim().split(",");
					String[] optionArray = null;
					String sessionId = request.getSession().getId(); 
					for(String opt : optArray)
					{
						  optionArray = opt.trim().split("=");
						  if(optionArray.length>=2)
						  {
							    optJson.put(optionArray[0], optionArray[1]);
						  }
					}
					
	                short netConnectMode = 0 ;
					// A missing CommType leaves netConnectMode at 0 because equals on null is
					// false.
					if ("usb-4G-modem".equals(optJson.opt("CommType"))){
						netConnectMode = 1;
					}
					else if ("serial-wireless".equals(optJson.opt("CommType"))){
						netConnectMode = 2;
					}
					
	                // These puts replace any keys of the same name that the device sent. For
	                // example, a device's CommType is overwritten with 3 after it has already been
	                // mapped to netConnectMode.
	                optJson.put("SN", devSn);
	        		optJson.put("CommType",3); //3(PUSH)
	        		optJson.put("NetConnectMode",netConnectMode); //0(normal) 1(4G) 2(serial wireless)
	        		optJson.put("IpPort", request.getServerPort());
	        		String webServerURL = request.getRequestURL()
							.toString().replace(request.getRequestURI(), ""); 
	        		optJson.put("WebServerURL", webServerURL);
	        		optJson.put("registryCode", registryCode);
	        		optJson.put("ServerVersion","3.0.1"); 
	        		optJson.put("ServerName","ADMS");
	        		optJson.put("PushVersion","3.0.1");
	        		optJson.put("ErrorDelay","60");
	        		optJson.put("RequestDelay","2");
	        		optJson.put("TransTimes","00:00\t14:00");
	        		optJson.put("TransInterval","1");
	        		optJson.put("TransTables","User\tTransaction"); //Push Realtime online data
	        		optJson.put("Realtime","1"); 
	        		optJson.put("SessionID",sessionId);	
	        		optJson.put("TimeoutSec","10");
	        		// The token is the MD5 of registryCode, devSn and the session id concatenated
	        		// in that order.
	        		optJson.put("Token",AdmsPushUtil.MD5(registryCode+devSn+sessionId));
	        		
		        	log.info("----------------PushDevice_"+devSn + ") register send Data");
		        	// Only a result of "success" stores the device. Any other value, such as "JSON
		        	// ERROR" or "ESB CONNECTION", skips storing and leaves retInfo as
		        	// checkDevValid set it.
		        	result =  router.sendDevInfo(optJson);

		        	log.info("----------------Begin to register pushDevice_" + devSn + " ...after  sendDevInfo --result:" + result);
	   			
	   			boolean addDevRet = false;
	   			if ("success".equals(result)) {   	   				   				
		    		//Add a new registered device
		        	AdmsDevBiz admsDevBiz = (AdmsDevBiz) ApplicationContextUtil.getContext().getBean("admsDevBiz");
		        	addDevRet = admsDevBiz.addDev(optJson); //Add a new registered device
		        	if(addDevRet) {  
		        		// DeviceType is certain to be present here, because without it sendDevInfo
		        		// fails on getString and cannot return "success".
		        		pushDev = new AdmsPushDevInfo(devSn, optJson.getString("DeviceType"), true,
		        				(short) 3, System.currentTimeMillis(),optJson,true);
		        		// The device is activated first, then sent a time sync and marked CONNECT,
		        		// and only after that cached in Redis under PUSH_DEV_INFO_<sn> and in both
		        		// serial sets.
		        		pushDev.addPushDev();
				        pushDev.sendDevTimeCmd();//Send time sync commands
			        	pushDev.updateDevOperateState("CONNECT", "0"); //Send registration instructions
			        	
			        	optJson.put("enabled", true);
						redis.setJson("PUSH_DEV_INFO_" + devSn, optJson);
						redis.sadd("ALL_ADMS_PUSHDEV_SN", devSn);
						redis.sadd("PUSHDEV_REGISTE_SN", devSn);
			        	retInfo = "RegistryCode=" + registryCode;
			        	log.info("----------------PushDevice_" + devSn + " register succeed...");
		        	}
	   			}

           } else { //The device has been registered
        	   // A known device without ParentSN gets its stored registry code again and has its
        	   // reported options rechecked, while one with ParentSN gets "406".
        	   if(retInfo.equals("OK")) {
        		 if(!pushDev.devInfoJson.has("ParentSN")){
					log.info("----------DevSn="+pushDev.devSn+"--------Has been registered");
	        	    retInfo = "RegistryCode=" + pushDev.devInfoJson.getString("registryCode");
	        	    redis.sadd("PUSHDEV_REGISTE_SN", devSn);
	        	    // The request body is read only in this branch, so the options the device
	        	    // reports now are compared against the stored ones.
	        	    checkNetConnectMode(request, pushDev);//检查4G模式的更改
        	    }else{
					//返回406，如果是子设备连接再次上传注册信息的话
					retInfo = "406";
				}
        	   }
           }
           
       } catch (Exception e) {
    	  // Any exception replaces retInfo with this message, including one thrown after the
    	  // device was already stored, for instance by a Redis write.
    	  retInfo =  "Result=false, Message=Unknown Device";
          log.error("----------------PushDevice_" + devSn + " register failure...in-----",e);
       } finally { //添加入库后释放锁
    	   if(addNewDev) {//add new device
    			synchronized (AdmsDevReg.class ) //__LockDeviceGuard__
    			{  
    	   			AdmsDevReg.maxRegDevCount++; //release register lock
    			}
    		}
       }

       response.getWriter().write(retInfo);
       return null;
   }
   
   /**
    * Parses the body the same way registry does and maps CommType to the same 0/1/2 mode. It then
    * hands the raw options, the mode and the router to checkDevOptChange for comparison.
    */
   private void checkNetConnectMode(HttpServletRequest request, AdmsPushDevInfo pushDev)
		   throws IOException, JSONException 
    {
	String devOptions = pushUtil.getStreamData(request);
	String[] optArray = devOptions.trim().split(",");
	String[] optionArray = null;
	  
	JSONObject optJson = new JSONObject();
	for(String opt : optArray)
	{
	  optionArray = opt.trim().split("=");
	  if(optionArray.length>=2)
	  {
		    optJson.put(optionArray[0], optionArray[1]);
	  }
	}
   
   	short netConnectMode = 0 ;
	if ("usb-4G-modem".equals(optJson.opt("CommType"))){
		netConnectMode = 1;
	}
	else if ("serial-wireless".equals(optJson.opt("CommType"))){
		netConnectMode = 2;
	}
	pushDev.checkDevOptChange(optJson, netConnectMode, router);
		
	}
   
    /**
     * Writes newline-separated key=value lines taken from the values registration stored in
     * devInfoJson. A status other than "OK" is written back unchanged. A missing key makes
     * getString throw, which records GET_RT_LOG with -307 for the device and replies "406".
     */
    public String getServerOpt(HttpServletRequest request,
          HttpServletResponse response) throws IOException 
   {
        response.addHeader("Content-Type", "text/plain"); 
        String retInfo = null;
        AdmsPushDevInfo pushDev = null;
        try{
        	   String devSn = request.getParameter("SN");
        	   log.info("-------------------PushDevice_"+ devSn + " get comm. parameters from server...");
        	   List<Object> checkInfo = pushUtil.checkDevValid(request,false);
        	   retInfo = checkInfo.get(0).toString();
               pushDev = (AdmsPushDevInfo)checkInfo.get(1);
                if(retInfo.equals("OK")){
	    	    	//Service parameters set returned to the device
	    	    	retInfo = "ServerVersion=%s\nServerName=%s\nPushVersion=%s\nErrorDelay=%s\nRequestDelay=%s" + 
	    	    	"\nTransTimes=%s\nTransInterval=%s\nTransTables=%s\nRealtime=%s\nSessionID=%s\nTimeoutSec=%s";
	    	    	// The argument order must match the eleven placeholders above one for one.
	    	    	retInfo = String.format(retInfo, pushDev.devInfoJson.getString("ServerVersion"),
	    	    			pushDev.devInfoJson.getString("ServerName"),pushDev.devInfoJson.getString("PushVersion"),
	    	    			pushDev.devInfoJson.getString("ErrorDelay"),pushDev.devInfoJson.getString("RequestDelay"),
	    	    			pushDev.devInfoJson.getString("TransTimes"),pushDev.devInfoJson.getString("TransInterval"),
	    	    			pushDev.devInfoJson.getString("TransTables"),pushDev.devInfoJson.getString("Realtime"),
	    	    			pushDev.devInfoJson.getString("SessionID"),pushDev.devInfoJson.getString("TimeoutSec"));
	    	    	log.info("----------------PushDevice_" + devSn + " get comm. parameters from server Data=" + retInfo);
	    	    }
        } catch (Exception e) {
           log.error("getServerOpt  error", e);
           if(pushDev != null) 
           {
        	   pushDev.updateDevOperateState("GET_RT_LOG", "-307");
           }
           retInfo =  "406";
        }
        
       //Return the corresponding message
       response.getWriter().write(retInfo);
       return null;
   }
   
   /**
    * Uses the one-argument overload of checkDevValid. Only an "OK" status records DEV_HEARTBEAT,
    * and the status string is written back as it is. Any exception, including one for a device not
    * yet registered, replies "406".
    */
   public void heartbeat(HttpServletRequest request,
         HttpServletResponse response) throws IOException 
  {
       response.addHeader("Content-Type", "text/plain;charset=utf-8");
       String retInfo = null;
       AdmsPushDevInfo pushDev = null;
       try{
    	   
        	 List<Object> checkInfo = pushUtil.checkDevValid(request);
        	 retInfo = checkInfo.get(0).toString();
             pushDev = (AdmsPushDevInfo)checkInfo.get(1);
             if(retInfo.equals("OK")){
            	pushDev.updateDevOperateState("DEV_HEARTBEAT", "0");
             }
             response.getWriter().write(retInfo); 
       } catch (Exception e) {
    	   response.getWriter().write("406"); //Sent for the first time before registration
       }
  }
   
}
