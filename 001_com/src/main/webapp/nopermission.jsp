<%@ include file="/WEB-INF/nav.jspf" %>
<h1>没有权限</h1>
<p>您没有查看此内容的权限。</p>
</body></html>
