/*
 * Persists devices and their name-value option rows from device-reported JSON, using IBaseBiz for
 * every read and write and the serial number (sn) as the lookup key. addDev creates the device row
 * and then hands the same JSON to addDevOpt, which updateDev also uses to refresh options later;
 * modDevOption instead edits only options already stored. The single-field update methods and
 * delDev load by sn, change one thing and write back. The boolean methods other than addDev catch
 * exceptions, log them and return false, so their callers see failure only through the result.
 */
package com.zk.adms.biz.impl;

import com.zk.adms.biz.IAdmsDevBiz;
import com.zk.adms.entity.AdmsDevice;
import com.zk.adms.entity.AdmsDeviceOption;
import com.zk.adms.util.AdmsConstUtil;
import com.zk.common.biz.IBaseBiz;
import com.zk.common.util.Validator;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>Name: com.zk.adms.biz.impl.AdmsDevBiz</p>
 * <p>Description: 设备biz</p>
 */
@Service
public class AdmsDevBiz implements IAdmsDevBiz {
    /**
     * Injected by Spring; setBaseBiz lets it be set by hand.
     */
    @Autowired
    private IBaseBiz baseBiz;
    private Logger logger = Logger.getLogger(AdmsDevBiz.class);
        
    @Override
    public boolean addDev(JSONObject devInfoJson) throws Exception {
        // An existing device with this SN is left untouched and still reports true, so registering
        // twice does nothing; a missing SN key throws from getString and propagates.
        AdmsDevice device = (AdmsDevice) baseBiz.get(AdmsDevice.class, "sn", devInfoJson.getString("SN"));
        if (device == null) {
            device = new AdmsDevice();

            if (devInfoJson.has("ParentSN")) {
                // If no device matches ParentSN the lookup yields null and the new device gets no
                // parent.
                AdmsDevice parentDevice = (AdmsDevice) baseBiz.get(AdmsDevice.class, "sn", devInfoJson.getString("ParentSN"));
                device.setParentDevice(parentDevice);
            }
            
            device.setAlias(devInfoJson.getString("SN"));
            device.setSn(devInfoJson.getString("SN"));
            device.setDeviceName(devInfoJson.getString("~DeviceName"));
            device.setCommType((short) devInfoJson.getInt("CommType"));

            // Only an absent CommPwd falls back to an empty string; the fields below use isNull,
            // which also covers a key present with a JSON null.
            String commPwd = devInfoJson.has("CommPwd") ? devInfoJson.getString("CommPwd") : "";
            device.setCommPwd(commPwd);

            // Absent or null network and serial fields fall back to fixed defaults or empty
            // strings instead of failing.
            device.setIpAddress(devInfoJson.isNull("IPAddress") ? "192.168.1.201" : devInfoJson.getString("IPAddress"));
            device.setIpPort(devInfoJson.isNull("IpPort") ? 4370 : devInfoJson.getInt("IpPort"));
            device.setGateway(devInfoJson.isNull("GATEIPAddress") ? "" : devInfoJson.getString("GATEIPAddress"));
            device.setSubnetMask(devInfoJson.isNull("NetMask") ? "" : devInfoJson.getString("NetMask"));
            device.setFwVersion(devInfoJson.isNull("FirmVer") ? "" : devInfoJson.getString("FirmVer"));
            // New devices always start enabled; enableOrDisableDev changes this later.
            device.setEnabled(true);
            device.setModule(devInfoJson.getString("DeviceType"));

            device.setComPort(devInfoJson.isNull("ComPort") ? (short)1 : (short) devInfoJson.getInt("ComPort"));
            device.setBaudrate(devInfoJson.isNull("Baudrate") ? 38400 : devInfoJson.getInt("Baudrate"));
            device.setComAddress(devInfoJson.isNull("ComAddress") ? (short)1 : (short) devInfoJson.getInt("ComAddress"));

            device.setCreateTime(new Timestamp(System.currentTimeMillis()));
            // Options are written only after the device row is saved, and each of them references
            // this device.
            baseBiz.save(device);
            addDevOpt(devInfoJson, device);
        }
        return true;
    }

    @Override
    public boolean delDev(String devSn) {
        try {
            // A missing device is not an error: nothing is deleted and true is returned.
            AdmsDevice dev = (AdmsDevice) baseBiz.get(AdmsDevice.class, "sn", devSn);
            if (dev != null) {
                baseBiz.delete(dev);
            }
            return true;
        } catch (Exception e) {
            logger.error("exception", e);
        }
        return false;
    }

    @Override
    public boolean enableOrDisableDev(boolean enable, String devSn) {
        try {
            // An unknown SN leaves dev null; the resulting exception is caught below and gives
            // false.
            AdmsDevice dev = (AdmsDevice) baseBiz.get(AdmsDevice.class, "sn", devSn);
            dev.setEnabled(enable);
            baseBiz.update(dev);
            return true;
        } catch (Exception e) {
            logger.error("exception", e);
        }
        return false;
    }

