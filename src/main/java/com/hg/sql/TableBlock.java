package com.hg.sql;

import com.hg.data.DbTypes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

/**
 * Display formatting for a connection: date patterns are compiled once and kept; a timer drops
 * them every ten minutes.
 */
public class TableBlock {
	private SqlConnection connection;
	private HashMap formats = new HashMap();
	private Timer timer;

	public TableBlock(SqlConnection connection) {
		this.connection = connection;
		// A daemon timer, so it never keeps the JVM alive; each TableBlock starts its own timer
		// thread.
		timer = new Timer(true);
		// First clear after ten minutes (600000 ms), then every ten minutes.
		timer.schedule(new FormatCacheClearTask(this), 600000, 600000);
	}

	/**
	 * Formats value with the date pattern type; param is added to the time in milliseconds.
	 */
	public synchronized String format(String type, Date value, long param) {
		// A null date gives empty text, not "null".
		if (value == null) {
			return "";
		}
		// SimpleDateFormat is not thread-safe; the synchronized methods keep one caller at a time
		// on a cached instance.
		SimpleDateFormat f = (SimpleDateFormat) formats.get(type);
		if (f == null) {
			// An invalid pattern throws IllegalArgumentException here and nothing is cached.
			f = new SimpleDateFormat(type);
			formats.put(type, f);
		}
		return f.format(new Date(value.getTime() + param));
	}

	public int typeCode(String type) {
		return DbTypes.getType(type);
	}

	synchronized void onTimer() {
		formats.clear();
	}
}
