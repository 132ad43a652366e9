<%@ include file="/WEB-INF/nav.jspf" %><%@ include file="/WEB-INF/customer.jspf" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h1><c:out value="${dealInfo.Name}"/></h1>
<p>金额：${dealInfo.Price} 提成：${dealInfo.Commission} 状态：${dealInfo.DealStatus == 2 ? '成功' : (dealInfo.DealStatus == 3 ? '失败' : '进行中')}</p>
<p>背景：<c:out value="${dealInfo.Note}"/></p>
<p><a href="${ctx}/deals/${dealInfo.DealId}/edit">修改</a> <a href="${ctx}/deals/${dealInfo.DealId}/background/edit">修改背景</a>
<a href="${ctx}/deals/${dealInfo.DealId}/confirm_destroy">删除</a>
<button onclick="setStatus(1)">进行中</button> <button onclick="setStatus(2)">成功</button> <button onclick="setStatus(3)">失败</button></p>
<h2>相关客户</h2>
<ul><c:forEach var="c" items="${customerInfo}"><li><a href="${ctx}/${c.Type == 1 ? 'people' : 'company'}/${c.CustomerId}"><c:out value="${c.Name}"/></a>
<c:if test="${c.PrimaryFlag != 1}"><button onclick="removeCustomer(${c.CustomerId})">移除</button></c:if></li></c:forEach></ul>
<form id="dealCustomer" onsubmit="addCustomer(); return false;"><input type="hidden" name="DealId" value="${dealInfo.DealId}">
客户 <input name="CustomerName"> 编号 <input name="CustomerId" size="4"> <select name="CustomerType"><option value="0">公司</option><option value="1">联系人</option></select> <button>添加客户</button> <span id="dcMsg"></span></form>
<script>
var dealCtx = '${ctx}', dc = document.getElementById('dealCustomer');
customerLookup(dc.CustomerName, dc.CustomerId, dc.CustomerType);
function setStatus(s) { post(dealCtx + '/deals/${dealInfo.DealId}/update', {DealStatus: s, DealName: '<c:out value="${dealInfo.Name}"/>'}).then(function () { location.reload(); }); }
function addCustomer() {
  post(dealCtx + '/dealCustomer?operation=new', new FormData(document.getElementById('dealCustomer'))).then(function (j) {
    if (j.error == '0') location.reload(); else document.getElementById('dcMsg').textContent = j.msg || '失败';
  });
}
function removeCustomer(id) { post(dealCtx + '/dealCustomer?operation=delete', {DealId: '${dealInfo.DealId}', CustomerId: id}).then(function () { location.reload(); }); }
</script>
<c:set var="noteSubjectId" value="${dealInfo.DealId}"/><c:set var="noteSubjectName" value="${dealInfo.Name}"/>
<c:set var="noteSubjectType" value="2"/><c:set var="noteParentId" value="0"/><c:set var="noteSubjectIds" value=""/>
<c:set var="noteDealId" value="${dealInfo.DealId}"/><c:set var="noteDealName" value="${dealInfo.Name}"/>
<%@ include file="/WEB-INF/notes.jspf" %>
<%@ include file="/WEB-INF/recentlyViewed.jspf" %>
</body></html>
