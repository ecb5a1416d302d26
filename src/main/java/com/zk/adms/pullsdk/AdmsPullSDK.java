/*
 * Wraps the native pull SDK bridge so a device can be reached over TCP or RS485, and returns every
 * outcome as a JSONObject with a "result" code and, in most methods, a "data" string. An instance
 * first calls connect or connectExt, which builds a parameter string from devCommInfo and stores
 * the native handle in hcommpro. Most instance methods then pass that handle to a native call and
 * copy the returned code and buffer into the result object. disconnect releases the handle and
 * resets it to 0. The static methods broadcast searches, probe RS485 addresses, or change IP
 * settings without an instance handle.
 */
package com.zk.adms.pullsdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

import zk.jni.JavaToAdmsPullSDK;

public class AdmsPullSDK {

	// ----------------------error code------------------------
	// returns COMM code  通信错误
	public static final int ERROR_COMM_OK = 0 ; // 执行成功(pull sdk未使用)
	public static final int ERROR_COMM_AUTH = -1 ; // 认证失败
	public static final int ERROR_COMM_REALM = -2; // 密码错误
	public static final int ERROR_COMM_URL = -3 ;
	public static final int ERROR_COMM_SOCKET = -4 ; // socket错误
	public static final int ERROR_COMM_QUERY_EMPTY = -5 ; // 查询没有找到记录
	/**
	 * The only constant used in this class: getRTLog and getRTLogExt return it when no positive
	 * handle is held.
	 */
	public static final int ERROR_COMM_HANDLE = -6 ; // 错误的操作句柄
	public static final int ERROR_COMM_TIMEOUT_D  = -7 ; //通信超时
	public static final int ERROR_COMM_SOCKET_SEND = -8 ; // 发送socket错误
	public static final int ERROR_COMM_SOCKET_RECV = -9 ; // 接收socket错误

	// returns PARAMETER code  参数错误
	public static final int ERROR_COMM_PARAM = -100 ; // 错误的参数
	public static final int ERROR_COMM_QUERY = -101 ; // 错误的查询语句
	public static final int ERROR_COMM_TABLE = -102 ; // 错误的查询表
	public static final int ERROR_COMM_FIELDS = -103 ; // 错误的查询字段
	public static final int ERROR_COMM_OPTIONS = -104 ; // 错误的查询选项
	public static final int ERROR_COMM_IO = -105 ; // 错误的IO属性
	public static final int ERROR_COMM_NO_MEM = -106 ; // 没有分配内存
	public static final int ERROR_COMM_UPDATE_DATA = -107 ; // 错误的数据更新
	public static final int ERROR_COMM_UPDATE_PK = -108 ; // 错误的数据主键
	public static final int ERROR_COMM_FILTER_FIELD = -109 ; // 错误的过滤字段
	public static final int ERROR_COMM_FILTER_OP = -110 ; // 错误的过滤操作
	public static final int ERROR_COMM_FILTER_VAL_TIME = -111 ; // 错误的时间格式
	public static final int ERROR_COMM_UPDATE_OLDDATA = -112 ; // 错误的更新旧数据
	public static final int ERROR_COMM_UPDATE_SIZE = -113 ; // 错误的更新数据大小
	public static final int ERROR_COMM_UPDATE_ERROR = -114 ; // 错误的更新数据
	public static final int ERROR_COMM_UPDATE_NO_PK = -115 ; // 没有设置主键值
	public static final int ERROR_COMM_UPDATE_NOUSER = -116 ; // 沒有对应的User
	public static final int ERROR_COMM_UPDATE_FIELD = -117 ;
	public static final int ERROR_COMM_NO_SPACE = -118 ; // 没有空间来保存
	public static final int ERROR_COMM_DELETE_SAVE = -119 ; // 不能删 , 只能保存

	public static final int ERROR_COMM_TIMEOUT = -307 ; //通信超时

	public static final int ERROR_COMM_GET_RTLOG_FAILED = -1007; //拉取实时事件日志失败，考勤机连接已断开

