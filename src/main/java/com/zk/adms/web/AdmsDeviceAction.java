/*
 * Handles device records for web requests: pages the device list, saves an edited device, loads
 * one device with its type-1 options for the edit page, and answers whether an alias or IP address
 * is free. For a device of communication type 3, edit also stores five communication settings from
 * the request as option rows. It creates any rows that are missing and copies changed values into
 * the cached push-device entry, marking it for registry. The admsDevice field carries the device
 * that the action methods read.
 */
package com.zk.adms.web;

import com.zk.adms.biz.IAdmsDeviceOptionBiz;
import com.zk.adms.biz.impl.AdmsDeviceOptionBiz;
import com.zk.adms.dev.AdmsDevInfo;
import com.zk.adms.dev.AdmsPushDevInfo;
import com.zk.adms.entity.AdmsDevice;
import com.zk.adms.entity.AdmsDeviceOption;
import com.zk.adms.util.AdmsConstUtil;
import com.zk.common.biz.IBaseBiz;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.PageUtil;
import com.zk.common.web.BaseAction;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * Prototype scope makes Spring create a new instance for each lookup, so the admsDevice field is
 * not shared across lookups.
 */
@Controller
@Scope("prototype")
public class AdmsDeviceAction extends BaseAction {

  @Autowired
  private IBaseBiz baseBiz;

  private AdmsDevice admsDevice = new AdmsDevice();

  public Logger log = Logger.getLogger(AdmsDeviceAction.class);

  /**
   * Paging and writing the response are left to PageUtil; returning null means no view is
   * rendered, and a write failure is only logged.
   */
  public String getAll() throws Exception {
    try {
      new PageUtil().responsePagerData(request, response, pager, baseBiz, admsDevice, "adms");
    } catch (IOException e) {
      log.error("exception", e);
    }
    return null;
  }

  /**
   * The finally block writes "ok" or "400" to the response even when the exception is rethrown, so
   * the client gets a result on both paths.
   */
  public String edit() {
    try {
      baseBiz.merge(admsDevice);
      retStr = "ok";
      if (3 == admsDevice.getCommType()) {
        String[] commFunParams = new String[] {"ErrorDelay", "RequestDelay", "TransInterval", "Realtime", "TimeoutSec"};
        String param = null;
        String value = null;
        AdmsDeviceOption devOpt = null;
        // The cast to AdmsPushDevInfo below assumes a type-3 device's cached entry is a push
        // device; a device not loaded since the start is missing from the map, and only its rows
        // change.
        AdmsDevInfo pushDev = AdmsDevInfo.totalDevInfoMap.get(admsDevice.getSn());
        for (int i = 0; i < commFunParams.length; i++) {
          param = commFunParams[i];
          value = request.getParameter(param);
          // Null here means the device has no row yet for this setting name, so the else branch
          // creates one.
          devOpt = (AdmsDeviceOption) baseBiz.get(AdmsDeviceOption.class, "device.id", "name", new Object[] {admsDevice.getId(), param});
          if (devOpt != null) {
            // An unchanged value skips the update and leaves needRegistry alone; a missing request
            // parameter gives null here and counts as a change unless the stored value is null too.
            if (!Objects.equals(devOpt.getValue(), value)) {
              devOpt.setValue(value);
              baseBiz.update(devOpt);
              if (pushDev != null) {
                pushDev.devInfoJson.put(param, value);
                ((AdmsPushDevInfo) pushDev).needRegistry = true;
              }
            }
          } else {
            devOpt = new AdmsDeviceOption();
            devOpt.setDevice(admsDevice);
            devOpt.setName(param);
            devOpt.setValue(value);
            // Only names in DEV_COMM_KEY_PARAM_LIST get type 1, the type that getById loads as
            // attributes for the edit page; other new rows leave the type unset.
            if (AdmsConstUtil.DEV_COMM_KEY_PARAM_LIST.contains(param)) {
              devOpt.setType((short) 1);
            }
            baseBiz.save(devOpt);
            if (pushDev != null) {
              pushDev.devInfoJson.put(param, value);
              ((AdmsPushDevInfo) pushDev).needRegistry = true;
            }
          }
        }
      }
    } catch (Exception e) {
      retStr = "400";
      log.error("exception", e);
      throw new RuntimeException(e);
    } finally {
      writerRetResult(retStr, msgStr);
    }
    return null;
  }

  public String export() {
    return "editPage";
  }

  /**
   * A missing or non-numeric id parameter throws NumberFormatException, which is not caught here.
   */
  public String getById() throws Exception {
    AdmsDevice tempDev = (AdmsDevice) baseBiz.get(AdmsDevice.class, Integer.parseInt(request.getParameter("id")));
    request.setAttribute("tempAdmsDevice", tempDev);
    IAdmsDeviceOptionBiz admsDeviceOptionBiz = (AdmsDeviceOptionBiz) ApplicationContextUtil.getContext().getBean("admsDeviceOptionBiz");
    List<AdmsDeviceOption> devOptList = admsDeviceOptionBiz.getOptionsByTypeAndId((short)1, tempDev.getId());
    // Each option becomes a request attribute named after the option, so two rows with one name
    // leave the later value.
    for(AdmsDeviceOption devOpt : devOptList){
      request.setAttribute(devOpt.getName(), devOpt.getValue());
    }
    request.setAttribute("editPage", true);
    return "editPage";
  }

  /**
   * The answer is the negation of isExistObject, so true means the device is not found; when the
   * alias parameter equals the device's current alias, the lookup is skipped and isExist keeps its
   * prior value.
   */
  public String isExist() {
    try {
      if (request.getParameter("alias") != null) {
        if (!admsDevice.getAlias().equals(request.getParameter("alias"))) {
          isExist = !baseBiz.isExistObject(admsDevice);
        }
      } else {
        isExist = !baseBiz.isExistObject(admsDevice);
      }
    } catch (Exception e) {
      log.error("exception", e);
    }
    writerRetResult(isExist);
    return null;
  }

  public String isExistsIp() {
    String oldIp = request.getParameter("ip");
    String newIp = request.getParameter("newIp");
    String ip1 = request.getParameter("ip1");
    String ip2 = request.getParameter("ip2");
    String ip3 = request.getParameter("ip3");
    String ip4 = request.getParameter("ip4");
    try {
      if (newIp == null && !ip1.isEmpty() && !ip2.isEmpty() && !ip3.isEmpty() && !ip4.isEmpty()) {
        newIp = new StringBuffer().append(ip1).append(".").append(ip2).append(".").append(ip3).append(".").append(ip4).toString();
      }
      // An IP equal to the device's old one counts as free, because the device keeps its own
      // address; otherwise true means no device holds newIp.
      if (oldIp != null && !oldIp.equals("") && oldIp.equals(newIp)) {
        isExist = true;
      } else {
        AdmsDevice dev = (AdmsDevice) baseBiz.get(AdmsDevice.class, "ipAddress", newIp);
        isExist = (dev == null);
      }
    } catch (Exception e) {
      log.error("exception", e);
    }
    writerRetResult(isExist);
    return null;
  }

  public AdmsDevice getAdmsDevice() {
    return admsDevice;
  }

  public void setAdmsDevice(AdmsDevice admsDevice) {
    this.admsDevice = admsDevice;
  }

  public void setBaseBiz(IBaseBiz baseBiz) {
    this.baseBiz = baseBiz;
  }

}
