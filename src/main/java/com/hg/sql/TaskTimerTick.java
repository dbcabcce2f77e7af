package com.hg.sql;

import java.util.TimerTask;

/**
 * Timer task that forwards each timer tick to its owning task list's onTimer.
 */
final class TaskTimerTick extends TimerTask {

	final TableBlock owner;

	TaskTimerTick(TableBlock refTableBlock) {
		owner = refTableBlock;
	}

	@Override
	public void run() {
		owner.onTimer();
	}
}
