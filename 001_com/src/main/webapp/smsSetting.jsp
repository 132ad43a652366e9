<%@ include file="/WEB-INF/nav.jspf" %>
<h1>短信设置</h1>
<form onsubmit="post('${pageContext.request.contextPath}/sms/update', new FormData(this)).then(function (j) {
  document.getElementById('msg').textContent = j.error == '0' ? '已保存' : j.errorMsg; }); return false;">
<p>序列号 <input name="serialNumber" value="<c:out value="${smsSettings.SerialNumber}"/>"> 密码 <input type="password" name="serialPassword" value="<c:out value="${smsSettings.SerialPassword}"/>">
签名 <input name="signature" value="<c:out value="${smsSettings.Signature}"/>"> <button>保存</button> <span id="msg"></span></p>
</form>
</body></html>
