<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>CMS</title></head>
<body>
<div id="cmsLeftTree"></div>
<script>
var webs = ${webs};
var html = '<ul>';
for (var i = 0; i < webs.length; i++) {
  html += '<li data-id="' + webs[i].WEB_ID + '">' + webs[i].WEB_NAME + '</li>';
}
document.getElementById('cmsLeftTree').innerHTML = html + '</ul>';
</script>
</body></html>
