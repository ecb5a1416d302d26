/*
 * Base for the command builders: each subclass supplies a table name through getCmdHeader and a
 * per-record body through createCmd, and CmdPacket places the name in one of the format strings
 * below and appends the bodies. The short action codes 0 to 7 match the cmdOpt cases 0 to 7 in
 * CmdPacket.getHeader one to one, and CmdPacket.createCmds passes its cmdOpt straight through as
 * the action.
 */
package com.zk.adms.cmd;

/**
 * 接口定义
 */
public abstract class CmdCreator {
    /**
	 * 操作命令
	 */
	public static String UPDATE = "DATA UPDATE %s ";

	public static String DELETE = "DATA DELETE %s ";

	public static String SET_OPTIONS = "SET OPTIONS ";

	public static String GET_OPTIONS = "GET OPTIONS ";

	public static String CONTROL_DEVICE = "CONTROL DEVICE ";

	public static String DATA_QUERY = "DATA QUERY %s";

	public static String UPGRADE = "UPGRADE ";

	public static String DATA_COUNT = "DATA COUNT %s";

	public static String COMMAND_TAIL = "\r\n";

	/**
	 * Upper bound on bodies joined under one header before CmdPacket starts a new command string.
	 */
	static public int MAX_CMD_COUNT = 2 * 1000;

	/**
	 * short 的最大值32767
	 */
	static public short isInfo = 7;

	static public short isCheck = 6;

	static public short isReboot = 5;

	static public short isQuery = 4;

	static public short isVerify = 3;

	static public short isClear = 2;

	static public short isAdd = 1;

	static public short isDelete = 0;

	static public int publicSMS = 253;

	static public int userSMS = 254;

	static public int otherSMS = 255;

	static public String LOG = "LOG";
	static public String PHOTO = "PHOTO";
	static public String DATA = "DATA";

	static public String REBOOT = "REBOOT %s";
	static public String CHECK = "CHECK %s";
	static public String INFO = "INFO %s";
	static public String VERIFY = "VERIFY %s";
	static public String CLEAR = "CLEAR %s";
	static public String ACCOUNT = "ACCOUNT %s";

	/**
	 * 创建命令
	 *
	 * @param device
	 * @return
	 */
	public abstract  String createCmd(CmdDevice device, int action);

	/**
	 * 获取头
	 */
	public abstract String getCmdHeader();

}
