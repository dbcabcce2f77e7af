package com.hg.sql;

import java.util.TimerTask;

/**
 * Timer task that forwards each timer tick to its owning block's onTimer.
 */
final class TableBlock$1 extends TimerTask {

	final TableBlock owner;

	TableBlock$1(TableBlock refTableBlock) {
		owner = refTableBlock;
	}

	@Override
	public void run() {
		owner.onTimer();
	}
}