	/**
	 * Only connect and connectExt read this; they use the keys CommType, IPAddress, IpPort,
	 * CommPwd, ComPort, Baudrate and ComAddress.
	 */
	private JSONObject devCommInfo;

	/**
	 * Set true on a successful connect and false on failure or disconnect; setConnected can change
	 * it without touching hcommpro.
	 */
	private boolean connected = false ;
	/**
	 * Positive means a live native handle, 0 means none, and a value of zero or below after a
	 * failed connect holds the error code; the connect methods retry whenever it is not positive.
	 */
	private int hcommpro = 0 ;
	private static Logger log = Logger.getLogger(AdmsPullSDK.class);
	/**
	 * No handle is held yet, so connect or connectExt must run before the handle-based methods.
	 */
	public AdmsPullSDK(JSONObject devCommInfo) {
		this.devCommInfo = devCommInfo;
		this.connected = false ;
		this.hcommpro = 0 ;
	}

	/***
	 * @return
	 * @throws IllegalAccessException
	 * @throws Exception
	 */
	public JSONObject connect() throws IllegalAccessException,Exception {
		JSONObject ret = new JSONObject();

		// Any exception, such as a missing devCommInfo key, leaves the handle unchanged and
		// reports -126.
		try {
			// Skips reconnecting while a positive handle exists, so a repeated call returns the
			// current handle; after a failure the stored code is not positive, so the next call
			// retries.
			if(hcommpro <=0 ){
				String connectParam = "" ;
				if(devCommInfo.getInt("CommType") == 1){
					connectParam = "protocol=TCP,ipaddress=%s,port=%d,timeout=3000,passwd=%s";
					connectParam = String.format(connectParam, devCommInfo.getString("IPAddress"),devCommInfo.getInt("IpPort"),devCommInfo.getString("CommPwd")) ;
				}
				else if(devCommInfo.getInt("CommType") == 2){
					connectParam = "protocol=RS485,port=COM%s,baudrate=%sbps,deviceid=%d,timeout=4000,passwd=%s";
					connectParam = String.format(connectParam, devCommInfo.getString("ComPort"),devCommInfo.getString("Baudrate"),devCommInfo.getInt("ComAddress"),devCommInfo.getString("CommPwd")) ;
				}
				hcommpro =(int) JavaToAdmsPullSDK.Connect(connectParam);
				if(hcommpro > 0){
					connected = true;
				}else{
					// The last native error is forced negative, so a failure can never look like a
					// valid handle: 7 becomes -7, -7 stays -7, and 0 stays 0.
					int error = pullLastError().getInt("result");
					if(error > 0){
						error = 0-error;
					}
					this.hcommpro = error ;
					connected = false;
				}
			}

			// Both keys carry the same number, the handle on success or the error code on failure,
			// so callers treat a result above 0 as connected.
			ret.put("result", this.hcommpro );
			ret.put("data", this.hcommpro );
		} catch (Exception e) {
			try{
				// Stored as the string "-126", not an int, unlike the success path.
				ret.put("result", "-126" );
				ret.put("data","-126" );
			}catch (Exception e1){
				log.error("exception", e1);
			}
			log.error("exception", e);
		}
		return ret;
	}

