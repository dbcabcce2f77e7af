/*
 * Collects single bytes in a 4096-byte buffer and writes them into an HgBlob at an advancing
 * offset whenever the buffer is full, on flush, or on close.
 */
package com.hg.jdbc;

import com.hg.util.HgException;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

public class BlobOutputStream extends OutputStream {
	private HgBlob blob; 
	private int count = 0;
	private long position = 0;
	private static int bufferSize = 4096;
	private byte buffer[] = new byte[bufferSize];
	
	public BlobOutputStream(HgBlob blob, long position) {
		this.blob = blob; 		
		this.position = position;
	}
	   
    public void write(int b) throws IOException {
    	// A full buffer is only sent when the next byte arrives.
    	if(count >= bufferSize) writeBlock();
    	buffer[count ++] = (byte)b;
    }

    public void flush() throws IOException {    	
    	if(count > 0) writeBlock();
    }
	
    
    public void close() throws IOException {
    	flush();
    } 
	
	private void writeBlock() throws IOException {
		try {
			blob.setBytes(position, buffer, 0, count);		
			// Moves the offset past the written bytes: starting at 1 with 4096 bytes, the next
			// block starts at 4097.
			position += count;
			count = 0;
		} catch (SQLException e) {			
			throw new IOException(HgException.getStackTraceMsg(e));
		}		
	}

}
