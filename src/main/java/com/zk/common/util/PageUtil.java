/*
 * Runs one page of an HQL query plus a matching count query in a new session, then writes both as
 * JSON to the response. The count query is derived from the page query text.
 */
package com.zk.common.util;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zk.common.biz.IBaseBiz;
import com.zk.common.web.Pager;

/**
 * 分页查询并以JSON应答 {"total":总行数,"page":页码,"rows":[...]}
 */
public class PageUtil {
	/** 集合属性(如设备的参数集)不输出, 以免循环引用 */
	private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss")
			.addSerializationExclusionStrategy(new ExclusionStrategy() {
				public boolean shouldSkipField(FieldAttributes f) {
					// Any field whose declared type is a Collection is skipped, whatever its
					// class.
					return Collection.class.isAssignableFrom(f.getDeclaredClass());
				}

				public boolean shouldSkipClass(Class<?> clazz) {
					return false;
				}
			}).create();

	/**
	 * 有自定义HQL时按其查询, 否则查询实体类的全部行
	 */
	public void responsePagerData(HttpServletRequest request, HttpServletResponse response, Pager pager, IBaseBiz baseBiz,
			Object entity, String name) throws IOException {
		// Without custom HQL, every row of the entity's class is listed; the entity serves only to
		// supply its class.
		String hql = pager.getCustomHql() != null ? pager.getCustomHql() : "from " + entity.getClass().getName();
		// Starts the count query at " from "; for "select d from AdmsDevice d order by d.id" this
		// gives " from AdmsDevice d order by d.id".
		String countHql = hql.substring(hql.toLowerCase().startsWith("from ") ? 0 : hql.indexOf(" from "));
		int orderBy = countHql.lastIndexOf(" order by ");
		// Drops the last " order by" clause, giving "select count(*)  from AdmsDevice d" in that
		// example.
		countHql = "select count(*) " + (orderBy > 0 ? countHql.substring(0, orderBy) : countHql);
		// Page number and size are clamped to at least 1, so page 0 is served as page 1.
		int pageSize = Math.max(pager.getPageSize(), 1);
		int pageNo = Math.max(pager.getPageNo(), 1);
		Session session = ApplicationContextUtil.getContext().getBean(SessionFactory.class).openSession();
		Map<String, Object> page = new HashMap<String, Object>();
		try {
			// The offset is (pageNo - 1) * pageSize: page 3 with 20 rows per page starts at row
			// 40.
			List<?> rows = session.createQuery(hql).setFirstResult((pageNo - 1) * pageSize).setMaxResults(pageSize).list();
			page.put("total", session.createQuery(countHql).uniqueResult());
			page.put("page", pageNo);
			page.put("rows", rows);
		} finally {
			session.close();
		}
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(gson.toJson(page));
	}
}