	/***
	 * 连接设备(返回错误码)
	 * @return
	 * @throws IllegalAccessException
	 * @throws Exception
	 */
	public JSONObject connectExt() throws IllegalAccessException,Exception {
		JSONObject ret = new JSONObject();
		int callbackResult[] = null;
		try {
			if(hcommpro <=0 ){
				String connectParam = "" ;
				if(devCommInfo.getInt("CommType") == 1){
					connectParam = "protocol=TCP,ipaddress=%s,port=%d,timeout=3000,passwd=%s";
					connectParam = String.format(connectParam, devCommInfo.getString("IPAddress"),devCommInfo.getInt("IpPort"),devCommInfo.getString("CommPwd")) ;
				}
				else if(devCommInfo.getInt("CommType") == 2){
					connectParam = "protocol=RS485,port=COM%s,baudrate=%sbps,deviceid=%d,timeout=4000,passwd=%s";
					connectParam = String.format(connectParam, devCommInfo.getString("ComPort"),devCommInfo.getString("Baudrate"),devCommInfo.getInt("ComAddress"),devCommInfo.getString("CommPwd")) ;
				}
				// The native call fills this four-int array; on failure only element 0 is used,
				// stored as-is without the sign correction applied in connect.
				callbackResult = new int[4];
				hcommpro = (int) JavaToAdmsPullSDK.ConnectExt(connectParam, callbackResult);

				if(hcommpro > 0){
					connected = true;
				}else{
					this.hcommpro = callbackResult[0] ;
					connected = false;
				}
			}
			ret.put("result", this.hcommpro );
			ret.put("data", this.hcommpro );
		} catch (Exception e) {
			try{
				ret.put("result", "-126" );
				ret.put("data","-126" );
			}catch (Exception e1){
				log.error("exception", e1);
			}
			log.error("exception", e);
		}
		return ret;
	}
	/***
	 * 关闭连接
	 * @throws IllegalAccessException
	 * @throws Exception
	 */
	public void disconnect() throws Exception , IllegalAccessException {
		try {
			// Only a positive handle is passed to the native disconnect; a stored error code is
			// simply cleared.
			if(hcommpro>0){
				JavaToAdmsPullSDK.Disconnect(hcommpro) ;
			}
		} catch (Exception e) {
			log.error("exception", e);
		} finally {
			hcommpro = 0;
			connected = false;
		}
	}


	/***
	 * 操作设备参数
	 * @param items
	 * @return
	 * @throws Exception
	 * @throws IllegalAccessException
	 */
	public JSONObject setDeviceParam(String items) throws Exception , IllegalAccessException {
		JSONObject ret = new JSONObject();

		try {

			// The handle is passed unchecked; if an exception occurs the returned object may lack
			// both keys.
			int result = JavaToAdmsPullSDK.SetDeviceParam(this.hcommpro, items);
			ret.put("result", result);
			ret.put("data", "");
		} catch (Exception e) {
			log.error("exception", e);
		}
		return ret;
	}


	/***
	 * 获取设备参数
	 * 当读取项超过 25 项时分批次读取
	 * @param items
	 * @return
	 * @throws Exception
	 * @throws IllegalAccessException
	 */
	public JSONObject getDeviceParam(String items) throws Exception , IllegalAccessException {
		JSONObject ret = new JSONObject();
		byte[] callbackResult = null;
		try {
			// More than 25 comma-separated items are split into batches: with 60 items a flush
			// happens after index 25 and index 50, giving batches of 26, 25 and 9 items; 26 items
			// form one batch.
			String[] itemArray = items.split(",");
			List<String> itemList= new ArrayList<String>();
			if(itemArray.length > 25){
				StringBuffer strBuf = new StringBuffer();
				for(int i=0;i<itemArray.length;i++){
					strBuf.append(itemArray[i]+",");
					if(i != 0){
						if(i%25 == 0){
							// The substring drops the trailing comma that each item appended.
							itemList.add(strBuf.toString().substring(0,strBuf.length()-1));
							strBuf = new StringBuffer();
						}
					}

				}
				if(strBuf.length() > 0 ){
					itemList.add(strBuf.toString().substring(0,strBuf.length()-1));
				}
			}else{
				itemList.add(items);
			}
			// Each batch reply is read into this single 2048-byte buffer, cleared before each batch.
			callbackResult = new byte[2048];
			int result = -1;
			for(String item : itemList){
				// Zeroing the shared buffer keeps bytes from a longer earlier reply out of a
				// shorter later one; trim then strips the trailing zero bytes.
				Arrays.fill(callbackResult, (byte) 0);
				result = JavaToAdmsPullSDK.GetDeviceParam(this.hcommpro,callbackResult, item);
				// Failed batches are skipped silently; successful replies are joined with commas
				// in batch order, and "result" holds the code of the last successful batch, not of
				// a later failure.
				if(result >= 0){
					ret.put("data", (ret.has("data") ? ret.getString("data")+","+new String(callbackResult).trim() : new String(callbackResult).trim()));
					ret.put("result", result);
				}
			}

			// Reached when every batch failed; "data" is empty and "result" is the last failure
			// code.
			if(!ret.has("data")){
				ret.put("data", "");
				ret.put("result", result);
			}

		} catch (Exception e) {
			log.error("exception", e);
		} finally {
			callbackResult = null;
		}
		return ret;
	}




