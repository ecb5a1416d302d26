/*
 * Controller for stored device command records: a filtered, paged listing, an export, and deleting
 * all records. getAll and export both build HQL by string concatenation. Text values go through
 * quoteHql and numbers through hqlNumber, while sort fields go through checkSortName and
 * checkSortOrder, which throw on anything outside their patterns. getAll hands the query to the
 * pager and PageUtil to write the page. export runs the query through the inherited getDataSource
 * and exportNew.
 */
package com.zk.adms.web;

import com.google.common.collect.Maps;
import com.zk.adms.entity.AdmsDevCmd;
import com.zk.common.aop.annotation.LogProp;
import com.zk.common.biz.IBaseBiz;
import com.zk.common.util.PageUtil;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.util.Validator;

import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

@Controller
@Scope("prototype")
public class AdmsDevCmdAction extends AdmsExportAction {

	protected static int exportResult = 0;
	
	/**
	 * Stored in the session attribute exportResult when export fails.
	 */
	protected final int EXPORT_FAIL = 2;
	
	private Logger log = Logger.getLogger(AdmsDevCmdAction.class);

	@Autowired
	private IBaseBiz baseBiz;

	/**
	 * Passed to PageUtil as the entity instance when the page is answered.
	 */
	private AdmsDevCmd admsDevCmd = new AdmsDevCmd();

	@SuppressWarnings("unchecked")
    public String getAll() throws Exception {
		try {
			String filterHql = "";
			String orderBySql = "";

			// 构建查询条件
			@SuppressWarnings({ "rawtypes" })
			Enumeration parameterNames = request.getParameterNames();
			while (parameterNames.hasMoreElements()) {
				String name = parameterNames.nextElement().toString();
				// 构建查询条件
				if (name.indexOf("admsDevCmd") == 0) {
					if(name.contains(".sn")){
					    filterHql += "admsDevCmd.sn like '%" + quoteHql(request.getParameter(name)) + "%' and ";
					}
					else if(name.contains(".returnValue") && Validator.isNotNull(request.getParameter(name))){
					    filterHql += "admsDevCmd.returnValue=" + hqlNumber(request.getParameter(name)) + " and ";
					}
				} else if (name.indexOf("sortName") == 0) {
					// Parameter enumeration order is not fixed, so the sort name is prepended
					// before any direction already collected. For example, sortOrder=desc first
					// gives " desc", then sortName=id gives " order by admsDevCmd.id desc".
					String orderStr = " order by admsDevCmd."
							+ checkSortName(request.getParameter(name));
					orderBySql = orderBySql.length() == 0 ? orderStr : orderStr
							+ orderBySql;
				} else if (name.indexOf("sortOrder") == 0) {
					orderBySql = orderBySql.length() == 0 ? " "
							+ checkSortOrder(request.getParameter(name)) : orderBySql + " "
							+ checkSortOrder(request.getParameter(name));
				}
			}

			// The constructor expression loads only the first 300 characters of content for the
			// listing.
			String hql = "select new AdmsDevCmd(id, sn, substring(content, 1, 300), returnValue, isImme, commitTime, returnTime) from AdmsDevCmd admsDevCmd";
			if (filterHql.length() > 0) {
				// The trailing "and" left by every filter clause is closed by 1=1.
				hql += " where " + filterHql + " 1=1";
			} else {
				hql += " where 1=1 ";
			}
			
			// 已返回结果
            if(request.getParameter("returnedResult") != null
                    && "0".equals(request.getParameter("returnedResult"))) {
                hql += " and returnValue is null";
            } else if(request.getParameter("returnedResult") != null
                    && "1".equals(request.getParameter("returnedResult"))) {
                hql += " and returnValue<0";
            } else if(request.getParameter("returnedResult") != null
                    && "2".equals(request.getParameter("returnedResult"))) {
                hql += " and returnValue>=0";
            }

			// 模糊查询
			if (request.getParameter("content") != null) {
				hql += " and content like '%" + quoteHql(request.getParameter("content"))
						+ "%'";
			}

			// 时间查询
            hql += connectTimeHql("admsDevCmd.commitTime", request.getParameter("commitBeginTime"),
                    request.getParameter("commitEndTime"));
            hql += connectTimeHql("admsDevCmd.returnTime", request.getParameter("returnBeginTime"),
                    request.getParameter("returnEndTime"));

            if(request.getParameter("appName") != null) {
                hql += " and appName = '" + quoteHql(request.getParameter("appName")) + "'";
            }

            // Without a sortName or sortOrder parameter, newest ids come first.
            hql += orderBySql.length() == 0
					? " order by admsDevCmd.id desc"
					: orderBySql;

			// 封装到分页
			pager.putCustomHql(hql);

			// 返回分页信息
			new PageUtil().responsePagerData(request, response, pager,
					baseBiz, admsDevCmd, null);
		} catch (Exception e) {
			// Errors, including rejected sort values and non-numeric returnValue, are only logged,
			// and nothing is written to the response.
			log.error("exception", e);
		}

		return null;
	}

