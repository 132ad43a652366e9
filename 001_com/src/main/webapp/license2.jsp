<%@ include file="/WEB-INF/nav.jspf" %>
<h1>授权</h1>
<p>当前授权数：${license}</p>
<form method="post" action="${pageContext.request.contextPath}/license/step2"><p>序列号 <input name="sn"> <button>下一步</button></p></form>
</body></html>
