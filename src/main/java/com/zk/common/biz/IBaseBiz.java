package com.zk.common.biz;

import com.zk.common.dao.IBaseDao;

/**
 * 通用业务接口, 与通用数据访问的操作相同
 */
public interface IBaseBiz extends IBaseDao {
}
