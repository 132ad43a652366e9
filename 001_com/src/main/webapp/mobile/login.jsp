<%@ include file="/WEB-INF/mobile.jspf" %>
<h1>登录</h1>
<c:if test="${flag == '1'}"><p>帐号或密码错误</p></c:if>
<form method="post" action="${ctx}/m/doLogin">
<p>帐号 <input name="userId"></p><p>密码 <input type="password" name="password"></p><p><button>登录</button></p>
</form>
</body></html>
