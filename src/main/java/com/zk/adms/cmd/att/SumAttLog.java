/*
 * Inherits AttLog's time range and replaces only the command header, with SUM ATTLOG.
 */
package com.zk.adms.cmd.att;

/**
 * 考勤记录校验(总数), 时间区间同AttLog
 */
public class SumAttLog extends AttLog {

    @Override
    public String getCmdHeader() {
        return "SUM ATTLOG";
    }
}
