<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="catdv" uri="/catdv-tags" %>
<html>
<head><title>Clip</title></head>
<body>
<catdv:clip id='<%= request.getParameter("id") %>'>
<h1>${clip.Name}</h1>
<img src="getThumbnail?id=${clip.Thumbnail}" alt="">
<p>Tape: ${clip.Tape}<br>In: ${clip.In} Out: ${clip.Out} (${clip.Duration})<br>${clip.Notes}</p>
<p><a href="${clip.DetailsLink}">Details</a> | <a href="${clip.CatalogLink}">${clip.Catalog}</a> | <a href="index.jsp">Catalogs</a></p>
</catdv:clip>
</body>
</html>
