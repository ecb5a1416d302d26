/*
 * Builds the body of an attendance-record command from an optional time range, under the ATTLOG
 * table name that CmdPacket places after the operation word. Device and action are ignored, so
 * every action yields the same body.
 */
package com.zk.adms.cmd.att;

import com.zk.adms.cmd.CmdCreator;
import com.zk.adms.cmd.CmdDevice;
import com.zk.common.util.Validator;

/**
 * 考勤记录
 */
public class AttLog extends CmdCreator {
    /**
     * 开始时间
     */
    private String startTime;

    /**
     * 结束时间
     */
    private String endTime;

    @Override
    public String createCmd(CmdDevice device, int action) {
        // Each set bound adds Key=value and a tab, and the body always ends in COMMAND_TAIL: start
        // a and end b give " StartTime=a\tEndTime=b\t\r\n"; neither gives just "\r\n".
        StringBuffer cmd = new StringBuffer("");
        if (Validator.isNotNull(startTime)) {
            cmd.append(" StartTime=").append(startTime).append("\t");
        }
        if (Validator.isNotNull(endTime)) {
            // Without a start time the end time takes the leading space itself.
            cmd.append(cmd.length() == 0 ? " EndTime=" : "EndTime=").append(endTime).append("\t");
        }
        return cmd.toString() + COMMAND_TAIL;
    }

    @Override
    public String getCmdHeader() {
        return "ATTLOG";
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
