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
	 * pos is zero-based, as the server's offsets are, so pos 0 reads from the first byte. The
	 * server returns the bytes as hex text, two digits a byte, such as "FF0041".
	 */
	public byte[] getBytes(long pos, int length) throws SQLException {
		String data = (String) executeScalar(
				new StringBuffer("blob_read('").append(this.locator).append("', ").append(pos)
						.append(", ").append(length).append(")").toString());
		// An empty reply means no bytes at that position and yields an empty array, which
		// BlobInputStream treats as end of stream.
		if (data.length() > 0) {
			byte[] buffer = new byte[data.length() / 2];
			for (int i = 0; i < buffer.length; i++) {
				buffer[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
			}
			return buffer;
		} else
			return new byte[0];
	}

	public InputStream getBinaryStream() throws SQLException {
		return new BlobInputStream(this);
	}

	public OutputStream setBinaryStream(long pos) throws SQLException {
		return new BlobOutputStream(this, pos);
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
	 * Bytes are sent as hex text, two digits a byte, inside one quoted argument; length is cut to
	 * what remains after offset, and the trimmed length is returned.
	 */
	public int setBytes(long pos, byte[] bytes, int offset, int length) throws SQLException {
		StringBuffer sb = new StringBuffer("blob_append('");
		sb.append(this.locator).append("','");
		if ((offset + length) > bytes.length) {
			length = bytes.length - offset;
		}
		for (int i = offset; i < (offset + length); i++) {
			sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16));
			sb.append(Character.forDigit(bytes[i] & 0xF, 16));
		}
		sb.append("',").append(pos).append(")");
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
