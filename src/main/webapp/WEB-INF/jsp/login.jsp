<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="hu.brarilor.oai.view.User,java.util.Iterator" %>
<%
    User u = (User) session.getAttribute("login");
    String privUrl = request.getParameter("priv_url");
%>
<html>
<head><title>Login</title></head>
<body>
<h1>Login</h1>
<% if (u != null) for (Iterator i = u.getErrors().iterator(); i.hasNext();) { %>
<p class="error"><%= i.next() %></p>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/login">
  <input type="hidden" name="priv_url" value="<%= privUrl == null ? "" : privUrl.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") %>">
  <p>User: <input type="text" name="login"></p>
  <p>Password: <input type="password" name="password"></p>
  <p><input type="submit" value="Login"></p>
</form>
</body>
</html>
