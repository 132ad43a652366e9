<%@ include file="/WEB-INF/nav.jspf" %>
<h1>授权完成</h1>
<p>当前授权数：${license}</p>
</body></html>
