package com.hg.jdbc;

import com.hg.util.HgException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

public class ClobInputStream extends InputStream {
	private HgClob clob;
	// 表明流的指针位置
	private int pos = -1;
	private long offset = 0;
	private byte[] chunk;
	
	public ClobInputStream(HgClob clob){
		this.clob = clob;
	}
	

	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
		if((pos < 0) || (pos >= chunk.length)){
			//pos小于0或已读完当前块时，读取下一块
			try{
				String s = clob.getSubString(offset, 4096);
				if(s.length() == 0)
					return -1;
				// a surrogate pair cut at the chunk's end is read whole with the next chunk
				if(s.length() > 1 && Character.isHighSurrogate(s.charAt(s.length() - 1)))
					s = s.substring(0, s.length() - 1);
				offset += s.length();
				chunk = s.getBytes(StandardCharsets.UTF_8);
			}catch(SQLException e){
				throw new IOException(HgException.getStackTraceMsg(e));
			}
			
			//从0位置读
			pos = 0;
		}
		return chunk[pos++] & 0xFF;
	}

}
