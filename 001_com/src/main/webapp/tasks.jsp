<%@ include file="/WEB-INF/nav.jspf" %><%@ include file="/WEB-INF/customer.jspf" %>
<h1>任务</h1>
<form id="taskForm" onsubmit="addTask(); return false;">
<p>任务 <input name="TaskTitle"> 到期 <input name="DueDate" placeholder="yyyy-MM-dd"> 分类 <select name="CategoryId"><c:forEach var="c" items="${taskCategoryList}"><option value="${c.TaskCategoryId}"><c:out value="${c.TaskCategoryName}"/></option></c:forEach></select>
负责人 <select name="ResponsibleUserId"><c:forEach var="u" items="${userList}"><option value="${u.userId}" <c:if test="${u.userId == loginUserId}">selected</c:if>><c:out value="${u.name}"/></option></c:forEach></select>
<select name="TaskVisible"><option value="1">公开</option><option value="0">私有</option></select>
<input type="hidden" name="ReferenceId" value="${param.ReferenceId}"><input type="hidden" name="ReferenceType" value="${param.ReferenceType}">
<input type="hidden" name="ReferenceUrl" value="<c:out value="${param.ReferenceUrl}"/>"><input type="hidden" name="ReferenceTitle" value="<c:out value="${param.ReferenceTitle}"/>">
<button>添加</button></p>
</form>
<form id="filter" onsubmit="loadTasks(); return false;">
<p><select name="Collection"><option value="0">未完成</option><option value="1">已完成</option><option value="2">我分配的</option></select>
分类 <select name="Category"><option value="0">全部</option><c:forEach var="c" items="${taskCategoryList}"><option value="${c.TaskCategoryId}"><c:out value="${c.TaskCategoryName}"/></option></c:forEach></select>
负责人 <select name="ResponsibleUserId"><c:forEach var="u" items="${userList}"><option value="${u.userId}" <c:if test="${u.userId == loginUserId}">selected</c:if>><c:out value="${u.name}"/></option></c:forEach></select>
<button>查看</button></p>
</form>
<table id="tasks" border="1"></table>
<script>
var ctx = '${pageContext.request.contextPath}', taskRows = [];
function loadTasks() {
  post(ctx + '/task?operation=list', new FormData(document.getElementById('filter'))).then(function (j) {
    taskRows = j.tasks || [];
    table('tasks', taskRows, function (t, i) {
      return '<button onclick="setTask(' + i + ', {updateType: ' + (t.FinishFlag == 1 ? 0 : 1) + '})">' + (t.FinishFlag == 1 ? '未完成' : '完成')
        + '</button> <button onclick="moveTask(' + i + ')">改日期</button> <button onclick="deleteTask(' + i + ')">删除</button>';
    });
  });
}
function addTask() { post(ctx + '/task?operation=new', new FormData(document.getElementById('taskForm'))).then(loadTasks); }
function setTask(i, d) { post(ctx + '/task/' + taskRows[i].TaskId + '/update', d).then(loadTasks); }
function moveTask(i) { var d = prompt('到期日 yyyy-MM-dd', (taskRows[i].DueDate || '').substring(0, 10)); if (d) setTask(i, {updateType: 2, DueDate: d}); }
function deleteTask(i) { post(ctx + '/task/' + taskRows[i].TaskId + '/delete', {}).then(loadTasks); }
loadTasks();
</script>
</body></html>
