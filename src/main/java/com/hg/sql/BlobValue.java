package com.hg.sql;

import com.hg.util.HgException;

import java.io.RandomAccessFile;

/**
 * A binary large object. Values are passed as hex text, two digits per byte; offsets and lengths
 * count bytes. An offset of -1 appends.
 */
public class BlobValue extends LobStore {

	public BlobValue(String lobName) {
		super(lobName);
	}

	public void writeAt(String text, long offset) throws HgException {
		// Two hex digits per byte. An odd last digit is ignored, so "ABC" writes one byte, AB.
		byte[] data = new byte[text.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
		}
		try {
			RandomAccessFile f = new RandomAccessFile(getDirectory(), "rw");
			try {
				// A negative offset seeks to the end, which appends.
				f.seek(offset < 0 ? f.length() : offset);
				f.write(data);
			} finally {
				f.close();
			}
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	/**
	 * Reads len bytes from start (all the rest when len is negative) as hex text.
	 */
	public String readRange(long start, long len) throws HgException {
		if (!lobFile.exists()) {
			return "";
		}
		try {
			RandomAccessFile f = new RandomAccessFile(getDirectory(), "r");
			try {
				// The end is clipped to the file length, so a range past the end gives shorter
				// text.
				long end = len < 0 ? f.length() : Math.min(f.length(), start + len);
				StringBuffer sb = new StringBuffer();
				f.seek(start);
				for (long i = start; i < end; i++) {
					String h = Integer.toHexString(f.read());
					// Each byte is padded to two digits, so 10 is read back as 0A.
					sb.append(h.length() < 2 ? "0" + h : h);
				}
				return sb.toString().toUpperCase();
			} finally {
				f.close();
			}
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	public void truncate(long len) throws HgException {
		try {
			RandomAccessFile f = new RandomAccessFile(getDirectory(), "rw");
			try {
				f.setLength(Math.max(0, len));
			} finally {
				f.close();
			}
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	public int length() throws HgException {
		return (int) lobFile.length();
	}
}
