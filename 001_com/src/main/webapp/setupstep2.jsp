<%@ include file="/WEB-INF/nav.jspf" %>
<h1>安装：确认</h1>
<form id="f">
<p>数据库：${dbUser}@${dbIp}:${dbPort}/${dbName}</p>
<p>公司名称：${companyName}</p>
<p>管理员：${userId}（${userName}，${email}）</p>
<c:forEach var="n" items="dbIp,dbPort,dbName,dbUser,dbPassword,companyName,userId,userName,userPassword,email">
<input type="hidden" name="${n}" value="${requestScope[n]}"></c:forEach>
<p><button type="button" onclick="install()">安装</button> <span id="msg"></span></p>
</form>
<script>
function install() {
  post('${pageContext.request.contextPath}/setup/database', new FormData(document.getElementById('f'))).then(function (j) {
    if (j.error == '0') location = '${pageContext.request.contextPath}/setup/finish';
    else document.getElementById('msg').textContent = j.errorMsg;
  });
}
</script>
</body></html>
