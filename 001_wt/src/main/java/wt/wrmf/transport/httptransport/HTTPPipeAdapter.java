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

public abstract class HTTPPipeAdapter implements Pipe, Externalizable {

	private static final String RESOURCE = "wt.wrmf.transport.httptransport.httptransportResource";

	private static final String CLASSNAME = HTTPPipeAdapter.class.getName();
	static final long serialVersionUID = 1;
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
	protected static final long OLD_FORMAT_VERSION_UID =
			-5968538073169574732L;

	private static final String versionID = "$Header:$";
	protected static boolean VERBOSE;
	protected static Logger logger = null;
	public static boolean RECONN_SUPPORTED;
	static SSLSocketFactory socketFact;


	static {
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


	public void writeExternal(ObjectOutput objectoutput) throws IOException {

		objectoutput.writeLong(957977401221134810L);
	}


	public void readExternal(ObjectInput objectinput) throws IOException,
			ClassNotFoundException {

		long l = objectinput.readLong();

		readVersion(this, objectinput, l, false, false);
	}


	protected boolean readVersion(HTTPPipeAdapter httppipeadapter,
			ObjectInput objectinput, long l, boolean flag, boolean EF)
			throws IOException, ClassNotFoundException {

		boolean flag1 = true;

		if (l == 957977401221134810L) {
			flag1 = readVersion957977401221134810L(objectinput, l,
					EF);
		} else {
			flag1 = readOldVersion(objectinput, l, flag, EF);
			if (objectinput instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}

		return flag1;
	}


	private boolean readOldVersion(ObjectInput objectinput, long l, boolean flag,
			boolean EF) throws IOException, ClassNotFoundException {

		boolean flag1 = true;

		if (l == OLD_FORMAT_VERSION_UID) {
			
		} else {
			throw new InvalidClassException(
					CLASSNAME,
					"Local class not compatible: " + "stream classdesc " +
					"externalizationVersionUID=" + l + " " + "local class externalizationVersionUID=" +
					EXTERNALIZATION_VERSION_UID);
		}
		return flag1;
	}


	protected static boolean setRemotePrincipal(HTTPRequest httprequest) {
		if (StandardInterSvrComService.ULTRA_LIGHT) {
			return true;
		}

		String s = (String)httprequest.splitQueryStringMultivalue().get("site");
		String s1 = null;

		if (s == null) {
			WTTransportException wttransportexception = new WTTransportException(RESOURCE, 
					"4", new Object[] { httprequest.getProperty("cgi.remote_host")
					});

			logger.error("", wttransportexception);
			return false;
		}

		boolean flag = SessionServerHelper.manager.setAccessEnforced(false);

		try {

			Site site = InterSvrComHelper.service.getSite(s);
			if (site == null) {
				WTTransportException wttransportexception1 = new WTTransportException(
						RESOURCE, "1", new Object[] { "0", s });
				logger.error("", wttransportexception1);
			} else {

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

				Object obj;

				if (enumeration.hasMoreElements()) {
					WTPrincipal wtprincipal =
							(WTPrincipal)enumeration.nextElement();
					if (wtprincipal instanceof WTUser) {
						WTUser wtuser = (WTUser)wtprincipal;
						WTUser wtuser1 =
								(WTUser)OrganizationServicesHelper.manager.inflate(wtuser);
						s1 = wtuser1.getAuthenticationName();

						if(logger.isDebugEnabled()) {
							logger.debug("      user.getAuthenticationName()/getName()/getFullName(): " + wtuser1.getAuthenticationName() +
												"/" + wtuser1.getName() + "/" + wtuser1.getFullName());
						}
					}
					if (s1 != null) {
						AuthenticationServer.setUserName(s1);
						return true;
					} else {
						SessionContext.setEffectivePrincipal(wtprincipal);
						return true;
					}
				} else if (site.isProdReplPeer()) {
					WTTransportException wttransportexception2 = new WTTransportException(
							RESOURCE, "5", new Object[] { s });
					logger.error("", wttransportexception2);
				} else {

					logger.debug("WTPrincipal not set for local master site.");
					return true;
				}
			}
		} catch (WTException wtexception) {
			logger.debug("", wtexception);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(flag);
		}

		return false;
	}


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


	protected static String preparePipeConnection(String s, String s1,
			SiteAddress siteaddress) throws WTTransportException {
		try {
			URL url = new URL(siteaddress.getAddress());

			String s2 = url.getProtocol();
			String s3 = url.getHost();
			int i = url.getPort();

			String s5;
			if ((s2 != null && s2.equalsIgnoreCase("http") && i > 0 &&
					i != 80) || (s2 != null && s2.equalsIgnoreCase("https") &&
					i > 0 && i != 443)) {
				s5 = s2 + "://" + s3 + ":" + i;
			} else {
				s5 = s2 + "://" + s3;
			}

			String s6 = s5 + url.getFile() + "/" + s1;

			String s7 = "";
			String s8 = s1;
			int k = s1.indexOf("/");
			if (k != -1) {
				s8 = s1.substring(0, k - 1);
			}
			if (s != null) {
				boolean throwAwayMethodPath = s.indexOf("mk=") != -1;
				int h = s.indexOf("?");
				if (h != -1) {
					if (throwAwayMethodPath) {
						s7 = s.substring(h);
					} else {
						s7 = s.substring(h) + "&" + "mk" + "=" + s8;
					}

				} else if (throwAwayMethodPath) {
					s7 = "";
				} else {
					s7 = "?" + "mk" + "=" + s8;
				}
			} else {
				s7 = "?" + "mk" + "=" + s8;
			}
			String s9;
			String s10 = s6 + s7;
			String s11 = "";

			try {

				s9 = s7.indexOf("sign") == -1 ? 
						URLAuthenticator.sign(s10, true) : s10;
			} catch (Exception exception) {

				s11 = s7.trim().length() < 1 ? "?site="
						+ StandardInterSvrComService.MASTER_URL : 
						"&site=" + StandardInterSvrComService.MASTER_URL;

				s9 = s10 + s11;
				if (logger.isDebugEnabled()) {
					logger.debug("Unable to sign for URL: <" + s10 + "> to address: <" + 
							siteaddress.getAddress() + ">.", exception);
				}
			}


			if(logger.isDebugEnabled()) {
				logger.debug("-------------------------------------------------------");
				logger.debug("urlToSign " + s10);
				logger.debug("signedUrl " + s9 + "\n");
			}

			return s9;
		} catch (MalformedURLException malformedurlexception) {
			if(logger.isDebugEnabled()) {
				logger.debug("MalformedURLException caught: " + siteaddress.getAddress(), malformedurlexception);
			}
			throw new WTTransportException(malformedurlexception);
		}
	}


	protected static String modifyUrlIfNecessary(String s,
			MethodInvocationDesc methodinvocationdesc, boolean flag, boolean flag1) {
		if (methodinvocationdesc == null) {
			return s;
		}

		if (s == null) {
			s = "";
		}

		String s1 = s.indexOf("?") >= 0 ? "&" : "?";

		s = s + s1 + "gzip" + "=" + flag + "&" + "reconn" +
				"=" + flag1;

		String as[] = methodinvocationdesc.getArgTypes();
		Serializable aserializable[] = methodinvocationdesc.getArgs();

		int i = aserializable == null ? 0 : aserializable.length;
		if (i < 1) {
			return s;
		}

		if (s == null) {
			s = "";
		}

		String s2 = s + "&" + "argT0" + "=" + as[0];
		if (aserializable[0] != null) {
			s2 = s2 + "&" + "argV0" + "=" + aserializable[0];
		}

		for (int j = 1; j < i; j++) {
			s2 = s2 + "&" + "argT" + j + "=" + as[j];
			if (aserializable[j] != null) {
				s2 = s2 + "&" + "argV" + j + "=" + aserializable[j];
			}
		}

		return s2;
	}


	private boolean readVersion957977401221134810L(ObjectInput objectinput,
			long l, boolean EF) throws IOException,
			ClassNotFoundException {
		boolean flag = true;

		return flag;
	}


	private static Enumeration findPullMethod(HTTPRequest httprequest) {
		EnumeratorVector enumeratorvector = new EnumeratorVector();
		String s = WTURLEncoder.decode((String)httprequest.splitQueryStringMultivalue().get("pullmethod"));

		Object obj = null;
		String s1 = null;
		int i = s.indexOf("/");

		if (i == -1) {
			i = s.lastIndexOf(".");
		}

		if (i != -1) {
			enumeratorvector.addElement(s.substring(0, i));
		}

		return enumeratorvector;
	}


	private static long findDownloadedBytes(HTTPRequest httprequest) {
		String s = (String)httprequest.splitQueryStringMultivalue().get("bytesGet");
		if (s == null) {
			return 0L;
		}

		return Long.parseLong(s);
	}

	public void initialize(){
	}

	protected static InputStream pushInGeneral(InputStream is,
			long l, SiteAddress si, String url,
			boolean gzip, boolean reconn,
			boolean omitQuery) throws IOException, WTTransportException {

		String queryAdditions = (omitQuery ? (String)null : "?gzip=" + gzip + "&" +
				"reconn" + "=" + reconn);

		String url1 = preparePipeConnection(queryAdditions, url, si);
		String param = (url1.indexOf("?") != -1) ? "&":"?";
		if (reconn) {
			url1 = url1 + param + "tempFile"+ "=" +
					(si.getAddress() + System.currentTimeMillis()).hashCode();
		}

		Object objforLogging = null;
		int i = 400;
		URL url2 = new URL(url1);
		URLConnection urlconnection;
		if (reconn) {
			urlconnection = new ReconnectedHttpURLCon(url2, is,
					l);
			((ReconnectedHttpURLCon)urlconnection).pushStream();
			i = ((ReconnectedHttpURLCon)urlconnection).getResponseCode();
		} else {

			urlconnection = url2.openConnection();
			urlconnection.setAllowUserInteraction(false);
			urlconnection.setDoOutput(true);
			urlconnection.setDoInput(true);
			urlconnection.setRequestProperty("content-length", ""+l);
			urlconnection.setRequestProperty("content-type", "application/octet-stream");
			MethodContext methodcontext = MethodContext.getContext();
			if (methodcontext != null) {
				Integer integer = (Integer)methodcontext.get("readtimeout");
				if (integer != null) {
					int j = integer.intValue();
					urlconnection.setReadTimeout(j);
					logger.debug("Setting readtimeout in pushInGeneral to " + j);
				}
			}

			setSSLSocketFactoryOnDemand(urlconnection);
			OutputStream outputstream = urlconnection.getOutputStream();
			
			Throwable throwable = null;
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

				i = ((HttpURLConnection) urlconnection).getResponseCode();
			}
		}

		if (i != 200) {

			String s3 = "";
			if (urlconnection instanceof HttpURLConnection) {
				s3 = ((HttpURLConnection) urlconnection).getResponseMessage();
			}

			if (i == 403) {
				throw new WTTransportException(RESOURCE,"2",
						new Object[] {si.getAddress(),s3});
			}
			throw new WTTransportException(RESOURCE,"0",
					new Object[] {si.getAddress(),""+i,s3});
		}

		if (gzip) {
			return new GZIPInputStream(urlconnection.getInputStream(), 8192);
		}
		return urlconnection.getInputStream();
	}


	protected static void performPushInGeneral(HTTPRequest httprequest,
			HTTPResponse httpresponse, InputStream inputstream,
			boolean flag, boolean flag1, boolean flag2) throws IOException {

		if (!preparePipeExecution(httprequest)) {
			httprequest.bizData = null;
			httpresponse.setStatus(403,
					new WTTransportException(RESOURCE,"2",new Object[] {
					httprequest.getBaseURL()}).toString());
			return;
		}

		InputStream inputstream1 = inputstream;
		if (flag) {
			inputstream1 = new GZIPInputStream(inputstream);
		}
		httprequest.bizData = ReceiverHelper.service.pickUpMessageBiDi(inputstream1);
	}


	protected static void performPushInGeneral(HTTPRequest httprequest,
			HTTPResponse httpresponse, boolean flag, boolean flag1,
			boolean flag2) throws IOException {
		OutputStream outputstream = httpresponse.getOutputStream();
		if (httprequest.bizData != null) {
			InputStream inputstream = (InputStream)httprequest.bizData;
			
			GTSHelper.copyStream(
					flag1 ? new WTGZIPInputStream(inputstream) : inputstream,
							outputstream);
		}
	}


	protected static InputStream pullInGeneral(String s, String s1,
			SiteAddress siteaddress, String s2, boolean flag, boolean flag1)
			throws IOException, WTTransportException {

		String s3 = preparePipeConnection(s1, s2, siteaddress);
		String s4 = (s3.indexOf("?") != -1) ? "&":"?";

		s3 = s3 + s4 + "pullmethod" + "=" + WTURLEncoder.encode(s);


		Object objForLogging = null;
		int i = 400;
		URL url1 = new URL(s3);
		URLConnection urlconnection;
		if (flag1) {
			urlconnection = new ReconnectedHttpURLCon(url1, flag);

			urlconnection.setAllowUserInteraction(false);
			i = ((ReconnectedHttpURLCon)urlconnection).getResponseCode();
		} else {

			urlconnection = url1.openConnection();
			urlconnection.setAllowUserInteraction(false);
			MethodContext methodcontext = MethodContext.getContext();
			if (methodcontext != null) {
				Integer integer = (Integer)methodcontext.get("readtimeout");
				if (integer != null) {
					int j = integer.intValue();
					urlconnection.setReadTimeout(j);
					logger.debug("Setting read timeout in pull in general to " + j);
				}
			}

			setSSLSocketFactoryOnDemand(urlconnection);
			if (urlconnection instanceof HttpURLConnection){
				i = ((HttpURLConnection) urlconnection).getResponseCode();
			}
		}

		if (i != 200) {
			if (i == 403) {
				throw new WTTransportException(RESOURCE,"2",new Object[] {
						siteaddress.getAddress()});
			}
			throw new WTTransportException(RESOURCE, "0", new Object[] {
					siteaddress.getAddress(), "" + i });
		}

		InputStream inputstream = urlconnection.getInputStream();
		if (flag && !flag1) {
			return new GZIPInputStream(inputstream);
		}
		return inputstream;
	}


	protected static void performPullInGeneral(HTTPRequest httprequest,
			HTTPResponse httpresponse, boolean flag, boolean flag1)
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

		String s = httprequest.getFullURL();

		Enumeration enumeration = findPullMethod(httprequest);
		String s1 = null;
		for (; enumeration.hasMoreElements();) {
			s1 = (String)enumeration.nextElement();
		}

		Class class1 = Class.forName(s1, false, HTTPPipeAdapter.class.getClassLoader());

		if (!PullStream.class.isAssignableFrom(class1)) {
			ClassCastException classcastexception = new ClassCastException(class1.getName());
			logger.debug("Instantiation error", classcastexception);
			throw classcastexception;
		}

		Object obj = null;
		try {
			obj = (PullStream)class1.newInstance();
		} catch (InstantiationException instantiationexception) {
			logger.debug("Instantiation error", instantiationexception);
			throw instantiationexception;
		} catch (ClassCastException classcastexception) {
			logger.debug("Instantiation error", classcastexception);
			throw classcastexception;
		}

		boolean flag2 =
				s.indexOf("&streamFlag=" + "disable") == -1;

		if (flag) {
			GZIPHTTPResponse gziphttpresponse = new GZIPHTTPResponse(
					httpresponse);
			FlaggedHTTPResponse flaggedhttpresponse = new FlaggedHTTPResponse(
					gziphttpresponse, false, flag2);

			if (flag1) {
				long l = findDownloadedBytes(httprequest);

				ReconnectedHTTPResp reconnectedhttpresp = new ReconnectedHTTPResp(
						flaggedhttpresponse, l);

				((PullStream)obj).findStream(httprequest, reconnectedhttpresp);
				reconnectedhttpresp.finish();
			} else {
				((PullStream)obj).findStream(httprequest, flaggedhttpresponse);
				flaggedhttpresponse.finish();
			}
		} else {
			FlaggedHTTPResponse flaggedhttpresponse1 = new FlaggedHTTPResponse(
					httpresponse, false, flag2);
			if (flag1) {
				long l1 = findDownloadedBytes(httprequest);

				((PullStream)obj).findStream(
						httprequest,
						new ReconnectedHTTPResp(
						flaggedhttpresponse1,
						l1));
			} else {
				((PullStream)obj).findStream(httprequest,
						flaggedhttpresponse1);
			}
		}
	}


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


	public static InputStream pullInPartial(String url, String range)
			throws WTException, IOException {
		return pullInPartial(url, range, null, null);
	}


	public static InputStream pullInPartial(String url, String range,
			final String user, final String password)
	throws WTException, IOException {

		InputStream retIS = null;
		Object objForLogging = null;
		int respCode = 400;

		try {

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
