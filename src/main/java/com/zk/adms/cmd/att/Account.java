/*
 * Keeps everything inherited from AttLog and only fixes the command header to the constant ATTLOG.
 */
package com.zk.adms.cmd.att;

/**
 * 核对帐号, 时间区间同AttLog
 */
public class Account extends AttLog {

    @Override
    public String getCmdHeader() {
        return "ATTLOG";
    }
}
