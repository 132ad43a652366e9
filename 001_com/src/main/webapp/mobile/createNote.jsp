<%@ include file="/WEB-INF/mobile.jspf" %>
<h1>跟进记录：<c:out value="${customerName}"/></h1>
<form id="note" onsubmit="save(); return false;">
<input type="hidden" name="SubjectId" value="${customerId}"><input type="hidden" name="ParentCustomerId" value="${parentCustomerId}">
<input type="hidden" name="SubjectName" value="<c:out value="${customerName}"/>"><input type="hidden" name="SubjectType" value="${customerType}">
<p>时间 <input name="NoteDate" placeholder="yyyy-MM-dd HH:mm"></p><p>下次联系 <input name="NextContactDate" placeholder="yyyy-MM-dd HH:mm"></p>
<p><textarea name="Remark"></textarea></p><p><button>保存</button></p>
</form>
<script>
function save() { post('${ctx}/note?operation=new', new FormData(document.getElementById('note'))).then(function () { location = '${ctx}/m/customer?id=${customerId}'; }); }
</script>
</body></html>
