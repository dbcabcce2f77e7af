package com.hg.sql;

import java.util.TimerTask;

/**
 * Timer task that forwards each timer tick to its owning block's onTimer.
 */
final class FormatCacheClearTask extends TimerTask {

	final TableBlock owner;

	FormatCacheClearTask(TableBlock refTableBlock) {
		owner = refTableBlock;
	}

	@Override
	public void run() {
		// Runs on the Timer's own thread, not the caller's.
		owner.onTimer();
	}
}
