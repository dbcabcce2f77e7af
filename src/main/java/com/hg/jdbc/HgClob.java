/*
 * Gives a server-side character large object, named by a locator string, the JDBC Clob interface.
 * Reads, writes, length and truncation each build a call such as clob_read, clob_append,
 * clob_length or clob_truncate on the locator and run it as a one-value query through
 * LobBase.executeScalar. Streams come from ClobInputStream and ClobOutputStream, which take this
 * object and a start position, so stream reads and writes reach the server by the same route.
 */
package com.hg.jdbc;

import com.hg.sql.ArgSplitter;
import com.hg.util.ValueConverter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

public class HgClob extends LobBase implements Clob {
	public HgClob(Connection connection, String locator) {
		super(connection, locator);
	}

	public InputStream getAsciiStream() throws SQLException {
		return new ClobInputStream(this);
	}

	public Reader getCharacterStream() throws SQLException {
		// The reader and writer wrap byte streams that carry the text as UTF-8.
		return new InputStreamReader(new ClobInputStream(this), StandardCharsets.UTF_8);
	}

	public OutputStream setAsciiStream(long pos) throws SQLException {
		return new ClobOutputStream(this, pos);
	}

	public Writer setCharacterStream(long pos) throws SQLException {
		return new OutputStreamWriter(new ClobOutputStream(this, pos), StandardCharsets.UTF_8);
	}

	public long position(String pattern, long start) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public long position(Clob pattern, long start) throws SQLException {
		throw new SQLException("方法未实现");
	}

	/**
	 * Sends clob_read with the locator, pos and length, and casts the single value of the reply to
	 * String.
	 */
	public String getSubString(long pos, int length) throws SQLException {
		// pos is zero-based, as the server's offsets are; the server reply is returned as the string.
		return (String) executeScalar(new StringBuffer("clob_read('").append(this.locator).append("', ").append(pos).append(", ").append(length).append(")").toString());
	}

	public int setString(long pos, String str) throws SQLException {
		// Writes the whole string, from offset 0 over its full length.
		return setString(pos, str, 0, str.length());
	}

	/**
	 * The length is cut to what remains after offset, so offset 2 with length 10 on a
	 * five-character string sends characters 2 to 4 and returns 3. The chosen text goes through
	 * ArgSplitter.quote as one argument, and pos follows it in the call.
	 */
	public int setString(long pos, String str, int offset, int length) throws SQLException {
		StringBuffer sb = new StringBuffer("clob_append('");
		if ((offset + length) > str.length()) {
			length = str.length() - offset;
		}
		sb.append(this.locator).append("',").append(ArgSplitter.quote(str.substring(offset, offset + length)));
		sb.append(",").append(pos).append(")");
		executeScalar(sb.toString());
		return length;
	}

	public void truncate(long len) throws SQLException {
		// Unlike pos in the read and append calls, len is sent inside quotes, as a string literal.
		executeScalar(new StringBuffer("clob_truncate('").append(this.locator).append("', '").append(len).append("')").toString());
	}

	public long length() throws SQLException {
		// The scalar reply can come back in any form ValueConverter.toLong accepts, and it is
		// turned into a long.
		return ValueConverter.toLong(executeScalar(new StringBuffer("clob_length('").append(this.locator).append("')").toString()));
	}

	public void free() throws SQLException {

	}

	@Override
	public Reader getCharacterStream(long pos, long length) throws SQLException {
		return null;
	}
}
