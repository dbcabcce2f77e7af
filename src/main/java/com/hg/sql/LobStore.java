/*
 * Base class for large objects, each stored at a path made of a shared root directory and the
 * object's name. The root comes from the db.lob property, resolved through SysMgr, with
 * "${HOME}lob" as its default when the class loads. Import, export and delete act on that path.
 * Subclasses supply the reading, writing, truncating and length.
 */
package com.hg.sql;

import com.hg.util.FileUtil;
import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.StringUtil;
import com.hg.util.SysMgr;

import java.io.File;

public abstract class LobStore {
	
	public String lobName;
	public File lobFile;
	
	public LobStore(String lobName) {
		this.lobName = lobName;
		// Building lobFile calls getDirectory(), so the root directory is created as soon as a
		// store is constructed.
		this.lobFile = new File(getDirectory());
	}
	
	/**
	 * Creates the root directories on every call, then returns root plus name, with a slash added
	 * only when the root lacks one.
	 */
	public String getDirectory() {
		new File(lobRootPath).mkdirs();
		return FileUtils.withTrailingSlash(lobRootPath)+lobName;
	}
	
	public void importLob(String path) throws HgException {
		FileUtil.copyPath(path, getDirectory());
	}
	
	public void exportLob(String path) throws HgException {
		FileUtil.copyPath(getDirectory(), path);
	}
	
	public void deleteLob() {
		lobFile.delete();
	}
	
	public void write(String text) throws HgException {
		// Passes -1 as the offset to writeAt; what that offset does is up to the subclass.
		writeAt(text, -1);
	}
	
	public abstract void writeAt(String text, long offset) throws HgException;
	
	public abstract String readRange(long from, long to) throws HgException;
	
	public abstract void truncate(long len) throws HgException;
	
	public abstract int length() throws HgException;
	
	/**
	 * Static initializers run in textual order, so this default is assigned before the static
	 * block below passes it to SysMgr as the fallback.
	 */
	private static String lobRootPath = "${HOME}lob";

	public static String newLobId() throws HgException {
		return StringUtil.newId();
	}
	
	/**
	 * Replaces the root with the resolved db.lob property, falling back to the current root. It
	 * does not move stores that already hold a lobFile.
	 */
	public static void initLobRootPath() {
		lobRootPath = SysMgr.getRealPath(SysMgr.getProperty("db.lob", lobRootPath));
	}

	static {
		initLobRootPath();
	}
	
}
