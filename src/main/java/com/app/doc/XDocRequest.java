/*
 * Wraps one servlet request and response to read parameters, track cookie-based user sessions and
 * cap how many requests run at once. Constructing an instance takes a slot from a static counter
 * and releaseSlot gives it back, so each constructed instance needs a matching release or the cap
 * stays reached. The cap, licensee and validity dates are static and change only through
 * loadLicense, which applies a record only when it contains this machine's serial number, derived
 * from its MAC address. The sessions map is shared by all instances and maps session ids to
 * UserAccount objects.
 */
package com.app.doc;

import java.awt.Color;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.hg.util.ColorUtil;
import com.hg.util.DateUtil;
import com.hg.util.Log;
import com.hg.util.MacAddressUtil;
import com.hg.util.RowSetXml;
import com.hg.util.StringUtil;

public class XDocRequest {
	private HttpServletRequest request;
	private HttpServletResponse response;
	private static String licensee = "";
	/**
	 * Initialized by calling getSerialNumber while the field is still null, which makes that
	 * method compute the value.
	 */
	private static String serialNumber = getSerialNumber();
	/**
	 * The default cap, used before a license is loaded and whenever a loaded license is out of
	 * date.
	 */
	private static int maxConcurrency = 2;
	/**
	 * Both bounds start at class-load time until loadLicense replaces them.
	 */
	private static long validFrom = System.currentTimeMillis();
	private static long validUntil = System.currentTimeMillis();
	private static Map sessions = Collections.synchronizedMap(new HashMap());
	public static final String SESSION_PARAM = "XDocParam";
	private static final String DATA_PARAM = "_xdata";
	private static int activeCount = 0;

	public static void loadLicense(byte[] bytes) throws IOException {
		// Fields are read in a fixed order: serial text, licensee, start millis, end millis,
		// concurrency. A short or malformed record throws IOException partway through, after some
		// statics may already have been set.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(StringUtil.decode(new String(bytes))));
		Date now = new Date();
		String sn = dis.readUTF().toUpperCase();
		// A containment test: it passes whenever this serial appears anywhere in the record's
		// upper-cased serial text.
		if (sn.indexOf(serialNumber) >= 0) {
			licensee = dis.readUTF();
			validFrom = dis.readLong();
			validUntil = dis.readLong();
			maxConcurrency = dis.readInt();
			// An out-of-window license still keeps the licensee and dates just read. Only the cap
			// is reset.
			if (now.before(new Date(validFrom)) || now.after(new Date(validUntil))) {
				maxConcurrency = 2; // 非法时，设置为默认的2个并发
				Log.error("授权过期（"
						+ DateUtil.formatDate(new Date(validFrom)) + "~"
						+ DateUtil.formatDate(new Date(validUntil)) + "）");
			}
		} else {
			// A mismatched serial leaves all static license values unchanged.
			Log.error("无效序列号：" + sn);
		}
	}

	public XDocRequest(HttpServletRequest req, HttpServletResponse response) throws Exception {
		acquireSlot();
		this.request = req;
		this.response = response;
	}

	public String getParam(String key) {
		return getParam(key, "");
	}

	/**
	 * Values in the request attribute map take precedence over request parameters; for example,
	 * attribute a=5 and parameter a=7 give '5'. A null in the map falls through to the parameter,
	 * and the default is used only when both are null.
	 */
	public String getParam(String key, String defaultValue) {
		String v = null;
		if (request.getAttribute(SESSION_PARAM) instanceof Map) {
			Object o = ((Map) request.getAttribute(SESSION_PARAM)).get(key);
			if (o != null)
				v = o.toString();
		}
		if (v == null)
			v = request.getParameter(key);
		return v == null ? defaultValue : v;
	}

