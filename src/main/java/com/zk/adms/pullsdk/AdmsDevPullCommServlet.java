package com.zk.adms.pullsdk;

import com.zk.adms.biz.IAdmsDeviceOptionBiz;
import com.zk.adms.biz.impl.AdmsDevBiz;
import com.zk.adms.biz.impl.AdmsDeviceOptionBiz;
import com.zk.adms.dev.AdmsDevInfo;
import com.zk.adms.dev.AdmsPullDevInfo;
import com.zk.adms.entity.AdmsDevice;
import com.zk.adms.entity.AdmsDeviceOption;
import com.zk.common.biz.BaseBiz;
import com.zk.common.biz.IBaseBiz;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.util.Validator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

@WebServlet(urlPatterns="/pull/*", loadOnStartup=9)
public class AdmsDevPullCommServlet extends HttpServlet{
	private static final long serialVersionUID = 1L;
	
	private final Logger log = Logger.getLogger(this.getClass());
	
	/**
	 * Caps the number of TCP/IP monitor threads and is the divisor for spreading devices;
	 * loadPullConfig replaces it during init with adms.maxThread, default 2.
	 */
	public static int maxThreadCount = 4;
	/**
	 * Overwritten during init from adms.reconnectTime, default 60; this class only writes it.
	 */
	public static int reconnectTime = 30;
	/**
	 * Overwritten during init from adms.realtimeForever; this class only writes it.
	 */
	public static boolean needRTMonitor = true;
	
	/**
	 * Registered devices keyed by SN, split by CommType 1 or 2; these maps are passed to the
	 * monitor threads, so the threads share the same entries.
	 */
	private Map<String,AdmsPullDevInfo> allTcpDevMap = new ConcurrentHashMap<String,AdmsPullDevInfo>();
	private Map<String,AdmsPullDevInfo> allRS485DevMap = new ConcurrentHashMap<String,AdmsPullDevInfo>();
	
	/**
	 * Threads by name: NET_<index> for CommType 1 and COM_<port> for CommType 2, one per serial
	 * port.
	 */
	private Map<String,AdmsThreadTaskProcess> tcpIPDevThreadMap = new ConcurrentHashMap<String,AdmsThreadTaskProcess>();
	private Map<String,AdmsThreadTaskProcess> rs485DevThreadMap = new ConcurrentHashMap<String,AdmsThreadTaskProcess>();
	
	/**
	 * Comma-separated parameter names read from a device by getDevInfo; addDevToPull splits the
	 * reply data as name=value pairs.
	 */
	public final String ACP_OPTIONS = "~SerialNumber,FirmVer,~DeviceName,LockCount,ReaderCount,AuxInCount,AuxOutCount,MachineType,"
			 +"~IsOnlyRFMachine,~MaxUserCount,~MaxAttLogCount,~MaxFingerCount,"
			 +"~MaxUserFingerCount,MThreshold,NetMask,GATEIPAddress,"
			 +"~ZKFPVersion,IclockSvrFun,OverallAntiFunOn,~REXInputFunOn,~CardFormatFunOn,"
			 +"~SupAuthrizeFunOn,~ReaderCFGFunOn,~ReaderLinkageFunOn,~RelayStateFunOn,~Ext485ReaderFunOn,"
			 +"~TimeAPBFunOn,~CtlAllRelayFunOn,~LossCardFunOn,"
			 +"SimpleEventType,VerifyStyles,EventTypes,DisableUserFunOn,"
			 +"DeleteAndFunOn,LogIDFunOn,DateFmtFunOn,DelAllLossCardFunOn,"
			 +"DelayOpenDoorFunOn,UserOpenDoorDelayFunOn,MultiCardInterTimeFunOn,"
			 +"SimpleEventType,EventTypes,PC485AsInbio485,MasterInbio485,"
			 +"RS232BaudRate,DSTFunOn,OutRelaySetFunOn,"
			 +"PC485AsInbio485,MasterInbio485,RS232BaudRate,DCPMachine";
	
