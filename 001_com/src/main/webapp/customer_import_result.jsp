<%@ include file="/WEB-INF/nav.jspf" %><%@ page import="com.evberel.bean.CustomerInfo,java.util.*" %><%
List<Map<String, Object>> samples = new ArrayList<Map<String, Object>>();
if (request.getAttribute("sampleItems") != null) for (CustomerInfo ci : (List<CustomerInfo>) request.getAttribute("sampleItems")) {
	Map<String, Object> m = new HashMap<String, Object>();
	m.put("id", ci.id); m.put("name", ci.name); m.put("type", ci.type); m.put("parentName", ci.parentName);
	samples.add(m);
}
pageContext.setAttribute("samples", samples);
%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h1>导入结果</h1>
<p>成功 ${successNum}，已存在 ${existNum}，失败 ${errorNum}</p>
<ul><c:forEach var="s" items="${samples}"><li><a href="${ctx}/${s.type == 1 ? 'people' : 'company'}/${s.id}"><c:out value="${s.name}"/></a> <c:out value="${s.parentName}"/></li></c:forEach></ul>
<p><a href="${ctx}/parties">查看客户</a> <a href="${ctx}/customerimports/${importId}/undo">撤销这次导入</a></p>
</body></html>
