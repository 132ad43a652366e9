<%@ include file="/WEB-INF/nav.jspf" %>
<h1>登录</h1>
<form id="login" onsubmit="signin(); return false;">
<p>帐号 <input name="userId"> 密码 <input name="password" type="password">
<label><input type="checkbox" name="rememberMe" value="1">记住我</label> <button>登录</button> <span id="loginMsg"></span></p>
</form>
<h2>注册</h2>
<form id="register" onsubmit="register(); return false;">
<p>公司名称 <input name="companyName"> 帐号 <input name="userId"> 姓名 <input name="userName"> 邮箱 <input name="email"></p>
<p>密码 <input name="password" type="password"> 确认密码 <input name="comfirmPassword" type="password"> <button>注册</button> <span id="registerMsg"></span></p>
</form>
<script>
var ctx = '${pageContext.request.contextPath}';
function signin() {
  post(ctx + '/login', new FormData(document.getElementById('login'))).then(function (j) {
    if (j.error != '0') { document.getElementById('loginMsg').textContent = '帐号或密码错误'; return; }
    var url = new URLSearchParams(location.search).get('url');
    location = url ? url : (j.hideWelcome == 1 ? ctx + '/home' : ctx + '/welcome');
  });
}
function register() {
  post(ctx + '/register', new FormData(document.getElementById('register'))).then(function (j) {
    document.getElementById('registerMsg').textContent = j.error == '0' ? '注册成功，请登录' : j.errorMsg;
  });
}
</script>
</body></html>
