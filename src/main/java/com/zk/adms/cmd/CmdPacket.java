/*
 * Turns CmdCreator records into one or more command strings for a single device and attaches that
 * device's routing fields. createCmds picks a header from the first record and cmdOpt, asks each
 * record for its body, and splits the joined bodies into strings of at most MAX_CMD_COUNT bodies,
 * each prefixed by the header. createOperateCmds does the same for one record under the CLEAR
 * header. Both return null rather than an empty packet.
 */
package com.zk.adms.cmd;

import com.zk.adms.util.AdmsConstUtil;
import com.zk.common.util.GsonUtil;
import com.zk.common.util.Validator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 命令包
 */
public class CmdPacket<T extends CmdCreator> {

    private static final Logger logger = Logger.getLogger(CmdCreator.class);

    /**
     * 设备sn
     */
    private String sn;

    /**
     * 模块
     */
    private String module;
    /**
     * 通信类型是gprs
     */
    private Boolean cmdType;

    /**
     * 网络通讯模式
     */
    private Short commType;

    /**
     * 命令
     */
    private List<String> cmd;

    /**
     * 超时
     */
    private Integer timeout;

    /**
     * Only list.get(0) supplies the header, so every record is sent under the first one's table
     * name. For example 4500 records with cmdOpt 1 give three strings of 2000, 2000 and 500
     * bodies, each starting with the DATA UPDATE header; later bodies follow the CRLF of the one
     * before.
     */
    public CmdPacket<T> createCmds(CmdDevice device, List<T> list, int cmdOpt) {
        List<String> cmds = new ArrayList<String>();
        int count = 0;
        StringBuffer sb = new StringBuffer();
        if (Validator.isNull(list)) {
            return null;
        }
        T first = list.get(0);
        String cmdHead = getHeader(first, cmdOpt);
        if (!Validator.isNotNull(cmdHead)) {
            return null;
        }
        for (T e : list) {
            String str = e.createCmd(device, cmdOpt);
            // A body that is exactly COMMAND_TAIL is kept although blank, so an AttLog with no
            // times still becomes a command; an empty body, such as SmsMessage for any action but
            // add or delete, is skipped and not counted.
            if (!(StringUtils.isNotBlank(str) || CmdCreator.COMMAND_TAIL.equals(str))) {

                continue;
            }
            count++;
            sb.append(str);
            // Flushing and resetting the counter here caps each string at MAX_CMD_COUNT bodies.
            if (count == CmdCreator.MAX_CMD_COUNT) {
                cmds.add(cmdHead + sb.toString());
                sb = new StringBuffer();
                count = 0;
            }
        }
        // Flushes the remainder; after an exact multiple of MAX_CMD_COUNT nothing is left and no
        // extra string is added.
        if (sb.length() > 0) {
            cmds.add(cmdHead + sb.toString());
        }
        if (cmds.size() > 0) {
            CmdPacket<T> packet = new CmdPacket<T>(device.getDevSn(), device.getModule(), device.isCmdType(),
                    device.getCommType(), cmds, AdmsConstUtil.DEV_CMD_TIMEOUT);
            logger.info("cmd packet： " + GsonUtil.toJson(packet));
            return packet;
        } else {
            return null;
        }
    }

    /**
     * Maps cmdOpt 0 to 8 to a format string filled with the creator's table name, e.g. 4 with
     * UserInfo gives "DATA QUERY USERINFO", to which a body such as " PIN=7\r\n" is appended. Any
     * other value returns the empty string.
     */
    private String getHeader(T creator, int cmdOpt) {
        String cmdHead = "";
        switch (cmdOpt) {
            case 0:
                cmdHead = String.format(CmdCreator.DELETE, creator.getCmdHeader());
                break;
            case 1:
                cmdHead = String.format(CmdCreator.UPDATE, creator.getCmdHeader());
                break;
            case 2:
                cmdHead = String.format(CmdCreator.CLEAR, creator.getCmdHeader());
                break;
            case 3:
                cmdHead = String.format(CmdCreator.VERIFY, creator.getCmdHeader());
                break;
            case 4:
                cmdHead = String.format(CmdCreator.DATA_QUERY, creator.getCmdHeader());
                break;
            case 5:
                cmdHead = String.format(CmdCreator.REBOOT, creator.getCmdHeader());
                break;
            case 6:
                cmdHead = String.format(CmdCreator.CHECK, creator.getCmdHeader());
                break;
            case 7:
                cmdHead = String.format(CmdCreator.INFO, creator.getCmdHeader());
                break;
            case 8:
                cmdHead = String.format(CmdCreator.ACCOUNT, creator.getCmdHeader());
                break;
        }
        return cmdHead;
    }

    public CmdPacket(String sn, String module, Boolean cmdType, Short commType, List<String> cmd, Integer timeout) {
        super();
        this.sn = sn;
        this.module = module;
        this.cmdType = cmdType;
        this.commType = commType;
        this.cmd = cmd;
        this.timeout = timeout;
    }

    public CmdPacket() {
    }

    public CmdPacket<T> createOperateCmds(CmdDevice device, T creator) {
        List<String> cmds = new ArrayList<String>();
        int count = 0;
        StringBuffer sb = new StringBuffer();
        if (Validator.isNull(creator)) {
            return null;
        }
        // The header is always CLEAR, and the action -1 matches none of the CmdCreator action
        // codes.
        String cmdHead = String.format(CmdCreator.CLEAR, creator.getCmdHeader());
        String str = creator.createCmd(device, -1);
        // Unlike createCmds, a body of only COMMAND_TAIL counts as blank here and yields null; an
        // AttLog with start time a gives "CLEAR ATTLOG StartTime=a\t\r\n".
        if (StringUtils.isNotBlank(str)) {
            count++;
            sb.append(str);
            if (count == CmdCreator.MAX_CMD_COUNT) {
                cmds.add(cmdHead + sb.toString());
                sb = new StringBuffer();
                count = 0;
            }
        }
        if (sb.length() > 0) {
            cmds.add(cmdHead + sb.toString());
        }
        if (cmds.size() > 0) {
            return new CmdPacket<T>(device.getDevSn(), device.getModule(), device.isCmdType(), device.getCommType(),
                    cmds, AdmsConstUtil.DEV_CMD_TIMEOUT);
        } else {
            return null;
        }
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public Boolean getCmdType() {
        return cmdType;
    }

    public void setCmdType(Boolean cmdType) {
        this.cmdType = cmdType;
    }

    public Short getCommType() {
        return commType;
    }

    public void setCommType(Short commType) {
        this.commType = commType;
    }

    public List<String> getCmd() {
        return cmd;
    }

    public void setCmd(List<String> cmd) {
        this.cmd = cmd;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

}
