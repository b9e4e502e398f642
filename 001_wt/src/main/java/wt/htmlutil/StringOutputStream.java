package wt.htmlutil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * An output stream that keeps what is written to it as text, decoded as UTF-8. Templates are
 * written to it when their output is wanted as a string (for example a mail subject).
 */
public class StringOutputStream extends ByteArrayOutputStream {

	public StringBuffer getStringBuffer() {
		try {
			// UTF-8 matches HTMLTemplate.DEFAULT_ENCODING and is always supported, so the
			// exception is not expected.
			return new StringBuffer(toString("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
