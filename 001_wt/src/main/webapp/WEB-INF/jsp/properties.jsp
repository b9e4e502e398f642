<%@ page contentType="text/plain; charset=ISO-8859-1" trimDirectiveWhitespaces="true" %><%--
  The settings file of the installation (wt.properties of the class path), as the clients read it.
--%><%
  try (java.io.Reader in = new java.io.InputStreamReader(
         wt.util.WTProperties.class.getClassLoader().getResourceAsStream(wt.util.WTProperties.PROPERTIES_FILE), "ISO-8859-1")) {
    in.transferTo(out);
  }
%>
