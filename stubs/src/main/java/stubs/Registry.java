/*
 * Loads registry.tsv once, mapping each row's cells to the twelve FIELDS names, and answer()
 * branches by host. Each branch looks companies up by region and trimmed exact name, or by
 * registration number, and builds that site's page. Captcha codes are kept by a random session id
 * handed out in a cookie; answer and captcha lock the same instance.
 */
package stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Stand-in for the business registry sites and the web search engine that businessarchives/ and
 * ListSearchEngineResult scrape. It holds a small register (registry.tsv) and answers each site's
 * search and detail requests from it, in the page shape that site's parser reads; a name it does
 * not hold is not found. The Guangzhou site's captcha is a generated image of a code that its
 * search then checks.
 */
class Registry {
	private static final String[] FIELDS = {"region", "name", "sn", "address", "header", "type", "capital",
			"founded", "end", "authority", "scope", "status"};

	private final List<Map<String, String>> companies = new ArrayList<Map<String, String>>();
	private final Map<String, String> captchas = new HashMap<String, String>();
	private final Random random = new Random();

	Registry() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				Registry.class.getResourceAsStream("registry.tsv"), "UTF-8"))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				if (line.startsWith("#") || line.trim().isEmpty()) {
					continue;
				}
				String[] cells = line.split("\t");
				Map<String, String> company = new HashMap<String, String>();
				for (int i = 0; i < FIELDS.length; i++) {
					company.put(FIELDS[i], cells[i]);
				}
				companies.add(company);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	boolean serves(String host) {
		return host.equals("www.sgs.gov.cn") || host.equals("qyxy.baic.gov.cn") || host.equals("gssoso.whhd.gov.cn")
				|| host.equals("www.92777.com") || host.equals("wsnj.gdgs.gov.cn") || host.equals("www.gzaic.gov.cn")
				|| host.equals("www.baidu.com");
	}

	synchronized StubServer.Answer answer(String host, URI uri, byte[] request, String cookie) throws Exception {
		Map<String, String> query = decode(uri.getRawQuery(), host.equals("www.92777.com") || host.equals("wsnj.gdgs.gov.cn") ? "GBK" : "UTF-8");
		Map<String, String> form = decode(new String(request, "ISO-8859-1"), "UTF-8");
		String path = uri.getPath();
		if (host.equals("www.sgs.gov.cn")) {
			if ("viewDetail".equals(query.get("method"))) {
				return html(labelTable("list_boder", "list_title_boeder", byId(form.get("etpsId")), ":", "名称", "注册号",
						"法定代表人姓名", "住所", "注册资本", "公司类型", "成立日期", "营业期限", "登记机关", "企业状态", "经营范围"));
			}
			Map<String, String> c = find("shanghai", form.get("keyWords"));
			return html(c == null ? "<table class=\"con\"></table>"
					: "<table class=\"con\"><tr><td><a href=\"#\" onclick=\"viewDetail('" + c.get("sn") + "')\">" + c.get("name") + "</a></td></tr></table>");
		}
		if (host.equals("www.92777.com")) {
			return html(labelTable("list_boder", "list_title_boeder", find("hangzhou", query.get("qymc")), ":", "名称", "注册号",
					"法定代表人姓名", "住所", "注册资本", "企业状态", "公司类型", "成立日期", "营业期限", "登记机关", "经营范围"));
		}
		if (host.equals("qyxy.baic.gov.cn")) {
			if (path.endsWith("detail")) {
				return html(labelTable("table01", "td01", byId(query.get("id")), "：", "注册号", "企业类型", "名称",
						"法定代表人/负责人", "成立日期", "注册资本", "经营期限自", "经营期限至", "登记机关", "地址/住所", "经营范围"));
			}
			Map<String, String> c = find("beijing", query.get("keyValue"));
			return html("<table><tbody id=\"ec_table_body\">" + (c == null ? "" : "<tr><td><a href=\"/zhcx/detail?id=" + c.get("sn")
					+ "\">" + c.get("name") + "</a></td></tr>") + "</tbody></table>");
		}
		if (host.equals("gssoso.whhd.gov.cn")) {
			if (path.endsWith("detail")) {
				Map<String, String> c = byId(query.get("id"));
				StringBuilder rows = new StringBuilder("<table>");
				for (String label : new String[] {"企业名称", "企业类型", "注册号", "注册资本", "法定代表人/负责人", "住所", "成立日期",
						"经营截至期限", "登记机关", "一般经营范围"}) {
					rows.append("<tr><td><div align=\"right\">").append(label).append("：</div></td><td>")
							.append(c == null ? "" : value(c, label)).append("</td></tr>");
				}
				return html(rows.append("</table>").toString());
			}
			Map<String, String> c = find("wuhan", form.get("searchword1"));
			return html("<table>" + (c == null ? "" : "<tr><td><a class=\"right_list\" href=\"/soso/detail?id=" + c.get("sn") + "\">"
					+ c.get("name") + "</a></td></tr>") + "</table>");
		}
		if (host.equals("wsnj.gdgs.gov.cn")) {
			Map<String, String> c = find("guangdong", query.get("corpName"));
			StringBuilder rows = new StringBuilder("<table>");
			if (c != null) {
				for (String label : new String[] {"地\u00a0\u00a0\u00a0\u00a0址", "注\u00a0册\u00a0号", "登记机关", "企业类型", "法定代表人",
						"注册资本", "经营期限", "企业状态", "成立日期", "经营范围"}) {
					rows.append("<tr><td class=\"P1\">").append(label.replace("\u00a0", "&nbsp;")).append("：</td><td>")
							.append(value(c, label)).append("</td></tr>");
				}
			}
			return html(rows.append("</table>").toString());
		}
		if (host.equals("www.gzaic.gov.cn")) {
			if (path.endsWith("ValidateCode.ashx")) {
				String session = Long.toHexString(random.nextLong());
				String code = String.valueOf(1000 + random.nextInt(9000));
				captchas.put(session, code);
				// served as text/html, as the handler's default type, since GuangzhouSearchEngine reads it with a
				// plain jsoup execute(), which takes text types only
				StubServer.Answer image = new StubServer.Answer(200, "text/html", png(code));
				image.cookie = "ASP.NET_SessionId=" + session + "; path=/";
				return image;
			}
			// In this stub, a detail request by _k is answered without any captcha check.
			if (query.containsKey("_k")) {
				Map<String, String> c = byId(query.get("_k"));
				return text(c == null ? "" : "{\"zch\":\"" + c.get("sn") + "\",\"qymc\":\"" + c.get("name") + "\",\"qyzz\":\""
						+ c.get("address") + "\",\"qylx\":\"" + c.get("type") + "\",\"qyfr\":\"" + c.get("header") + "\",\"jyqxz\":\""
						+ c.get("founded") + "\",\"zczb\":\"" + c.get("capital") + "\",\"djjg\":\"" + c.get("authority")
						+ "\",\"jyfw\":\"" + c.get("scope") + "\",\"qyzt\":\"" + c.get("status") + "\"}");
			}
			String session = cookie == null ? null : cookie.replaceAll(".*ASP.NET_SessionId=([0-9a-f]+).*", "$1");
			if (session == null || query.get("VC") == null || !query.get("VC").equals(captchas.get(session))) {
				return text("false");
			}
			Map<String, String> c = find("guangzhou", query.get("qymc"));
			return text(c == null ? "{'all':''}" : "{'all':'" + c.get("sn") + "'}");
		}
		// www.baidu.com: the web search, answered from the whole register
		String keyword = query.get("wd");
		StringBuilder page = new StringBuilder("<table>");
		for (Map<String, String> c : companies) {
			// A company matches when its name contains the keyword or the keyword contains its
			// name, and results come only from the register; a real web search ranks pages from
			// the wider web.
			if (keyword != null && !keyword.isEmpty() && (c.get("name").contains(keyword) || keyword.contains(c.get("name")))) {
				page.append("<tr><td class=\"f\"><h3><a href=\"http://www.example.com/company/").append(c.get("sn")).append("\">")
						.append(c.get("name")).append("</a></h3><div><span class=\"g\">www.example.com/company/").append(c.get("sn"))
						.append(" 2026-01-01</span></div><div class=\"c-abstract\">").append(c.get("name")).append("，")
						.append(c.get("scope")).append("。...</div></td></tr>");
			}
		}
		return html(page.append("</table>").toString());
	}

	/** label: value rows as the Shanghai, Hangzhou and Beijing parsers read them. */
	private static String labelTable(String tableClass, String labelClass, Map<String, String> c, String colon, String... labels) {
		StringBuilder rows = new StringBuilder("<table class=\"" + tableClass + "\">");
		if (c != null) {
			for (String label : labels) {
				rows.append("<tr><td class=\"").append(labelClass).append("\">").append(label).append(colon).append("</td><td>")
						.append(value(c, label)).append("</td></tr>");
			}
		}
		return rows.append("</table>").toString();
	}

	private static String value(Map<String, String> c, String label) {
		String l = label.replace("\u00a0", "");
		if (l.contains("名称")) return c.get("name");
		if (l.contains("注册号")) return c.get("sn");
		if (l.contains("代表人") || l.contains("负责人")) return c.get("header");
		if (l.contains("住所") || l.contains("地址")) return c.get("address");
		if (l.contains("资本")) return c.get("capital");
		if (l.contains("类型")) return c.get("type");
		if (l.contains("成立")) return c.get("founded");
		if (l.equals("营业期限") || l.equals("经营期限")) return c.get("founded") + " - " + c.get("end");
		if (l.contains("期限自")) return c.get("founded");
		if (l.contains("期限")) return c.get("end");
		if (l.contains("登记机关")) return c.get("authority");
		if (l.contains("状态")) return c.get("status");
		return c.get("scope");
	}

	private Map<String, String> find(String region, String name) {
		for (Map<String, String> c : companies) {
			if (c.get("region").equals(region) && c.get("name").equals(name == null ? null : name.trim())) {
				return c;
			}
		}
		return null;
	}

	private Map<String, String> byId(String sn) {
		for (Map<String, String> c : companies) {
			if (c.get("sn").equals(sn)) {
				return c;
			}
		}
		return null;
	}

	private static Map<String, String> decode(String raw, String charset) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null || raw.isEmpty()) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), charset));
			}
		}
		return map;
	}

	private static byte[] png(String code) throws Exception {
		BufferedImage image = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 60, 20);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
		g.drawString(code, 8, 16);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The code of the captcha image last issued for a session (for tests playing the reader). */
	synchronized String captcha(String session) {
		return captchas.get(session);
	}

	private static StubServer.Answer html(String body) {
		return new StubServer.Answer(200, "text/html;charset=utf-8", StubServer.utf8("<html><body>" + body + "</body></html>"));
	}

	private static StubServer.Answer text(String body) {
		return new StubServer.Answer(200, "text/plain;charset=utf-8", StubServer.utf8(body));
	}
}
