/*
 * Holds shared constants for the ADMS module: cache-name strings, reply codes, default server
 * parameters sent to devices, timing values and device authorization states. Two lists are filled
 * by static initializers when the class loads. In the shown code, AdmsResource uses
 * JSON_OBJECT_NULL, SUCCESS and the two negative command-result codes.
 */
package com.zk.adms.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members and has no instance state.
 */
public class AdmsConstUtil {
	
	/**ADMS常量*/
	public static final int DEV_CMD_TIMEOUT = 60; //设备命令超时时间
	/**
	 * Immediate and common commands are kept under separate names, and the resource clears them
	 * separately (clearDevImmeCmd and clearDevCommonCmd).
	 */
	public static final String PUSH_IMME_CMD = "PUSH_IMME_CMD_"; //即时命令组名称
	public static final String PUSH_COMMON_CMD = "PUSH_COMMON_CMD_"; //票况命令组名称
	public static final String PUSH_COMMON_WAIT_CMD = "PUSH_COMMON_WAIT_CMD_";
	
	public static final String PULL_IMME_CMD = "PULL_IMME_CMD_";
	public static final String PULL_COMMON_CMD = "PULL_COMMON_CMD_";
	
	public static final String ACCOUNT_DATA = "ACCOUNT_DATA_"; //账户数据
	
	/**
	 * The string "0" is the standard success value for retValue, as returned by delCmdAll.
	 */
	public static final String SUCCESS = "0";  //标准的retValue返回值
	public static final String DEVICE_TYPE_INS = "ins";
	/**
	 * After class loading this list holds the single entry "ins".
	 */
	public static final List<String> DEVICE_TYPE_FOR_ATT = new ArrayList<>();
	static {
		DEVICE_TYPE_FOR_ATT.add(DEVICE_TYPE_INS);
	}
	public static final String ATT_SPLIT = "#";
	
	public static final String RESPONSE_OK = "OK";  //设备推送或拉取数据，登录请求得到的该设备的响应回复
	/**
	 * Error responses are kept as status-code strings rather than ints.
	 */
	public static final String RESPONSE_TOKEN_ERROR = "403"; //access token或registry key错误
	public static final String RESPONSE_NOT_FOUND = "404"; //请求的URL无效
	public static final String RESPONSE_SESSION_FAILURE = "406"; //会话未创建成功
	/**
	 * The string "-1112" is passed to dealClearDevCmdResult when commands are cleared by hand
	 * through delRedisCmd.
	 */
	public static final String ADMSCMD_MANUALLY_DELETED = "-1112"; //当ADMSCMD的keepCcmd=true时,即：长命令。并且后台手动选择删除时，命令结果值回复为-1112
	/**
	 * The string "-1111" is the value passed when only common commands are cleared, through
	 * delRedisCommonCmd.
	 */
	public static final String ADMSCMD_DELETED_FROMSYNCDATA = "-1111"; //当ADMSCMD的keepCcmd=true时,即：长命令。并且因为同步数据时，删除redis数据时
	/**
	 * Unlike the two codes above, this result code is an int, not a string.
	 */
	public static final int ADMSCMD_WAIT_CMD_RETVALUE = -5000; //当时长命令先被设置到ADMSCMD_WAIT，后被设置到ADMSCMD中时，retValue为-5000
	public static String ATT_LOG_VERIFY_SUM = "ATT_LOG_VERIFY_SUM_"; //考勤记录的校验值
	public static final int UPLOAD_FILE = 3; //全量上传文件的标识
	public static final String ATT_RT_LOG = "ATT_RT_LOG";  //实时记录队列
	public static final String DEV_OPTION = "DEV_OPTION_"; //设备选项
	public static final String TABLE_DATA = "TABLE_DATA_";
	public static final String ATT_DEV_OPSTAMP = "ATT_DEV_OPSTAMP_";
	public static final String ATT_DEV_MONITOR = "ATT_DEV_MONITOR";
	/**ADMS服务器默认参数*/
	public static final String SERVER_VERSION = "3.0.1";
	public static final String SERVER_NAME = "ADMS";
	public static final String PUSH_VERSION = "3.0.1";
	public static final String ERROR_DELAY = "60";
	public static final String REQUEST_DELAY = "2";
	/**
	 * The two times are separated by a tab character.
	 */
	public static final String TRANS_TIMES = "00:00\t14:00";
	public static final String TRANS_INTERVAL = "1";
	/**
	 * The table names are separated by a tab character, like TRANS_TIMES.
	 */
	public static final String TRANS_TABLES = "User\tTransaction";
	public static final String REALTIME = "1";
	public static final String DELAY = "2";
	public static final String TRANS_FLAG = "111111111111";
	public static final String TIMEZONE = "8";
	public static final String ENCRYPT = "0";
	public static final String TIMEOUT_SEC = "10";
	public static final String ATT_DELAY = "30";
	public static final String UNKNOWN_DEVICE = "UNKNOWN DEVICE";
	/**命令缓存的条数*/
	public static final int MAX_CMD_PACKAGE_SIZE = 40;
	
