package com.zk.adms.biz;

import com.zk.adms.entity.AdmsDevice;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * <p>Name: com.zk.adms.biz.IAdmsDevBiz</p>
 * <p>Description: 设备主业务接口类</p>
 */
public interface IAdmsDevBiz {

    /**
     * 添加设备
     * @param devInfoJson 设备参数
     * @return 是否成功
     * @throws Exception
     */
    public boolean addDev(JSONObject devInfoJson) throws Exception;

    /**
     * 删除设备
     * @param devSn 设备SN号
     * @return 是否成功
     */
    public boolean delDev(String devSn);

    /**
     * 启用或禁用设备
     * @param enable 是否启用
     * @param devSn 设备SN号
     * @return 是否成功
     */
    public boolean enableOrDisableDev(boolean enable, String devSn);

    /**
     * 修改设备参数
     * @param modDevOptArray 设备参数
     * @param devInfoJson 设备信息
     * @param devSn 设备SN号
     * @return 是否成功
     * @throws Exception
     */
    public boolean modDevOption(JSONArray modDevOptArray, JSONObject devInfoJson, String devSn) throws Exception;

    /**
     * 修改设备IP地址
     * @param devSn 设备SN号
     * @param ip 设备IP
     * @return 是否成功
     */
    public boolean updateIPAddress(String devSn, String ip);

    /**
     * 修改设备通讯密码
     * @param devSn 设备SN号
     * @param pwd 通讯密码
     * @return 是否成功
     */
    public boolean updateCommPwd(String devSn, String pwd);

    /**
     * 修改设备Rs485编号
     * @param devSn 设备SN号
     * @param comaddress rs485编号
     * @return 是否成功
     */
    public boolean updateComAddress(String devSn, short comaddress);

    /**
     * 修改设备参数
     * @param devInfoJson 设备信息
     * @param devSn 设备SN号
     * @return 是否成功
     */
    public boolean updateDev(JSONObject devInfoJson, String devSn);

    /**
     * 通过sn获取子设备
     * @param devSn 设备序列号，主设备序列号
     * @return 子设备列表
     * @throws Exception
     */
    public List<AdmsDevice> getChildDeviceBySn(String devSn) throws Exception;
}