	public int getIntParam(String key, int defaultValue) {
		try {
			// Passing the default as text means a missing key parses back to the default. An
			// unparsable value also returns the default.
			return Integer.parseInt(getParam(key, String.valueOf(defaultValue)));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public double getDoubleParam(String key, double defaultValue) {
		try {
			return Double.parseDouble(getParam(key, String.valueOf(defaultValue)));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public HashMap getParams() {
		HashMap params = new HashMap();
		Enumeration e = request.getParameterNames();
		String key;
		while (e.hasMoreElements()) {
			key = (String) e.nextElement();
			params.put(key, request.getParameter(key));
		}
		// A client-supplied _username parameter is dropped unless the cookie maps to a stored
		// session. In that case it is replaced by that account's name.
		if (getSessionId() != null && sessions.containsKey(getSessionId())) {
			params.put("_username", ((UserAccount) sessions.get(getSessionId())).getUsername());
		} else {
			params.remove("_username");
		}
		
		// Attribute entries overwrite request parameters of the same name. _xdata keeps its
		// original object and is skipped when null. Other values become strings: images as data
		// URIs, colors as hex, string matrices as row-set XML, and null as ''.
		if (request.getAttribute(SESSION_PARAM) instanceof Map) {
			Map data = (Map) request.getAttribute(SESSION_PARAM);
			for (Object k : data.keySet()) {
				if (k.equals(DATA_PARAM)) {
					if (data.get(DATA_PARAM) != null)
						params.put(DATA_PARAM, data.get(DATA_PARAM));
				} else {
					Object v = data.get(k);
					if (v instanceof Image) {
						v = GraphicsUtil.toDataUri((Image) v);
					} else if (v instanceof Color) {
						v = ColorUtil.toHex((Color) v);
					} else if (v instanceof String[][]) {
						v = RowSetXml.fromMatrix((String[][]) v);
					}
					params.put(k.toString(),
							v == null ? "" : v.toString());
				}
			}
			return params;
		}

		return params;
	}

	public String getSessionId() {
		String sessionId = null;
		// Returns the value of the first cookie named SESSION_ID, or null when there are no
		// cookies or none match.
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (cookies[i].getName().equals("SESSION_ID")) {
					sessionId = cookies[i].getValue();
					break;
				}
			}
		}
		return sessionId;
	}
	
	public UserAccount getSession() {
		return (UserAccount) sessions.get(getSessionId());
	}

	public void setSession(String sessionId, UserAccount ua) throws Exception {
		sessions.put(sessionId, ua);
		// The map entry makes later requests carrying this id resolve to ua through getSession.
		response.addCookie(new Cookie("SESSION_ID", sessionId));
	}
	
	private void acquireSlot() throws Exception {
		// With the default cap of 2 and two slots held, the third constructor call throws. The
		// count is not incremented on failure, so no release is owed.
		if (activeCount + 1 > maxConcurrency) {
			Log.warn("超出最大并发数:" + maxConcurrency);
			throw new Exception("超出最大并发数:" + maxConcurrency);
		}
		activeCount ++;
	}
	
	public String logout() {
		sessions.remove(getSessionId());
		return "ok";
	}
	
	public void releaseSlot() {
		// Must be called once per successful constructor call. An extra call lowers the count
		// below the number of slots actually held.
		activeCount --;
	}
	
	public static String getServerInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append("XDOC Server ").append("9.2.9");
		// The licensee line appears only after a license with a non-empty name has been loaded.
		if (licensee.length() > 0) {
			sb.append("\n授权给: ").append(licensee);
		}
		sb.append("\n序列号: ").append(serialNumber);
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		sb.append("\n有效期: ").append(df.format(new Date(validFrom))).append("~")
			.append(df.format(new Date(validUntil)));
		// Reports the slots held now against the cap.
		sb.append("\n并发数: ").append(activeCount).append("/").append(maxConcurrency);
		return sb.toString();
	}
	
	private static String getSerialNumber() {
		// Keeps only the letters and digits of the MAC text, so '00-1A-2B' gives '001A2B'. The
		// result is cached in the static field.
		if (serialNumber == null) {
			String hex = MacAddressUtil.getMacAddress();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < hex.length(); i ++) {
				if (Character.isLetterOrDigit(hex.charAt(i))) {
					sb.append(hex.charAt(i));
				}
			}
			serialNumber = sb.toString();
		}
		return serialNumber;
	}
}
