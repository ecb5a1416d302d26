/*
 * Generic Hibernate data access in which every public method opens a new session, runs its work in
 * one transaction, commits and closes. Because the session is closed on return, returned entities
 * are detached, and two calls never share a transaction. Lookup helpers build HQL by pasting in
 * class and property names and bind only the values as parameters.
 */
package com.zk.common.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * 基于Hibernate SessionFactory的通用数据访问, 每次调用在自己的事务中执行
 */
@Repository("baseDao")
@SuppressWarnings({ "rawtypes", "unchecked", "deprecation" })
public class BaseDao implements IBaseDao {
	// Injected by Spring; the inTransaction helper uses it to open a session for each call.
	@Autowired
	private SessionFactory sessionFactory;

	// Commits after work returns; on a RuntimeException it rolls back and rethrows, and in every
	// case it closes the session.
	private <R> R inTransaction(Function<Session, R> work) {
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();
		try {
			R result = work.apply(session);
			tx.commit();
			return result;
		} catch (RuntimeException e) {
			tx.rollback();
			throw e;
		} finally {
			session.close();
		}
	}

	// Binds params[i] to positional index i; a null array binds nothing.
	private static Query bind(Query query, Object[] params) {
		for (int i = 0; params != null && i < params.length; i++) {
			query.setParameter(i, params[i]);
		}
		return query;
	}

	// where must use named parameters p0, p1 and so on, matching values by index; setMaxResults(1)
	// returns the first match or null when nothing matches.
	private Object first(Class<?> clazz, String where, Object[] values) {
		return inTransaction(s -> {
			Query query = s.createQuery("from " + clazz.getName() + " e where " + where);
			for (int i = 0; i < values.length; i++) {
				query.setParameter("p" + i, values[i]);
			}
			List list = query.setMaxResults(1).list();
			return list.isEmpty() ? null : list.get(0);
		});
	}

	@Override
	public Object get(Class<?> clazz, Serializable id) {
		return inTransaction(s -> s.get(clazz, id));
	}

	@Override
	public Object get(Class<?> clazz, String property, Object value) {
		// property is pasted into the HQL text, so it must be a mapped property name of clazz.
		return first(clazz, "e." + property + " = :p0", new Object[] { value });
	}

	@Override
	public Object get(Class<?> clazz, String property1, String property2, Object[] values) {
		// values[0] binds to property1 and values[1] to property2; both must match.
		return first(clazz, "e." + property1 + " = :p0 and e." + property2 + " = :p1", values);
	}

	@Override
	public <T> List<T> getAll(Class<T> clazz) {
		return inTransaction(s -> s.createQuery("from " + clazz.getName(), clazz).list());
	}

	@Override
	public List find(String hql) {
		return inTransaction(s -> s.createQuery(hql).list());
	}

	@Override
	public List executeHQL(String hql) {
		// Runs the same select as find; it does not execute updates.
		return find(hql);
	}

	@Override
	public int excuteHql(String hql, Object[] params) {
		// Returns the number of rows the update or delete statement affected.
		return inTransaction(s -> bind(s.createQuery(hql), params).executeUpdate());
	}

	/**
	 * property的值在逗号分隔的values中, 各值转为该属性的类型
	 */
	@Override
	public List getListIn(Class<?> clazz, String property, String values) {
		return inTransaction(s -> {
			// Reads the mapped Java type of the property, so the comma-separated text can be
			// converted to that type before binding.
			Class<?> type = sessionFactory.getClassMetadata(clazz).getPropertyType(property).getReturnedClass();
			List<Object> params = new ArrayList<Object>();
			for (String value : values.split(",")) {
				try {
					// Strings are only trimmed; other types go through their static
					// valueOf(String), so for an Integer property "1, 2" binds [1, 2].
					params.add(type == String.class ? value.trim() : type.getMethod("valueOf", String.class).invoke(null, value.trim()));
				} catch (Exception e) {
					// Text that does not convert (for example "" for an Integer property) aborts
					// the query, and the bad text becomes the exception message.
					throw new IllegalArgumentException(value, e);
				}
			}
			return s.createQuery("from " + clazz.getName() + " e where e." + property + " in (:values)")
					.setParameterList("values", params).list();
		});
	}

	@Override
	public Integer save(Object obj) {
		// Returns the generated identifier; an entity whose id is not an Integer throws
		// ClassCastException here.
		return inTransaction(s -> (Integer) s.save(obj));
	}

	@Override
	public void update(Object obj) {
		inTransaction(s -> {
			s.update(obj);
			return null;
		});
	}

	@Override
	public Object merge(Object obj) {
		return inTransaction(s -> s.merge(obj));
	}

	@Override
	public void delete(Object obj) {
		inTransaction(s -> {
			s.delete(obj);
			return null;
		});
	}

	@Override
	public void delete(Class<?> clazz) {
		// Same as deleteAll: removes every row of the class.
		deleteAll(clazz);
	}

	@Override
	public void deleteAll(Class<?> clazz) {
		// A bulk HQL delete runs directly in the database, so cascades and entity callbacks are
		// not applied.
		inTransaction(s -> s.createQuery("delete from " + clazz.getName()).executeUpdate());
	}

	@Override
	public void addBatchTransaction(List<?> list) {
		// All objects are saved or updated in one transaction, so one failure rolls back the whole
		// list.
		inTransaction(s -> {
			for (Object obj : list) {
				s.saveOrUpdate(obj);
			}
			return null;
		});
	}

	/**
	 * 是否存在与对象已设置的属性都相同的记录
	 */
	@Override
	public boolean isExistObject(Object obj) {
		// The Example matches on properties that are set; null properties, identifiers and
		// associations are left out, so the check is on the simple fields that were filled in.
		return inTransaction(s -> !s.createCriteria(obj.getClass()).add(Example.create(obj)).setMaxResults(1).list().isEmpty());
	}
}
