<%@ include file="/WEB-INF/nav.jspf" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h1>个人设置</h1>
<p><a href="${ctx}/identity/${loginUserId}/edit">修改个人资料</a></p>
<form onsubmit="post('${ctx}/users/${loginUserId}/extInfo', new FormData(this)).then(show); return false;">
<p>每页客户数 <input name="pageNum" size="3"> <button>保存</button></p></form>
<h2>邮件设置</h2>
<form onsubmit="post('${ctx}/users/${loginUserId}/emailsetting', new FormData(this)).then(show); return false;">
<p>SMTP服务器 <input name="host" value="<c:out value="${emailSettings.Host}"/>"> 端口 <input name="port" size="5" value="${emailSettings.Port}">
<label><input type="checkbox" name="isSSL" value="1" <c:if test="${emailSettings.IsSSL == 1}">checked</c:if>>SSL</label></p>
<p>用户名 <input name="username" value="<c:out value="${emailSettings.UserName}"/>"> 密码 <input type="password" name="password" value="<c:out value="${emailSettings.UserPwd}"/>">
邮箱地址 <input name="emailAddress" value="<c:out value="${emailSettings.EmailAddress}"/>"></p>
<p>签名 <textarea name="sign"><c:out value="${emailSettings.EmailSign}"/></textarea> <button>保存</button></p>
</form>
<p id="msg"></p>
<script>
function show(j) { document.getElementById('msg').textContent = j.error == '0' ? '已保存' : (j.errorMsg || '失败'); }
</script>
</body></html>
