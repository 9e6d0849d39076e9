<%@ page contentType="text/html; charset=UTF-8" import="java.lang.management.ManagementFactory,java.math.BigInteger,java.util.Date,telvabex.util.Encryption" %>
<%--
  The viewer of the publish plugin's temporary links. x is "clipID:mediaID:expiry:0" encrypted with
  the private key of server.keypair; the clip's proxy plays through MediaServlet's expiring-link form,
  /preview/ and "mediaID:expiry:0" encrypted with the same key. (The JSP compiler that Tomcat 7 brings
  can't resolve java.lang.System on Java 17, so the system properties come from the runtime bean.)
--%>
<%
	String message = null, preview = null;
	try {
		Encryption.RSAKeyPair keyPair = new Encryption.RSAKeyPair(ManagementFactory.getRuntimeMXBean().getSystemProperties().get("server.keypair"));
		String[] link = Encryption.decrypt(request.getParameter("x"), keyPair.publicKey).split(":");
		long expiry = Long.parseLong(link[2]);
		if (new Date().getTime() > expiry)
			message = "This link has expired.";
		else
			preview = "/preview/" + new BigInteger((Integer.parseInt(link[1]) + ":" + expiry + ":0").getBytes("UTF-8")).modPow(keyPair.privateKey.exponent, keyPair.privateKey.n).toString(36);
	}
	catch (Exception ex) {
		message = "This link can't be read.";
	}
%>
<html>
<head><title>Clip</title></head>
<body>
<% if (preview != null) { %>
<video src="<%= preview %>" controls autoplay></video>
<% } else { %>
<p><%= message %></p>
<% } %>
</body>
</html>
