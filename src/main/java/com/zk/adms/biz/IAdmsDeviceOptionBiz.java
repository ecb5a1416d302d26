package com.zk.adms.biz;

import com.zk.adms.entity.AdmsDeviceOption;

import java.util.List;

/**
 *
 * Name: com.zk.adms.biz.IAdmsDeviceOptionBiz
 */
public interface IAdmsDeviceOptionBiz {

    /**
     * 通过设备通讯参数类型和设备编号查找设备通讯参数
     * @param paramType 参数类型
     * @param devId 设备编号
     * @return 设备通讯参数列表
     * @throws Exception
     */
    public List<AdmsDeviceOption> getOptionsByTypeAndId(short paramType, Integer devId) throws Exception;
}
