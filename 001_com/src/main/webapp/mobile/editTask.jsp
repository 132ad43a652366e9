<%@ include file="/WEB-INF/mobile.jspf" %><%@ include file="/WEB-INF/mobileTask.jspf" %>
<h1>修改任务</h1>
<form id="task" onsubmit="save(); return false;">
<input type="hidden" name="ResponsibleUserId" value="${mt.ResponsibleUserId}"><input type="hidden" name="CategoryId" value="${mt.CategoryId}">
<input type="hidden" name="TaskVisible" value="${mt.TaskVisible}">
<p>任务 <input name="TaskTitle" value="<c:out value="${mt.TaskTitle}"/>"></p><p>到期 <input name="DueDate" value="<c:out value="${mt.DueDate}"/>"></p>
<p><button>保存</button></p>
</form>
<script>
function save() { post('${ctx}/task/${id}/update', new FormData(document.getElementById('task'))).then(function () { location = '${ctx}/m/task?id=${id}'; }); }
</script>
</body></html>
