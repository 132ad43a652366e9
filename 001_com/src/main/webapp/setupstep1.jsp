<%@ include file="/WEB-INF/nav.jspf" %>
<h1>安装：数据库和公司</h1>
<form method="post" action="${pageContext.request.contextPath}/setup/step2">
<p>数据库地址 <input name="dbIp" value="localhost"> 端口 <input name="dbPort" value="3306"></p>
<p>数据库名 <input name="dbName" value="crm"> 用户 <input name="dbUser"> 密码 <input name="dbPassword" type="password"></p>
<p>公司名称 <input name="companyName"></p>
<p>管理员帐号 <input name="userId"> 姓名 <input name="userName"> 密码 <input name="userPassword" type="password"> 邮箱 <input name="email"></p>
<p><button>下一步</button></p>
</form>
</body></html>
