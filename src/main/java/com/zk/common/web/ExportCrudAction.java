package com.zk.common.web;

/**
 * 导出状态: 0 失败或无数据, 1 成功, 2 参数错误
 */
public class ExportCrudAction extends BaseAction {
	private static final long serialVersionUID = 1L;

	public static int exportResult = 0;
}
