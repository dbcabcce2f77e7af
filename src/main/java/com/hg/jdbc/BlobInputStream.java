/*
 * Reads a blob as a byte stream by fetching 4096-byte chunks at a running offset and handing them
 * out one byte at a time; a chunk of length zero ends the stream with -1.
 */
package com.hg.jdbc;

import com.hg.util.HgException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class BlobInputStream extends InputStream {
	private HgBlob blob;
	private int bufferIndex = -1;
	private long blobOffset = 0;
	private byte[] buffer;

	public BlobInputStream(HgBlob blob) {
		this.blob = blob;
	}

	public int read() throws IOException {
		// bufferIndex starts at -1, so the first read fetches before buffer is touched; a spent
		// chunk triggers the next fetch.
		if (bufferIndex < 0 || bufferIndex >= buffer.length) {
			try {
				buffer = blob.getBytes(blobOffset, 4096);
				if (buffer.length == 0)
					return -1;
				blobOffset += buffer.length;
				bufferIndex = 0;
			} catch (SQLException e) {
				throw new IOException(HgException.getStackTraceMsg(e));
			}
		}
		return buffer[bufferIndex++] & 0xFF;
	}
}
