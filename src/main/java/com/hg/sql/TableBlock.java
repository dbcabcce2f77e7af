package com.hg.sql;

import com.hg.data.DbTypes;
import com.hg.util.HgException;
import com.hg.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

/**
 * The timed tasks of a connection (SQL function ADDTASK): each task is an expression, its next run
 * time and its period in seconds. A timer looks every second for due tasks and runs them.
 */
public class TableBlock {
	private SqlConnection connection;
	private ArrayList tasks = new ArrayList();
	private int lastId = 0;
	private Timer timer;

	public TableBlock(SqlConnection connection) {
		this.connection = connection;
		timer = new Timer(true);
		timer.schedule(new TaskTimerTick(this), 1000, 1000);
	}

	/**
	 * Adds a task that evaluates funcExp at startTime and then every period seconds (0: only
	 * once); returns the task's id.
	 */
	public synchronized String format(String funcExp, Date startTime, long period) {
		Task task = new Task();
		task.funcExp = funcExp;
		task.next = startTime.getTime();
		task.period = period;
		tasks.add(task);
		lastId++;
		return String.valueOf(lastId);
	}

	/** Stops the timer when the connection closes; its tasks run no more. */
	public void cancel() {
		timer.cancel();
	}

	public int typeCode(String type) {
		return DbTypes.getType(type);
	}

	/**
	 * Runs each due task on the connection, then drops it (period 0) or moves its next run time
	 * on by the period. A task that throws is logged and does not stop the others.
	 */
	void onTimer() {
		Object[] due;
		synchronized (this) {
			due = tasks.toArray();
		}
		long now = System.currentTimeMillis();
		for (int i = 0; i < due.length; i++) {
			Task task = (Task) due[i];
			if (task.next > now) {
				continue;
			}
			try {
				String text = ArgSplitter.splitStatements(task.funcExp)[0];
				new SqlExpression(new Session(null), text).execute(connection);
			} catch (Throwable e) {
				Log.error(HgException.getStackTraceMsg(e));
			}
			synchronized (this) {
				if (task.period > 0) {
					task.next += task.period * 1000;
				} else {
					tasks.remove(task);
				}
			}
		}
	}

	private static class Task {
		String funcExp;
		long next;
		long period;
	}
}
