package wt.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

/**
 * Encodes an object as text that can travel in a URL: its Java serialized form in URL-safe
 * Base64 (without padding).
 */
public class Encoder {

	public static String encode(Serializable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream before the bytes are taken flushes its buffered data into them.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		// No '=' padding is written, so a decoder must accept unpadded input.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray());
	}
}
