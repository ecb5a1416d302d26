/*
 * Stand-in for the JNI binding of the vendor's pull SDK (the native library the server uses to
 * talk to access-control terminals). It is plain Java with no native code and no device I/O: it
 * simulates the terminals listed in pull-devices.properties, and keeps their parameters, tables,
 * files, outputs and realtime events in memory. It has only the members AdmsPullSDK calls, with
 * the signatures it calls them with.
 *
 * The data file is read once, from the file named by the system property pullsdk.devices if set,
 * else from the classpath resource zk/jni/pull-devices.properties, else from the file
 * stubs/zk/jni/pull-devices.properties under the working directory.
 *
 * State is kept per terminal, not per handle, so a reconnect sees the same data. All methods
 * that touch it are synchronized on the class. PullLastError is kept per thread.
 *
 * Buffers: results are written as UTF-8 followed by a NUL, and the rest of the buffer is zeroed
 * (callers reuse buffers and read them with new String(buffer).trim()). A result that does not
 * fit gives ERR_BUFFER and leaves the state unchanged; GetRTLog and GetRTLogExt instead hand over
 * as many whole events as fit and keep the rest queued.
 */
package zk.jni;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class JavaToAdmsPullSDK {

	private static final int ERR_PASSWORD = -2;		// wrong password
	private static final int ERR_NOT_FOUND = -5;	// no such file or terminal
	private static final int ERR_HANDLE = -6;		// unknown handle
	private static final int ERR_PARAM = -100;		// malformed argument
	private static final int ERR_TABLE = -102;		// no table name
	private static final int ERR_BUFFER = -106;		// the result does not fit the caller's buffer
	private static final int ERR_TIMEOUT = -307;	// no terminal answers at that address

	/** Realtime event code of a ControlDevice call: this plus the operation id (simulated). */
	private static final int EVENT_CONTROL = 1000;

	private static final String DATA_FILE = "pull-devices.properties";
	private static final String SEARCH_PARAMS = "MAC,NetMask,GATEIPAddress,~DeviceName,FirmVer";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final List<Terminal> TERMINALS = new ArrayList<Terminal>();
	private static final Map<Integer, Terminal> HANDLES = new HashMap<Integer, Terminal>();
	private static final ThreadLocal<Integer> LAST_ERROR = new ThreadLocal<Integer>();
	private static int nextHandle = 1;
	private static long nextSeq = 1;

	static {
		load();
	}

	private static final class Terminal {
		final String protocol;	// TCP or RS485
		final String port;		// TCP port number, or COMn
		final Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		final Map<String, Table> tables = new HashMap<String, Table>();	// by lower-case name
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		final Deque<String[]> events = new ArrayDeque<String[]>();	// time,pin,cardno,addr,event,inout,verify,index
		final Map<Integer, Long> relayUntil = new HashMap<Integer, Long>();	// lock number -> end (ms)
		int eventIndex;

		Terminal(String protocol, String port) {
			this.protocol = protocol;
			this.port = port;
		}

		boolean tcp() {
			return "TCP".equalsIgnoreCase(protocol);
		}

		String param(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		boolean reachedBy(String proto, Map<String, String> p) {
			if (!protocol.equalsIgnoreCase(proto)) return false;
			if (tcp()) return port.equals(get(p, "port")) && param("IPAddress").equals(get(p, "ipaddress"));
			return port.equalsIgnoreCase(get(p, "port")) && param("DeviceID").equals(get(p, "deviceid"));
		}
	}

	private static final class Table {
		final List<Row> rows = new ArrayList<Row>();
		long readUpTo;	// highest row seq handed out with the NewRecord option
	}

	private static final class Row {
		final Map<String, String> fields;
		final long seq = nextSeq++;

		Row(Map<String, String> fields) {
			this.fields = fields;
		}
	}

	/** Returns a new positive handle, or 0 with the error code in PullLastError. */
	public static synchronized long Connect(String parameters) {
		return open(parameters, null);
	}

	/** As Connect; also writes 0 or the (negative) error code to result[0]. */
	public static synchronized long ConnectExt(String parameters, int[] result) {
		return open(parameters, result);
	}

	public static synchronized int Disconnect(int handle) {
		return HANDLES.remove(handle) == null ? fail(ERR_HANDLE) : ok(0);
	}

	/** The error code of the calling thread's last call, 0 if it succeeded. */
	public static int PullLastError() {
		Integer e = LAST_ERROR.get();
		return e == null ? 0 : e;
	}

	private static long open(String parameters, int[] result) {
		Map<String, String> p = pairs(parameters, ",");
		String proto = get(p, "protocol");
		boolean tcp = "TCP".equalsIgnoreCase(proto);
		int code = ERR_PARAM;
		if (proto != null && (tcp || "RS485".equalsIgnoreCase(proto)) && get(p, "port") != null
				&& get(p, tcp ? "ipaddress" : "deviceid") != null) {
			code = ERR_TIMEOUT;
			for (Terminal t : TERMINALS) {
				if (!t.reachedBy(proto, p)) continue;
				String password = get(p, "passwd");
				code = t.param("ComPwd").equals(password == null ? "" : password) ? nextHandle++ : ERR_PASSWORD;
				if (code > 0) HANDLES.put(code, t);
				break;
			}
		}
		if (result != null && result.length > 0) result[0] = Math.min(code, 0);
		if (code > 0) return ok(code);
		fail(code);
		return 0;
	}

	/** items: name,name,... Writes name=value,name=value for the names the terminal has; returns 0. */
	public static synchronized int GetDeviceParam(int handle, byte[] buffer, String items) {
		Terminal t = HANDLES.get(handle);
		if (t == null) return fail(ERR_HANDLE);
		if (items == null) return fail(ERR_PARAM);
		StringBuilder sb = new StringBuilder();
		for (String name : items.split(",")) {
			String v = t.params.get(name.trim());
			if (v != null) sb.append(sb.length() > 0 ? "," : "").append(name.trim()).append('=').append(v);
		}
		return put(buffer, sb.toString()) ? ok(0) : fail(ERR_BUFFER);
	}

	/** items: name=value,name=value. IPAddress, ComPwd and DeviceID change how it is reached. */
	public static synchronized int SetDeviceParam(int handle, String items) {
		Terminal t = HANDLES.get(handle);
		if (t == null) return fail(ERR_HANDLE);
		Map<String, String> p = pairs(items, ",");
		if (p == null || p.isEmpty()) return fail(ERR_PARAM);
		t.params.putAll(p);
		return ok(0);
	}

	/**
	 * Operation 1 drives output param1 (a lock relay unless param2 is 2, an auxiliary output) for
	 * param3 seconds: 0 closes it, 255 keeps it open. Every operation queues a realtime event.
	 */
	public static synchronized int ControlDevice(int handle, int operation, int param1, int param2, int param3,
			int param4, String options) {
		Terminal t = HANDLES.get(handle);
		if (t == null) return fail(ERR_HANDLE);
		if (operation == 1) {
			if (param1 < 1 || param3 < 0) return fail(ERR_PARAM);
			if (param2 != 2) {
				if (param3 == 0) {
					t.relayUntil.remove(param1);
				} else {
					long end = param3 == 255 ? Long.MAX_VALUE : System.currentTimeMillis() + param3 * 1000L;
					t.relayUntil.put(param1, end);
				}
			}
		}
		t.events.add(new String[] { now(), "", "", String.valueOf(operation == 1 ? param1 : 0),
				String.valueOf(EVENT_CONTROL + operation), "2", "200", String.valueOf(++t.eventIndex) });
		return ok(0);
	}

	/** Queued events as time,pin,cardno,eventaddr,event,inoutstatus,verifytype lines, else one state line. */
	public static synchronized int GetRTLog(int handle, byte[] buffer) {
		return rtLog(handle, buffer, false);
	}

	/** Queued events as tab-separated key=value lines, else one type=rtstate line. */
	public static synchronized int GetRTLogExt(int handle, byte[] buffer) {
		return rtLog(handle, buffer, true);
	}

	/** Returns the number of lines written (events, or 1 for the state line). */
	private static int rtLog(int handle, byte[] buffer, boolean ext) {
		Terminal t = HANDLES.get(handle);
		if (t == null) return fail(ERR_HANDLE);
		String out = "";
		int n = 0;
		for (String[] e : t.events) {
			String line = ext
					? "time=" + e[0] + "\tpin=" + e[1] + "\tcardno=" + e[2] + "\teventaddr=" + e[3] + "\tevent=" + e[4]
							+ "\tinoutstatus=" + e[5] + "\tverifytype=" + e[6] + "\tsn=" + t.param("~SerialNumber")
							+ "\tindex=" + e[7]
					: e[0] + "," + e[1] + "," + e[2] + "," + e[3] + "," + e[4] + "," + e[5] + "," + e[6];
			String next = n == 0 ? line : out + "\r\n" + line;
			if (buffer == null || next.getBytes(UTF8).length >= buffer.length) break;
			out = next;
			n++;
		}
		if (n == 0 && !t.events.isEmpty()) return fail(ERR_BUFFER);
		if (n == 0) out = state(t, ext);
		if (!put(buffer, out)) return fail(ERR_BUFFER);
		for (int i = 0; i < n; i++) t.events.poll();
		return ok(Math.max(n, 1));
	}

	/**
	 * Ext: type=rtstate, time, sensor (2 bits a lock, lock 1 lowest), relay (1 bit a lock, lock 1
	 * lowest) and alarm (1 byte a lock, lock 1 first), in hex. Otherwise the old form
	 * time,sensor,alarm,0,255,0,relay in decimal. Only relays change; sensors and alarms stay 0.
	 */
	private static String state(Terminal t, boolean ext) {
		int locks = Math.max(0, toInt(t.param("LockCount")));
		long now = System.currentTimeMillis();
		int relay = 0;
		for (Iterator<Map.Entry<Integer, Long>> it = t.relayUntil.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, Long> e = it.next();
			if (e.getValue() <= now) {
				it.remove();
			} else if (e.getKey() <= locks && e.getKey() < 32) {
				relay |= 1 << (e.getKey() - 1);
			}
		}
		if (!ext) return now() + ",0,0,0,255,0," + relay;
		return "type=rtstate\ttime=" + now() + "\tsensor=" + hex(0, (locks + 3) / 4) + "\trelay="
				+ hex(relay, (locks + 7) / 8) + "\talarm=" + hex(0, locks);
	}

	/**
	 * data: rows separated by \r\n (or \r or \n), each name=value pairs separated by tabs. A row
	 * replaces the row whose value of the new row's first field is the same; else it is added.
	 */
	public static synchronized int SetDeviceData(int handle, String table, String data, String options) {
		Terminal t = HANDLES.get(handle);
		if (t == null) return fail(ERR_HANDLE);
		if (blank(table)) return fail(ERR_TABLE);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String line : lines(data)) {
			Map<String, String> row = pairs(line, "\t");
			if (row == null) return fail(ERR_PARAM);
			if (!row.isEmpty()) rows.add(row);
		}
		if (rows.isEmpty()) return fail(ERR_PARAM);
		Table tb = table(t, table, true);
		for (Map<String, String> row : rows) {
			Map.Entry<String, String> id = row.entrySet().iterator().next();
			int i = 0;
			while (i < tb.rows.size() && !id.getValue().equals(get(tb.rows.get(i).fields, id.getKey()))) i++;
			if (i < tb.rows.size()) {
				tb.rows.set(i, new Row(row));
			} else {
				tb.rows.add(new Row(row));
			}
		}
		return ok(0);
	}

	/**
	 * Writes a header line of field names, then one comma-separated line a selected row, joined by
	 * \r\n. fieldNames: * or blank for all fields, else names separated by commas or tabs. filter:
	 * name=value pairs (commas or tabs), all must match; * or blank selects all. The option
	 * NewRecord selects only rows not yet handed out with it. Returns the number of rows.
	 */
	public static synchronized int GetDeviceData(int handle, byte[] buffer, String table, String fieldNames,
			String filter, String options) {
		Terminal t = HANDLES.get(handle);
		if (t == null) return fail(ERR_HANDLE);
		if (blank(table)) return fail(ERR_TABLE);
		Map<String, String> cond = condition(filter);
		if (cond == null) return fail(ERR_PARAM);
		Table tb = table(t, table, false);
		List<Row> all = tb == null ? Collections.<Row>emptyList() : tb.rows;
		boolean onlyNew = options != null && options.contains("NewRecord");
		List<String> cols = new ArrayList<String>();
		if (blank(fieldNames) || "*".equals(fieldNames.trim())) {
			Set<String> seen = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			for (Row r : all) {
				for (String k : r.fields.keySet()) if (seen.add(k)) cols.add(k);
			}
		} else {
			for (String f : fieldNames.split("[,\t]")) if (!f.trim().isEmpty()) cols.add(f.trim());
		}
		StringBuilder sb = new StringBuilder();
		for (String c : cols) sb.append(sb.length() > 0 ? "," : "").append(c);
		int n = 0;
		long last = tb == null ? 0 : tb.readUpTo;
		for (Row r : all) {
			if (onlyNew && r.seq <= tb.readUpTo || !matches(r.fields, cond)) continue;
			sb.append("\r\n");
			for (int i = 0; i < cols.size(); i++) {
				String v = get(r.fields, cols.get(i));
				sb.append(i > 0 ? "," : "").append(v == null ? "" : v);
			}
			n++;
			last = Math.max(last, r.seq);
		}
		if (!put(buffer, sb.toString())) return fail(ERR_BUFFER);
		if (onlyNew && tb != null) tb.readUpTo = last;
		return ok(n);
	}

	/** Returns the number of rows the filter selects (as in GetDeviceData). */
	public static synchronized int GetDeviceDataCount(int handle, String table, String filter, String options) {
		Terminal t = HANDLES.get(handle);
		if (t == null) return fail(ERR_HANDLE);
		if (blank(table)) return fail(ERR_TABLE);
		Map<String, String> cond = condition(filter);
		if (cond == null) return fail(ERR_PARAM);
		Table tb = table(t, table, false);
		int n = 0;
		for (Row r : tb == null ? Collections.<Row>emptyList() : tb.rows) if (matches(r.fields, cond)) n++;
		return ok(n);
	}

	/** data: conditions, one a line, each as a filter; a row matching any is deleted. Blank deletes all. */
	public static synchronized int DeleteDeviceData(int handle, String table, String data, String options) {
		Terminal t = HANDLES.get(handle);
		if (t == null) return fail(ERR_HANDLE);
		if (blank(table)) return fail(ERR_TABLE);
		List<Map<String, String>> conds = new ArrayList<Map<String, String>>();
		for (String line : lines(data)) {
			Map<String, String> c = condition(line);
			if (c == null) return fail(ERR_PARAM);
			if (!c.isEmpty()) conds.add(c);
		}
		Table tb = table(t, table, false);
		if (tb != null) {
			for (Iterator<Row> it = tb.rows.iterator(); it.hasNext();) {
				Row r = it.next();
				boolean hit = conds.isEmpty();
				for (Map<String, String> c : conds) hit = hit || matches(r.fields, c);
				if (hit) it.remove();
			}
		}
		return ok(0);
	}

	/** Stores the first bufferSize bytes of buffer (UTF-8) as the terminal's file fileName. */
	public static synchronized int SetDeviceFileData(int handle, String fileName, String buffer, int bufferSize,
			String options) {
		Terminal t = HANDLES.get(handle);
		if (t == null) return fail(ERR_HANDLE);
		if (blank(fileName) || buffer == null || bufferSize < 0) return fail(ERR_PARAM);
		byte[] b = buffer.getBytes(UTF8);
		t.files.put(fileName, Arrays.copyOf(b, Math.min(b.length, bufferSize)));
		return ok(0);
	}

	/** Copies as much of the file as fits; returns the number of bytes copied. */
	public static synchronized int GetDeviceFileData(int handle, byte[] buffer, String fileName, String options) {
		Terminal t = HANDLES.get(handle);
		if (t == null) return fail(ERR_HANDLE);
		byte[] f = t.files.get(fileName);
		if (f == null) return fail(ERR_NOT_FOUND);
		if (buffer == null) return fail(ERR_PARAM);
		return ok(copy(f, Math.min(f.length, buffer.length), buffer));
	}

	/** Copies the first inputLength bytes of input to output; returns the number of bytes. */
	public static synchronized int ProcessBackupData(byte[] input, int inputLength, byte[] output, int outputSize) {
		if (input == null || output == null || inputLength < 0 || outputSize < 0) return fail(ERR_PARAM);
		int n = Math.min(inputLength, input.length);
		if (n > Math.min(outputSize, output.length)) return fail(ERR_BUFFER);
		return ok(copy(input, n, output));
	}

	/** One line a TCP terminal (see search); returns the number of terminals. */
	public static synchronized int SearchDevice(String protocol, String address, byte[] buffer) {
		// The protocol and address arguments are ignored in this stub, which lists every TCP
		// terminal of the data file, whereas the real SDK searches the network over that protocol
		// at that address.
		return search(null, buffer);
	}

	/** As SearchDevice; paramItems names the parameters to list (comma-separated). */
	public static synchronized int SearchDeviceEx(String protocol, String address, String paramItems, byte[] buffer) {
		// As in SearchDevice, protocol and address are ignored here; only paramItems changes the
		// result.
		return search(paramItems, buffer);
	}

	/** Lines SN=..,IPAddress=..,IpPort=..,name=value,... joined by \r\n. */
	private static int search(String items, byte[] buffer) {
		String[] names = (blank(items) ? SEARCH_PARAMS : items).split(",");
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (Terminal t : TERMINALS) {
			if (!t.tcp()) continue;
			sb.append(n++ > 0 ? "\r\n" : "").append("SN=").append(t.param("~SerialNumber"))
					.append(",IPAddress=").append(t.param("IPAddress")).append(",IpPort=").append(t.port);
			for (String name : names) {
				if (!name.trim().isEmpty()) {
					sb.append(',').append(name.trim()).append('=').append(t.param(name.trim()));
				}
			}
		}
		return put(buffer, sb.toString()) ? ok(n) : fail(ERR_BUFFER);
	}

	/**
	 * buffer: name=value pairs (commas or tabs) naming a TCP terminal by MAC or SN and giving its
	 * new IPAddress, and optionally NetMask and GATEIPAddress.
	 */
	public static synchronized int ModifyIPAddress(String protocol, String address, String buffer) {
		// The protocol and address arguments are ignored in this stub, and only the stored
		// parameters change, whereas the real SDK sends the new address settings to the terminal
		// over the network.
		Map<String, String> p = pairs(buffer, ",\t");
		String mac = get(p, "MAC");
		String sn = get(p, "SN");
		if (get(p, "IPAddress") == null || mac == null && sn == null) return fail(ERR_PARAM);
		for (Terminal t : TERMINALS) {
			if (t.tcp() && (mac != null ? mac.equalsIgnoreCase(t.param("MAC")) : sn.equals(t.param("~SerialNumber")))) {
				for (String k : new String[] { "IPAddress", "NetMask", "GATEIPAddress" }) {
					if (get(p, k) != null) t.params.put(k, get(p, k));
				}
				return ok(0);
			}
		}
		return fail(ERR_NOT_FOUND);
	}

	private static int ok(int result) {
		LAST_ERROR.set(0);
		return result;
	}

	private static int fail(int code) {
		LAST_ERROR.set(code);
		return code;
	}

	/** Writes s as UTF-8 and a NUL, zeroing the rest; false if it does not fit. */
	private static boolean put(byte[] buffer, String s) {
		byte[] b = s.getBytes(UTF8);
		if (buffer == null || b.length >= buffer.length) return false;
		copy(b, b.length, buffer);
		return true;
	}

	/** Copies the first n bytes of src to dst and zeroes the rest of dst; returns n. */
	private static int copy(byte[] src, int n, byte[] dst) {
		System.arraycopy(src, 0, dst, 0, n);
		Arrays.fill(dst, n, dst.length, (byte) 0);
		return n;
	}

	/** name=value items split at any of seps, trimmed, blank items skipped; null if an item has no name. */
	private static Map<String, String> pairs(String s, String seps) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (s == null) return m;
		for (String item : s.split("[" + seps + "]")) {
			int eq = item.indexOf('=');
			if (item.trim().isEmpty()) continue;
			if (eq < 0 || item.substring(0, eq).trim().isEmpty()) return null;
			m.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
		}
		return m;
	}

	/** A filter: * or blank gives no condition; null if malformed. */
	private static Map<String, String> condition(String filter) {
		return blank(filter) || "*".equals(filter.trim()) ? new LinkedHashMap<String, String>() : pairs(filter, ",\t");
	}

	private static boolean matches(Map<String, String> row, Map<String, String> cond) {
		for (Map.Entry<String, String> c : cond.entrySet()) {
			if (!c.getValue().equals(get(row, c.getKey()))) return false;
		}
		return true;
	}

	/** The value of a name, ignoring case; null if absent (or if m is null). */
	private static String get(Map<String, String> m, String name) {
		if (m != null) {
			for (Map.Entry<String, String> e : m.entrySet()) {
				if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
			}
		}
		return null;
	}

	/** The terminal's table of that name (case ignored); null if it has none and create is not set. */
	private static Table table(Terminal t, String name, boolean create) {
		String key = name.trim().toLowerCase(Locale.ROOT);
		if (create && !t.tables.containsKey(key)) t.tables.put(key, new Table());
		return t.tables.get(key);
	}

	private static String[] lines(String s) {
		return s == null ? new String[0] : s.split("\r\n|\r|\n");
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String hex(long value, int bytes) {
		return String.format("%0" + 2 * Math.max(1, bytes) + "X", value);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static void load() {
		Properties props = new Properties();
		String path = System.getProperty("pullsdk.devices");
		try (InputStream in = path != null ? new FileInputStream(path) : openDataFile()) {
			if (in == null) {
				System.err.println("pull SDK stand-in: " + DATA_FILE + " not found, no terminals");
				return;
			}
			props.load(new InputStreamReader(in, UTF8));
		} catch (IOException e) {
			System.err.println("pull SDK stand-in: cannot read the terminal list: " + e);
			return;
		}
		Map<String, String> common = pairs(props.getProperty("common.params"), ",");
		for (String id : props.getProperty("terminals", "").split(",")) {
			id = id.trim();
			if (id.isEmpty()) continue;
			Map<String, String> params = pairs(props.getProperty(id + ".params"), ",");
			if (params == null || common == null) {
				System.err.println("pull SDK stand-in: bad parameters, terminal '" + id + "' skipped");
				continue;
			}
			Terminal t = new Terminal(props.getProperty(id + ".protocol", "").trim(),
					props.getProperty(id + ".port", "").trim());
			t.params.putAll(common);
			t.params.putAll(params);
			TERMINALS.add(t);
		}
	}

	private static InputStream openDataFile() throws IOException {
		InputStream in = JavaToAdmsPullSDK.class.getResourceAsStream(DATA_FILE);
		if (in != null) return in;
		File f = new File("stubs/zk/jni/" + DATA_FILE);
		return f.isFile() ? new FileInputStream(f) : null;
	}
}
