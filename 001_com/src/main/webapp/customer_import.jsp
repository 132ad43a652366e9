<%@ include file="/WEB-INF/nav.jspf" %><%@ include file="/WEB-INF/customer.jspf" %>
<h1>导入客户</h1>
<form method="post" enctype="multipart/form-data" action="${pageContext.request.contextPath}/customerimports/upload">
<p>可见性 <select name="visible"><option value="1">公开</option><option value="4">私有</option></select>
所属员工 <select name="permissionsId"><c:forEach var="u" items="${userList}"><option value="${u.userId}" <c:if test="${u.userId == loginUserId}">selected</c:if>><c:out value="${u.name}"/></option></c:forEach></select></p>
<p>文件类型 <select name="fileType"><option value="excel">Excel（.xls .xlsx，或 XML 表格）</option><option value="csv">CSV</option></select>
<input type="file" name="file"> <button>上传</button></p>
</form>
</body></html>
