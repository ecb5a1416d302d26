package com.zk.common.biz;

import org.springframework.stereotype.Service;

import com.zk.common.dao.BaseDao;

/**
 * 通用业务, 操作即通用数据访问的操作
 */
@Service("baseBiz")
public class BaseBiz extends BaseDao implements IBaseBiz {
}
