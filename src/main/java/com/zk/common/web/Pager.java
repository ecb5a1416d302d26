/*
 * Page state bound from request parameters, with an optional custom HQL for PageUtil.
 */
package com.zk.common.web;

/**
 * 分页信息, 页码与每页行数由请求参数pager.pageNo、pager.pageSize绑定
 */
public class Pager {
	/**
	 * Defaults to page 1 with 20 rows; PageUtil also raises values below 1 to 1.
	 */
	private int pageNo = 1;
	private int pageSize = 20;
	private String customHql;

	/**
	 * Not named as a setter, so Struts parameter binding cannot fill it from the request; only
	 * code sets it.
	 */
	public void putCustomHql(String hql) {
		this.customHql = hql;
	}

	public String getCustomHql() {
		return customHql;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