	/***
	 * 设备控制
	 * @param operationID
	 * @param param1
	 * @param param2
	 * @param param3
	 * @param param4
	 * @param options
	 * @return
	 * @throws Exception
	 * @throws IllegalAccessException
	 */
	public JSONObject controlDevice(long operationID,long param1,long param2,long param3,long param4,String options) throws Exception , IllegalAccessException {
		JSONObject ret = new JSONObject();
		try {
			int result = JavaToAdmsPullSDK.ControlDevice(this.hcommpro,(int)operationID,(int)param1,(int)param2,(int)param3,(int)param4,options);
			ret.put("result", result);
			ret.put("data", "");
		} catch (Exception e) {
			log.error("exception", e);
		}
		return ret;
	}

	/***
	 * 更新设备数据
	 * @param tableName
	 * @param data
	 * @param options
	 * @return
	 * @throws Exception
	 * @throws IllegalAccessException
	 */
	public JSONObject setDeviceData(String tableName,String data,String options) throws Exception , IllegalAccessException {
		JSONObject ret = new JSONObject();
		try {
			int result = JavaToAdmsPullSDK.SetDeviceData(this.hcommpro, tableName, data,options);
			ret.put("result", result);
			ret.put("data", "");
		} catch (Exception e) {
			log.error("exception", e);
		}
		return ret;
	}



	/***
	 * *获取设备数据
	 * @param tableName
	 * @param fieldNames
	 * @param filter
	 * @param options
	 * @return
	 * @throws Exception
	 * @throws IllegalAccessException
	 */
	public JSONObject getDeviceData(String tableName,String fieldNames,String filter,String options)  throws Exception , IllegalAccessException {
		JSONObject ret = new JSONObject();
		byte[] callbackResult = null;
		try {
			// The buffer size comes from a table-based estimate, which for template and face
			// tables costs an extra count query over the same handle before the read.
			int bufferSize = getNeedMemory( tableName);
			callbackResult = new byte[bufferSize];
			int result = JavaToAdmsPullSDK.GetDeviceData(this.hcommpro, callbackResult, tableName, fieldNames, filter,options);
			ret.put("result", result);
			// Decoded as UTF-8 regardless of the result code, so a failed read yields whatever the
			// buffer holds after trimming, usually "".
			ret.put("data", new String(callbackResult,"UTF-8").trim());
		} catch (Exception e) {
			log.error("exception", e);
		} finally {
			callbackResult = null;
		}
		return ret;
	}

	// 根据表名估算读取缓冲区大小：模板/人脸表按记录数计算，user 表 16M，其余 8M
	private int getNeedMemory( String tableName ){
		int memory  = 8*1024*1024;
		if(tableName.equalsIgnoreCase("templatev10") || tableName.equalsIgnoreCase("FACE")
			|| tableName.equalsIgnoreCase("facev7") || tableName.equalsIgnoreCase("fvtemplate") ){
			// An empty filter and empty options count the whole table.
			int count = JavaToAdmsPullSDK.GetDeviceDataCount(this.hcommpro, tableName, "", "");
			if(count >= 0){
				if(tableName.equalsIgnoreCase("templatev10")){
					memory  = (int)(count*2.3*1024)+100;
				}else if(tableName.equalsIgnoreCase("FACE")){
					memory  = count*2*15*1024+100;
				}else if(tableName.equalsIgnoreCase("facev7")){
					memory  = count*2*15*1024+100;
				}else if(tableName.equalsIgnoreCase("fvtemplate")){
					memory  = count*1*3*1024+100;
				}
			}
		}else if(tableName.equalsIgnoreCase("user")){
			memory  = 16*1024*1024;
		}
		return memory ;
	}



