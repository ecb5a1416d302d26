/*
 * Exports a list of records to a report file: exportNew picks the table name, parses the column
 * definition, rejects an empty data list, encodes the download file name for the browser, builds a
 * parameter map and hands it to AdmsExportUtil.exportReportToFile. The outcome goes into the
 * session attribute exportResult, which getExportResult later prints for the client. It is 1 on
 * success, 0 on an empty list or a failure, and 2 on a bad column definition. getDataSource turns
 * the request's export type into a row window for the query.
 */
package com.zk.adms.web;

import com.zk.adms.util.AdmsExportUtil;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.web.BaseAction;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class AdmsExportAction extends BaseAction {

  protected String actionName;

  private static Logger logger = Logger.getLogger(AdmsExportAction.class);

  /**
   * A non-null other map replaces the default entries entirely; only fileNamePrefix, tableName,
   * dataSource and reportType are added to it, and fieldConstraint and converContent are then not
   * used.
   */
  public String exportNew(List<?> dataSource, Map<String,String> fieldConstraint, Map<String, List<String>> converContent, Map<String, Object> other) throws Exception {
    try {
      String tableName = "";
      // tableNameSearch wins over tableNameParam; with both empty, the table name and the file
      // name prefix are empty strings.
      if (request.getParameter("tableNameSearch") != null && !"".equals(request.getParameter("tableNameSearch"))) {
        tableName = request.getParameter("tableNameSearch");
      } else if (request.getParameter("tableNameParam") != null && !"".equals(request.getParameter("tableNameParam"))) {
        tableName = request.getParameter("tableNameParam");
      }
      JSONObject jsonColumn = null;
      // A missing or unreadable column definition fails the export before any data is written.
      if (request.getParameter("jsonColumn") == null || "".equals(request.getParameter("jsonColumn"))) {
        request.getSession().setAttribute("exportResult", 2);
        retStr = "400";
        msgStr = (String) request.getSession().getAttribute("common_report_columnError");
        writerRetResult(retStr, msgStr);
        return null;
      }
      try {
        jsonColumn = new JSONObject(request.getParameter("jsonColumn"));
      } catch (Exception e1) {
        request.getSession().setAttribute("exportResult", 2);
        retStr = "400";
        msgStr = (String) request.getSession().getAttribute("common_report_columnError");
        writerRetResult(retStr, msgStr);
        return null;
      }
      List<String> pageHeaderParam = null;
      if (request.getParameter("queryConditions") != null) {
        pageHeaderParam = AdmsExportUtil.getPageHeaderParam(request.getParameter("queryConditions"), jsonColumn);
        msgStr = (String) request.getSession().getAttribute("common_report_columnError");
      }
      // An empty list is answered with code 500 and a message read from application scope, not
      // from the session.
      if ((dataSource == null) || (dataSource.size() == 0)) {
        request.getSession().setAttribute("exportResult", 0);
        retStr = "500";
        msgStr = (String) ApplicationContextUtil.getApplication().getAttribute("common_report_dataSourceNull");
        writerRetResult(retStr, msgStr);
        return null;
      }
      String reportType = request.getParameter("reportType");
      String templateNum = "4";
      String agent = request.getHeader("User-Agent");
      // A browser whose User-Agent has MSIE or Trident gets the name URL-encoded with plus signs
      // turned back into spaces, e.g. "a b" becomes "a+b" and then "a b" again; other browsers get
      // the UTF-8 bytes read as ISO-8859-1.
      boolean isMSIE = agent != null && ((agent.indexOf("MSIE") != -1) || (agent.indexOf("Trident") != -1));
      String fileNamePrefix = tableName;
      if (isMSIE) {
        fileNamePrefix = URLEncoder.encode(fileNamePrefix, "UTF-8");
        fileNamePrefix = fileNamePrefix.replaceAll("\\+", " ");
      } else {
        fileNamePrefix = new String(fileNamePrefix.getBytes("UTF-8"), "ISO-8859-1");
      }
      Map<String, Object> params = new HashMap<String, Object>();
      if (other != null) {
        params = other;
      } else {
        params.put("pageHeaderParam", pageHeaderParam);
        params.put("jsonColumn", jsonColumn);
        params.put("templateNum", templateNum);
        params.put("response", response);
        params.put("request", request);
        params.put("exportType", "common");
        params.put("contentConver", converContent);
        if (fieldConstraint == null) {
          fieldConstraint = new HashMap<String, String>();
        }
        if (converContent == null) {
          converContent = new HashMap<String, List<String>>();
        }
        params.put("fieldConstraint", fieldConstraint);
      }
      params.put("fileNamePrefix", fileNamePrefix);
      params.put("tableName", tableName);
      params.put("dataSource", dataSource);
      params.put("reportType", reportType);
      AdmsExportUtil.exportReportToFile(params);
      request.getSession().setAttribute("exportResult", 1);
    } catch (Exception e) {
      // Any failure during the export sets state 0 before the exception is rethrown wrapped.
      request.getSession().setAttribute("exportResult", 0);
      throw new RuntimeException(e);
    }
    return null;
  }

  public String getExportResult() {
    try {
      // The two-second wait gives a running export time to set its state before it is read; the
      // state is kept in the user's session (0 before any export), so other users' exports leave
      // it alone.
      Thread.sleep(2000);
      Object exportResult = request.getSession().getAttribute("exportResult");
      getPrintWriter().print(exportResult == null ? 0 : exportResult);
    } catch (InterruptedException e) {
      logger.error("exception:", e);
    }
    return null;
  }

  /**
   * Export type 1 reads the first 1000 rows; type 3 turns the one-based recordstart into a
   * zero-based start, e.g. recordstart 11 and recordcount 20 give start 10 and end 20; any other
   * type passes 0 and 0. A missing or non-numeric exportType throws NumberFormatException.
   */
  public List<?> getDataSource(String hql) throws Exception {
    int exportType = Integer.parseInt(request.getParameter("exportType"));
    int start = 0;
    int end = 0;
    if (exportType == 1) {
      start = 0;
      end = 1000;
    } else if (exportType == 3) {
      start = Integer.parseInt(request.getParameter("recordstart")) - 1;
      end = Integer.parseInt(request.getParameter("recordcount"));
    }
    return AdmsExportUtil.getDataSource(hql, start, end);

  }
  public void setActionName(String actionName) {
    this.actionName = actionName;
  }

  public String getActionName() {
    return actionName;
  }
}
