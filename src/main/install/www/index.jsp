<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="catdv" uri="/catdv-tags" %>
<%@ taglib prefix="web" uri="/catdv-web-tags" %>
<html>
<head>
<title>Catalogs</title>
<web:pageHeader/>
</head>
<body>
<web:get path="info"><h1>${info.version}</h1><p>${info.status}</p></web:get>

<table border="1">
<tr><th><a href="?order=Name">Catalog</a></th><th><a href="?order=NumClips">Clips</a></th><th><a href="?order=Saved">Saved</a></th></tr>
<catdv:browseDatabase>
<tr><td><a href="${catalog.CatalogLink}">${catalog.Name}</a></td><td>${catalog.NumClips}</td><td>${catalog.Saved}</td></tr>
</catdv:browseDatabase>
</table>

<web:if isParamSet="stats"><pre><catdv:serverStats/></pre></web:if>
<web:if isParamNotSet="stats"><p><a href="?stats=1">Server details</a></p></web:if>
</body>
</html>
