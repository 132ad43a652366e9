<%@ include file="/WEB-INF/mobile.jspf" %>
<h1>新建任务：<c:out value="${referenceTitle}"/></h1>
<form id="task" onsubmit="save(); return false;">
<input type="hidden" name="ReferenceId" value="${referenceId}"><input type="hidden" name="ReferenceType" value="${referenceType}">
<input type="hidden" name="ReferenceTitle" value="<c:out value="${referenceTitle}"/>"><input type="hidden" name="ReferenceUrl" value="/${referenceType == '2' ? 'people' : 'company'}/${referenceId}">
<input type="hidden" name="ResponsibleUserId" value="${loginUserId}"><input type="hidden" name="TaskVisible" value="1">
<p>任务 <input name="TaskTitle"></p><p>到期 <input name="DueDate" placeholder="yyyy-MM-dd"></p><p><button>保存</button></p>
</form>
<script>
function save() { post('${ctx}/task?operation=new', new FormData(document.getElementById('task'))).then(function (j) { location = '${ctx}/m/task?id=' + j.taskId; }); }
</script>
</body></html>