	private static String quoteHql(String value) {
		// Doubles single quotes for an HQL string literal, e.g. O'Neil becomes O''Neil; null stays
		// null.
		return value == null ? null : value.replace("'", "''");
	}

	private static String hqlNumber(String value) {
		// Parsing normalises the number, e.g. " 007 " becomes "7". Non-numeric text throws
		// NumberFormatException, which aborts the whole query.
		return String.valueOf(Long.parseLong(value.trim()));
	}

	private static String checkSortName(String value) {
		// Accepts identifiers with dotted paths such as device.sn and rejects anything with spaces
		// or punctuation, such as "id desc".
		if (value == null || !value.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
			throw new IllegalArgumentException("invalid sort name");
		}
		return value;
	}

	private static String checkSortOrder(String value) {
		// The optional group also accepts an empty or blank value, which is returned as an empty
		// string.
		if (value == null || !value.trim().matches("(?i)(asc|desc)?")) {
			throw new IllegalArgumentException("invalid sort order");
		}
		return value.trim();
	}

	private String connectTimeHql(String paramName, String beginTime, String endTime){
	    // For Oracle the column is formatted with to_char and compared as text, so the given times
	    // must use the yyyy-mm-dd HH24:mi:ss form. Other drivers compare the column with the
	    // quoted string directly.
	    String driverClassName = PropertiesUtil.getValue("datasource.driverClassName");
	    String hql = "";
	    beginTime = quoteHql(beginTime);
	    endTime = quoteHql(endTime);
	    if(Validator.isNotNull(beginTime)){
	        if(driverClassName.contains("oracle")){
	            hql += " and to_char("+paramName+",'yyyy-mm-dd HH24:mi:ss') >= '" + beginTime + "'";
	        }
	        else{
	            hql += " and " + paramName + " >= '" + beginTime + "'";
	        }
	    }
	    if(Validator.isNotNull(endTime)){
	        if(driverClassName.contains("oracle")){
	            hql += " and to_char("+paramName+",'yyyy-mm-dd HH24:mi:ss') <= '" + endTime + "'";
	        }
	        else{
	            hql += " and " + paramName + " <= '" + endTime + "'";
	        }
	    }
	    return hql;
	}

	@LogProp
	public String clearData() {
		try {
			// Removes every AdmsDevCmd row in one call, regardless of filters.
			baseBiz.deleteAll(AdmsDevCmd.class);
			retStr = "ok";
		} catch (Exception e) {
			retStr = "400";
			log.error("clear cmd error:", e);
		}
		writerRetResult(retStr, msgStr);
		return null;
	}

