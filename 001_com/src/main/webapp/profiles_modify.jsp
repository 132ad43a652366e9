<%@ include file="/WEB-INF/nav.jspf" %>
<h1>修改个人资料</h1>
<% pageContext.setAttribute("loginEmail", navUser.email); %>
<form method="post" enctype="multipart/form-data" action="${pageContext.request.contextPath}/identity/${loginUserId}/update">
<p>姓名 <input name="identity_name" value="<c:out value="${loginUserName}"/>"> 邮箱 <input name="identity_email" value="<c:out value="${loginEmail}"/>"></p>
<p>新密码 <input type="password" name="identity_password"> 确认 <input type="password" name="identity_password_confirmation"></p>
<p>头像 <input type="file" name="image"></p>
<p><button>保存</button></p>
</form>
</body></html>
