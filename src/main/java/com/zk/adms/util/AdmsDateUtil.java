/*
 * Static helpers for encoded device time and for integer-text checks.
 */
package com.zk.adms.util;

import com.zk.adms.pushsdk.AdmsDevDataDeal;

import java.util.Date;

/**
 * 设备时间工具
 */
public class AdmsDateUtil {

	/**
	 * 设备当前时间, 按AdmsDevDataDeal.enCodeTime编码
	 */
	public static int getDateByDevSn(String devSn) {
		// devSn is not used: every serial gets the server's current time, encoded by enCodeTime.
		return new AdmsDevDataDeal().enCodeTime(new Date());
	}

	public static boolean isInteger(String text) {
		// Trims first, then allows one optional sign: " +12 " is true, while "1.5", "" and null
		// are false.
		return text != null && text.trim().matches("[-+]?\\d+");
	}
}
