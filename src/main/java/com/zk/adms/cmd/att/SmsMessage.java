/*
 * Builds the body of an SMS command for one message under the SMS table name; CmdPacket adds the
 * operation word from cmdOpt. Only the add and delete action codes produce text.
 */
package com.zk.adms.cmd.att;

import com.zk.adms.cmd.CmdCreator;
import com.zk.adms.cmd.CmdDevice;

/**
 * 短信
 */
public class SmsMessage extends CmdCreator {
    /**
     * 终端的用户id
     */
    private int uid;
    /**
     * 消息内容
     */
    private String msg;
    /**
     * 发送时间
     */
    private String startTime;
    /**
     * 有效时间
     */
    private int min;
    /**
     * 标志字段
     */
    private int tag;

    @Override
    public String createCmd(CmdDevice device, int action) {
        String cmd = "";
        // Add writes every field tab-separated: uid 5, tag 1, min 10, msg hi and startTime t give
        // "MSG=hi\tTAG=1\tUID=5\tMIN=10\tStartTime=t\r\n"; String.format writes a null msg or
        // startTime as null.
        if (action == isAdd) {
            String baseContent = "MSG=%s\tTAG=%d\tUID=%d\tMIN=%s\tStartTime=%s";
            cmd = String.format(baseContent, msg, tag, uid, min, startTime);
            cmd += COMMAND_TAIL;
        } else if (action == isDelete) {
            String delSmsContent = " UID=%d";
            cmd = String.format(delSmsContent, uid) + COMMAND_TAIL;
        }
        return cmd;
    }

    @Override
    public String getCmdHeader() {
        return "SMS";
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }
}
