package wt.log4j.jmx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

/**
 * The way the database appender of the performance tables stores long texts: in binary columns,
 * gzip-compressed.
 */
public final class AsyncJDBCAppender
{
	private AsyncJDBCAppender()
	{
	}

	/** Whether a column of the JDBC type holds bytes (and so compressed text). */
	public static boolean isBlobType(int sqlType)
	{
		// Character columns such as CLOB are not in this list, so they are read as plain text.
		return sqlType == Types.BLOB || sqlType == Types.LONGVARBINARY || sqlType == Types.VARBINARY || sqlType == Types.BINARY;
	}

	/** The text of a binary column: its bytes uncompressed, when gzip-compressed, as UTF-8. */
	public static String getStringFromBlob(ResultSet rs, int column) throws SQLException
	{
		byte[] bytes = rs.getBytes(column);
		if (bytes == null)
			return null;
		try
		{
			// 0x1f 0x8b is the gzip header. Bytes without it are read as plain UTF-8, so text
			// stored uncompressed by getCompressedBytes still reads back. Valid UTF-8 never has
			// the continuation byte 0x8b right after 0x1f, so such text is never mistaken for
			// gzip.
			boolean gzip = bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b;
			InputStream in = gzip ? new GZIPInputStream(new ByteArrayInputStream(bytes)) : new ByteArrayInputStream(bytes);
			// This is only a starting size; the stream grows as needed.
			ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length * 2);
			byte[] buffer = new byte[4096];
			// read returns -1 at the end, which stops the loop.
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new SQLException("Column " + column + " cannot be uncompressed", e);
		}
	}

	/**
	 * The text, UTF-8 encoded and gzip-compressed with a buffer of the given size, to store in a
	 * binary column. A failure is logged for the source named and gives the text uncompressed.
	 */
	public static byte[] getCompressedBytes(String text, int bufferSize, Logger logger, String source)
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// Starting size: a quarter of the input, at least 64 bytes; for example 1000 bytes start
		// at 250.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, bytes.length / 4));
		// The gzip stream is closed before toByteArray, because closing writes the gzip trailer;
		// reading earlier would give incomplete data. The text must not be null.
		try (GZIPOutputStream gzip = new GZIPOutputStream(out, bufferSize))
		{
			gzip.write(bytes);
		}
		catch (IOException e)
		{
			logger.error(source + ": text cannot be compressed; it is stored as is", e);
			// The fallback is plain UTF-8, which getStringFromBlob tells apart by the missing gzip
			// header.
			return bytes;
		}
		return out.toByteArray();
	}
}
