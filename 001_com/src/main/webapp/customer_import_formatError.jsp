<%@ include file="/WEB-INF/nav.jspf" %>
<h1>文件格式错误</h1>
<p>无法读取 <c:out value="${fileName}"/>，请上传 Excel、CSV 或 XML 表格文件。 <a href="${pageContext.request.contextPath}/customerimports/new">重新上传</a></p>
</body></html>
