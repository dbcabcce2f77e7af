/*
 * Runs one SQL string repeatedly on a connection through a java.util.Timer and records each
 * outcome as a row in sys.task_log on that same connection. start schedules runTask at runTime, or
 * immediately when runTime is null, repeating every intervalSeconds with fixed delay; stop cancels
 * the timer. taskId is not set by the constructor and is quoted into each log row.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.ValueConverter;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时执行的SQL任务.
 * 
 * 
 */
public class ScheduledTask {
	
	/**
	 * 执行任务的连接.
	 */
	SqlConnection connection;
	
	/**
	 * 计时器.
	 */
	Timer timer;
	
	/**
	 * 运行状态.
	 */
	boolean running = false;
	
	/**
	 * 待执行的SQL.
	 */
	public String sql = "";
	
	/**
	 * 第一次执行时间.
	 */
	public Date runTime;
	
	/**
	 * 重复间隔(秒).
	 */
	public long intervalSeconds;
	
	/**
	 * 任务名.
	 */
	public String taskId;
	
	/**
	 * 构造函数.
	 * 
	 * @param conn
	 * @param sql_
	 * @param start
	 * @param interval
	 */
	public ScheduledTask(SqlConnection conn, String sql_, Date start, long interval) {
		connection = conn;
		sql = sql_;
		runTime = start;
		intervalSeconds = interval;
	}

	public boolean isRunning() {
		return running;
	}
	
	public void start() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				runTask();
			}
		}, runTime == null ? new Date() : runTime, intervalSeconds * 1000L);
		running = true;
	}
	
	public void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			running = false;
		}
	}
	
	final void runTask() {
		String output;
		boolean success = true;
		try {
			connection.execute(sql);
			if (connection.resultCode == -5) {
				output = ValueConverter.toText(connection.result);
			} else if (connection.resultCode == 9001) {
				output = ValueConverter.toText(((RowSet) connection.result).getCellValue(0, 0));
			} else {
				output = "";
			}
		} catch (Exception hge) {
			success = false;
			output = HgException.getStackTraceMsg(hge);
		}
		StringBuffer log = new StringBuffer();
		log.append("insert into sys.task_log (conn_id, task_id, datetime, success, result) values (");
		log.append(ArgSplitter.quote(connection.connId));
		log.append(", ").append(ArgSplitter.quote(taskId));
		log.append(", '").append(DateUtil.now()).append("'");
		// The boolean renders as true or false between literal quotes, and the timestamp is
		// inserted the same way, without ArgSplitter.quote.
		log.append(", '").append(success).append("'");
		log.append(", ").append(ArgSplitter.quote(output));
		log.append(")");
		// A log insert failing with HgException goes only to Log.error, so it does not propagate
		// into the Timer thread, where an uncaught exception would cancel the timer.
		try {
			connection.execute(log.toString());
		} catch (HgException hge) {
			Log.error(new StringBuffer("任务").append(taskId).append("执行错误\n").append(HgException.getStackTraceMsg(hge)).toString());
		}
	}
}