	/**
	 * 导出数据
	 * 
	 * @return
	 * @throws Exception
	 */
	@LogProp
	public String export() throws Exception {
		try {
			String queryConditions = request.getParameter("queryConditions");
			String filterHql = "";
			// queryConditions is a query string such as "admsDevCmd.sn=AB&sortName=id". Each pair
			// is split on "=", and only the text between the first and second "=" is used.
			String[] queryConArr = queryConditions.split("&");

			String orderHql = " order by ";
			for (String queryCon : queryConArr) {
				// 未填写值的条件不参与查询
				if (queryCon.split("=").length < 2) {
					continue;
				}
				// 构建查询条件
				if (queryCon.indexOf("admsDevCmd") == 0) {
					if(queryCon.contains(".sn")){
					    filterHql += " and sn like '%" + quoteHql(URLDecoder.decode(queryCon.split("=")[1], "utf-8")) + "%'";
					}
					else if(queryCon.contains(".returnValue")){
					    filterHql += " and returnValue=" + hqlNumber(queryCon.split("=")[1]);
					}
				}
				// 排序条件
				else if (queryCon.indexOf("sortName") == 0) {
					// orderHql starts as " order by " (10 characters), and substring(10) keeps
					// whatever followed it. With sortOrder=asc seen first, the text is " order by
					// asc,", and then sortName=sn gives " order by sn asc,".
					orderHql = " order by " + checkSortName(queryCon.split("=")[1])
							+ orderHql.substring(10);
				} else if (queryCon.indexOf("sortOrder") == 0) {
					orderHql += " " + checkSortOrder(queryCon.split("=")[1]) + ",";
				} else if (queryCon.indexOf("returnedResult") == 0) {
					String returnResult = queryCon.split("=")[1];
					if ("0".equals(returnResult)) {
						filterHql += " and returnValue is null";
					} else if ("1".equals(returnResult)) {
						filterHql += " and returnValue<0";
					} else if ("2".equals(returnResult)) {
						filterHql += " and returnValue>=0";
					}
				} else if (queryCon.indexOf("commitBeginTime") == 0) {
					// 发送命令时间
					String commitBeginTime = URLDecoder.decode(
							queryCon.split("=")[1], "utf-8");
					filterHql += " and commitTime >= '" + quoteHql(commitBeginTime) + "'";
				} else if (queryCon.indexOf("commitEndTime") == 0) {
					// 发送命令时间
					String commitEndTime = URLDecoder.decode(
							queryCon.split("=")[1], "utf-8");
					filterHql += " and commitTime <= '" + quoteHql(commitEndTime) + "'";
				} else if (queryCon.indexOf("content") == 0) {
					// 发送内容
					String content = URLDecoder.decode(
							queryCon.split("=")[1], "utf-8");
					filterHql += " and content like '%" + quoteHql(content) + "%'";
				} else if (queryCon.indexOf("returnBeginTime") == 0) {
					// 命令返回时间
					String returnBeginTime = URLDecoder.decode(queryCon
							.split("=")[1], "utf-8");
					filterHql += " and returnTime >= '" + quoteHql(returnBeginTime) + "'";
				} else if (queryCon.indexOf("returnEndTime") == 0) {
					// 命令返回时间
					String returnEndTime = URLDecoder.decode(
							queryCon.split("=")[1], "utf-8");
					filterHql += " and returnTime <= '" + quoteHql(returnEndTime) + "'";
				} else if (queryCon.indexOf("appName") == 0) {
				    // 应用名称
				    String appName = URLDecoder.decode(queryCon.split("=")[1], "utf-8");
				    filterHql += " and appName = '" + quoteHql(appName) + "'";
				}
			}

			// Every exported content value is cut to 1000 characters and always gets "..."
			// appended, even when it is shorter.
			String hql = "select new AdmsDevCmd(id, sn, CONCAT(substring(content, 1, 1000),'...'), returnValue, isImme, commitTime, returnTime) from AdmsDevCmd  e where 1=1";
			if (filterHql.length() > 0) {
				hql += filterHql;
			}
			// A length above 10 means something followed the " order by " prefix; the trailing
			// comma added after the direction is removed.
			if (orderHql.length() > 10) {
				hql += orderHql.endsWith(",") ? orderHql.substring(0,
						orderHql.length() - 1) : orderHql;
			}
			if (!hql.contains("order by")) {
				// With no sort given, exportType 1 exports newest first and any other number
				// exports oldest first.
				int exportType = Integer.parseInt(request
						.getParameter("exportType"));
				if (exportType == 1) {
					hql += " order by id desc";
				} else {
					hql += " order by id asc";
				}
			}

			List<?> devCmdList = getDataSource(hql);
			
			// 时间字段按毫秒数格式处理
			Map<String,String> fieldConstraint=Maps.newHashMap();
			// Both time fields are tagged dateLong for exportNew.
			fieldConstraint.put("commitTime", "dateLong");
			fieldConstraint.put("returnTime", "dateLong");
			
			return exportNew(devCmdList,fieldConstraint,null,null);
		} catch (Exception e) {
			// On failure the session flag is set, a 400 status is written, and the exception is
			// rethrown wrapped, so the caller still sees the error.
			request.getSession().setAttribute("exportResult", EXPORT_FAIL);
			retStr = "400";
			log.error("exception", e);
			writerRetResult(retStr, msgStr);
			throw new RuntimeException(e);
		}
	}

	public void setBaseBiz(IBaseBiz baseBiz) {
		this.baseBiz = baseBiz;
	}

	public AdmsDevCmd getAdmsDevCmd() {
		return admsDevCmd;
	}

	public void setAdmsDevCmd(AdmsDevCmd admsDevCmd) {
		this.admsDevCmd = admsDevCmd;
	}

}
