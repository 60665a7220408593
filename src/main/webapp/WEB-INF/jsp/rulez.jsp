<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html>
<head><title>Ruleset</title></head>
<body>
<h1>Ruleset</h1>
<p>The ruleset was stored.</p>
<p><a href="config">Back to the settings</a></p>
</body>
</html>
