/*
 * Builds a device operate command whose header is the word passed to the constructor and whose
 * body is just COMMAND_TAIL; createCmd ignores both the device and the action.
 */
package com.zk.adms.cmd.att;

import com.zk.adms.cmd.CmdCreator;
import com.zk.adms.cmd.CmdDevice;

/**
 * 设备操作命令(清除、重启、信息、检查), 命令头为操作对象, 命令体只有结束符
 */
public class CmdOperateAct extends CmdCreator {
    /**
     * 操作对象, 如LOG、PHOTO, 或为空
     */
    private String word;

    public CmdOperateAct(String word) {
        this.word = word;
    }

    @Override
    public String createCmd(CmdDevice device, int action) {
        return COMMAND_TAIL;
    }

    @Override
    public String getCmdHeader() {
        return word;
    }
}
