/*
 * Offers string rewrites of an XML declaration and DOCTYPE, and reads a serialized Java object
 * from a String, Blob or InputStream through a PDSEncoder. The two DOCTYPE methods are inverses:
 * commenting turns <!DOCTYPE x> into <!--DOCTYPE x--> and uncommenting restores it.
 */
package wt.pds;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.Blob;

import wt.method.RemoteMethodServer;
import wt.pom.DatastoreException;
import wt.util.WTException;

/**
 * A utility class to help perform conversions.
 **/

public class ConversionHelper
{
    /**
     * Removes the encoding pseudo-attribute and its quoted value from the XML declaration, using
     * whichever quote character appears first after the word. Example: <?xml version="1.0"
     * encoding="UTF-8"?> becomes <?xml version="1.0" ?>. Text without <?xml, or with encoding
     * outside the declaration's first '>', is returned unchanged.
     */
    public static String convertXmlRemoveEncoding(String source)
    {
        String result = source;

        int xmlStart = source.indexOf("<?xml");

        if (xmlStart >= 0) {
            int xmlEnd = source.indexOf('>', xmlStart);
            
            int encodingStart = source.indexOf("encoding", xmlStart);
            if (encodingStart > xmlStart && encodingStart < xmlEnd) {
                int doubleQuoteStart = source.indexOf('\"', encodingStart);
                int singleQuoteStart = source.indexOf('\'', encodingStart);
                int quoteEnd = (singleQuoteStart >= 0 && (doubleQuoteStart < 0 || doubleQuoteStart > singleQuoteStart))
                                ? source.indexOf('\'', singleQuoteStart+1)
                                : source.indexOf('\"', doubleQuoteStart+1);

                StringBuilder convertedSource = new StringBuilder();
                convertedSource.append(source.substring(0, encodingStart));
                convertedSource.append(source.substring(quoteEnd+1));

                result = convertedSource.toString();
            }
        }

        return result;
    }

    /**
     * Turns the first <!DOCTYPE ...> into an XML comment by keeping the text after "<!" up to the
     * next '>'. Only the first occurrence changes, and input without a DOCTYPE is returned as is.
     */
    public static String convertXmlCommentDoctype(String source)
    {
        String result = source;

        int doctypeStart = source.indexOf("<!DOCTYPE");

        if (doctypeStart >= 0) {
            int doctypeEnd = source.indexOf('>', doctypeStart);
            
            StringBuilder convertedSource = new StringBuilder();
            convertedSource.append(source.substring(0, doctypeStart));
            convertedSource.append("<!--");
            convertedSource.append(source.substring(doctypeStart+2, doctypeEnd));
            convertedSource.append("-->");
            convertedSource.append(source.substring(doctypeEnd+1));

            result = convertedSource.toString();
        }

        return result;
    }

    /**
     * Reverses convertXmlCommentDoctype: finds the first <!--DOCTYPE, keeps the text after "<!--"
     * up to "-->", and wraps it back in "<!" and ">".
     */
    public static String convertXmlUncommentDoctype(String source)
    {
        String result = source;

        int doctypeStart = source.indexOf("<!--DOCTYPE");

        if (doctypeStart >= 0) {
            int doctypeEnd = source.indexOf("-->", doctypeStart);
            
            StringBuilder convertedSource = new StringBuilder();
            convertedSource.append(source.substring(0, doctypeStart));
            convertedSource.append("<!");
            convertedSource.append(source.substring(doctypeStart+4, doctypeEnd));
            convertedSource.append(">");
            convertedSource.append(source.substring(doctypeEnd+3));

            result = convertedSource.toString();
        }

        return result;
    }

	/**
	 * Returns null without reading when not running in the method server, or when the value is not
	 * a String, Blob or InputStream.
	 */
	public static Object deserialize(Object value) throws WTException
	{
		Object result = null;

        if (RemoteMethodServer.ServerFlag) {
			ObjectInputStream in = null;
			PDSEncoder encoder = null;

			try {
				encoder = PDSEncoder.getEncoder();
				if (value instanceof String) {
					in = encoder.setInput((String)value);
                } else {
                    InputStream inStream = null;
                    if (value instanceof Blob) {
                        inStream = ((Blob)value).getBinaryStream();
                    } else if (value instanceof InputStream) {
                        inStream = (InputStream)value;
                    }

                    if (inStream != null)
                        in = encoder.setInput(inStream);
                }

				if (in != null) {
					result = in.readObject();
				}
            } catch (Exception ioe) {
				throw new DatastoreException(ioe);
			} finally {
				// The stream is closed and the encoder handed back with freeEncoder in every case.
				// A failing close is ignored so it cannot replace the result or the original
				// exception.
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioe) {
					}
				}

				PDSEncoder.freeEncoder(encoder);
			}
		}
		return result;
	}
}
