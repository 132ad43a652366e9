<%@ include file="/WEB-INF/nav.jspf" %>
<h1>超过客户数量上限</h1>
<p>您已有 ${currentNum} 个公司，最多 ${maxNum} 个，不能再新建 ${addNum} 个。</p>
<c:if test="${not empty fileName}"><p>导入文件 <c:out value="${fileName}"/> 共 ${totalNum} 行。</p></c:if>
</body></html>
