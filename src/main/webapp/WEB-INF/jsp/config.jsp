<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="hu.brarilor.oai.view.*,java.util.Iterator" %>
<%!
    private static final String[][] FIELDS = {
        {"db.type", "Data provider class"}, {"db.class", "JDBC driver"}, {"db.url", "JDBC URL"},
        {"db.username", "Database user"}, {"db.password", "Database password"},
        {"sett.res.size", "Resumption size"}, {"sett.res.exp", "Resumption expiration (hours)"},
        {"sett.cache", "Cache path"},
        {"id.repositoryName", "Repository name"}, {"id.repositoryId", "Repository id"},
        {"id.baseURL", "Base URL"}, {"id.protocolVersion", "Protocol version"},
        {"id.deletedRecord", "Deleted record"}, {"id.email", "Admin e-mail"},
        {"man.user", "Manager user"},
        {"mod.url", "Modification report URL"}, {"mod.idParParam", "Identifier parameter name"},
        {"mod.schemaParName", "Schema list parameter name"},
    };
    private static String h(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
%>
<%
    Config cfg = (Config) request.getAttribute("oaiConfig");
%>
<html>
<head><title>Repository settings</title></head>
<body>
<h1>Repository settings</h1>
<% for (Iterator i = cfg.getErrorIterator(); i.hasNext();) { %>
<p class="message"><%= i.next() %></p>
<% } %>
<form method="post" action="config">
<table>
<% for (int i = 0; i < FIELDS.length; i++) { %>
  <tr><td><%= FIELDS[i][1] %></td>
      <td><input type="text" size="60" name="d[<%= FIELDS[i][0] %>]" value="<%= h(cfg.getParam(FIELDS[i][0])) %>"></td></tr>
<% } %>
  <tr><td>New manager password</td><td><input type="password" name="d[man.passwd]"></td></tr>
  <tr><td>New manager password again</td><td><input type="password" name="d[man.passwd2]"></td></tr>
  <tr><td>Managers allowed (IP list)</td>
      <td><input type="text" size="60" name="d[allowManager]" value="<%= h(cfg.getAllowManagerStr()) %>"></td></tr>
  <tr><td>Harvesters allowed (IP list)</td>
      <td><input type="text" size="60" name="d[allowHarvester]" value="<%= h(cfg.getAllowHarvesterStr()) %>"></td></tr>
</table>
<p><input type="submit" value="Save"></p>
</form>

<h2>Metadata formats</h2>
<table border="1">
  <tr><th>Name</th><th>Namespace</th><th>Schema</th><th>Root element</th><th>Converters</th><th>Elements</th></tr>
<% for (Iterator i = cfg.getFormatIterator(); i.hasNext();) {
       ConfigMetaFormat f = (ConfigMetaFormat) i.next(); %>
  <tr><td><%= h(f.getName()) %></td><td><%= h(f.getNamespace()) %></td><td><%= h(f.getSchema()) %></td>
      <td><%= h(f.getRootElementName()) %></td>
      <td><% for (Iterator j = f.getDefaultConverterIterator(); j.hasNext();) { %><%= h((String) j.next()) %><br><% } %></td>
      <td><% for (Iterator j = f.getElementIterator(); j.hasNext();) { ConfigMFElement e = (ConfigMFElement) j.next(); %>
          <%= h(e.getName()) %> (<%= h(e.getNamespace()) %>)<br><% } %></td></tr>
<% } %>
</table>

<h2>Load a config stub</h2>
<form method="post" action="config" enctype="multipart/form-data">
  <input type="file" name="xml_stub"> <input type="submit" value="Load">
</form>

<h2>Upload a ruleset</h2>
<form method="post" action="config?cmd=up" enctype="multipart/form-data">
  <input type="file" name="xml_rules"> <input type="submit" value="Upload">
</form>
</body>
</html>