	/***************其他***********/
	/**
	 * 当JSon对象为NULL时，给请求方返回的JSON为：{retValue:-2000}
	 */
	public static final String JSON_OBJECT_NULL = "-2000";
	/**
	 * Filled with 20 parameter names in a static block when the class loads.
	 */
	public static final List<String> DEV_COMM_KEY_PARAM_LIST = new ArrayList<String>();
	static {
		DEV_COMM_KEY_PARAM_LIST.add("registryCode");
		DEV_COMM_KEY_PARAM_LIST.add("DeviceType");
		DEV_COMM_KEY_PARAM_LIST.add("SessionID");
		DEV_COMM_KEY_PARAM_LIST.add("ErrorDelay");
		DEV_COMM_KEY_PARAM_LIST.add("RequestDelay");
		DEV_COMM_KEY_PARAM_LIST.add("TransTimes");
		DEV_COMM_KEY_PARAM_LIST.add("TransInterval");
		DEV_COMM_KEY_PARAM_LIST.add("TransTables");
		DEV_COMM_KEY_PARAM_LIST.add("Realtime");
		DEV_COMM_KEY_PARAM_LIST.add("ServerVersion");
		DEV_COMM_KEY_PARAM_LIST.add("ServerName");
		DEV_COMM_KEY_PARAM_LIST.add("PushVersion");
		DEV_COMM_KEY_PARAM_LIST.add("TimeoutSec");
		DEV_COMM_KEY_PARAM_LIST.add("ReaderCount");
		DEV_COMM_KEY_PARAM_LIST.add("AuxInCount");
		DEV_COMM_KEY_PARAM_LIST.add("AuxOutCount");
		DEV_COMM_KEY_PARAM_LIST.add("LockCount");
		DEV_COMM_KEY_PARAM_LIST.add("Token");
		DEV_COMM_KEY_PARAM_LIST.add("CmdFormat");
		DEV_COMM_KEY_PARAM_LIST.add("ParentSN");
	}
	public static final String PUSH_DEV_INFO = "PUSH_DEV_INFO_";
	/**
	 * 保存所有Push设备的SN
	 */
	public static final String ALL_ADMS_PUSHDEV_SN = "ALL_ADMS_PUSHDEV_SN";
	/**保存Push设备上传上来的心跳*/
	public static final String ADMS_PUSHDEV_HEARTBEAT = "ADMS_PUSHDEV_HEARTBEAT_";
	/**
	 * The interval is 30 * 1000 = 30000 and the heartbeat difference is 60 * 1000 = 60000. Neither
	 * field is final.
	 */
	public static int CHECK_PUSHDEV_STATE_INTERVAL = 30*1000;
	public static int PUSHDEV_HEARTBEAT_DIF = 60*1000;
	public static final String ACC_RTLOG_QUENE_NAME_SET = "ACC_RTLOG_QUENE_NAME_SET"; // 所有门禁有效数据队列名称
	public static final String ALL_INS_DEVICE_SN = "ALL_INS_DEVICE_SN"; // 所有人脸设备SN
	//保存每台设备的注册码
	public static final String PUSHDEV_REGISTE_SN = "PUSHDEV_REGISTE_SN";
	//设备授权状态
	public static final byte DEVICE_UNAUTHORIZE = 0;
	public static final byte DEVICE_AUTHORIZING = 1;
	public static final byte DEVICE_AUTHORIZED = 2;
	public static final String DEVICE_AUTHORIZE_KEY = "Device_Authorize_";
}
