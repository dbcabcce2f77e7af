/*
 * Collects written bytes in a fixed buffer and stores them into the HgClob as UTF-8-decoded text
 * at a running character offset. Writing flushes when the buffer is full; flush and close store
 * what is pending, holding back only an incomplete trailing UTF-8 sequence.
 */
package com.hg.jdbc;

import com.hg.util.HgException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

public class ClobOutputStream extends OutputStream {
	
	private HgClob clob;
	private static int CHUNK_SIZE = 4096;
	private int count = 0;
	/**
	 * Counts characters, not bytes, since it advances by each stored string's length.
	 */
	private long offset = 0;
	private byte[] buffer = new byte[CHUNK_SIZE];
	
	public ClobOutputStream(HgClob clob, long offset){
		this.clob = clob;
		this.offset = offset;
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int b) throws IOException {
		if(count >= CHUNK_SIZE){
			this.flushChunk();
		}
		buffer[count++] = (byte)b;
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#flush()
	 */
	public void flush() throws IOException {
		if(count > 0){
			this.flushChunk();
		}
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#close()
	 */
	public void close() throws IOException {
		this.flush();
	}
	
	private void flushChunk() throws IOException{
		try{
			// A UTF-8 sequence cut at the end of the buffer moves to its front to wait for its remaining bytes.
			int end = count - 1;
			while(end > 0 && end > count - 4 && (buffer[end] & 0xC0) == 0x80) end--;
			int lead = buffer[end] & 0xFF;
			// With count 10 ending in bytes E2 82, end stops at 8; 10 - 8 = 2 is below the 3 an E2
			// lead needs, so those bytes wait.
			if(count - end >= (lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : lead >= 0xC0 ? 2 : 1)) end = count;
			String s = new String(buffer, 0, end, StandardCharsets.UTF_8);
			clob.setString(offset, s);
			offset += s.length();
			count -= end;
			System.arraycopy(buffer, end, buffer, 0, count);
		}catch(SQLException e){
			throw new IOException(HgException.getStackTraceMsg(e));
		}
	}

}
