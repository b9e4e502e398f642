package wt.phonehome.reports.elements;

import java.net.URI;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.phonehome.reports.PhoneHomeKeyConstants;
import wt.pom.WTConnection;

/**
 * The database of the installation: its product, vendor and version and its host, read from the
 * metadata of the method context's database connection. Host memory is not known from there.
 */
public class DatabaseManagementSystem extends ExternalSystem {
	private static final Logger logger = LogR.getLogger(DatabaseManagementSystem.class.getName());

	@Override
	public Map<String, String> getExternalSystemData() {
		// Any failure is logged and turned into a null result, as for the other external systems.
		try {
			Connection connection = ((WTConnection) MethodContext.getContext().getConnection()).getConnection();
			DatabaseMetaData meta = connection.getMetaData();
			Map<String, String> result = new HashMap<String, String>();
			result.put(PhoneHomeKeyConstants.DESCRIPTION_ATTR, PhoneHomeKeyConstants.DATABASE_SYSTEM_ATTR);
			result.put(PhoneHomeKeyConstants.THIRD_NAME_ATTR, meta.getDatabaseProductName());
			// JDBC metadata has no vendor getter, so the product name fills the vendor as well.
			result.put(PhoneHomeKeyConstants.THIRD_VENDOR_ATTR, meta.getDatabaseProductName());
			result.put(PhoneHomeKeyConstants.THIRD_VERSION_ATTR, meta.getDatabaseProductVersion());

			String host = getHost(meta.getURL());
			result.put(PhoneHomeKeyConstants.HOST_NAME_FULL_ATTR, host);
			// "db1.example.com" gives "db1". A name starting with a digit is taken as an IP
			// address and kept whole, as is one with no dot or a leading dot.
			result.put(PhoneHomeKeyConstants.HOST_NAME_ATTR, (host.indexOf('.') > 0 && !Character.isDigit(host.charAt(0)))
					? host.substring(0, host.indexOf('.')) : host);
			result.put(PhoneHomeKeyConstants.HOST_THIRD_NAME_ATTR, PhoneHomeKeyConstants.UNKNONWN_ATTR);
			result.put(PhoneHomeKeyConstants.HOST_THIRD_VENDOR_ATTR, PhoneHomeKeyConstants.UNKNONWN_ATTR);
			result.put(PhoneHomeKeyConstants.HOST_THIRD_VERSION_ATTR, PhoneHomeKeyConstants.UNKNONWN_ATTR);
			result.put(PhoneHomeKeyConstants.HOST_THIRD_BIT_ATTR, PhoneHomeKeyConstants.UNKNONWN_ATTR);
			result.put(PhoneHomeKeyConstants.PHYS_MEM_TYPE_ATTR, "Physical");
			result.put(PhoneHomeKeyConstants.SWAP_MEM_TYPE_ATTR, "Swap");
			return result;
		} catch (Exception e) {
			logger.info("Could not obtain database data.", e);
			return null;
		}
	}

	/**
	 * The host of a JDBC URL ("jdbc:vendor://host:port/db", "jdbc:vendor://host:port;props" or
	 * "jdbc:vendor:thin:@host:port:sid"), or "localhost" when it names none.
	 */
	private static String getHost(String url) {
		try {
			String rest = url.substring(url.indexOf(':') + 1);
			String host = URI.create(rest.split(";", 2)[0]).getHost();
			if (host != null)
				return host;
			// Example: "oracle:thin:@dbhost:1521:ORCL" gives "dbhost", and "@//dbhost:1521/svc"
			// gives the same. A descriptor in parentheses has a '(' and falls back to localhost.
			int at = rest.lastIndexOf('@');
			if (at >= 0) {
				rest = rest.substring(at + 1);
				if (rest.startsWith("//"))
					rest = rest.substring(2);
				host = rest.split("[:/;?]", 2)[0];
				if (host.length() > 0 && host.indexOf('(') < 0)
					return host;
			}
		} catch (RuntimeException e) {
			// Any parse error, including a null URL, ends in "localhost".
			logger.debug("Cannot read the host of " + url, e);
		}
		return "localhost";
	}
}
