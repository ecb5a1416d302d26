/*
 * Shows and saves the ADMS settings kept in the properties file. getParam copies each stored
 * value, with a default where one exists, into request attributes for the settings page. setParam
 * reads the same fields from the request, cleans the server address list and builds a Quartz cron
 * expression from the sync day and hour. It then sets the pull servlet's static fields, stores
 * every value and reschedules the syncDevTime trigger.
 */
package com.zk.adms.web;

import com.zk.adms.pullsdk.AdmsDevPullCommServlet;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.web.BaseAction;

import java.net.InetAddress;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

@Controller
@Scope("prototype")
public class AdmsParamSetAction extends BaseAction {
  @Autowired
  private Scheduler scheduler;

  public static Logger log = Logger.getLogger(AdmsParamSetAction.class);

  public String getParam() {
    try {
      Properties appConfig = PropertiesUtil.getProperties();
      // Defaults apply only when a key is absent; the sync day and hour have none, so the page
      // gets null for them until they are saved.
      String maxThread = appConfig.getProperty("adms.maxThread", "2");
      request.setAttribute("maxThread", maxThread);
      String realTimeForever = appConfig.getProperty("adms.realtimeForever", "true");
      request.setAttribute("realTimeForever", realTimeForever);
      String reconectTime = appConfig.getProperty("adms.reconnectTime", "60");
      request.setAttribute("reconectTime", reconectTime);
      String admsServerUrl = appConfig.getProperty("adms.admsServerUrl", "");
      request.setAttribute("admsServerUrl", admsServerUrl);
      String masterServer = appConfig.getProperty("adms.masterServer", "false");
      request.setAttribute("masterServer", masterServer);

      //设备同步时间
      String downNewDay = appConfig.getProperty("adms.syncTimeDay");
      String downNewHours = appConfig.getProperty("adms.syncTimeHour");
      request.setAttribute("downNewDay", downNewDay);
      request.setAttribute("downNewHours", downNewHours);
      request.setAttribute("editPage", true);
    } catch (Exception e) {
      log.error("exception", e);
    }
    return "getParam";
  }

  /**
   * Each of the five trimmed parameters must be present: a missing one throws before anything
   * changes, and the response gets 400.
   */
  public String setParam() {
    try {
      String maxThread = request.getParameter("maxThread").trim();
      String realtimeForever = request.getParameter("realTimeForever").trim();
      String reconnectTime = request.getParameter("reconectTime").trim();
      String admsServerUrl = request.getParameter("admsServerUrl").trim();
      String masterServer = request.getParameter("masterServer").trim();
      //去掉本机地址及重复项
      String path = "";
      String[] pathArray = admsServerUrl.split(";");
      String host = InetAddress.getLocalHost().getHostAddress();
      for (int i = 0; i < pathArray.length; i++) {
        String tempPath = pathArray[i].trim();
        // The duplicate test compares whole entries between the ";" separators, and an empty entry
        // is dropped too; the local address must be the entry's whole host.
        if (!(";" + path + ";").contains(";" + tempPath + ";") && !tempPath.matches("(.*//)?" + Pattern.quote(host) + "([:/].*)?")
            && !tempPath.contains("127.0.0.1") && !tempPath.contains("localhost")) {
          path += tempPath + ";";
        }
      }
      String syncDay = request.getParameter("timeDay");
      String syncHours = request.getParameter("timeHour");
      StringBuffer syncTime = new StringBuffer();
      // Quartz fields are second, minute, hour, day of month, month, day of week and year, so
      // timeDay 1 and timeHour 3 give "0 0 3 1 * ? *", which fires at 03:00 on the first of each
      // month.
      syncTime.append("0 0 ")
          .append(syncHours)
          .append(" ").append(syncDay)
          .append(" * ? *");
      TriggerKey triggerKey = TriggerKey.triggerKey("syncDevTime", "DEFAULT");
      CronTrigger trigger = (CronTrigger) this.scheduler.getTrigger(triggerKey);
      CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(syncTime.toString());
      // The pull servlet's settings are static fields, so the new values are shared across
      // instances rather than held by this action.
      AdmsDevPullCommServlet.maxThreadCount = Integer.parseInt(maxThread);
      AdmsDevPullCommServlet.needRTMonitor = Boolean.parseBoolean(realtimeForever);
      AdmsDevPullCommServlet.reconnectTime = Integer.parseInt(reconnectTime);
      PropertiesUtil.setProperty("adms.maxThread", maxThread);
      PropertiesUtil.setProperty("adms.realtimeForever", realtimeForever);
      PropertiesUtil.setProperty("adms.reconnectTime", reconnectTime);
      // The trailing semicolon is cut off; an empty list is stored as an empty string.
      PropertiesUtil.setProperty("adms.admsServerUrl", path.length() > 0 ? path.substring(0, path.length() - 1) : "");
      PropertiesUtil.setProperty("adms.masterServer", masterServer);
      // The expression and the numbers above are checked before anything is saved, so an invalid
      // value leaves the stored settings as they were.
      PropertiesUtil.setProperty("adms.syncTimeDay", syncDay);
      PropertiesUtil.setProperty("adms.syncTimeHour", syncHours);
      PropertiesUtil.setProperty("adms.syncTimeExpression", syncTime.toString());
      // The existing trigger's builder keeps its other settings and only the schedule is replaced;
      // rescheduleJob swaps the trigger under the same key.
      trigger = (CronTrigger) trigger.getTriggerBuilder().withIdentity(triggerKey).withSchedule(scheduleBuilder).build();
      this.scheduler.rescheduleJob(triggerKey, trigger);

      retStr = "ok";
    } catch (Exception e) {
      log.error("exception", e);
      retStr = "400";
    }
    // The result is written on both paths: "ok" after rescheduling and "400" after any exception.
    writerRetResult(retStr, msgStr);
    return null;
  }
}