	/**
	 * 获取数据个数
	 * @param tableName
	 * @param filter
	 * @param options
	 * @return
	 * @throws Exception
	 * @throws IllegalAccessException
	 */
	public JSONObject getDeviceDataCount(String tableName,String filter,String options) throws Exception , IllegalAccessException{

		JSONObject ret = new JSONObject();

		try {
			// The result is the record count or a negative error code; "data" is always empty.
			int result = JavaToAdmsPullSDK.GetDeviceDataCount(this.hcommpro,tableName,filter,options);
			ret.put("result", result);
			ret.put("data", "");
		} catch (Exception e) {
			log.error("exception", e);
		}
		return ret;
	}


	/***
	 * 删除设备数据
	 * @param tableName
	 * @param data
	 * @param options
	 * @return
	 * @throws Exception
	 * @throws IllegalAccessException
	 */
	public JSONObject deleteDeviceData(String tableName,String data,String options) throws Exception , IllegalAccessException {
		JSONObject ret = new JSONObject();
		try {
			int result = JavaToAdmsPullSDK.DeleteDeviceData(this.hcommpro, tableName, data,options);
			ret.put("result", result);
			ret.put("data", "");
		} catch (Exception e) {
			log.error("exception", e);
		}
		return ret;
	}


	/***
	 * 获取实时事件日志
	 * @return
	 * @throws Exception
	 * @throws IllegalAccessException
	 */
	public JSONObject getRTLog(int bufferSize) throws Exception , IllegalAccessException {
		JSONObject ret = new JSONObject();
		byte[] callbackResult = null;
		try {
			// Without a positive handle no native call is made and ERROR_COMM_HANDLE is returned
			// with empty data.
			if(this.hcommpro <= 0){
				ret.put("result", ERROR_COMM_HANDLE);
				ret.put("data", "");
			}else{
				// The caller chooses the buffer size; the reply is decoded with the platform
				// default charset.
				callbackResult = new byte[bufferSize];
				int result = JavaToAdmsPullSDK.GetRTLog(this.hcommpro, callbackResult);
				ret.put("result", result);
				if(result >= 0){
					ret.put("data", new String(callbackResult).trim());
				}else{
					ret.put("data", "");
				}
			}
		} catch (Exception e) {
			log.error("exception", e);
		} finally {
			callbackResult = null;
		}
		return ret;
	}



	/***
	 * 获取实时事件日志
	 * @return
	 * @throws Exception
	 * @throws IllegalAccessException
	 */
	public JSONObject getRTLogExt(int bufferSize) throws Exception , IllegalAccessException {
		JSONObject ret = new JSONObject();
		byte[] callbackResult = null;
		try {
			// Same guard as getRTLog, so a failed or closed connection never reaches the native
			// call.
			if(this.hcommpro <= 0){
				ret.put("result", ERROR_COMM_HANDLE);
				ret.put("data", "");
			}else{
				// The buffer is sized by the caller, the reply is decoded with the platform
				// default charset, and data is filled only when the result is zero or above.
				callbackResult = new byte[bufferSize];
				int result = JavaToAdmsPullSDK.GetRTLogExt(this.hcommpro, callbackResult);
				ret.put("result", result);
				if(result >= 0){
					ret.put("data", new String(callbackResult).trim());
				}else{
					ret.put("data", "");
				}
			}
		} catch (Exception e) {
			log.error("exception", e);
		} finally {
			callbackResult = null;
		}
		return ret;
	}