    @Override
    public boolean modDevOption(JSONArray modDevOptArray, JSONObject devInfoJson, String devSn) {
        try {
            AdmsDevice dev = (AdmsDevice) baseBiz.get(AdmsDevice.class, "sn", devSn);
            for (int i = 0; i < modDevOptArray.length(); i++) {
                JSONObject opt = modDevOptArray.getJSONObject(i);
                String optName = opt.getString("optName");
                String optValue = opt.getString("optValue");

                // Only keys the caller's devInfoJson already holds are overwritten, and that
                // object is changed in place; it is not saved here.
                if (devInfoJson.has(optName)) {
                    devInfoJson.put(optName, optValue);
                }

                Set<AdmsDeviceOption> admsOptionSet = dev.getAdmsOptionSet();

                // Only the first stored option with this name is changed and merged; a name with
                // no stored option is not created here, unlike in addDevOpt.
                for (AdmsDeviceOption admsDevOption : admsOptionSet) {
                    if (optName.equals(admsDevOption.getName())) {
                        admsDevOption.setValue(optValue);
                        baseBiz.merge(admsDevOption);
                        break;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            logger.error("exception", e);
        }
        return false;
    }

    @Override
    public boolean updateIPAddress(String devSn, String ip) {
        try {
            // Same pattern as enableOrDisableDev: an unknown SN ends in the catch and returns
            // false.
            AdmsDevice dev = (AdmsDevice) baseBiz.get(AdmsDevice.class, "sn", devSn);
            dev.setIpAddress(ip);
            baseBiz.update(dev);
            return true;
        } catch (Exception e) {
            logger.error("exception", e);
        }
        return false;
    }

    @Override
    public boolean updateCommPwd(String devSn, String pwd) {
        try {
            AdmsDevice dev = (AdmsDevice) baseBiz.get(AdmsDevice.class, "sn", devSn);
            dev.setCommPwd(pwd);
            baseBiz.update(dev);
            return true;
        } catch (Exception e) {
            logger.error("exception", e);
        }
        return false;
    }
    
    @Override
    public boolean updateComAddress(String devSn, short comaddress) {
        try {
            AdmsDevice dev = (AdmsDevice) baseBiz.get(AdmsDevice.class, "sn", devSn);
            dev.setComAddress(comaddress);
            baseBiz.update(dev);
            return true;
        } catch (Exception e) {
            logger.error("exception", e);
        }
        return false;
    }

    @Override
    public boolean updateDev(JSONObject devInfoJson, String devSn) {
        boolean result = false;
        try {
            AdmsDevice device = (AdmsDevice) baseBiz.get(AdmsDevice.class, "sn", devSn);
            // An unknown SN returns false without touching options; for a known one every key of
            // devInfoJson is written as an option by addDevOpt.
            if (device != null) {
                // 更新设备参数
                addDevOpt(devInfoJson, device);
                result = true;
            }
        } catch (Exception e) {
            logger.error("exception", e);
        }
        return result;
    }

    /**
     * Every key of the JSON becomes an option row, device fields included: a stored option of the
     * same name is updated, any other key gets a new row. Entries whose value Validator treats as
     * null are skipped.
     */
    public void addDevOpt(JSONObject devOptJson, AdmsDevice device) throws Exception {
        Iterator<?> optKeys = devOptJson.keys();
        List<AdmsDeviceOption> admsDevOptList = new ArrayList<AdmsDeviceOption>();
        AdmsDeviceOption admsDevOpt = null;
        String optName, optValue;
        while (optKeys.hasNext()) {
            // A fresh option is made for each key and swapped for the stored one when the name
            // matches, so the stored row is updated instead of duplicated.
            admsDevOpt = new AdmsDeviceOption();
            optName = (String) optKeys.next();
            for (AdmsDeviceOption storedOpt : device.getAdmsOptionSet()) {
                if (optName.equals(storedOpt.getName())) {
                    admsDevOpt = storedOpt;
                    break;
                }
            }
            optValue = devOptJson.getString(optName);
            // A skipped value leaves any stored option of that name unchanged.
            if (Validator.isNull(optValue)){
                continue;
            }
            admsDevOpt.setDevice(device);
            admsDevOpt.setName(optName);
            admsDevOpt.setValue(optValue);
            // Type is reset to 0 on every pass, so a stored option's earlier type does not carry
            // over; it becomes 1 only through the test below.
            admsDevOpt.setType((short)0);

            // Example: with module att or pos every option, even a key named Foo, gets type 1;
            // with any other module only names in DEV_COMM_KEY_PARAM_LIST do.
            if (AdmsConstUtil.DEV_COMM_KEY_PARAM_LIST.contains(optName) ||
                    "att".equals(device.getModule()) ||
                    "pos".equals(device.getModule())) {
                admsDevOpt.setType((short) 1);
            }
            admsDevOptList.add(admsDevOpt);
        }
        // All collected options go out in one addBatchTransaction call after the loop; if every
        // value was skipped the list is empty.
        baseBiz.addBatchTransaction(admsDevOptList);
    }

    @Override
    public List<AdmsDevice> getChildDeviceBySn(String devSn) throws Exception {
        // The SN is escaped into the quoted literal, so A'1 becomes A''1 and stays inside the
        // quotes.
        String hql = "from AdmsDevice where parentDevice.sn ='%s'";
        List<?> childDevices = baseBiz.find(String.format(hql, escapeHql(devSn)));
        // Unchecked cast; the query selects from AdmsDevice, so the list holds devices.
        return (List<AdmsDevice>) childDevices;
    }

    public void setBaseBiz(IBaseBiz baseBiz) {
		this.baseBiz = baseBiz;
	}

    // 转义HQL字符串字面量中的单引号
    private static String escapeHql(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
