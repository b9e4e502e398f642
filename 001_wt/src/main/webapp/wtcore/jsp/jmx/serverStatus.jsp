<%@ page contentType="text/html; charset=UTF-8"
    import="java.util.Locale,wt.httpgw.URLFactory,wt.method.RemoteMethodServer,wt.sysadm.SAHomePage,wt.sysadm.SysAdmServletHelper,wt.util.WTProperties" %><%--
  The status of the method server, the log and property files of the installation, and the button
  that stops the method server (all through the system administration servlet).
--%><%
  Locale locale = request.getLocale();
  URLFactory urlFactory = new URLFactory();
  String sysadm = SysAdmServletHelper.buildSysAdmHREF(urlFactory);
  String status;
  try {
    status = RemoteMethodServer.ping();
  }
  catch (java.rmi.RemoteException e) {
    status = e.getLocalizedMessage();
  }
  String[][] logs = SAHomePage.insertLogs(locale);
  String[][] props = SAHomePage.insertProperties(locale);
%><html>
<head><title>Server status</title></head>
<body>
<h1>Server status</h1>
<p><%= SAHomePage.getServerStatus(null, locale) %></p>
<pre><%= String.valueOf(status).replace("&", "&amp;").replace("<", "&lt;") %></pre>
<form method="post" action="<%= sysadm %>SAHomePage/popSM">
  <input type="hidden" name="MS" value="stop">
  <input type="hidden" name="Port" value="<%= WTProperties.getLocalProperties().getProperty("wt.method.rmi.port", String.valueOf(RemoteMethodServer.DEFAULT_PORT)) %>">
  <input type="hidden" name="codebase" value="<%= urlFactory.getBaseHREF() %>">
  <input type="submit" value="Stop method server">
</form>
<h2><%= SAHomePage.getLocalLogEdit(locale) %></h2>
<ul>
<% for (int i = 0; logs != null && i < logs[0].length; i++) { %>
  <li><a href="<%= sysadm %>LogFiles/printTopPage?<%= logs[1][i] %>" title="<%= logs[2][i] %>"><%= logs[0][i] %></a></li>
<% } %>
</ul>
<h2><%= SAHomePage.getLocalPropEdit(locale) %></h2>
<ul>
<% for (int i = 0; props != null && i < props[0].length; i++) { %>
  <li><a href="<%= sysadm %>PropFiles/printTopPage?<%= props[1][i] %>" title="<%= props[2][i] %>"><%= props[0][i] %></a></li>
<% } %>
</ul>
</body>
</html>
