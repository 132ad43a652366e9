/*
 * Answers SOAP requests by parsing the envelope, then parsing the XML held as text in its first
 * Text element, checking the user ID and password against accounts given as user:password, and
 * wrapping an error-flag reply in a second, escaped envelope. Balances are kept in tenths from
 * 100; each accepted message deducts one per number and is recorded as user|numbers|content.
 */
package stubs;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the SMS web service that sms/uniproud/SMSClient calls (SmsService and FaxService):
 * reads the request XML carried in the SOAP call's Text element, checks the account, keeps the
 * messages it accepts and answers in the XML that SMSClient parses. Each account starts with a
 * balance of 10.0 and each message to one number costs 0.1.
 */
class SmsService {
	private static final String NS = "http://axis2.fax.uniproud.com";

	final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, Integer> tenths = new HashMap<String, Integer>();

	SmsService(String... accounts) {
		for (String account : accounts) {
			String[] pair = account.split(":", 2);
			passwords.put(pair[0], pair[1]);
			tenths.put(pair[0], 100);
		}
	}

	synchronized StubServer.Answer answer(byte[] request) {
		try {
			Document soap = parse(new String(request, "UTF-8"));
			String envelopeNs = soap.getDocumentElement().getNamespaceURI();
			Document call = parse(soap.getElementsByTagNameNS("*", "Text").item(0).getTextContent());
			String user = text(call, "UserID"), password = text(call, "Password");
			boolean known = password.equals(passwords.get(user));
			StringBuilder body = new StringBuilder();
			if (call.getDocumentElement().getNodeName().equals("UserInfo")) {
				body.append(header(known ? 0 : -1));
				if (known) {
					body.append("<GetUserInfoResponse><GetUserInfoResult><UserInfo><SmsBalance>")
							.append(tenths.get(user) / 10.0).append("</SmsBalance></UserInfo></GetUserInfoResult></GetUserInfoResponse>");
				}
			} else {
				NodeList numbers = call.getElementsByTagName("SmsNumber");
				String content = text(call, "Content");
				int flag = !known ? -1 : numbers.getLength() == 0 ? -11 : content.length() == 0 ? -16
						: tenths.get(user) < numbers.getLength() ? -15 : 0;
				if (flag == 0) {
					List<String> to = new ArrayList<String>();
					for (int i = 0; i < numbers.getLength(); i++) {
						to.add(numbers.item(i).getTextContent());
					}
					tenths.put(user, tenths.get(user) - numbers.getLength());
					messages.add(user + "|" + String.join(";", to) + "|" + content);
				}
				body.append(header(flag));
			}
			String inner = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
			String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + envelopeNs + "\">"
					+ "<soapenv:Body><ns:SMSToServerResponse xmlns:ns=\"" + NS + "\"><ns:return>" + escape(inner)
					+ "</ns:return></ns:SMSToServerResponse></soapenv:Body></soapenv:Envelope>";
			String type = envelopeNs.contains("2003/05") ? "application/soap+xml; charset=UTF-8" : "text/xml; charset=UTF-8";
			return new StubServer.Answer(200, type, StubServer.utf8(envelope));
		} catch (Exception e) {
			return new StubServer.Answer(500, "text/plain", StubServer.utf8(String.valueOf(e)));
		}
	}

	private static String header(int flag) {
		return "<Header><ErrorFlag>" + flag + "</ErrorFlag><ReturnMessage>" + (flag == 0 ? "ok" : "error " + flag)
				+ "</ReturnMessage></Header>";
	}

	private static String text(Document doc, String tag) {
		NodeList list = doc.getElementsByTagName(tag);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent();
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
