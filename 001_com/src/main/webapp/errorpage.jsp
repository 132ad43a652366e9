<%@ include file="/WEB-INF/nav.jspf" %>
<h1>出错了</h1>
<p>您访问的内容不存在或操作失败。</p>
</body></html>
