<%@ include file="/WEB-INF/nav.jspf" %>
<h1>修改商机背景：<c:out value="${dealInfo.Name}"/></h1>
<form method="post" action="${pageContext.request.contextPath}/deals/${dealInfo.DealId}/background/edit?operation=update">
<p><textarea name="background"><c:out value="${dealInfo.Note}"/></textarea></p>
<p><button>保存</button></p>
</form>
</body></html>
