/*
 * Runs as a polling worker that services a list of pull-mode devices in turn. Each pass takes one
 * device per slot, preferring a device whose serial number was queued for immediate service. It
 * removes the device if flagged for deletion, or disconnects it if disabled. Otherwise it connects
 * when needed, runs at most one pending command and, if the device stays free, reads and forwards
 * its real-time log. Devices point back to this thread through monitorThread and share allDevMap
 * with the caller; other threads feed immeDevSnQueue and request a pause through
 * threadNeededPause.
 */
package com.zk.adms.pullsdk;

import com.zk.adms.biz.IAdmsDevCmdBiz;
import com.zk.adms.biz.impl.AdmsDevCmdBiz;
import com.zk.adms.dev.AdmsDevInfo;
import com.zk.adms.dev.AdmsPullDevInfo;
import com.zk.adms.router.AdmsDataRouter;
import com.zk.adms.util.AdmsDateUtil;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.Redis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class AdmsThreadTaskProcess extends Thread
{
    private Logger log = Logger.getLogger(getClass());
    private Redis redis = Redis.getInstance();

    private List<AdmsPullDevInfo> devInfoList = new ArrayList<AdmsPullDevInfo>();

    /**
     * Set by the run loop once a requested pause has taken effect; threadNeedPause is the request
     * itself.
     */
    public boolean threadPause = false;
    public boolean threadNeedPause = false;

    Map<String, AdmsPullDevInfo> allDevMap = null;

    private IAdmsDevCmdBiz admsDevCmdBiz = ApplicationContextUtil.getContext().getBean(AdmsDevCmdBiz.class);

    /**
     * Serial numbers of devices to serve ahead of their normal turn; the queue is thread-safe so
     * other threads can add while this one polls.
     */
    private ConcurrentLinkedQueue<String> immeDevSnQueue = new ConcurrentLinkedQueue<String>();

    /**
     * Consecutive communication failures allowed before a device is reported offline or
     * disconnected.
     */
    private static final int MAX_TRY_COMM_TIME = 5;
    /**
     * Once a device's tryConnCount exceeds this, connectDev disables it.
     */
    private static final int MAX_CONNECT_COUNT = 43200;

    /**
     * Claims every given device by setting its monitorThread, so each device knows which worker
     * polls it.
     */
    AdmsThreadTaskProcess(List<AdmsPullDevInfo> devInfoList, String threadName, Map<String, AdmsPullDevInfo> allDevMap)
    {
        super.setName(threadName);
        this.devInfoList = devInfoList;
        for (AdmsPullDevInfo devInfo : devInfoList)
        {
            devInfo.monitorThread = this;
        }
        this.allDevMap = allDevMap;
    }

    /**
     * Starts with an empty device list; devices arrive later through addDevToThread.
     */
    AdmsThreadTaskProcess(String threadName, Map<String, AdmsPullDevInfo> allDevMap)
    {
        super.setName(threadName);
        this.allDevMap = allDevMap;
    }

    public void run()
    {
        while (true)
        {
            try
            {
                AdmsPullDevInfo dev = null;
                // The count is taken once per pass, so devices added meanwhile are only visited on
                // the next pass.
                int devCount = this.devInfoList.size();

                // With no devices the thread waits 10 seconds, then the empty for loop and
                // 1-second sleep run before checking again.
                if (devCount < 1)
                {
                    Thread.sleep(10000L);
                }

                // While paused, every device is marked "-1004" every 10 seconds and no device is
                // contacted.
                if (this.threadNeedPause)
                {
                    this.threadPause = true;
                    for (int i = 0; i < devCount; i++)
                    {
                        dev = this.devInfoList.get(i);
                        dev.updateDevOperateState(dev.actionName, "-1004");
                    }
                    Thread.sleep(10000L);
                }
                else
                {

                    for (int i = 0; i < devCount; i++)
                    {
                        // A queued device takes the place of the list device at index i, so that
                        // list device waits until the next pass.
                        dev = getDevByImmeDevSnQueue();
                        if (dev == null)
                        {
                            dev = this.devInfoList.get(i);
                        }

                        if (dev.needDel == true)
                        {
                            delDevFromThread(dev);
                            // Removal shifts later elements down one index, so the index and the
                            // bound both step back to avoid skipping the next device.
                            i--;
                            devCount--;
                        }
                        else
                        {
                            if (dev.enabled == true)
                            {
                                // The chain runs in order: a connection is required before
                                // commands, and the log is read only when the device is not busy
                                // and the command step left it free.
                                if (connectDev(dev))
                                {
                                    if (dev.isFree)
                                    {
                                        if (processDevCmd(dev))
                                        {
                                            monitorDev(dev);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                dev.disconnectDev();
                                // Zeroing the last attempt time lets connectDev retry at once when
                                // the device is enabled again.
                                dev.lastTryConnTime = 0L;
                                dev.setMonitorState(null, 2);
                                dev.updateDevOperateState("GET_RT_LOG", "-1002");
                            }

                        }

                    }

                    Thread.sleep(1000L);
                }
            }
            catch (Exception e)
            {
                // Any exception ends the current pass and the loop restarts without the 1-second
                // sleep.
                this.log.error("exception", e);
                this.log.info("---------current PULL thread " + getName() + e.getMessage());
            }
        }
    }

    public void addDevToThread(AdmsPullDevInfo devInfo)
    {
        // Duplicate adds are ignored, so a device is never polled twice per pass by this thread.
        if (!this.devInfoList.contains(devInfo))
        {
            devInfo.monitorThread = this;
            this.devInfoList.add(devInfo);
        }
    }

    /**
     * Frees the connection, clears the device's monitor, operate state and both command stores,
     * then drops it from this thread and from the shared map. If a step throws, the error is
     * logged and the later steps are skipped.
     */
    public void delDevFromThread(AdmsPullDevInfo devInfo)
    {
        try
        {
            if (devInfo.comm.isConnected())
            {
                devInfo.disconnectDev();
            }

            devInfo.clearRTMonitorState();
            devInfo.clearDevOperateState();
            devInfo.clearDevImmeCmd();
            devInfo.clearDevCommonCmd();

            this.devInfoList.remove(devInfo);
            this.allDevMap.remove(devInfo.devSn);

            if (devInfo.module.equals("acc"))
            {
                // The queue index is the number after the last underscore of the queue name, e.g.
                // a name ending "_3" gives index 3, and the serial number is removed from that
                // list.
                int queneIndex = Integer.parseInt(devInfo.rtLogQueneName.substring(devInfo.rtLogQueneName.lastIndexOf("_") + 1, devInfo.rtLogQueneName.length()));
                AdmsDevInfo.queneNameList.get(queneIndex).remove(devInfo.devSn);
            }

        }
        catch (Exception e)
        {
            this.log.error("exception", e);
        }
    }

    /**
     * Returns true at once if already connected. Otherwise it attempts a connection only when more
     * than reconnectTime seconds have passed since lastTryConnTime. For example, with
     * reconnectTime 30, a last attempt at second 1000 and now at 1020, it returns false without
     * trying.
     */
    public boolean connectDev(AdmsPullDevInfo devInfo) throws Exception
    {
        if (!devInfo.comm.isConnected())
        {
            long nowTime = System.currentTimeMillis() / 1000L;
            JSONObject ret = new JSONObject();

            if (nowTime - devInfo.lastTryConnTime > AdmsDevPullCommServlet.reconnectTime)
            {
                ret = devInfo.connectDev();
                if (devInfo.comm.isConnected())
                {
                    // The connection handle is recorded as the result of the CONNECT action; time
                    // sync and transaction commands are then queued for the new session.
                    devInfo.updateDevOperateState("CONNECT", String.valueOf(devInfo.comm.getHcommpro()));
                    devInfo.setMonitorState(null, 1);

                    devInfo.sendDevTimeCmd();
                    devInfo.sendDevTransactionCmd();
                    return true;
                }
                devInfo.setMonitorState(null, 0);
                devInfo.disconnectDev();
                // A "-206" reply and a reply without data are both reported as "-1001"; any other
                // reply code is passed through as is.
                if (!ret.isNull("data"))
                {
                    if ("-206".equals(ret.getString("data")))
                    {
                        devInfo.setMonitorState(null, 0);
                        devInfo.updateDevOperateState("DISCONNECT", "-1001");
                    }
                    else
                    {
                        devInfo.updateDevOperateState("DISCONNECT", ret.getString("data"));
                    }
                }
                else
                {
                    devInfo.updateDevOperateState("DISCONNECT", "-1001");
                }

                // Past the limit the counter restarts and the device is disabled, so the next pass
                // takes the disabled branch in run.
                if (devInfo.tryConnCount > MAX_CONNECT_COUNT)
                {
                    devInfo.tryConnCount = 0;
                    devInfo.connect = 2;
                    devInfo.enabled = false;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Returns false only after a communication I/O error; run does not use the result.
     */
    public boolean monitorDev(AdmsPullDevInfo devInfo)
    {
        try
        {
            if (AdmsDevPullCommServlet.needRTMonitor)
            {
                JSONObject rtInfoJson = devInfo.comm.getRTLogExt(16384);
                Integer result = rtInfoJson.getInt("result");
                // An I/O error drops the connection and zeroes lastTryConnTime so the next pass
                // reconnects immediately. The device is reported offline only after five such
                // failures in a row.
                if (devInfo.isCommIoError(result))
                {
                    devInfo.updateDevOperateState("GET_RT_LOG", result.toString());
                    devInfo.tryFailedTime++;
                    devInfo.disconnectDev();
                    devInfo.lastTryConnTime = 0L;
                    if (devInfo.tryFailedTime >= MAX_TRY_COMM_TIME)
                    {
                        devInfo.setMonitorState(null, 0);
                    }

                    return false;
                }
                // A positive result means log data arrived and is forwarded. Zero means nothing
                // new. A negative non-I/O result also forces a reconnect.
                if (result.intValue() > 0)
                {
                    sendRTLogExt(devInfo, rtInfoJson.getString("data"));
                    devInfo.updateDevOperateState("GET_RT_LOG", "0");
                }
                else
                {
                    devInfo.updateDevOperateState("GET_RT_LOG", result.toString());
                    if (result.intValue() < 0)
                    {
                        devInfo.disconnectDev();
                        devInfo.lastTryConnTime = 0L;
                    }
                }
                // Any read that was not an I/O error resets the consecutive failure count.
                devInfo.tryFailedTime = 0;
            }
            else
            {
                devInfo.updateDevOperateState("GET_RT_LOG", "-1002");
            }
        }
        catch (Exception e)
        {
            this.log.error("exception", e);
            this.log.info("-------dev " + devInfo.devSn + " " + e.getMessage());
        }
        return true;
    }

    /**
     * Parses comma-separated CRLF lines. The limit of 7 keeps commas inside the last field. Event
     * code 255 lines update monitor state, and the rest become tab-separated key=value lines. For
     * example, "t,1,2,3,5,0,1" becomes
     * "time=t\tpin=1\tcardno=2\teventaddr=3\tevent=5\tinoutstatus=0\tverifytype=1".
     */
    public void sendRTLog(AdmsPullDevInfo devInfo, String rtLog)
    {
        try
        {
            StringBuffer rtLogsBuffer = new StringBuffer();

            String[] rtLogs = rtLog.split("\r\n");
            for (String rtlog : rtLogs)
            {
                String[] str = rtlog.split(",", 7);

                if ((!rtlog.trim().equals("")) && (str.length >= 7))
                {
                    if (Integer.parseInt(str[4]) == 255)
                    {
                        devInfo.setMonitorStateOld(str, 1);
                    }
                    else
                    {
                        String tempLog = String.format("time=%s\tpin=%s\tcardno=%s\teventaddr=%s\tevent=%s\tinoutstatus=%s\tverifytype=%s\r\n", str[0], str[1], str[2], str[3], str[4], str[5], str[6]);
                        rtLogsBuffer.append(tempLog);
                    }
                }
            }

            if (rtLogsBuffer.length() > 0)
            {
                AdmsDataRouter router = new AdmsDataRouter();
                boolean retValue = router.sendRTLog(devInfo, rtLogsBuffer.toString());
                String opState = "-1007";
                // The routing result is reported as "0" on success and "-1007" on failure.
                if (retValue)
                {
                    opState = "0";
                }
                devInfo.updateDevOperateState("GET_RT_LOG", opState);
            }
        }
        catch (Exception e)
        {
            this.log.error("exception", e);
        }
    }

    public void sendRTLogExt(AdmsPullDevInfo devInfo, String rtLog)
    {
        try
        {
            StringBuffer rtLogsBuffer = new StringBuffer();
            // A state payload only updates monitor state. Other payloads are forwarded only when
            // at least 97 characters long; shorter ones are dropped without any state update.
            if (rtLog.contains("type=rtstate"))
            {
                devInfo.setMonitorState(rtLog, 1);
            }
            else if (rtLog.length() >= 97)
            {
                rtLogsBuffer.append(rtLog);
            }

            if (rtLogsBuffer.length() > 0)
            {
                AdmsDataRouter router = new AdmsDataRouter();
                boolean retValue = router.sendRTLog(devInfo, rtLogsBuffer.toString());
                String opState = "-1007";
                if (retValue)
                {
                    opState = "0";
                }
                devInfo.updateDevOperateState("GET_RT_LOG", opState);
            }
        }
        catch (Exception e)
        {
            this.log.error("exception", e);
        }
    }

    /**
     * return (true/false)设备是否空闲，耗时命令交给单独线程执行时返回false
     */
    public boolean processDevCmd(AdmsPullDevInfo devInfo)
    {
        boolean devFree = true;
        try
        {
            StringBuffer cmdBuffer = new StringBuffer();
            // The buffer receives "id:command"; the returned flag tells whether it came from the
            // immediate command store.
            boolean isImmeCmd = devInfo.getCmd(cmdBuffer);

            if (cmdBuffer.length() > 0)
            {
                // The limit of 2 keeps colons inside the command text, e.g. "12:DATA QUERY a:b"
                // gives id "12".
                String[] cmd = cmdBuffer.toString().split(":", 2);
                final String cmdId = cmd[0];
                final String cmdStr = cmd[1];
                /*
                 * UPGRADE升级固件命令和DATA QUERY命令花费时间长，通信类型为1时使用单独线程执行
                 */
                if ((devInfo.commType == 1) && (cmdStr.startsWith("UPGRADE") || cmdStr.startsWith("DATA QUERY")))
                {
                    devFree = false;
                    // Marking the device busy makes run skip its commands and log reads while the
                    // background thread works; the false return skips this pass's log read.
                    devInfo.isFree = false;
                    new Thread()
                    {
                        public void run()
                        {
                            executeDevCmd(devInfo, isImmeCmd, cmdId, cmdStr);
                        }

                    }.start();
                }
                else
                {
                    executeDevCmd(devInfo, isImmeCmd, cmdId, cmdStr);
                }
            }
        }
        catch (Exception e)
        {
            this.log.error("exception", e);
            this.log.info("--------------dev " + devInfo.devSn + "process cmd error:" + e.getMessage());
        }
        return devFree;
    }

    /**
     * Runs one command, pushes "id:result" onto the shared result queue, then acts on the result
     * code. A missing result is treated as "-1005".
     */
    private void executeDevCmd(AdmsPullDevInfo devInfo, boolean isImmeCmd, String cmdId, String cmdStr)
    {
        try
        {
            if ("".equals(cmdStr))
            {
                return;
            }
            JSONObject ret = devInfo.processCommTask(cmdId, cmdStr);

            String retVal = ret.isNull("result") ? "-1005" : ret.getString("result");

            if (!AdmsDevCmdBiz.cmdRetQueue.add(cmdId + ":" + retVal))
            {
                this.log.info("---------------PushDev_" + devInfo.devSn + " save the cmd ret failed! cmdId: " + cmdId + ", retVaule: " + retVal);
            }

            // A successful common command is popped from the head of the device's Redis command
            // list, removing the entry just run.
            if ((Integer.parseInt(retVal) >= 0) && (!isImmeCmd))
            {
                this.redis.lpop("PULL_COMMON_CMD_" + devInfo.devSn);
                return;
            }

            // Non-numeric results and successful immediate commands need no further handling.
            if ((!AdmsDateUtil.isInteger(retVal)) || (Integer.parseInt(retVal) >= 0))
            {
                return;
            }

            // Codes -1 and -2 count as communication failures. After five in a row the device is
            // disconnected and reported offline.
            if ((retVal.equals("-1")) || (retVal.equals("-2")))
            {
                devInfo.updateDevOperateState(cmdStr, "-2");
                devInfo.tryFailedTime += 1;

                if (devInfo.tryFailedTime >= MAX_TRY_COMM_TIME)
                {
                    devInfo.disconnectDev();
                    devInfo.setMonitorState(null, 0);
                    devInfo.updateDevOperateState("DISCONNECT", "-1001");
                }
                return;
            }

            if (("-18".equals(retVal)))
            {
                devInfo.updateDevOperateState(cmdStr, "-18");

            }
            else
            {
                devInfo.updateDevOperateState(null, "-1005");
            }
            // The short pause spaces out the next command after any other failure.
            Thread.sleep(500L);

        }
        catch (Exception e)
        {
            this.log.error("exception", e);
        }
    }

    /**
     * Synchronized so only one caller sets the request. The first call returns false and sets the
     * flag; later calls return true to show a pause was already requested.
     */
    public synchronized Boolean threadNeededPause()
    {
        if (!this.threadNeedPause)
        {
            this.threadNeedPause = true;
            return false;
        }
        return true;
    }

    public boolean addDevSnToImmeDevSnQueue(String devSn)
    {
        // The queue is unbounded, so this add always succeeds.
        return this.immeDevSnQueue.add(devSn);
    }

    /**
     * Returns null when the queue is empty or the serial number is not in the global device map;
     * run then falls back to the list device.
     */
    private AdmsPullDevInfo getDevByImmeDevSnQueue()
    {
        String devSn = this.immeDevSnQueue.poll();
        AdmsPullDevInfo dev = null;
        if (devSn != null)
        {
            dev = (AdmsPullDevInfo) AdmsDevInfo.totalDevInfoMap.get(devSn);
        }

        return dev;
    }

    public List<AdmsPullDevInfo> getDevInfoList()
    {
        // Returns the live list, not a copy.
        return this.devInfoList;
    }

    public void setDevInfoList(List<AdmsPullDevInfo> devInfoList)
    {
        // Unlike the constructor, this does not set monitorThread on the new devices.
        this.devInfoList = devInfoList;
    }

}
