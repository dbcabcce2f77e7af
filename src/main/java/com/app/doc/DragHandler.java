/*
 * Keeps an undo and redo history of editor states and autosaves the document. Each start call
 * marks an edit; the first in a quiet period snapshots at once and arms a one-second timer, later
 * calls only set snapshotPending, and each tick either takes the pending snapshot and re-arms or
 * reopens the gate. Snapshots are stored newest first, with cursor counting how far undo has
 * stepped back.
 */
package com.app.doc;

import com.sollatec.swing.ErrorHandler;
import com.hg.util.HgException;
import com.hg.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DragHandler {

	protected PageLayoutView editor;

	public static final int MAX_SNAPSHOTS = 4;

	/**
	 * Index 0 is the newest snapshot; cursor is the index of the one shown, 0 meaning no undo is
	 * in effect.
	 */
	private ArrayList snapshots = new ArrayList();

	private int cursor;

	private static final int SCHEDULE_DELAY_MS = 1000;

	private Timer timer;

	private boolean snapshotAllowed = true;

	private boolean snapshotPending = false;

	private long lastAutoSaveTime = System.currentTimeMillis();

	public String autoSavePath;

	public DragHandler(PageLayoutView editor) {
		this.editor = editor;
	}

	public synchronized void clearHistory()
	{
		snapshots.clear();
		cursor = 0;
	}
	
	public synchronized void start() {
		editor.setHasHeader(true);

		snapshotPending = true;

		if (timer == null) {
			timer = new Timer();
		}

		// ==note== snapshot immediately and throttle the
		// next snapshot a second after

		if (snapshotAllowed == true) {
			snapshotAllowed = false;
			snapshotPending = false;
			takeSnapshot();
			scheduleAutoSave();
		}
	}

	private void scheduleAutoSave() {
		timer.schedule(new TimerTask() {

			public void run() {
				onTimerTick();
			}

		}, SCHEDULE_DELAY_MS);
	}

	protected void autoSaveIfDue()
	{
		// getStatusCode is taken as minutes: with 5, a save happens only once more than 300000 ms
		// have passed; zero or less turns autosave off.
		if (!editor.getHasHeader()
				|| !(editor.app.getStatusCode() > 0)
				|| System.currentTimeMillis() - lastAutoSaveTime <=
					editor.app.getStatusCode() * 60 * 1000)
				return;

		// The path is built once and reused, so later autosaves overwrite the same file.
		if(autoSavePath == null)
			{
			new java.io.File(FileDialogs.getAutosavePath()).mkdirs();
			autoSavePath = new StringBuffer(String.valueOf(FileDialogs.getAutosavePath()))
				.append("/")
				.append(StringUtil.uniqueId())
				.append(".xdoc")
				.toString();
			}

		try
		{
			DocData data = editor.syncDocument();
			data.attributes.put("url",
				data.path);

			DocXml.save(data, autoSavePath);

			// Only a successful save resets the clock, so a failed save is retried on the next due
			// call.
			lastAutoSaveTime = System.currentTimeMillis();
		}
		catch (HgException e)
		{
		}
	}

	protected synchronized void onTimerTick()
	{
		if (snapshotPending == true)
		{
			takeSnapshot();
			scheduleAutoSave();
			snapshotPending = false;
		}
		else
		{
			snapshotAllowed = true;
		}
	}

	private void takeSnapshot()
	{
		// ==logic== erase 'redo' snapshots ahead of
		// 'undo' cursor

		if (cursor > 0)
		{
			// Editing after undo discards the newer states: with cursor 2 the two newest snapshots
			// are removed, their temp files deleted, and the shown one becomes index 0.
			for (int i = 0; i < cursor; i++)
				((Snapshot) snapshots.remove(0))
					.deleteTempFile();
			cursor = 0;
		}

		// The check runs before the add, so the list can reach MAX_SNAPSHOTS + 1 entries: at 5 the
		// entry at index 4 goes, and the add brings it back to 5.
		if (snapshots.size() > MAX_SNAPSHOTS)
			((Snapshot) snapshots.remove(MAX_SNAPSHOTS))
				.deleteTempFile();

		snapshots.add(0, new Snapshot(this));
	}

	// ==note== redo/undo navigate the state
	// history

	public synchronized void redo() {

		editor.setHasHeader(true);

		try
		{
			// Failures while reopening are ignored here, whereas undo shows them.
			if (cursor > 0 && cursor <= snapshots.size())
			{
				--cursor;
				((Snapshot) snapshots.get(cursor))
						.openDocument();
			}
		}
		catch (Exception e)
		{
		}

	}

	public synchronized void undo() {

		editor.setHasHeader(true);

		try
		{
			if (cursor < snapshots.size() - 1)
			{
				++cursor;
				((Snapshot) snapshots.get(cursor))
						.openDocument();
			}
		}
		catch (Exception e)
		{
			ErrorHandler.showError(e);
		}

	}

	public synchronized void stop() {
		// Temp files are deleted but the snapshot list itself is left as is.
		timer.cancel();

		if (autoSavePath != null)
		{
			(new File(autoSavePath))
				.delete();
		}

		for (int i = 0; i < snapshots.size(); i++)
		{
			((Snapshot) snapshots.get(i)).deleteTempFile();
		}
	}

}
