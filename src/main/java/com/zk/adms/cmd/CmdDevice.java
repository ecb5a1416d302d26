/*
 * Holds the target device settings that CmdPacket copies into each packet it builds: serial
 * number, module, the GPRS flag and the communication type. It is also passed to every createCmd
 * call, though AttLog, AttPhoto, SmsMessage and UserInfo do not read it. The timeout and machine
 * type are stored here but CmdPacket does not read them; packet timeouts come from
 * AdmsConstUtil.DEV_CMD_TIMEOUT.
 */
package com.zk.adms.cmd;

import com.zk.adms.util.AdmsConstUtil;

/**
 * 向指定终端获取对应的数据
 */
public class CmdDevice {

    /**
     * 设备sn
     */
    private String devSn;

    /**
     * Passed through unchanged to CmdPacket.commType; nothing here checks its value.
     */
    private Short commType;

    /**
     * 是否gprs
     */
    private boolean cmdType;

    /**
     * 模块
     */
    private String module;

    /**
     * 命令超时
     */
    private int timeOut = AdmsConstUtil.DEV_CMD_TIMEOUT;

    // 机器类型
    private Short machineType;

    /**
     *
     * @param devSn
     * @param cmdType
     * @param commType
     * @param module
     * @param timeOut
     */
    public CmdDevice(String devSn, boolean cmdType, Short commType,
			String module, int timeOut) {
		// The five-argument form leaves machineType null.
		super();
		this.devSn = devSn;
		this.cmdType = cmdType;
		this.commType = commType;
		this.module = module;
		this.timeOut = timeOut;
	}

	/**
	 *
	 * @param devSn
	 * @param cmdType
	 * @param commType
	 * @param module
	 * @param timeOut
	 * @param machineType
	 */
    public CmdDevice(String devSn, boolean cmdType, Short commType,
			String module, int timeOut, Short machineType) {
		// Same as the five-argument form, with machineType set as well.
		super();
		this.devSn = devSn;
		this.cmdType = cmdType;
		this.commType = commType;
		this.timeOut = timeOut;
        this.module = module;
        this.machineType = machineType;
	}

    /**
     * Keeps timeOut at AdmsConstUtil.DEV_CMD_TIMEOUT and every other field at null or false until
     * the setters run.
     */
    public CmdDevice() {}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public String getDevSn() {
        return devSn;
    }

    public void setDevSn(String devSn) {
        this.devSn = devSn;
    }

    public boolean isCmdType() {
        return cmdType;
    }

    public void setCmdType(boolean cmdType) {
        this.cmdType = cmdType;
    }

    public Short getCommType() {
        return commType;
    }

    public void setCommType(Short commType) {
        this.commType = commType;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

	public Short getMachineType() {
		return machineType;
	}

	public void setMachineType(Short machineType) {
		this.machineType = machineType;
	}

}
