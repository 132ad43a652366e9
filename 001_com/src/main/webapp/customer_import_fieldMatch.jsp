<%@ include file="/WEB-INF/nav.jspf" %><%@ include file="/WEB-INF/customer.jspf" %><%
// the import column codes that CustomerImportSave reads: name, or kind_type_index
List<String[]> targets = new ArrayList<String[]>();
targets.add(new String[] {"companyName", "公司名称"}); targets.add(new String[] {"name", "联系人姓名"});
targets.add(new String[] {"title", "职位"}); targets.add(new String[] {"category", "客户分类"}); targets.add(new String[] {"background", "简介"});
String[][] kindsOf = {{"phone", "1", "电话"}, {"email", "2", "邮箱"}, {"website", "4", "网站"}, {"weibo", "5", "微博"}, {"address", "6", "地址"}};
for (String[] k : kindsOf) {
	String[] labels = "phone".equals(k[0]) ? Const.ARRAY_CUSTOMER_EXT_PHONE_INFO2 : Const.ARRAY_CUSTOMER_EXT_INFO2;
	for (int i = 1; i < labels.length; i++) targets.add(new String[] {k[0] + "_" + k[1] + "_" + i, k[2] + "-" + labels[i]});
}
for (int i = 0; i < crmConfig.imType.length; i++) targets.add(new String[] {"im_3_" + i, crmConfig.imType[i]});
if (request.getAttribute("fields") != null) for (Map<String, Object> f : (List<Map<String, Object>>) request.getAttribute("fields"))
	targets.add(new String[] {"customerField_" + f.get("CustomerFieldId") + "_" + f.get("FieldType"), String.valueOf(f.get("CustomerFieldName"))});
pageContext.setAttribute("targets", targets);
List<String[]> data = (List<String[]>) request.getAttribute("data");
pageContext.setAttribute("columns", data == null || data.isEmpty() ? 0 : data.get(0).length);
%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h1>导入：<c:out value="${fileName}"/>（${totalNum} 行）</h1>
<form method="post" action="${ctx}/customerimports/save" target="progress">
<input type="hidden" name="fileType" value="${fileType}"><input type="hidden" name="fileName" value="<c:out value="${fileName}"/>">
<input type="hidden" name="filePath" value="${filePath}"><input type="hidden" name="visible" value="${visible}"><input type="hidden" name="permissionsId" value="${permissionsId}">
<p><label><input type="checkbox" name="ignoreHeader" value="1" checked>第一行是标题</label></p>
<table border="1">
<tr><c:forEach var="i" begin="0" end="${columns - 1}"><th><select name="mapping_${i}"><option value=""></option>
<c:forEach var="t" items="${targets}"><option value="${t[0]}"><c:out value="${t[1]}"/></option></c:forEach></select></th></c:forEach></tr>
<c:forEach var="row" items="${data}"><tr><c:forEach var="cell" items="${row}"><td><c:out value="${cell}"/></td></c:forEach></tr></c:forEach>
</table>
<p><button>导入</button> 已处理 <span id="progressbar">0</span> / ${totalNum}</p>
</form>
<iframe name="progress" style="display:none"></iframe>
<script>
function changeProgressbar(row) { document.getElementById('progressbar').textContent = row; }
function finish(importId, successNum, existNum, errorNum) {
  location = '${ctx}/customerimports/result?importId=' + importId + '&successNum=' + successNum + '&existNum=' + existNum + '&errorNum=' + errorNum;
}
</script>
</body></html>
