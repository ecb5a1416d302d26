/*
 * Looks up a device's option rows by option type and device id through IBaseBiz.
 */
package com.zk.adms.biz.impl;

import com.zk.adms.biz.IAdmsDeviceOptionBiz;
import com.zk.adms.entity.AdmsDeviceOption;
import com.zk.common.biz.IBaseBiz;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>Name: com.zk.adms.biz.impl.AdmsDeviceOptionBiz</p>
 * <p>Description: 设备参数biz </p>
 */
@Service
public class AdmsDeviceOptionBiz implements IAdmsDeviceOptionBiz {
    @Autowired
    private IBaseBiz baseBiz;

    @Override
    public List<AdmsDeviceOption> getOptionsByTypeAndId(short type, Integer deviceId) throws Exception {
        String hql = "from AdmsDeviceOption where type = %s and device.id = %s";
        // Both values are formatted in as numbers: type 1 and id 7 give type = 1 and device.id =
        // 7.
        List<?> devOptList = baseBiz.find(String.format(hql, type, deviceId));
        return (List<AdmsDeviceOption>) devOptList;
    }
}
