/*
 * Turns query results into a CSV download. getPageHeaderParam lists the filled-in query conditions
 * under their column titles. getDataSource loads a slice of HQL rows in a short-lived session.
 * exportReportToFile writes one header row from jsonColumn's titles, then one row per entity,
 * reading each field through its getter. The same field order is used for the header and for every
 * row, so the columns line up.
 */
package com.zk.adms.util;

import com.zk.common.util.ApplicationContextUtil;

import java.beans.PropertyDescriptor;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;

/**
 * 导出工具: 按jsonColumn的列(字段名:标题)把数据写成CSV文件下载
 */
public class AdmsExportUtil {

	/**
	 * 查询条件中有值的项, 字段名按jsonColumn换成标题
	 */
	public static List<String> getPageHeaderParam(String queryConditions, JSONObject jsonColumn) throws Exception {
		List<String> headers = new ArrayList<String>();
		// Splits a URL-style query string, for example "device.sn=I8&device.alias=" gives two
		// conditions; only the first has a value and is kept.
		for (String condition : queryConditions.split("&")) {
			// A limit of 2 keeps any further '=' inside the value.
			String[] keyValue = condition.split("=", 2);
			if (keyValue.length == 2 && keyValue[1].length() > 0) {
				// Drops any prefix up to the last dot: "device.sn" becomes "sn", which is then
				// looked up in jsonColumn.
				String name = keyValue[0].substring(keyValue[0].lastIndexOf('.') + 1);
				// Falls back to the raw field name when jsonColumn is null or has no title for it.
				String title = jsonColumn != null && jsonColumn.has(name) ? jsonColumn.getString(name) : name;
				headers.add(title + "=" + URLDecoder.decode(keyValue[1], "UTF-8"));
			}
		}
		return headers;
	}

	/**
	 * 从start行起查询count行, count为0时查询全部
	 */
	public static List<?> getDataSource(String hql, int start, int count) {
		// Opens its own session and closes it in finally, so the returned entities are detached
		// from any session.
		Session session = ApplicationContextUtil.getContext().getBean(SessionFactory.class).openSession();
		try {
			Query<?> query = session.createQuery(hql).setFirstResult(start);
			// Zero or a negative count sets no limit, so every row from start onward is returned.
			if (count > 0) {
				query.setMaxResults(count);
			}
			return query.list();
		} finally {
			session.close();
		}
	}

	/**
	 * 写出CSV: 标题行, 各数据行; fieldConstraint中为dateLong的字段输出毫秒数
	 */
	@SuppressWarnings("unchecked")
	public static void exportReportToFile(Map<String, Object> params) throws Exception {
		JSONObject jsonColumn = (JSONObject) params.get("jsonColumn");
		Map<String, String> fieldConstraint = (Map<String, String>) params.get("fieldConstraint");
		HttpServletResponse response = (HttpServletResponse) params.get("response");
		List<String> fields = new ArrayList<String>();
		StringBuilder csv = new StringBuilder();
		// The field list is filled in the same loop that writes the titles, and the row loop below
		// walks that list, which keeps each value under its title.
		for (Iterator<String> it = jsonColumn.keys(); it.hasNext();) {
			String field = it.next();
			fields.add(field);
			csv.append(fields.size() > 1 ? "," : "").append(csvValue(jsonColumn.getString(field)));
		}
		csv.append("\r\n");
		for (Object row : (List<?>) params.get("dataSource")) {
			for (int i = 0; i < fields.size(); i++) {
				// Looks for a getter named "get" plus the capitalized field, with no setter; a
				// field that has only an "is" getter, or no getter at all, makes the
				// PropertyDescriptor constructor throw.
				Object value = new PropertyDescriptor(fields.get(i), row.getClass(), "get" + capitalize(fields.get(i)), null)
						.getReadMethod().invoke(row);
				// A Date is written as epoch milliseconds only when fieldConstraint marks its
				// field as dateLong; any other value is written through toString.
				if (value instanceof Date && fieldConstraint != null && "dateLong".equals(fieldConstraint.get(fields.get(i)))) {
					value = ((Date) value).getTime();
				}
				// A null value becomes an empty cell.
				csv.append(i > 0 ? "," : "").append(csvValue(value == null ? "" : value.toString()));
			}
			csv.append("\r\n");
		}
		// The whole CSV is built in memory first, and the headers are set before the writer is
		// fetched.
		response.setContentType("text/csv;charset=UTF-8");
		response.setHeader("Content-Disposition", "attachment;filename=\"" + params.get("fileNamePrefix") + ".csv\"");
		PrintWriter writer = response.getWriter();
		writer.write(csv.toString());
		writer.flush();
	}

	private static String capitalize(String field) {
		// Expects a non-empty name; an empty string throws StringIndexOutOfBoundsException.
		return Character.toUpperCase(field.charAt(0)) + field.substring(1);
	}

	private static String csvValue(String value) {
		// Quotes a value only when it holds a comma, quote, CR or LF, and doubles inner quotes:
		// a"b becomes "a""b", while plain abc stays as is.
		return value.matches("(?s).*[,\"\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
	}
}
