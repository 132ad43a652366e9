<%@ include file="/WEB-INF/nav.jspf" %>
<h1>授权</h1>
<p>序列号：<c:out value="${sn}"/></p>
<form id="license" onsubmit="save(); return false;">
<p>授权密钥 <textarea name="key" cols="60"></textarea></p>
<p>授权密文 <textarea name="ciphertext" cols="60"></textarea></p>
<p><button>保存</button> <span id="msg"></span></p>
</form>
<script>
function save() {
  post('${pageContext.request.contextPath}/license/save', new FormData(document.getElementById('license'))).then(function (j) {
    if (j.error == '0') location = '${pageContext.request.contextPath}/license/finish'; else document.getElementById('msg').textContent = j.errorMsg;
  });
}
</script>
</body></html>
