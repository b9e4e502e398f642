/*
 * Moves data between sites over HTTP for a pipe. On the sending side, pushInGeneral and
 * pullInGeneral build a signed URL with preparePipeConnection, open the connection (directly or
 * through ReconnectedHttpURLCon) and return the response stream. On the receiving side, every
 * perform* method first authenticates through preparePipeExecution, which checks the URL signature
 * and then sets the session principal from the "site" parameter. The two performPushInGeneral
 * overloads must run in order: the first stores the received result in the request's bizData, and
 * the second copies it to the response. Static state (logger, VERBOSE, RECONN_SUPPORTED, SSL
 * socket factory) is loaded once from server properties.
 */
package wt.wrmf.transport.httptransport;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import sun.net.www.protocol.file.FileURLConnection;
import sun.net.www.protocol.ftp.FtpURLConnection;

import wt.auth.AuthenticationServer;
import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.WTURLEncoder;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.intersvrcom.SitePrincipal;
import wt.intersvrcom.StandardInterSvrComService;
import wt.intersvrcom.URLAuthenticator;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.pds.PDSObjectInput;
import wt.session.SessionContext;
import wt.session.SessionServerHelper;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.wrmf.delivery.MethodInvocationDesc;
import wt.wrmf.delivery.ReceiverHelper;
import wt.wrmf.delivery.SiteAddress;
import wt.wrmf.delivery.WTGZIPInputStream;
import wt.wrmf.transport.GTSHelper;
import wt.wrmf.transport.Pipe;
import wt.wrmf.transport.WTTransportException;

/**
 * Declares no instance fields, so its externalized form is only a version number, and all transfer
 * logic lives in static helpers.
 */
public abstract class HTTPPipeAdapter implements Pipe, Externalizable {

	private static final String RESOURCE = "wt.wrmf.transport.httptransport.httptransportResource";

	private static final String CLASSNAME = HTTPPipeAdapter.class.getName();
	static final long serialVersionUID = 1;
	/**
	 * writeExternal writes this value first, and readVersion compares incoming data against it and
	 * OLD_FORMAT_VERSION_UID; readOldVersion rejects any other value with InvalidClassException.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
	protected static final long OLD_FORMAT_VERSION_UID =
			-5968538073169574732L;

	private static final String versionID = "$Header:$";
	/**
	 * When true, the static initializer raises the "wt.wrmf" logger to Level.ALL.
	 */
	protected static boolean VERBOSE;
	protected static Logger logger = null;
	/**
	 * Read from the property "wt.wrmf.transport.httptransport.supportInterruption", defaulting to
	 * true when the property is absent.
	 */
	public static boolean RECONN_SUPPORTED;
	/**
	 * The JVM's default SSL factory, injected into connections by setSSLSocketFactoryOnDemand.
	 */
	static SSLSocketFactory socketFact;


	static {
		// Any failure here is printed to stderr and rethrown as ExceptionInInitializerError, so
		// the class cannot be used without its properties and logger.
		try {
			WTProperties wtproperties = WTProperties.getServerProperties();
			
			VERBOSE = wtproperties.getProperty("wt.wrmf.verbose", false);
			logger = LogR.getLogger("wt.wrmf");

			if (VERBOSE) {
				logger.setLevel(Level.ALL);
			}

			RECONN_SUPPORTED =
					wtproperties.getProperty("wt.wrmf.transport.httptransport." +
					"supportInterruption", true);

			socketFact = (javax.net.ssl.SSLSocketFactory)javax.net.ssl.SSLSocketFactory.getDefault();
		} catch (Throwable e) {
			e.printStackTrace(System.err);
			throw new ExceptionInInitializerError(e);
		}
	}


	public HTTPPipeAdapter() {
	}


	/**
	 * Only the version long is written; both accepted formats carry no further data.
	 */
	public void writeExternal(ObjectOutput objectoutput) throws IOException {

		objectoutput.writeLong(EXTERNALIZATION_VERSION_UID);
	}


