<%@ include file="/WEB-INF/nav.jspf" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h1>发送邮件</h1>
<c:if test="${smtp != '1'}"><p>还没有设置发信的SMTP信息，请先到 <a href="${ctx}/users/${loginUserId}/edit">个人设置</a> 设置。</p></c:if>
<form id="mail" onsubmit="send(); return false;">
<p>收件人 <input name="mailAddress" size="60" value="<c:out value="${mail}"/>"></p>
<p>主题 <input name="subject" size="60"></p>
<p><textarea name="mailcontent" rows="8" cols="60"></textarea></p>
<p>附件（保存名;显示名，多个用逗号分隔） <input name="attachFiles"></p>
<p><button>发送</button> <span id="msg"></span></p>
</form>
<script>
function send() {
  post('${ctx}/mail/send', new FormData(document.getElementById('mail'))).then(function (j) {
    document.getElementById('msg').textContent = j.error == '0' ? '已发送' : j.errorMsg;
  });
}
</script>
</body></html>