	/***
	 * 搜索设备
	 * @return
	 * @throws Exception
	 * @throws IllegalAccessException
	 */
	public static JSONObject searchDevice() throws Exception , IllegalAccessException {
		// Fixed 1 MiB buffer for the UDP broadcast search reply.
		int bufferSize = 1024*1024*1;
		JSONObject ret = new JSONObject();
		byte[] callbackResult = null;
		try {
			callbackResult = new byte[bufferSize];
			int result = JavaToAdmsPullSDK.SearchDevice("UDP","255.255.255.255",callbackResult);
			ret.put("result", result);
			// Unlike most methods, data is filled only when the result is strictly positive, so a
			// result of 0 returns empty data.
			if(result > 0){
				ret.put("data", new String(callbackResult).trim());
			}else{
				ret.put("data", "");
			}

		} catch (Exception e) {
			log.error("exception", e);

		} finally {
			callbackResult = null;
		}

		return ret;
	}



	/***
	 * 搜索485设备
	 * @param serialPortNo
	 * @param addrRange
	 * @param baudRate
	 * @return
	 * @throws Exception
	 */
	public static JSONObject search485Device(String serialPortNo,String addrRange,String baudRate) throws Exception{
		JSONObject ret = new JSONObject();
		// addrRange must be "from-to", for example "1-3", which probes device ids 1, 2 and 3 and
		// stores keys "1", "2" and "3" with true or false; a missing dash throws, since this
		// method has no try block.
		int addrFrom = Integer.parseInt(addrRange.split("-")[0]);
		int addrTo = Integer.parseInt(addrRange.split("-")[1]);
		int hcommpro = 0;
		for(int i=addrFrom;i<=addrTo;i++){
			String searchParam = "protocol=RS485,port=COM%s,baudrate=%sbps,deviceid=%d,timeout=4000,passwd=%s";
			// Each probe uses an empty password and a local handle, so instance state is never
			// touched.
			searchParam = String.format(searchParam,serialPortNo,baudRate,i,"");
			hcommpro =(int) JavaToAdmsPullSDK.Connect(searchParam);
			if(hcommpro <= 0){
				ret.put(i+"", false);
			}else{
				ret.put(i+"", true);
				// A probe that connects is closed at once, so no handle stays open.
				JavaToAdmsPullSDK.Disconnect(hcommpro);
			}
		}
		return ret;
	}

	/***
	 * 变更IP地址
	 * @param buffer
	 * @return
	 * @throws Exception
	 * @throws IllegalAccessException
	 */
	public static JSONObject modifyIPAddress(String buffer) throws Exception , IllegalAccessException {
		JSONObject ret = new JSONObject();
		try {
			// The caller's buffer is sent as-is over a UDP broadcast; no device handle is needed.
			int result = JavaToAdmsPullSDK.ModifyIPAddress("UDP","255.255.255.255",buffer);
			ret.put("result", result);
			ret.put("data", "");
		} catch (Exception e) {
			log.error("exception", e);
		}
		return ret;
	}



	/***
	 * 获取最后错误码
	 * @return
	 * @throws Exception
	 * @throws IllegalAccessException
	 */
	public JSONObject pullLastError() throws Exception , IllegalAccessException {
		JSONObject ret = new JSONObject();
		try {
			// Reads the global last error of the native layer; connect relies on this right after
			// a failed Connect. Only "result" is set, with no "data" key.
			int result = JavaToAdmsPullSDK.PullLastError();
			ret.put("result", result);

		} catch (Exception e) {
			log.error("exception", e);
		}
		return ret;
	}


