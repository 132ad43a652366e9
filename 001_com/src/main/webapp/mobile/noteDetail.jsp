<%@ include file="/WEB-INF/mobile.jspf" %><%@ include file="/WEB-INF/mobileNote.jspf" %>
<h1>跟进记录</h1>
<p>客户：<a href="${ctx}/m/customer?id=${mn.SubjectId}"><c:out value="${mn.Name}"/></a></p>
<p>时间：<c:out value="${mn.NoteDate}"/></p>
<p><c:out value="${mn.Remark}"/></p>
<p><a href="${ctx}/m/note/edit?id=${id}">修改</a></p>
</body></html>
