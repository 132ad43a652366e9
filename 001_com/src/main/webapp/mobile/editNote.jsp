<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %><%@ include file="/WEB-INF/mobile.jspf" %><%@ include file="/WEB-INF/mobileNote.jspf" %>
<h1>修改跟进记录</h1>
<form id="note" onsubmit="save(); return false;">
<input type="hidden" name="UpdateType" value="1"><input type="hidden" name="CreateUserId" value="${mn.CreateUserId}">
<p>时间 <input name="NoteDate" value="<c:out value="${fn:substring(mn.NoteDate, 0, 16)}"/>"></p>
<p>下次联系 <input name="NextContactDate" placeholder="yyyy-MM-dd HH:mm"></p>
<p><textarea name="Remark"><c:out value="${mn.Remark}"/></textarea></p><p><button>保存</button> <span id="msg"></span></p>
</form>
<script>
function save() {
  post('${ctx}/note/${id}/update', new FormData(document.getElementById('note'))).then(function (j) {
    if (j.error == '0') location = '${ctx}/m/note?id=${id}'; else document.getElementById('msg').textContent = '只有创建者或管理员可以修改';
  });
}
</script>
</body></html>