	/**
	 * 向设备中存储文件
	 * @param fileName
	 * @param buffer
	 * @param bufferSize
	 * @param options
	 * @return
	 * @throws Exception
	 * @throws IllegalAccessException
	 */
	public JSONObject setDeviceFileData(String fileName,String buffer,int bufferSize,String options) throws Exception , IllegalAccessException {
		JSONObject ret = new JSONObject();
		try {
			// The buffer string and its stated size are passed through unchanged, so the caller
			// must keep them consistent.
			int result = JavaToAdmsPullSDK.SetDeviceFileData(this.hcommpro, fileName, buffer, bufferSize,options);
			ret.put("result", result);
			ret.put("data", "");
		} catch (Exception e) {
			log.error("exception", e);
		}
		return ret;
	}


	/**
	 * 向设备中读取文件
	 * @param bufferSize
	 * @param fileName
	 * @param options
	 * @return
	 * @throws Exception
	 * @throws IllegalAccessException
	 */
	public JSONObject getDeviceFileData(int bufferSize,String fileName,String options)  throws Exception , IllegalAccessException {
		JSONObject ret = new JSONObject();
		byte[] callbackResult = null;
		try {
			// The caller sizes the buffer; a file longer than bufferSize cannot be returned whole.
			callbackResult = new byte[bufferSize];
			int result = JavaToAdmsPullSDK.GetDeviceFileData(this.hcommpro, callbackResult, fileName, options);
			ret.put("result", result);
			if(result >= 0){
				ret.put("data", new String(callbackResult).trim());
			}else{
				ret.put("data", "");
			}
		} catch (Exception e) {
			log.error("exception", e);
		} finally {
			callbackResult = null;
		}
		return ret;
	}

	/**
	 * 解析压缩文件
	 * @param revBuf
	 * @param fileLen
	 * @param outSize
	 * @return
	 * @throws Exception
	 * @throws IllegalAccessException
	 */
	public JSONObject processBackupData(String revBuf,int fileLen,int outSize)  throws Exception , IllegalAccessException {
		JSONObject ret = new JSONObject();
		byte[] callbackResult = null;
		try {
			// Output space is sized by the caller via outSize, and the same value is passed to the
			// native call as the limit.
			callbackResult = new byte[outSize];
			// Converted with the platform default charset; fileLen is passed separately and may
			// differ from this byte count.
			byte[] revBufByte = revBuf.getBytes();
			int result = JavaToAdmsPullSDK.ProcessBackupData(revBufByte, fileLen, callbackResult, outSize);
			ret.put("result", result);
			if(result >= 0){
				ret.put("data", new String(callbackResult).trim());
			}else{
				ret.put("data", "");
			}
		} catch (Exception e) {
			log.error("exception", e);
		} finally {
			callbackResult = null;
		}
		return ret;
	}

    /**
     * 高级搜索
     * @param paramItems
     * @return
     * @throws Exception
     * @throws IllegalAccessException
     */
    public static JSONObject searchDeviceEx(String paramItems) throws Exception , IllegalAccessException {
        int bufferSize = 1024*1024*1;
        JSONObject ret = new JSONObject();
        byte[] callbackResult = null;
        try {
            callbackResult = new byte[bufferSize];
            // Same as searchDevice, with the caller's paramItems added to the broadcast search.
            int result = JavaToAdmsPullSDK.SearchDeviceEx("UDP","255.255.255.255",paramItems,callbackResult);
            ret.put("result", result);
            // A result of 0 yields empty data, matching searchDevice.
            if(result > 0){
                ret.put("data", new String(callbackResult).trim());
            }else{
                ret.put("data", "");
            }

        } catch (Exception e) {
            log.error("exception", e);

        } finally {
            callbackResult = null;
        }
        return ret;
    }

	public JSONObject getDevCommInfo() {
		return devCommInfo;
	}

	/**
	 * A new value only affects the next connect made while hcommpro is not positive.
	 */
	public void setDevCommInfo(JSONObject devCommInfo) {
		this.devCommInfo = devCommInfo;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public int getHcommpro() {
		return hcommpro;
	}

	/**
	 * Lets a caller inject a handle directly; connected is not updated to match.
	 */
	public void setHcommpro(int hcommpro) {
		this.hcommpro = hcommpro;
	}

}
