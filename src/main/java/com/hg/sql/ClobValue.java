/*
 * Keeps a character large object as a UTF-8 file and edits it by reading the whole text, changing
 * it in memory and rewriting the file, so each write, read or length call reads the full file.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * A character large object kept as UTF-8 text; offsets and lengths count characters. An offset of
 * -1 appends.
 */
public class ClobValue extends LobStore {

	public ClobValue(String lobName) {
		super(lobName);
	}

	private String readAll() throws HgException {
		if (!lobFile.exists()) {
			return "";
		}
		try {
			FileInputStream in = new FileInputStream(getDirectory());
			// The buffer is sized from the file's byte count, and only the n bytes actually read
			// are decoded, so a short read adds no zero bytes.
			byte[] data = new byte[(int) lobFile.length()];
			int n = 0;
			while (n < data.length) {
				int r = in.read(data, n, data.length - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
			in.close();
			return new String(data, 0, n, "UTF-8");
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	private void writeAll(String text) throws HgException {
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(getDirectory()), "UTF-8");
			w.write(text);
			w.close();
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	public void writeAt(String text, long offset) throws HgException {
		String old = readAll();
		// An offset at or past the end appends without padding: old "abc", offset 10, text "de"
		// gives "abcde".
		if (offset < 0 || offset >= old.length()) {
			writeAll(old + text);
		} else {
			// Overwrites in place and grows when the text runs past the end: old "abcde", offset
			// 3, text "XYZ" gives end 5 and "abcXYZ".
			int end = (int) Math.min(old.length(), offset + text.length());
			writeAll(old.substring(0, (int) offset) + text + old.substring(end));
		}
	}

	public String readRange(long start, long len) throws HgException {
		String all = readAll();
		int from = (int) Math.min(start, all.length());
		int to = len < 0 ? all.length() : (int) Math.min(all.length(), start + len);
		return all.substring(from, to);
	}

	public void truncate(long len) throws HgException {
		String all = readAll();
		if (len >= 0 && len < all.length()) {
			writeAll(all.substring(0, (int) len));
		}
	}

	public int length() throws HgException {
		return readAll().length();
	}
}