	@Override
	public void destroy() {
		super.destroy();
	}
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request,response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try{
			String type = request.getParameter("type");
			if(type==null){
				response.getWriter().print("not type param");
				return;
			}
			if(type.equals("getDevInfo")){
				JSONObject devInfoJson = getDevInfo(request);
				response.getWriter().print(devInfoJson.toString());
			}else if(type.equals("searchDev")){
				JSONObject devInfoJson =AdmsPullSDK.searchDevice();
				response.getWriter().print(devInfoJson.toString());
			}else if(type.equals("search485Dev")){
				String serialPortNo = request.getParameter("serialPortNo");
				String addrRange= request.getParameter("addrRange");
				String baudRate = request.getParameter("baudRate");
				JSONObject devInfoJson =AdmsPullSDK.search485Device(serialPortNo, addrRange, baudRate);
				response.getWriter().print(devInfoJson.toString());
			}else if(type.equals("modifyIPAddress")){
				String options = request.getParameter("options");
				JSONObject retJson =AdmsPullSDK.modifyIPAddress(options);
				response.getWriter().print(retJson.toString());
			}else if(type.equals("addDevToPull")){
				boolean ret=true;
				JSONObject devInfoJson = getDevInfo(request);
				// Only a non-negative result from the device read goes on; the empty JSON left by
				// a failed getDevInfo has no result key and gives false.
				if( devInfoJson.has("result") && devInfoJson.getInt("result")>=0 ){
					JSONObject optionJson = new JSONObject();
					// Pairs are split on = and kept only with a second piece that passes
					// Validator.isNotNull: for "SN=A1,FirmVer=" the second pair splits into one
					// piece and is dropped, and "X=1=2" keeps X=1.
					String[] optsArray = devInfoJson.getString("data").split(",");
					String[] opt = null;
					for(String str : optsArray){
						opt = str.split("=");
						if( opt.length>1 && Validator.isNotNull(opt[1]) ){
							optionJson.put(opt[0],opt[1]);
						}
					}
					
					// Request parameters are added after the device values, so a parameter
					// replaces a device value with the same name.
					Enumeration<?> paramNames = request.getParameterNames();
					while(paramNames.hasMoreElements()){
						String name = paramNames.nextElement().toString();
						optionJson.put(name, request.getParameter(name));
					}
					ret = this.addDevToMonitorThread(optionJson);
				}else{
					ret=false;
				}
				response.getWriter().print(String.valueOf(ret));
			}else if(type.equals("searchDevEx")){
				String paramItems = request.getParameter("paramItems");
				JSONObject devInfoJson =AdmsPullSDK.searchDeviceEx(paramItems);
				response.getWriter().print(devInfoJson.toString());
			}else if(type.equals("setDoor4ToDoor2")){
				JSONObject result = this.setDoor4ToDoor2(request);
				response.getWriter().print(result.toString());
			}
		}catch(Exception e){
			this.log.error("exception", e);
			response.getWriter().print("error");
		}
	} 
	
	public JSONObject getDevInfo(HttpServletRequest request){
		// Stays an empty JSON object, and is returned as such, if any step throws before a result
		// is assigned.
		JSONObject devInfoJson=new JSONObject();
		AdmsPullSDK comm = null;
		AdmsThreadTaskProcess pausedThread = null;
		try {
			JSONObject connectParamJson = new JSONObject();
			
			// Every request parameter, type included, becomes a connection setting for
			// AdmsPullSDK.
			Enumeration<?> paramNames = request.getParameterNames();
			while(paramNames.hasMoreElements()){
				String name = paramNames.nextElement().toString();
				connectParamJson.put(name, request.getParameter(name));
			}
			
			comm = new AdmsPullSDK( connectParamJson );
			
			JSONObject retJson = new JSONObject();
			// An RS485 port is shared with its monitor thread: wait until that thread has paused before connecting
			if(comm.getDevCommInfo().getInt("CommType")==2){
				String threadName = "COM_" + comm.getDevCommInfo().getString("ComPort");
				if( rs485DevThreadMap.containsKey(threadName) ){
					AdmsThreadTaskProcess rs485Thread = rs485DevThreadMap.get(threadName);
					
					// When threadNeededPause() returns true, the call answers -206 without
					// connecting and without clearing the thread's flags.
					if( rs485Thread.threadNeededPause() ){
						retJson.put("result","-206");
						retJson.put("data","");
					}else{
						// Checks threadPause once a second while timeout is above 1, so at most 59
						// waits pass before -206 is returned.
						int timeout = 60;
						try{
							while(timeout>1 ){
								if( rs485Thread.threadPause ){
									retJson = comm.connectExt();
									break;
								}else{
									Thread.sleep(1000);
									timeout--;
								}
							}
							if(timeout<=1){
								retJson.put("result","-206");
								retJson.put("data","");
							}
						}catch (Exception e) {
							log.error("exception", e);
						}
						// Recorded even after a timeout so that the finally block clears both
						// pause flags.
						pausedThread = rs485Thread;
					}						
				}else{
					retJson = comm.connectExt();
				}
			}else{
				retJson = comm.connectExt();
			}
			
			// The full parameter read is returned only over a live connection; otherwise the
			// connectExt result is passed back.
			if( comm.isConnected() ){
				devInfoJson = comm.getDeviceParam(ACP_OPTIONS);
			}else{
				devInfoJson = retJson;
			}
		} catch(Exception e) {
			log.error("exception", e);
		}finally{
			try{
				if(comm!=null) comm.disconnect();
			}catch(Exception e){
				log.error("exception", e);
			}
			// The port's thread resumes only once the connection above is closed
			if(pausedThread!=null){
				pausedThread.threadNeedPause=false;
				pausedThread.threadPause=false;
			}
		}
		return devInfoJson;
	}
	
	/**
	 * Synchronized so that two requests cannot both pass the SN checks and start threads for the
	 * same device or port. An SN already in any of the three maps returns true without touching
	 * the database.
	 */
	public synchronized boolean addDevToMonitorThread(JSONObject devInfoJson) {
		boolean result=false;
		try{
			String devSn = devInfoJson.getString("SN");

			if( !AdmsDevInfo.totalDevInfoMap.containsKey(devSn)
					&& !allTcpDevMap.containsKey(devSn)
					&& !allRS485DevMap.containsKey(devSn) ){
				// The device is stored through admsDevBiz first; registration and thread
				// assignment run only when that returns true.
				result = ((AdmsDevBiz)ApplicationContextUtil.getContext().getBean("admsDevBiz")).addDev(devInfoJson);
				if(result){
					// assembleDevInfoData has already put the device into allTcpDevMap or
					// allRS485DevMap, and the size arithmetic below depends on that.
					AdmsPullDevInfo devInfo = assembleDevInfoData(devInfoJson);
					if( devInfo!=null ){
						int commType = devInfo.comm.getDevCommInfo().getInt("CommType");
						String threadName = "";
						if (commType == 2) {
							threadName = "COM_" + devInfo.comm.getDevCommInfo().getString("ComPort");
							// RS485 devices on one port share one thread; the first device on a
							// new port creates and starts it.
							if( rs485DevThreadMap.containsKey(threadName) ){
								rs485DevThreadMap.get(threadName).addDevToThread(devInfo);
							}else{
								AdmsThreadTaskProcess rs485DevsMonitorThread = new AdmsThreadTaskProcess(threadName,allRS485DevMap);
								rs485DevsMonitorThread.addDevToThread(devInfo);
								rs485DevsMonitorThread.start();
								
								rs485DevThreadMap.put(threadName, rs485DevsMonitorThread);
							}
						} else if (commType == 1) {
							int curThreadCount = tcpIPDevThreadMap.size();
							if (curThreadCount >= maxThreadCount) {
								// All threads exist: give the device to the first thread that is not above average load
								int averageCount = allTcpDevMap.size() / maxThreadCount;
								Set<String> threadNameSet = tcpIPDevThreadMap.keySet();
								for (String name : threadNameSet) {
									AdmsThreadTaskProcess curThread = tcpIPDevThreadMap.get(name);
									if (curThread.getDevInfoList().size() <= averageCount) {
										curThread.addDevToThread(devInfo);
										break;
									}
								}
							} else {
								// Size minus one is the new device's position, because it is
								// already in the map: the third TCP device with maxThreadCount 4
								// gets NET_2.
								threadName = "NET_" + ((allTcpDevMap.size() - 1) % maxThreadCount);
								AdmsThreadTaskProcess TcpIPDevsMonitorThread = new AdmsThreadTaskProcess(threadName,allTcpDevMap);
								TcpIPDevsMonitorThread.addDevToThread(devInfo);
								TcpIPDevsMonitorThread.start();

								tcpIPDevThreadMap.put(threadName, TcpIPDevsMonitorThread);
							}
						}
					}

				}
			}else{
				result=true;
			}
		}catch(Exception e){
			this.log.error("exception", e);
			result=false;
		}
		return result;
	}
	
	public void init() {
		// Blocks servlet start-up, checking every 3 seconds, until the push side sets
		// AdmsDevInfo.pushFinishInit.
		while( !AdmsDevInfo.pushFinishInit ) {
			try {
				Thread.sleep(3000);
			} catch(Exception e) {
				this.log.error("--------init pull servlet=",e);
			}
		}
		this.log.info("init AdmsDevPullCommServlet start...");
		
		killRS485Process();
		// Settings load before the threads are built, because initMonitorThread spreads devices by
		// maxThreadCount.
		loadPullConfig();
		loadPullDev();
		// Set once devices are registered and before their monitor threads start.
		AdmsDevInfo.pullFinishInit = true;
		
		initMonitorThread(allTcpDevMap,tcpIPDevThreadMap,(short) 1);
		initMonitorThread(allRS485DevMap,rs485DevThreadMap,(short) 2);
		
		this.log.info("init AdmsDevPullCommServlet end...");
	}
	
	public void killRS485Process(){
		try {
			// Runs Windows taskkill through cmd.exe to end plrscagent processes; if cmd.exe cannot
			// start, the exception is only logged.
			Process proc = Runtime.getRuntime().exec("cmd.exe /c taskkill /im plrscagent.* /f");
			proc.waitFor();
			if (proc.exitValue() != 0) {
				log.info("---------Kill RS485Process failed by PULL!");
			}
		} catch (Exception e) {
			log.error("exception", e);
			log.info("---------Kill RS485Process failed by PULL! error: "+e.getMessage());
		}
	}
	
	public void loadPullConfig(){
		try{
			Properties appConfig = PropertiesUtil.getProperties();
			// Properties are parsed in order; a bad number throws, is logged, and leaves the later
			// settings at their current values.
			maxThreadCount = Integer.parseInt(appConfig.getProperty("adms.maxThread", "2").trim());
			needRTMonitor = Boolean.parseBoolean(appConfig.getProperty("adms.realtimeForever", "true").trim());
			reconnectTime = Integer.parseInt(appConfig.getProperty("adms.reconnectTime", "60").trim());
		}catch(Exception e){
			this.log.error("exception", e);
		}
	}
	
	public void loadPullDev(){
		try {
			IBaseBiz baseBiz = (BaseBiz)ApplicationContextUtil.getContext().getBean("baseBiz");
			// Loads stored devices whose commType is 1 or 2 and rebuilds, for each one, the JSON
			// keys that assembleDevInfoData reads.
			List<?> devList = baseBiz.getListIn(AdmsDevice.class,"commType","1,2");
			JSONObject devJson=null;
			AdmsDevice dev=null;
			for (Object tempDev : devList) {
				dev=(AdmsDevice)tempDev;
				devJson=new JSONObject();
				devJson.put("SN", dev.getSn());
				devJson.put("CommType", dev.getCommType());
				devJson.put("IPAddress",dev.getIpAddress());
				devJson.put("IpPort",dev.getIpPort());
				devJson.put("CommPwd",Validator.isNull(dev.getCommPwd())?"":dev.getCommPwd());
				devJson.put("ComPort",dev.getComPort());
				devJson.put("Baudrate",dev.getBaudrate());
				devJson.put("ComAddress",dev.getComAddress());
				devJson.put("Enabled",dev.getEnabled());
				devJson.put("DeviceType",dev.getModule());
				
				IAdmsDeviceOptionBiz admsDeviceOptionBiz = (AdmsDeviceOptionBiz)ApplicationContextUtil.getContext().getBean("admsDeviceOptionBiz");
				// Options stored under type 1 for this device id are added as extra keys and
				// replace any earlier key with the same name.
				List<AdmsDeviceOption> devOptList = admsDeviceOptionBiz.getOptionsByTypeAndId((short)1,dev.getId());
				for(AdmsDeviceOption devOpt : devOptList){
					devJson.put(devOpt.getName(), devOpt.getValue());
				}
				
				// Only the registration side effect is used and the returned object is dropped; an
				// exception ends the loop, so later devices are not loaded.
				this.assembleDevInfoData(devJson);
			}
			
		} catch (Exception e) {
			this.log.error("exception", e);
		}
	}
	
	/**
	 * CommType and DeviceType are required, SN defaults to the empty string and Enabled to true;
	 * returns null when reading the JSON or building AdmsPullDevInfo throws.
	 */
	public AdmsPullDevInfo assembleDevInfoData(JSONObject devInfoJson) {
		AdmsPullDevInfo devInfo = null;
		try {
			int commType = devInfoJson.getInt("CommType");
			String devSn = devInfoJson.isNull("SN")?"":devInfoJson.getString("SN");
			boolean enabled = devInfoJson.isNull("Enabled")?true:devInfoJson.getBoolean("Enabled");
			String module = devInfoJson.getString("DeviceType");
			devInfo = new AdmsPullDevInfo(devSn,module,enabled,(short) commType, devInfoJson, true);
			
			// A repeated SN replaces its entry in totalDevInfoMap, while the per-type map keeps
			// its first entry; CommType values other than 1 or 2 reach only totalDevInfoMap.
			AdmsDevInfo.totalDevInfoMap.put(devSn, devInfo);
			
			if (commType == 1 && !allTcpDevMap.containsKey(devSn)) {
				allTcpDevMap.put(devSn, devInfo);
			} else if (commType == 2 && !allRS485DevMap.containsKey(devSn)) {
				allRS485DevMap.put(devSn, devInfo);
			}
		} catch (Exception e) {
			log.error("exception", e);
		}
		return devInfo;
	}
	
	/**
	 * Groups the devices, then starts one thread per group and records it in devThreadMap; an
	 * empty map starts nothing.
	 */
	public void initMonitorThread(Map<String,AdmsPullDevInfo> allDevMap,Map<String,AdmsThreadTaskProcess> devThreadMap,short commType) {
		try{
			if( allDevMap.size()>0 ){
				String key = "";
				AdmsPullDevInfo devInfo=null;
				Map<String,List<AdmsPullDevInfo>> devsInfoMap = new HashMap<String,List<AdmsPullDevInfo>>();
				Set<String> devSnSet = allDevMap.keySet();
				int i=0;
				for(String devSn : devSnSet){
					devInfo = allDevMap.get(devSn);
					// TCP devices go round-robin by position in key order: five devices with
					// maxThreadCount 2 put the first, third and fifth on NET_0 and the rest on
					// NET_1. RS485 devices are grouped by COM port instead.
					key="NET_"+((i) % (maxThreadCount));
					if(commType==2){
						key="COM_"+devInfo.comm.getDevCommInfo().getString("ComPort");
					}
					if( devsInfoMap.containsKey(key) ){
						devsInfoMap.get(key).add(devInfo);
					}else{
						List<AdmsPullDevInfo> tempList = new ArrayList<AdmsPullDevInfo>();
						tempList.add(devInfo);
						devsInfoMap.put(key, tempList);
					}
					i++;
				}
				AdmsThreadTaskProcess devsMonitorThread=null;
				Set<String> keySet = devsInfoMap.keySet();
				for(String threadName : keySet){
					// Each thread receives its own list plus the shared map of all devices of its
					// type.
					devsMonitorThread = new AdmsThreadTaskProcess(devsInfoMap.get(threadName),threadName,allDevMap);
					devsMonitorThread.start();
					devThreadMap.put(threadName, devsMonitorThread);
				}
			}
		}catch(Exception e){
			this.log.error("exception", e);
			this.log.info("-------PULL thread inited failed! error:"+e.getMessage());
		}
	}
	
	/**
	 * Uses the same connect and RS485 pause handshake as getDevInfo, then writes the Door4ToDoor2
	 * value taken from the request.
	 */
	public JSONObject setDoor4ToDoor2(HttpServletRequest request){
		JSONObject result=new JSONObject();
		AdmsPullSDK comm = null;
		AdmsThreadTaskProcess pausedThread = null;
		try {
			JSONObject connectParamJson = new JSONObject();
			Enumeration<?> paramNames = request.getParameterNames();
			while(paramNames.hasMoreElements()){
				String name = paramNames.nextElement().toString();
				connectParamJson.put(name, request.getParameter(name));
			}
			
			comm = new AdmsPullSDK( connectParamJson );
		
			JSONObject retJson = new JSONObject();
		
			if(comm.getDevCommInfo().getInt("CommType")==2){
				String threadName = "COM_" + comm.getDevCommInfo().getString("ComPort");
				if( rs485DevThreadMap.containsKey(threadName) ){
					AdmsThreadTaskProcess rs485Thread = rs485DevThreadMap.get(threadName);
						
					if( rs485Thread.threadNeededPause() ){
						retJson.put("result","-206");
						retJson.put("data","");
					}else{
						int timeout = 60;
						try{
							while(timeout>1 ){
								if( rs485Thread.threadPause ){
									retJson = comm.connectExt();
									break;
								}else{
									Thread.sleep(1000);
									timeout--;
								}
							}
							if(timeout<=1){
								retJson.put("result","-206");
								retJson.put("data","");
							}
						}catch (Exception e) {
							log.error("exception", e);
						}
						pausedThread = rs485Thread;
					}						
				}else{
					retJson = comm.connectExt();
				}
			}else{
				retJson = comm.connectExt();
			}
		
			if( comm.isConnected() ){
				result = comm.setDeviceParam("Door4ToDoor2="+request.getParameter("Door4ToDoor2"));
				// controlDevice is sent only after the parameter write reports a non-negative
				// result, and its own reply is not checked.
				if(result.getInt("result")>=0){
					comm.controlDevice(3L, 0L, 0L, 0L, 0L, "");
				}
			}else{
				result = retJson;
			}
		} catch(Exception e) {
			this.log.error("setDoor4ToDoor2 Exception", e);
		}finally{
			try{
				if(comm!=null) comm.disconnect();
			}catch(Exception e){
				log.error("exception", e);
			}
			// The port's thread resumes only once the connection above is closed
			if(pausedThread!=null){
				pausedThread.threadNeedPause=false;
				pausedThread.threadPause=false;
			}
		}
		return result;
	}
}
