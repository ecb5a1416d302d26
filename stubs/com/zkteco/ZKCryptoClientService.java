/*
 * Stand-in for the terminal vendor's push encryption client library, which is a JNI library
 * (native methods backed by ZKCryptoClient.dll). No registry serves it and its scheme cannot be
 * rebuilt, so this stand-in is plain Java: static methods, none native. It keeps the calling
 * contract EncryptFilter relies on (handles, parameter ids, size[0] in/out, 0 = success) but its
 * transform is a placeholder (XOR with a digest of the session's factors, then Base64); it is not
 * secret and does not interoperate with real terminals. ZKCryptoClient.c builds the shared object
 * the filter loads so that System.load succeeds; nothing in it is called.
 */
package com.zkteco;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ZKCryptoClientService {

	/** Parameter ids as the filter uses them: 1 device factors, 2 server public key, 3 device public key, 4 server random / factor text. */
	public static final int PARAM_FACTORS = 1;
	public static final int PARAM_PUBLIC_KEY = 2;
	public static final int PARAM_PEER_PUBLIC_KEY = 3;
	public static final int PARAM_SERVER_FACTOR = 4;

	public static final int OK = 0;
	public static final int ERR_UNKNOWN_HANDLE = -1;
	public static final int ERR_BUFFER_TOO_SMALL = -2;
	public static final int ERR_BAD_ARGUMENT = -3;
	public static final int ERR_BAD_DATA = -4;
	public static final int ERR_UNKNOWN_PARAMETER = -5;

	private static final Charset ASCII = Charset.forName("US-ASCII");
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
	private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<Long, Session>();

	private static class Session {
		final Map<Integer, byte[]> values = new TreeMap<Integer, byte[]>();
		final String publicKey;

		Session() {
			byte[] key = new byte[128];
			RANDOM.nextBytes(key);
			publicKey = java.util.Base64.getEncoder().encodeToString(key);
		}
	}

	private ZKCryptoClientService() {
	}

	/** Opens a session; returns its handle (always positive). */
	public static long init() {
		long handle = NEXT_HANDLE.getAndIncrement();
		SESSIONS.put(handle, new Session());
		return handle;
	}

	/** Keeps the first length bytes of value under id. */
	public static int setParameter(long handle, int id, byte[] value, int length) {
		Session session = SESSIONS.get(handle);
		if (session == null) {
			return ERR_UNKNOWN_HANDLE;
		}
		if (value == null || length < 0 || length > value.length) {
			return ERR_BAD_ARGUMENT;
		}
		synchronized (session) {
			session.values.put(id, Arrays.copyOf(value, length));
		}
		return OK;
	}

	/**
	 * Writes the text for id into out and its length into size[0]; size[0] holds the capacity on
	 * entry and is left unchanged on failure. Id 2 gives the session's public key, id 4 a factor
	 * text derived from the values set so far.
	 */
	public static int getParameter(long handle, int id, byte[] out, int[] size) {
		Session session = SESSIONS.get(handle);
		if (session == null) {
			return ERR_UNKNOWN_HANDLE;
		}
		byte[] text;
		synchronized (session) {
			if (id == PARAM_PUBLIC_KEY) {
				text = session.publicKey.getBytes(ASCII);
			} else if (id == PARAM_SERVER_FACTOR) {
				text = java.util.Base64.getEncoder().encode(digest(session, "factor", null));
			} else {
				return ERR_UNKNOWN_PARAMETER;
			}
		}
		return copyOut(text, out, size);
	}

	/** Transforms the first length bytes of data and writes them as Base64 text. */
	public static int encryptDataBase64(long handle, byte[] data, int length, byte[] out, int[] size) {
		Session session = SESSIONS.get(handle);
		if (session == null) {
			return ERR_UNKNOWN_HANDLE;
		}
		if (data == null || length < 0 || length > data.length) {
			return ERR_BAD_ARGUMENT;
		}
		byte[] plain = Arrays.copyOf(data, length);
		xor(plain, sessionKey(session));
		return copyOut(java.util.Base64.getEncoder().encode(plain), out, size);
	}

	/** Reverses encryptDataBase64 on the first length bytes of data. */
	public static int decryptDataBase64(long handle, byte[] data, int length, byte[] out, int[] size) {
		Session session = SESSIONS.get(handle);
		if (session == null) {
			return ERR_UNKNOWN_HANDLE;
		}
		if (data == null || length < 0 || length > data.length) {
			return ERR_BAD_ARGUMENT;
		}
		byte[] plain;
		try {
			plain = java.util.Base64.getDecoder().decode(Arrays.copyOf(data, length));
		} catch (IllegalArgumentException e) {
			return ERR_BAD_DATA;
		}
		xor(plain, sessionKey(session));
		return copyOut(plain, out, size);
	}

	private static int copyOut(byte[] result, byte[] out, int[] size) {
		if (out == null || size == null || size.length < 1) {
			return ERR_BAD_ARGUMENT;
		}
		int capacity = Math.min(size[0], out.length);
		if (result.length > capacity) {
			return ERR_BUFFER_TOO_SMALL;
		}
		System.arraycopy(result, 0, out, 0, result.length);
		size[0] = result.length;
		return OK;
	}

	/** Key from the two factor parameters (ids 1 and 4), whatever is held of them. */
	private static byte[] sessionKey(Session session) {
		synchronized (session) {
			return digest(session, "key", new int[] { PARAM_FACTORS, PARAM_SERVER_FACTOR });
		}
	}

	/** SHA-256 of a label and the held values (all of them when ids is null), each tagged by id. */
	private static byte[] digest(Session session, String label, int[] ids) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(label.getBytes(ASCII));
			for (Map.Entry<Integer, byte[]> entry : session.values.entrySet()) {
				if (ids != null && Arrays.binarySearch(ids, entry.getKey()) < 0) {
					continue;
				}
				md.update(entry.getKey().byteValue());
				md.update(entry.getValue());
			}
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void xor(byte[] data, byte[] key) {
		for (int i = 0; i < data.length; i++) {
			data[i] ^= key[i % key.length];
		}
	}
}
