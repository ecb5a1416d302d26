package com.zk.adms.pushsdk;

import com.zk.adms.biz.IAdmsDevCmdBiz;
import com.zk.adms.biz.impl.AdmsDevCmdBiz;
import com.zk.adms.dev.AdmsDevInfo;
import com.zk.adms.dev.AdmsPushDevInfo;
import com.zk.common.biz.BaseBiz;
import com.zk.common.biz.IBaseBiz;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.util.Redis;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * loadOnStartup makes the container create the servlet and run init at deployment instead of on
 * the first request.
 */
@WebServlet(urlPatterns = "/iclock/*", loadOnStartup = 8)
public class AdmsDevPushCommServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    public String[] devResUrl;
    /**
     * The handlers are static singletons shared by all requests and threads.
     */
    private static final AdmsDevReg pushReg = new AdmsDevReg();
    private static final AdmsDevCmdDeal cmdDeal = new AdmsDevCmdDeal();
    private static final AdmsDevDataDeal dataDeal = new AdmsDevDataDeal();
    private static final Logger log = Logger.getLogger(AdmsDevPushCommServlet.class);

    /**
     * NOTFOUND has no path key; it is the fallback for any path missing from urlMap.
     */
    public enum UrlEnum {
        REGISTRY, PUSH, CDATA, QUERYDATA, GETREQUEST, DEVICECMD, FILE, NOTFOUND, RTLOG, RTSTATE, RTDATA, PING, CPOS
    }

    /**
     * ASK has no key in tableMap; it is the fallback when no table name matches.
     */
    public enum TableEnum {
        RTLOG, RTSTATE, OPTIONS, TABLEDATA, BGDATA, ASK, TESTDATA, TESTSIGNAL, DESC, CONNECTSTATE, BIODATA
    }

    /**
     * Keys are compared with the exact path info, so a trailing slash, an extra segment or
     * different letter case falls to NOTFOUND.
     */
    private static final Map<String, UrlEnum> urlMap = new HashMap<String, AdmsDevPushCommServlet.UrlEnum>();
    private static final Map<String, TableEnum> tableMap = new HashMap<String, AdmsDevPushCommServlet.TableEnum>();

    static {
        urlMap.put("/registry", UrlEnum.REGISTRY);
        urlMap.put("/push", UrlEnum.PUSH);
        urlMap.put("/cdata", UrlEnum.CDATA);
        urlMap.put("/querydata", UrlEnum.QUERYDATA);

        urlMap.put("/getrequest", UrlEnum.GETREQUEST);
        urlMap.put("/ping", UrlEnum.PING);
        urlMap.put("/devicecmd", UrlEnum.DEVICECMD);
        urlMap.put("/file", UrlEnum.FILE);

        urlMap.put("/rtlog", UrlEnum.RTLOG);
        urlMap.put("/rtstate", UrlEnum.RTSTATE);
        urlMap.put("/rtdata", UrlEnum.RTDATA);
        urlMap.put("/cpos", UrlEnum.CPOS);

        tableMap.put("rtlog", TableEnum.RTLOG);
        tableMap.put("rtstate", TableEnum.RTSTATE);
        tableMap.put("options", TableEnum.OPTIONS);
        tableMap.put("tabledata", TableEnum.TABLEDATA);
        // "AuthType" is the name dealCdata substitutes when that parameter is present, not a value
        // of the table parameter.
        tableMap.put("AuthType", TableEnum.BGDATA);
        tableMap.put("testdata", TableEnum.TESTDATA);
        tableMap.put("testsignal", TableEnum.TESTSIGNAL);
        tableMap.put("desc", TableEnum.DESC);
        tableMap.put("ConnectState", TableEnum.CONNECTSTATE);
        tableMap.put("BioData", TableEnum.BIODATA);
    }

    public void init() {
        log.info("init AdmsDevPushCommServlet start...");
        // Any exception aborts the remaining startup steps but is only logged, so the servlet
        // still starts and serves requests.
        try {
            // A missing property counts as "false"; only a master server initializes device states
            // while loading and runs the connection-state monitor.
            boolean isMasterServer = Boolean.valueOf(PropertiesUtil.getProperties().getProperty("adms.masterServer", "false"));
            clearEmptyRTLogQuene();
            loadPushDev(isMasterServer);
            if (isMasterServer) AdmsPushDevInfo.monitorDevConnState();
            IAdmsDevCmdBiz admsDevCmdBiz = (AdmsDevCmdBiz) ApplicationContextUtil.getContext().getBean("admsDevCmdBiz");
            admsDevCmdBiz.dealDevCmdResultThread();
        } catch (Exception e) {
            log.error("init AdmsDevPushCommServlet error", e);
        }
        log.info("init AdmsDevPushCommServlet end...");
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST share a single dispatch path.
        doPost(request, response);
    }

    private void printRequest(HttpServletRequest request) {
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        printRequest(request);
        // Order matters: POS detection runs first, then the attendance handler, and either one
        // returning true ends the request before path routing.
        if (isPosReq(request, response)) return;
        if (isAttDev(request, response)) return;
        UrlEnum actionName = urlMap.get(request.getPathInfo());
        actionName = (actionName != null) ? actionName : UrlEnum.NOTFOUND;//default ，404
        // Registry, unknown paths and requests with options=all skip the registration check.
        if (!actionName.equals(UrlEnum.REGISTRY) && !actionName.equals(UrlEnum.NOTFOUND)
                && !"all".equals(request.getParameter("options"))) {//非服务器选项，需要判断该设备是否注册过
            // The whole registration set is read from Redis on every gated request to test one SN.
            if (!Redis.getInstance().smembers("PUSHDEV_REGISTE_SN").contains(request.getParameter("SN"))) {//还没有注册
                response.getWriter().write("406");
                return;
            }
        }
        switch (actionName) {
            case PING:
                pushReg.heartbeat(request, response);
                break;
            case REGISTRY:
                printRequest(request);
                pushReg.registry(request, response);
                break;
            case PUSH:
                pushReg.getServerOpt(request, response);
                break;
            case CDATA:
                dealCdata(request, response);
                break;
            case QUERYDATA:
                dataDeal.dealQuerydata(request, response);
                break;
            case GETREQUEST:
                cmdDeal.requestCmd(request, response);
                break;
            case DEVICECMD:
                cmdDeal.dealCmdResult(request, response);
                break;
            case FILE:
                // /file serves two purposes: fileseq with contenttype=tgz uploads account data,
                // otherwise a url parameter requests a firmware download; with neither, nothing is
                // written.
                if (request.getParameter("fileseq") != null && "tgz".equals(request.getParameter("contenttype"))) {
                    dataDeal.dealAccountData(request, response);
                } else if (request.getParameter("url") != null) {
                    cmdDeal.upgradeFirmware(request, response);
                }
                break;
            case RTLOG:
                dataDeal.dealRTLog(request, response);
                break;
            case RTSTATE:
                dataDeal.dealRTState(request, response);
                break;
            case RTDATA:
                dataDeal.dealRTData(request, response);
                break;
            // 404
            case NOTFOUND:
            default:
                response.getWriter().write("404");
                break;
        }
    }

    private boolean isPosReq(HttpServletRequest request, HttpServletResponse response) {
        // A null path or query becomes "", so the contains and startsWith checks below never see
        // null.
        String pathInfo = StringUtils.defaultString(request.getPathInfo());
        String queryParams = StringUtils.defaultString(request.getQueryString());
        // These are plain substring tests on the raw query, e.g.
        // "SN=1&options=all&pushver=2&language=83" counts as registration, as does any query that
        // merely contains those three words.
        boolean posRegiste = queryParams.contains("options") && queryParams.contains("pushver") && queryParams.contains("language");
        // Prefix matching, so any path beginning with one of these, such as "/cposdata", is
        // claimed as POS.
        boolean isPos = pathInfo.startsWith("/cpos") || pathInfo.startsWith("/posrequest") || pathInfo.startsWith("/posdevicecmd");
        if (isPos) {
            dataDeal.dealPosData(request, response, posRegiste);
        }
        return isPos;
    }

    private boolean isAttDev(HttpServletRequest request, HttpServletResponse response) {
        String queryParams = StringUtils.defaultString(request.getQueryString());
        boolean attRegiste = queryParams.contains("options") && queryParams.contains("pushver") && queryParams.contains("language");
        // Unlike isPosReq, whether the request was consumed is left entirely to dealAttData's
        // return value.
        return dataDeal.dealAttData(request, response, attRegiste);
    }

    public void dealCdata(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Selection priority is an explicit table, then AuthType, then desc, then type=BioData;
        // e.g. "?AuthType=x&desc=y" picks "AuthType", which maps to BGDATA.
        String query = request.getParameter("table");
        if (query == null && request.getParameter("AuthType") != null) {
            query = "AuthType";
        }
        if (query == null && request.getParameter("desc") != null) {
            query = "desc";
        }
        if (query == null && "BioData".equals(request.getParameter("type"))) {
            query = "BioData";
        }
        // HashMap accepts a null key, so when nothing matched, get(null) returns null and the
        // request falls back to ASK.
        TableEnum table = tableMap.get(query);
        table = (table != null) ? table : TableEnum.ASK;//default
        switch (table) {
            case RTLOG:
                dataDeal.dealRTLog(request, response);
                break;
            case RTSTATE:
                dataDeal.dealRTState(request, response);
                break;
            case OPTIONS:
                dataDeal.dealOptions(request, response);
                break;
            case TABLEDATA:
                dataDeal.dealTableData(request, response);
                break;
            case BGDATA:
                dataDeal.dealVerifyEvent(request, response);
                break;
            case TESTDATA:
                dataDeal.dealTestData(request, response);
                break;
            case TESTSIGNAL:
                // A test signal is acknowledged with "OK" without any further processing.
                response.getWriter().write("OK");
                break;
            case CONNECTSTATE:
                dataDeal.dealConnectState(request, response);
                break;
            case DESC:
                dataDeal.dealAccountDesc(request, response);
                break;
            case ASK:
                dataDeal.dealAsk(request, response);
                break;
            case BIODATA:
                dataDeal.dealBioData(request, response);
                break;
            default://404
                response.getWriter().write("404");
                break;
        }
    }

    public static void loadPushDev(boolean needInitDevState) {
        try {
            IBaseBiz baseBiz = (BaseBiz) ApplicationContextUtil.getContext().getBean("baseBiz");
            String hql = "select sn from AdmsDevice where commType = %s";//仅初始化推模式的设备
            // The value 3 is formatted directly into the HQL as the commType filter.
            List<?> devSnList = baseBiz.find(String.format(hql, 3));
            for (Object sn : devSnList) {
                // Each SN is loaded into memory; needInitDevState carries the adms.masterServer
                // flag from init.
                AdmsPushDevInfo.loadPushDev(sn.toString(), needInitDevState);
            }
            // Guarded because the Redis SADD command needs at least one member.
            if (devSnList.size() > 0)
                Redis.getInstance().sadd("ALL_ADMS_PUSHDEV_SN", devSnList.toArray(new String[devSnList.size()]));
            // The registration set is emptied on every load, so gated requests are answered "406"
            // until a device's SN is added again.
            Redis.getInstance().del("PUSHDEV_REGISTE_SN");
        } catch (Exception e) {
            log.error("exception", e);
        }
        // The flag is set even when loading threw, so it marks that loading finished, not that it
        // succeeded.
        AdmsDevInfo.pushFinishInit = true;
    }

    private void clearEmptyRTLogQuene() {
        Redis redis = Redis.getInstance();
        Set<String> queneNameSet = redis.smembers("ACC_RTLOG_QUENE_NAME_SET");
        for (String queneName : queneNameSet) {
            // Redis deletes a list once it becomes empty, so a missing key means an empty queue;
            // existing queues are kept as active and the other names are removed from the set.
            if (redis.exists(queneName)) {
                AdmsDevInfo.activeQueneNameSet.add(queneName);
                continue;
            }
            redis.srem("ACC_RTLOG_QUENE_NAME_SET", queneName);
        }
    }

}
