<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>CMS</title></head>
<body>
<ul id="cmsMenu">
  <li><a href="${pageContext.request.contextPath}/cms/CMSLeftTree.htm" target="cmsLeft">网站</a></li>
  <li><a href="${pageContext.request.contextPath}/cms/syncData.htm">同步模板</a></li>
</ul>
</body></html>
