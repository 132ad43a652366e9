<%@ include file="/WEB-INF/nav.jspf" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h1>合并重复：<c:out value="${name}"/></h1>
<p>把 <c:out value="${name}"/> 合并到：</p>
<ul id="list"></ul>
<script>
post('${ctx}/parties?operation=list', {term: '<c:out value="${name}"/>'.slice(0, 2)}).then(function (rows) {
  rows.filter(function (r) { return r.id != ${id}; }).forEach(function (r) {
    var li = document.createElement('li'), a = document.createElement('a');
    a.href = '${ctx}/${isPerson == '1' ? 'people' : 'company'}/${id}/duplicates/' + r.id + '?oldName=' + encodeURIComponent('<c:out value="${name}"/>');
    a.textContent = r.label;
    li.appendChild(a); document.getElementById('list').appendChild(li);
  });
});
</script>
</body></html>
