<%@ include file="/WEB-INF/nav.jspf" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h1>发送短信</h1>
<c:if test="${sms != '1'}"><p>还没有开通短信，请先到 <a href="${ctx}/sms/setting">短信设置</a> 设置。</p></c:if>
<form id="sms" onsubmit="send(); return false;">
<input type="hidden" name="customerId" value="${customerId}"><input type="hidden" name="parentCustomerId" value="${parentCustomerId}">
<p>手机号（多个用;分隔） <input name="mobiles" size="40" value="<c:out value="${mobile}"/>"></p>
<p><textarea name="content" rows="4" cols="60"></textarea> 【<c:out value="${signature}"/>】</p>
<p><button>发送</button> <span id="msg"></span></p>
</form>
<h2>已发短信</h2>
<table id="sent" border="1"></table>
<script>
function send() {
  post('${ctx}/sms/send', new FormData(document.getElementById('sms'))).then(function (j) {
    document.getElementById('msg').textContent = j.error == '0' ? '已发送' : j.errorMsg;
    load();
  });
}
function load() { post('${ctx}/sms/customerSMS', {customerId: '${customerId}', parentCustomerId: '${parentCustomerId}'}).then(function (j) { table('sent', j.smsMsgs || []); }); }
load();
</script>
</body></html>
