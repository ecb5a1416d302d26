package com.zk.common.biz;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.zk.common.dao.IBaseDao;

/**
 * 通用业务, 交给baseDao执行
 */
@Service("baseBiz")
@SuppressWarnings("rawtypes")
public class BaseBiz implements IBaseBiz {
	@Autowired
	private IBaseDao baseDao;

	@Override
	public Object get(Class<?> clazz, Serializable id) {
		return baseDao.get(clazz, id);
	}

	@Override
	public Object get(Class<?> clazz, String property, Object value) {
		return baseDao.get(clazz, property, value);
	}

	@Override
	public Object get(Class<?> clazz, String property1, String property2, Object[] values) {
		return baseDao.get(clazz, property1, property2, values);
	}

	@Override
	public <T> List<T> getAll(Class<T> clazz) {
		return baseDao.getAll(clazz);
	}

	@Override
	public List find(String hql) {
		return baseDao.find(hql);
	}

	@Override
	public List executeHQL(String hql) {
		return baseDao.executeHQL(hql);
	}

	@Override
	public int excuteHql(String hql, Object[] params) {
		return baseDao.excuteHql(hql, params);
	}

	@Override
	public List getListIn(Class<?> clazz, String property, String values) {
		return baseDao.getListIn(clazz, property, values);
	}

	@Override
	public Integer save(Object obj) {
		return baseDao.save(obj);
	}

	@Override
	public void update(Object obj) {
		baseDao.update(obj);
	}

	@Override
	public Object merge(Object obj) {
		return baseDao.merge(obj);
	}

	@Override
	public void delete(Object obj) {
		baseDao.delete(obj);
	}

	@Override
	public void delete(Class<?> clazz) {
		baseDao.delete(clazz);
	}

	@Override
	public void deleteAll(Class<?> clazz) {
		baseDao.deleteAll(clazz);
	}

	@Override
	public void addBatchTransaction(List<?> list) {
		baseDao.addBatchTransaction(list);
	}

	@Override
	public boolean isExistObject(Object obj) {
		return baseDao.isExistObject(obj);
	}
}
