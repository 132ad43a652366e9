<%@ include file="/WEB-INF/nav.jspf" %>
<h1>重设密码：${userId}</h1>
<form method="post" action="${pageContext.request.contextPath}/users/${userId}/update">
<input type="hidden" name="updateType" value="password"><input type="hidden" name="groupId" value="${groupId}">
<p>新密码 <input type="password" name="identity_password"> 确认 <input type="password" name="identity_password_confirmation"> <button>保存</button></p>
</form>
</body></html>
