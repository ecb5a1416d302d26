/*
 * Generic data access contract shared by BaseDao and, through IBaseBiz, the business layer:
 * lookups by id, property or HQL, bulk HQL updates, and save, update, merge, delete and batch
 * saves of mapped entities.
 */
package com.zk.common.dao;

import java.io.Serializable;
import java.util.List;

/**
 * 通用数据访问接口
 */
@SuppressWarnings("rawtypes")
public interface IBaseDao {
	Object get(Class<?> clazz, Serializable id);

	Object get(Class<?> clazz, String property, Object value);

	Object get(Class<?> clazz, String property1, String property2, Object[] values);

	<T> List<T> getAll(Class<T> clazz);

	List find(String hql);

	List executeHQL(String hql);

	int excuteHql(String hql, Object[] params);

	List getListIn(Class<?> clazz, String property, String values);

	Integer save(Object obj);

	void update(Object obj);

	Object merge(Object obj);

	void delete(Object obj);

	void delete(Class<?> clazz);

	void deleteAll(Class<?> clazz);

	void addBatchTransaction(List<?> list);

	boolean isExistObject(Object obj);
}
