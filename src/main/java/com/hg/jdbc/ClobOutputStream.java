package com.hg.jdbc;

import com.hg.util.HgException;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

public class ClobOutputStream extends OutputStream {
	
	private HgClob clob;
	private static int CHUNK_SIZE = 4096;
	private int count = 0;
	private long offset = 0;
	private char[] buffer = new char[CHUNK_SIZE];
	
	public ClobOutputStream(HgClob clob){
		this.clob = clob;
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int b) throws IOException {
		// The buffer is sent only when it is full and another byte arrives, so each setString call
		// carries at most 4096 chars.
		if(count >= CHUNK_SIZE){
			this.flushChunk();
		}
		// Only the low 8 bits are kept, one char per byte; for example 0x1C1 is stored as 0xC1.
		buffer[count++] = (char)(b & 0xFF);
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
			clob.setString(offset, String.valueOf(buffer, 0, count));
			// offset advances by the chars written, so the next chunk goes right after this one.
			offset += count;
			count = 0;
		}catch(SQLException e){
			throw new IOException(HgException.getStackTraceMsg(e));
		}
	}

}
