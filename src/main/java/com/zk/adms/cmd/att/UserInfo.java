/*
 * Builds the body of a USERINFO command, producing text only for the query action.
 */
package com.zk.adms.cmd.att;

import com.zk.adms.cmd.CmdCreator;
import com.zk.adms.cmd.CmdDevice;
import com.zk.common.util.Validator;

/**
 * 用户信息
 */
public class UserInfo extends CmdCreator {
    /**
     * 员工工号
     */
    private String pin;

    @Override
    public String createCmd(CmdDevice device, int action) {
        String cmd = "";
        if (action == isAdd) {
        } else if (action == isDelete) {
        } else if (action == isQuery) {
            // Pin 7 gives " PIN=7\r\n"; with no pin the body is only COMMAND_TAIL, which
            // createCmds still sends as "DATA QUERY USERINFO\r\n".
            if (Validator.isNotNull(pin)) {
                cmd = String.format(" PIN=%s", pin);
            }
            cmd = cmd + COMMAND_TAIL;
        }
        return cmd;
    }

    @Override
    public String getCmdHeader() {
        return "USERINFO";
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
