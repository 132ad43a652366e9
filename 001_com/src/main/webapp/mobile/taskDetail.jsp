<%@ include file="/WEB-INF/mobile.jspf" %><%@ include file="/WEB-INF/mobileTask.jspf" %>
<h1><c:out value="${mt.TaskTitle}"/></h1>
<p>到期：<c:out value="${mt.DueDate}"/> 负责人：<c:out value="${mt.ResponsibleUserId}"/></p>
<p><button onclick="done()">完成</button> <a href="${ctx}/m/task/edit?id=${id}">修改</a> <span id="msg"></span></p>
<script>
function done() { post('${ctx}/task/${id}/update', {updateType: 1}).then(function (j) { document.getElementById('msg').textContent = j.result == 1 ? '已完成' : '失败'; }); }
</script>
</body></html>
