/*
 * Shared string constants for CGI request data: property keys under the "cgi." prefix, mostly the
 * lowercase CGI variable name with HTTP headers carrying an http_ prefix, and the lowercase names
 * of known request methods. Every field is implicitly public static final, as in any interface, so
 * implementing classes can use the names unqualified. Method names are lowercase, so a request
 * method string must be lowercased before it is compared with them.
 */
package wt.sysadm;

/**
 * The interface declares no methods and only groups constants; the abstract modifier changes
 * nothing, since every interface is abstract.
 */
public abstract interface CGIConstants {

	/**
	 * Version string
	 */
	static final String versionID =
			"$Header: /Windchill/current/wt/sysadm/CGIConstants.java 3     5/29/98 2:13p jdoe $";
	/**
	 * Keys used for CGI environment variables.
	 */
	static final String
			CGI_PROPERTY_PREFIX = "cgi.",
			CGI_ACCEPT = "cgi.http_accept",
			CGI_ACCEPT_CHARSET = "cgi.http_accept_charset",
			CGI_ACCEPT_LANGUAGE = "cgi.http_accept_language",
			CGI_AUTH_TYPE = "cgi.auth_type",
			CGI_AUTHORIZATION = "cgi.http_authorization",
			CGI_CONNECTION = "cgi.http_connection",
			CGI_CONTENT_LENGTH = "cgi.content_length",
			CGI_CONTENT_TYPE = "cgi.content_type",
			CGI_GATEWAY_INTERFACE = "cgi.gateway_interface",
			CGI_HOST = "cgi.http_host",
			CGI_PATH_INFO = "cgi.path_info",
			CGI_PATH_TRANSLATED = "cgi.path_translated",
			CGI_PRAGMA = "cgi.http_pragma",
			CGI_PROTOCOL = "cgi.protocol",
			CGI_MULTIPART_BOUNDARY = "cgi.multipart_boundary",
			CGI_QUERY_STRING = "cgi.query_string",
			CGI_REFERER = "cgi.http_referer",
			CGI_REMOTE_ADDR = "cgi.remote_addr",
			CGI_REMOTE_HOST = "cgi.remote_host",
			CGI_REMOTE_IDENT = "cgi.remote_ident",
			CGI_REMOTE_USER = "cgi.remote_user",
			CGI_REQUEST_METHOD = "cgi.request_method",
			CGI_SCRIPT_NAME = "cgi.script_name",
			CGI_SERVER_NAME = "cgi.server_name",
			CGI_SERVER_PORT = "cgi.server_port",
			CGI_SERVER_PROTOCOL = "cgi.server_protocol",
			CGI_SERVER_SOFTWARE = "cgi.server_software",
			CGI_UA_COLOR = "cgi.http_ua_color",
			CGI_UA_CPU = "cgi.http_ua_cpu",
			CGI_UA_OS = "cgi.http_ua_os",
			CGI_UA_PIXELS = "cgi.http_ua_pixels",
			CGI_URI = "cgi.request_uri",
			CGI_URL = "cgi.request_url",
			CGI_SCHEME = "cgi.scheme",
			CGI_USER_AGENT = "cgi.http_user_agent";

	/**
	 * Known methods
	 */
	static final String
			CGI_DELETE_METHOD = "delete",
			CGI_GET_METHOD = "get",
			CGI_HEAD_METHOD = "head",
			CGI_POST_METHOD = "post",
			CGI_PUT_METHOD = "put",
			CGI_TRACE_METHOD = "trace";
}
