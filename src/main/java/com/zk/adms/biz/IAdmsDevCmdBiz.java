package com.zk.adms.biz;

import com.zk.adms.entity.AdmsDevCmd;

import java.util.List;

import org.codehaus.jettison.json.JSONObject;

/***
 * <p>Name: com.zk.adms.biz.IAdmsDevCmdBiz</p>
 * <p>Description: 设备命令接口类</p>
 */
public interface IAdmsDevCmdBiz {

    /**
     * 把devCmd添加入到redis数据库中
     * @param devcmd json数据
     * @return 命令ID，以逗号分隔
     */
    public String addCmdList(JSONObject devcmd);

    /**
     * 删除所有命令
     * @return SUCCESS 或 FAILED
     */
    public String delCmdAll();

    /**
     *
     * 获取所有命令
     * @return 所有命令
     */
    public List<AdmsDevCmd> getCmdAll();

    /**
     * 获取指定cmdId的数据
     * @param queryInfo 查询数据
     * @return devCmdJson {cmdId:{sn, result},...}
     */
    public JSONObject getCmdResult(JSONObject queryInfo);

    /**
     * 删除未执行或执行失败的指令
     * @param sn 设备信息
     */
    public void delCmdBySn(String sn);

    /**
     * 处理新线程处理cmd的返回
     */
    public void dealDevCmdResultThread();

    /**
     * 手动确认命令未执行
     * @param sns 所选中的设备SN号
     * @param cmdCode 命令Code
     * @param isImme 是否为立即命令
     * @throws Exception
     */
    public void dealClearDevCmdResult(String sns, String cmdCode, boolean isImme) throws Exception;

    /**
     * 再次发送执行失败的指令
     * @param moduleName 模块
     * @param devSn 设备SN号
     */
    public void reSendFailCmd(String moduleName, String devSn);
    
    /**
     * 命令是否已返回
     * @param sn 设备SN号
     * @return 返回状态	-1:无此设备；0:所有命令均已返回；1:有命令未返回
     * @throws Exception
     */
    public int cmdIsReturn(String sn, String cmdContent, String appName)throws Exception;
}