	public void readExternal(ObjectInput objectinput) throws IOException,
			ClassNotFoundException {

		// The version decides the reader; both flags are passed as false from this entry point.
		long version = objectinput.readLong();

		readVersion(this, objectinput, version, false, false);
	}


	protected boolean readVersion(HTTPPipeAdapter httppipeadapter,
			ObjectInput objectinput, long version, boolean superDeserialized, boolean EF)
			throws IOException, ClassNotFoundException {

		boolean result = true;

		// The current version goes to a reader that consumes nothing. Any other version goes to
		// readOldVersion, and if that succeeds for data from a PDSObjectInput, the blob is marked
		// for rewriting so it is stored in the current format next time.
		if (version == EXTERNALIZATION_VERSION_UID) {
			result = readVersion957977401221134810L(objectinput, version,
					EF);
		} else {
			result = readOldVersion(objectinput, version, superDeserialized, EF);
			if (objectinput instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}

		return result;
	}


	private boolean readOldVersion(ObjectInput objectinput, long version, boolean superDeserialized,
			boolean EF) throws IOException, ClassNotFoundException {

		boolean result = true;

		// The old format also has no fields to read, so accepting it is enough.
		if (version == OLD_FORMAT_VERSION_UID) {
			
		} else {
			throw new InvalidClassException(
					CLASSNAME,
					"Local class not compatible: " + "stream classdesc " +
					"externalizationVersionUID=" + version + " " + "local class externalizationVersionUID=" +
					EXTERNALIZATION_VERSION_UID);
		}
		return result;
	}


	/**
	 * Maps the request's "site" parameter to a principal for the current session. It returns true
	 * at once in ultra-light mode. It returns false when the parameter is missing, the site is
	 * unknown, a replication peer has no principal, or a WTException is raised.
	 */
	protected static boolean setRemotePrincipal(HTTPRequest httprequest) {
		if (StandardInterSvrComService.ULTRA_LIGHT) {
			return true;
		}

		String siteName = (String)httprequest.splitQueryStringMultivalue().get("site");
		String authenticationName = null;

		if (siteName == null) {
			WTTransportException wttransportexception = new WTTransportException(RESOURCE, 
					"4", new Object[] { httprequest.getProperty("cgi.remote_host")
					});

			logger.error("", wttransportexception);
			return false;
		}

		// Access enforcement is off during the site and principal lookups; the finally block
		// restores the prior setting on every return path inside the try.
		boolean wasAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

		try {

			Site site = InterSvrComHelper.service.getSite(siteName);
			if (site == null) {
				WTTransportException wttransportexception1 = new WTTransportException(
						RESOURCE, "1", new Object[] { "0", siteName });
				logger.error("", wttransportexception1);
			} else {

				// A site that is neither a production replication peer nor the master URL is
				// accepted without setting any principal.
				if (!site.isProdReplPeer() &&
						!site.getUrl().equals(
						StandardInterSvrComService.MASTER_URL)) {
					return true;
				}

				Enumeration enumeration =
						PersistenceHelper.manager.navigate(
						site,
						"principal",
						SitePrincipal.class);


				// Only the first principal found through the navigation is used.
				if (enumeration.hasMoreElements()) {
					WTPrincipal wtprincipal =
							(WTPrincipal)enumeration.nextElement();
					// A WTUser is inflated so its authentication name can be read.
					if (wtprincipal instanceof WTUser) {
						WTUser wtuser = (WTUser)wtprincipal;
						WTUser wtuser1 =
								(WTUser)OrganizationServicesHelper.manager.inflate(wtuser);
						authenticationName = wtuser1.getAuthenticationName();

						if(logger.isDebugEnabled()) {
							logger.debug("      user.getAuthenticationName()/getName()/getFullName(): " + wtuser1.getAuthenticationName() +
												"/" + wtuser1.getName() + "/" + wtuser1.getFullName());
						}
					}
					// A user with an authentication name is set by name on AuthenticationServer;
					// any other principal, or a user whose name came back null, becomes the
					// session's effective principal.
					if (authenticationName != null) {
						AuthenticationServer.setUserName(authenticationName);
						return true;
					} else {
						SessionContext.setEffectivePrincipal(wtprincipal);
						return true;
					}
				} else if (site.isProdReplPeer()) {
					WTTransportException wttransportexception2 = new WTTransportException(
							RESOURCE, "5", new Object[] { siteName });
					logger.error("", wttransportexception2);
				} else {

					logger.debug("WTPrincipal not set for local master site.");
					return true;
				}
			}
		} catch (WTException wtexception) {
			logger.debug("", wtexception);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(wasAccessEnforced);
		}

		return false;
	}


	/**
	 * Both steps must pass: a signature check that fails or throws returns false before
	 * setRemotePrincipal is tried.
	 */
	protected static boolean preparePipeExecution(HTTPRequest httprequest) {
		boolean flag;
		try {
			flag = URLAuthenticator.checkAuthentication(httprequest);
		} catch (Throwable throwable) {
			if (logger.isDebugEnabled()) {
				logger.debug("Problems when authenticating " + httprequest.getFullURL());
			}
			logger.debug(throwable.getLocalizedMessage(), throwable);
			return false;
		}
		if (!flag) {
			return false;
		}

		return setRemotePrincipal(httprequest);
	}


	protected static String preparePipeConnection(String query, String methodPath,
			SiteAddress siteaddress) throws WTTransportException {
		try {
			URL url = new URL(siteaddress.getAddress());

			String protocol = url.getProtocol();
			String host = url.getHost();
			int port = url.getPort();

			String hostUrl;
			if ((protocol != null && protocol.equalsIgnoreCase("http") && port > 0 &&
					port != 80) || (protocol != null && protocol.equalsIgnoreCase("https") &&
					port > 0 && port != 443)) {
				hostUrl = protocol + "://" + host + ":" + port;
			} else {
				hostUrl = protocol + "://" + host;
			}

			String methodUrl = hostUrl + url.getFile() + "/" + methodPath;

			String queryString = "";
			String methodKey = methodPath;
			int slashIndex = methodPath.indexOf("/");
			// When methodPath contains a slash, methodKey is cut from its leading part rather than
			// taken whole.
			if (slashIndex != -1) {
				methodKey = methodPath.substring(0, slashIndex - 1);
			}
			// Text in the query before '?' is dropped. If the query already has "mk=", its own
			// query part is kept as is (or nothing, when it has no '?'). Otherwise "mk=" plus the
			// method key is appended. For example, "?gzip=true&reconn=false" with methodPath "m"
			// becomes "?gzip=true&reconn=false&mk=m".
			if (query != null) {
				boolean throwAwayMethodPath = query.indexOf("mk=") != -1;
				int queryIndex = query.indexOf("?");
				if (queryIndex != -1) {
					if (throwAwayMethodPath) {
						queryString = query.substring(queryIndex);
					} else {
						queryString = query.substring(queryIndex) + "&" + "mk" + "=" + methodKey;
					}

				} else if (throwAwayMethodPath) {
					queryString = "";
				} else {
					queryString = "?" + "mk" + "=" + methodKey;
				}
			} else {
				queryString = "?" + "mk" + "=" + methodKey;
			}
			String signedUrl;
			String urlToSign = methodUrl + queryString;
			String siteParameter = "";

			try {

				// The URL is signed only when the query does not already contain "sign". If
				// signing throws, the URL is sent unsigned with site=MASTER_URL added, using '?'
				// or '&' depending on whether a query part exists; setRemotePrincipal reads that
				// parameter on the receiving side.
				signedUrl = queryString.indexOf("sign") == -1 ? 
						URLAuthenticator.sign(urlToSign, true) : urlToSign;
			} catch (Exception exception) {

				siteParameter = queryString.trim().length() < 1 ? "?site="
						+ StandardInterSvrComService.MASTER_URL : 
						"&site=" + StandardInterSvrComService.MASTER_URL;

				signedUrl = urlToSign + siteParameter;
				if (logger.isDebugEnabled()) {
					logger.debug("Unable to sign for URL: <" + urlToSign + "> to address: <" + 
							siteaddress.getAddress() + ">.", exception);
				}
			}


			if(logger.isDebugEnabled()) {
				logger.debug("-------------------------------------------------------");
				logger.debug("urlToSign " + urlToSign);
				logger.debug("signedUrl " + signedUrl + "\n");
			}

			return signedUrl;
		} catch (MalformedURLException malformedurlexception) {
			if(logger.isDebugEnabled()) {
				logger.debug("MalformedURLException caught: " + siteaddress.getAddress(), malformedurlexception);
			}
			// A malformed site address reaches callers as a WTTransportException, not as
			// MalformedURLException.
			throw new WTTransportException(malformedurlexception);
		}
	}


	/**
	 * A null descriptor returns the URL unchanged, without even the gzip and reconn flags.
	 * Otherwise the flags are appended, then argT<i> for each argument and argV<i> for non-null
	 * ones, URL-encoded from toString(). For example, "h?mk=x" with gzip true, reconn false and
	 * one String argument "a b" gives
	 * "h?mk=x&gzip=true&reconn=false&argT0=java.lang.String&argV0=" followed by the encoded "a b".
	 * argTypes is indexed by the length of args.
	 */
	protected static String modifyUrlIfNecessary(String url,
			MethodInvocationDesc methodinvocationdesc, boolean gzip, boolean reconn) {
		if (methodinvocationdesc == null) {
			return url;
		}

		if (url == null) {
			url = "";
		}

		String separator = url.indexOf("?") >= 0 ? "&" : "?";

		url = url + separator + "gzip" + "=" + gzip + "&" + "reconn" +
				"=" + reconn;

		String argTypes[] = methodinvocationdesc.getArgTypes();
		Serializable args[] = methodinvocationdesc.getArgs();

		int argCount = args == null ? 0 : args.length;
		if (argCount < 1) {
			return url;
		}

		if (url == null) {
			url = "";
		}

		String urlWithArgs = url + "&" + "argT0" + "=" + argTypes[0];
		if (args[0] != null) {
			urlWithArgs = urlWithArgs + "&" + "argV0" + "=" + WTURLEncoder.encode(args[0].toString());
		}

		for (int j = 1; j < argCount; j++) {
			urlWithArgs = urlWithArgs + "&" + "argT" + j + "=" + argTypes[j];
			if (args[j] != null) {
				urlWithArgs = urlWithArgs + "&" + "argV" + j + "=" + WTURLEncoder.encode(args[j].toString());
			}
		}

		return urlWithArgs;
	}


	/**
	 * The current format has nothing after the version, so there is nothing to read.
	 */
	private boolean readVersion957977401221134810L(ObjectInput objectinput,
			long version, boolean EF) throws IOException,
			ClassNotFoundException {
		return true;
	}


	/**
	 * Reads the decoded "pullmethod" parameter. The class name is the text before the first '/',
	 * or if there is none, before the last '.'. For example, "a.b.Puller/run" and "a.b.Puller.run"
	 * both give "a.b.Puller". The result holds zero or one element.
	 */
	private static Enumeration findPullMethod(HTTPRequest httprequest) {
		EnumeratorVector enumeratorvector = new EnumeratorVector();
		String pullMethod = WTURLEncoder.decode((String)httprequest.splitQueryStringMultivalue().get("pullmethod"));

		int classNameEnd = pullMethod.indexOf("/");

		if (classNameEnd == -1) {
			classNameEnd = pullMethod.lastIndexOf(".");
		}

		if (classNameEnd != -1) {
			enumeratorvector.addElement(pullMethod.substring(0, classNameEnd));
		}

		return enumeratorvector;
	}


	/**
	 * A missing "bytesGet" parameter means nothing has been downloaded yet; a non-numeric value
	 * throws NumberFormatException from Long.parseLong.
	 */
	private static long findDownloadedBytes(HTTPRequest httprequest) {
		String downloadedBytes = (String)httprequest.splitQueryStringMultivalue().get("bytesGet");
		if (downloadedBytes == null) {
			return 0L;
		}

		return Long.parseLong(downloadedBytes);
	}

	public void initialize(){
	}

	protected static InputStream pushInGeneral(InputStream is,
			long length, SiteAddress si, String url,
			boolean gzip, boolean reconn,
			boolean omitQuery) throws IOException, WTTransportException {

		// With omitQuery the query is null, so preparePipeConnection appends only the mk key.
		String queryAdditions = (omitQuery ? null : "?gzip=" + gzip + "&" +
				"reconn" + "=" + reconn);

		String url1 = preparePipeConnection(queryAdditions, url, si);
		String separator = (url1.indexOf("?") != -1) ? "&":"?";
		// A reconnectable push gets a tempFile identifier from hashing the site address joined
		// with the current time in milliseconds.
		if (reconn) {
			url1 = url1 + separator + "tempFile"+ "=" +
					(si.getAddress() + System.currentTimeMillis()).hashCode();
		}

		// Starting at 400 makes a connection that is not an HttpURLConnection fail the 200 check
		// below, since the code is then never read.
		int responseCode = 400;
		URL url2 = new URL(url1);
		URLConnection urlconnection;
		if (reconn) {
			urlconnection = new ReconnectedHttpURLCon(url2, is,
					length);
			((ReconnectedHttpURLCon)urlconnection).pushStream();
			responseCode = ((ReconnectedHttpURLCon)urlconnection).getResponseCode();
		} else {

			urlconnection = url2.openConnection();
			urlconnection.setAllowUserInteraction(false);
			urlconnection.setDoOutput(true);
			urlconnection.setDoInput(true);
			// The declared length and octet-stream type go out with the body; a read timeout is
			// applied only when the current MethodContext holds an Integer under "readtimeout".
			urlconnection.setRequestProperty("content-length", ""+length);
			urlconnection.setRequestProperty("content-type", "application/octet-stream");
			MethodContext methodcontext = MethodContext.getContext();
			if (methodcontext != null) {
				Integer integer = (Integer)methodcontext.get("readtimeout");
				if (integer != null) {
					int readTimeout = integer.intValue();
					urlconnection.setReadTimeout(readTimeout);
					logger.debug("Setting readtimeout in pushInGeneral to " + readTimeout);
				}
			}

			setSSLSocketFactoryOnDemand(urlconnection);
			OutputStream outputstream = urlconnection.getOutputStream();
			
			Throwable throwable = null;
			// This mirrors try-with-resources: if copying fails, a failure to close is attached as
			// suppressed, so the copy error stays the one thrown; if copying succeeds, a close
			// error propagates.
			try {
				GTSHelper.copyStream(is, outputstream);
			} catch (Throwable throwable1){
				throwable = throwable1;
				throw throwable1;
			} finally {
				if (outputstream != null){
					if (throwable != null){
						try {
							outputstream.close();
						} catch (Throwable throwable2){
							throwable.addSuppressed(throwable2);
						}
					} else {
						outputstream.close();
					}
				}
			}

			if (urlconnection instanceof HttpURLConnection){

				responseCode = ((HttpURLConnection) urlconnection).getResponseCode();
			}
		}

		// 403 maps to resource key "2" with the address and response message; any other non-200
		// code maps to key "0" with the code as well.
		if (responseCode != 200) {

			String responseMessage = "";
			if (urlconnection instanceof HttpURLConnection) {
				responseMessage = ((HttpURLConnection) urlconnection).getResponseMessage();
			}

			if (responseCode == 403) {
				throw new WTTransportException(RESOURCE,"2",
						new Object[] {si.getAddress(),responseMessage});
			}
			throw new WTTransportException(RESOURCE,"0",
					new Object[] {si.getAddress(),""+responseCode,responseMessage});
		}

		// The response body is read through a GZIPInputStream with an 8192-byte buffer when gzip
		// is set.
		if (gzip) {
			return new GZIPInputStream(urlconnection.getInputStream(), 8192);
		}
		return urlconnection.getInputStream();
	}


	/**
	 * First half of the server side of a push. If authentication fails, bizData is cleared and a
	 * 403 is set, which leaves the second overload nothing to write. Otherwise the body,
	 * decompressed when gzipRequest is set, is handed to pickUpMessageBiDi and the result kept in
	 * bizData.
	 */
	protected static void performPushInGeneral(HTTPRequest httprequest,
			HTTPResponse httpresponse, InputStream inputstream,
			boolean gzipRequest, boolean gzip, boolean flag2) throws IOException {

		if (!preparePipeExecution(httprequest)) {
			httprequest.bizData = null;
			httpresponse.setStatus(403,
					new WTTransportException(RESOURCE,"2",new Object[] {
					httprequest.getBaseURL()}).toString());
			return;
		}

		InputStream requestStream = inputstream;
		if (gzipRequest) {
			requestStream = new GZIPInputStream(inputstream);
		}
		httprequest.bizData = ReceiverHelper.service.pickUpMessageBiDi(requestStream);
	}


	/**
	 * Must run after the other overload: it copies the InputStream stored in bizData to the
	 * response, compressing through WTGZIPInputStream when gzip is set, and writes nothing when
	 * bizData is null.
	 */
	protected static void performPushInGeneral(HTTPRequest httprequest,
			HTTPResponse httpresponse, boolean gzipRequest, boolean gzip,
			boolean flag2) throws IOException {
		OutputStream outputstream = httpresponse.getOutputStream();
		if (httprequest.bizData != null) {
			InputStream inputstream = (InputStream)httprequest.bizData;
			
			GTSHelper.copyStream(
					gzip ? new WTGZIPInputStream(inputstream) : inputstream,
							outputstream);
		}
	}


	protected static InputStream pullInGeneral(String pullMethod, String query,
			SiteAddress siteaddress, String methodPath, boolean gzip, boolean reconn)
			throws IOException, WTTransportException {

		String pipeUrl = preparePipeConnection(query, methodPath, siteaddress);
		String separator = (pipeUrl.indexOf("?") != -1) ? "&":"?";

		// The receiving side's findPullMethod decodes this parameter to get the PullStream class
		// name.
		pipeUrl = pipeUrl + separator + "pullmethod" + "=" + WTURLEncoder.encode(pullMethod);


		int responseCode = 400;
		URL url1 = new URL(pipeUrl);
		URLConnection urlconnection;
		// For reconnectable pulls the gzip flag goes to ReconnectedHttpURLCon, and the stream is
		// returned as is; only the plain branch wraps it in GZIPInputStream.
		if (reconn) {
			urlconnection = new ReconnectedHttpURLCon(url1, gzip);

			urlconnection.setAllowUserInteraction(false);
			responseCode = ((ReconnectedHttpURLCon)urlconnection).getResponseCode();
		} else {

			urlconnection = url1.openConnection();
			urlconnection.setAllowUserInteraction(false);
			MethodContext methodcontext = MethodContext.getContext();
			if (methodcontext != null) {
				Integer integer = (Integer)methodcontext.get("readtimeout");
				if (integer != null) {
					int readTimeout = integer.intValue();
					urlconnection.setReadTimeout(readTimeout);
					logger.debug("Setting read timeout in pull in general to " + readTimeout);
				}
			}

			setSSLSocketFactoryOnDemand(urlconnection);
			if (urlconnection instanceof HttpURLConnection){
				responseCode = ((HttpURLConnection) urlconnection).getResponseCode();
			}
		}

		// Same mapping as pushInGeneral, except that the error carries no response message.
		if (responseCode != 200) {
			if (responseCode == 403) {
				throw new WTTransportException(RESOURCE,"2",new Object[] {
						siteaddress.getAddress()});
			}
			throw new WTTransportException(RESOURCE, "0", new Object[] {
					siteaddress.getAddress(), "" + responseCode });
		}

		InputStream inputstream = urlconnection.getInputStream();
		if (gzip && !reconn) {
			return new GZIPInputStream(inputstream);
		}
		return inputstream;
	}


	/**
	 * Server side of a pull. After authentication, the class named in "pullmethod" is loaded
	 * uninitialized with this class's loader, required to be a PullStream, and created through its
	 * no-argument constructor. Its findStream then writes into the response, wrapped for gzip, the
	 * stream flag and resumption.
	 */
	protected static void performPullInGeneral(HTTPRequest httprequest,
			HTTPResponse httpresponse, boolean gzip, boolean reconn)
			throws ClassNotFoundException, NoSuchMethodException,
			InvocationTargetException, IOException, IllegalAccessException,
			InstantiationException, ClassCastException, WTException {

		if (!preparePipeExecution(httprequest)) {
			httpresponse.setStatus(403,
					new WTTransportException(RESOURCE,"2",new Object[] {
					httprequest.getBaseURL()
					}).toString());
			return;
		}

		String fullUrl = httprequest.getFullURL();

		Enumeration enumeration = findPullMethod(httprequest);
		String pullClassName = null;
		for (; enumeration.hasMoreElements();) {
			pullClassName = (String)enumeration.nextElement();
		}

		Class pullClass = Class.forName(pullClassName, false, HTTPPipeAdapter.class.getClassLoader());

		if (!PullStream.class.isAssignableFrom(pullClass)) {
			ClassCastException classcastexception = new ClassCastException(pullClass.getName());
			logger.debug("Instantiation error", classcastexception);
			throw classcastexception;
		}

		Object pullStream = null;
		try {
			pullStream = (PullStream)pullClass.newInstance();
		} catch (InstantiationException instantiationexception) {
			logger.debug("Instantiation error", instantiationexception);
			throw instantiationexception;
		} catch (ClassCastException classcastexception) {
			logger.debug("Instantiation error", classcastexception);
			throw classcastexception;
		}

		// Streaming is off only when the full URL contains "&streamFlag=disable".
		boolean streamEnabled =
				fullUrl.indexOf("&streamFlag=" + "disable") == -1;

		if (gzip) {
			GZIPHTTPResponse gziphttpresponse = new GZIPHTTPResponse(
					httpresponse);
			FlaggedHTTPResponse flaggedhttpresponse = new FlaggedHTTPResponse(
					gziphttpresponse, false, streamEnabled);

			// When resuming, ReconnectedHTTPResp receives the byte count the client reported in
			// "bytesGet".
			if (reconn) {
				long downloadedBytes = findDownloadedBytes(httprequest);

				ReconnectedHTTPResp reconnectedhttpresp = new ReconnectedHTTPResp(
						flaggedhttpresponse, downloadedBytes);

				((PullStream)pullStream).findStream(httprequest, reconnectedhttpresp);
				// In the gzip branch, finish() is called on the outermost wrapper once findStream
				// returns; the non-gzip branch makes no finish() call.
				reconnectedhttpresp.finish();
			} else {
				((PullStream)pullStream).findStream(httprequest, flaggedhttpresponse);
				flaggedhttpresponse.finish();
			}
		} else {
			FlaggedHTTPResponse flaggedhttpresponse1 = new FlaggedHTTPResponse(
					httpresponse, false, streamEnabled);
			if (reconn) {
				long downloadedBytes = findDownloadedBytes(httprequest);

				((PullStream)pullStream).findStream(
						httprequest,
						new ReconnectedHTTPResp(
						flaggedhttpresponse1,
						downloadedBytes));
			} else {
				((PullStream)pullStream).findStream(httprequest,
						flaggedhttpresponse1);
			}
		}
	}


	/**
	 * Uses reflection because only some connection classes expose setSSLSocketFactory. A missing
	 * method, a security denial or illegal access is logged, and the connection keeps its own
	 * factory. A bad argument, or an exception thrown by the setter, becomes an IOException.
	 */
	protected static void setSSLSocketFactoryOnDemand(URLConnection uc)
			throws IOException {
		Method method = null;
		Class clConn = uc.getClass();
		if (logger.isDebugEnabled()) {
			logger.debug("HTTPPipeAdapter.Connection class is [" + clConn.getName() + "]");
		}
		try {
			method = clConn.getMethod("setSSLSocketFactory",
					new Class[] {javax.net.ssl.SSLSocketFactory.class});

			method.invoke(uc, new Object[] {socketFact});
		} catch (NoSuchMethodException nsme) {
			if (logger.isDebugEnabled()) {
				logger.debug("HTTPPipeAdapter.Connection class does not have [setSSLSocketFactory] method.");
			}
			return;
		} catch (SecurityException se) {
			logger.error("HTTPPipeAdapter.Connection class. No permissions to invoke methods.", se);
			return;
		} catch (IllegalAccessException iae) {
			logger.error("HTTPPipeAdapter.Connection class.  IllegalAccessException on method invokation.", iae);
			return;
		} catch (IllegalArgumentException iare) {
			logger.error("", iare);
			throw new IOException(iare.getLocalizedMessage());
		} catch (InvocationTargetException ite) {
			logger.error("", ite);
			throw new IOException(ite.getLocalizedMessage());
		}
	}


	/**
	 * Passes null for both user and password.
	 */
	public static InputStream pullInPartial(String url, String range)
			throws WTException, IOException {
		return pullInPartial(url, range, null, null);
	}


	public static InputStream pullInPartial(String url, String range,
			final String user, final String password)
	throws WTException, IOException {

		InputStream retIS = null;
		int respCode = 400;

		try {

			// Authenticator.setDefault is JVM-wide, so the finally block resets it to null whether
			// the request succeeds or throws.
			Authenticator.setDefault(new Authenticator() {
				@Override
				public PasswordAuthentication getPasswordAuthentication(){
					System.err.println("Feeding username and password for "
							+ getRequestingScheme());
					return(new PasswordAuthentication(user, password.toCharArray()));
				}
			});

			URL httpUrl = new URL(url);
			URLConnection con = httpUrl.openConnection();


			// For HTTP, a range such as "0-1023" is sent as "Range: bytes=0-1023". A ranged
			// request must answer 206 and a plain one 200; anything else throws WTException.
			if (con instanceof HttpURLConnection){
				HttpURLConnection hCon = (HttpURLConnection) con;
				hCon.setRequestMethod("GET");
				if (range != null){
					hCon.setRequestProperty("Range", "bytes=" + range);
					logger.debug("Set range = " + hCon.getRequestProperty("Range"));
				}
				hCon.connect();
				respCode = hCon.getResponseCode();
				logger.debug("getResponseMessage = " + hCon.getResponseMessage());
				logger.debug("respCode = " + respCode);
				if (range != null){
					if (respCode != 206){
						throw new WTException();
					}
				} else if (respCode != 200){

					if (respCode == 403){
						throw new WTException();
					}
					throw new WTException("Response Code: " + respCode);
				}
				retIS = con.getInputStream();
			} else if (con instanceof FileURLConnection) {
				FileURLConnection fCon = (FileURLConnection) con;
				fCon.connect();
				retIS = fCon.getInputStream();
			} else if (con instanceof FtpURLConnection) {
				FtpURLConnection fCon = (FtpURLConnection) con;
				fCon.connect();
				retIS = fCon.getInputStream();
			}
		} finally {

			Authenticator.setDefault(null);
		}

		logger.debug("retIS = " + retIS);
		return retIS;
	}
}
