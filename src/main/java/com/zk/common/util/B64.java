/*
 * Thin static wrappers over Commons Codec Base64 for encoding bytes to text and decoding back.
 */
package com.zk.common.util;

import org.apache.commons.codec.binary.Base64;

/**
 * 标准Base64编解码
 */
public class B64 {

	public static String encode(byte[] data) {
		return Base64.encodeBase64String(data);
	}

	public static byte[] decode(String text) {
		return Base64.decodeBase64(text);
	}
}
