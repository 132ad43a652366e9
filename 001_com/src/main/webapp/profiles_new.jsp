<%@ include file="/WEB-INF/nav.jspf" %><%@ include file="/WEB-INF/customer.jspf" %>
<% pageContext.setAttribute("groupList", company.groups); %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h1>新建用户</h1>
<form method="post" enctype="multipart/form-data" action="${ctx}/users/add">
<input type="hidden" name="groupId" value="${groupId}">
<p>帐号（数字） <input name="identity_userId" onchange="checkId(this.value)"> <span id="idMsg"></span> 姓名 <input name="identity_name"> 邮箱 <input name="identity_email"></p>
<p>分组 <select name="identity_group"><option value="0"></option><c:forEach var="g" items="${groupList}"><option value="${g.GroupId}" <c:if test="${g.GroupId == groupId}">selected</c:if>><c:out value="${g.GroupName}"/></option></c:forEach></select>
<label><input type="checkbox" name="identity_isGroupAdmin" value="1">组长</label> 最多公司数 <input name="maxcompany_num" size="4"></p>
<p>密码 <input type="password" name="identity_password"> 确认 <input type="password" name="identity_password_confirmation"></p>
<p>头像 <input type="file" name="image"></p>
<p><button>保存</button></p>
</form>
<script>
function checkId(id) { post('${ctx}/users/checkUserId', {userId: id}).then(function (j) { document.getElementById('idMsg').textContent = j.result == '1' ? '可以使用' : '已被使用'; }); }
</script>
</body></html>
