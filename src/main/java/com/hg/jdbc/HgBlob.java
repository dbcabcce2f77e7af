package com.hg.jdbc;

import com.hg.util.ValueConverter;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Blob addressed by a locator string; every operation runs a scalar SQL function through the
 * owning connection.
 */
public class HgBlob extends LobBase implements Blob {
	public HgBlob(Connection connection, String locator) {
		super(connection, locator);
	}
	/**
	 * pos is zero-based here and sent one-based, so pos 0 reads from the first byte. The server
	 * returns signed bytes as a comma-separated list such as "-1,0,65".
	 */
	public byte[] getBytes(long pos, int length) throws SQLException {
		String data = (String) executeScalar(
				new StringBuffer("blob_read('").append(this.locator).append("', ").append(pos + 1)
						.append(", ").append(length).append(")").toString());
		// An empty reply means no bytes at that position and yields an empty array, which
		// BlobInputStream treats as end of stream.
		if (data.length() > 0) {
			String[] words = data.split(",");
			byte[] buffer = new byte[words.length];
			for (int i = 0; i < words.length; i++) {
				buffer[i] = Byte.parseByte(words[i]);
			}
			return buffer;
		} else
			return new byte[0];
	}

	public InputStream getBinaryStream() throws SQLException {
		return new BlobInputStream(this);
	}

	public OutputStream setBinaryStream(long pos) throws SQLException {
		return new BlobOutputStream(this);
	}

	public long position(byte[] pattern, long start) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public long position(Blob pattern, long start) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public int setBytes(long pos, byte[] bytes) throws SQLException {
		return setBytes(pos, bytes, 0, bytes.length);
	}

	/**
	 * Bytes are sent as a comma-separated signed decimal list inside one quoted argument; length
	 * is cut to what remains after offset, and the trimmed length is returned.
	 */
	public int setBytes(long pos, byte[] bytes, int offset, int length) throws SQLException {
		StringBuffer sb = new StringBuffer("blob_append('");
		sb.append(this.locator).append("','");
		if ((offset + length) > bytes.length) {
			length = bytes.length - offset;
		}
		for (int i = offset; i < (offset + length); i++) {
			if (i > offset)
				sb.append(",");
			sb.append(bytes[i]);
		}
		sb.append("',").append(pos + 1).append(")");
		executeScalar(sb.toString());
		return length;
	}

	public void truncate(long len) throws SQLException {
		executeScalar(new StringBuffer("blob_truncate('").append(this.locator).append("', '").append(len).append("')").toString());
	}

	public long length() throws SQLException {
		return ValueConverter.toLong(executeScalar(new StringBuffer("blob_length('").append(this.locator).append("')").toString()));
	}

	public void clearData() throws SQLException {
		executeScalar(new StringBuffer("lob_clear('").append(this.locator).append("')").toString());
	}

	@Override
	public void free() throws SQLException {

	}

	@Override
	public InputStream getBinaryStream(long pos, long length) throws SQLException {
		return null;
	}

}
