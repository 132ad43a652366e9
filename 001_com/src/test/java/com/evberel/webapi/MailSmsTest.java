/*
 * Tests customer mail and SMS through the web app, reading results from the app's in-process mail
 * receiver (app.mail) and its recorded SMS sends (app.stubs). withMailSettings gives a new user
 * SMTP settings on localhost at smtpPort with a signature line. The mail test then checks the
 * recipient format, the signature, the attachment and refusals. The SMS tests check settings
 * validation, the send format and history, and SMSClient's balance and errors.
 */
package com.evberel.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evberel.Browser;
import com.evberel.WebApp;
import com.evberel.exception.SMSException;
import com.evberel.sms.uniproud.SMSClient;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import net.sf.json.JSONObject;

import org.junit.Test;

/** Mail and SMS to customers. */
public class MailSmsTest {

	/**
	 * Creates the user and saves SMTP settings that point at localhost on the app's smtpPort, with
	 * "签名行" as the signature. It answers that user's browser for the sending calls.
	 */
	static Browser withMailSettings(String userId) throws Exception {
		Browser user = CustomersTest.addUser(userId, "pw");
		JSONObject saved = user.json("/users/" + userId + "/emailsetting", "host", "localhost",
				"port", "" + WebApp.get().smtpPort, "username", "crm@localhost", "password", "crm",
				"emailAddress", "crm@localhost", "sign", "签名行");
		assertEquals(saved.toString(), "0", saved.getString("error"));
		return user;
	}

	@Test
	public void mailGoesToCustomersWithSignatureAndAttachment() throws Exception {
		WebApp app = WebApp.get();
		String userId = "" + System.nanoTime() % 10000000;
		Browser user = CustomersTest.addUser(userId, "pw");
		// The mail page prefills the address as name<address> from the emailName and mail
		// parameters.
		assertTrue(user.page("/mail", "emailName", "客户甲", "mail", "a@example.com").select("input[name=mailAddress]")
				.val().equals("客户甲<a@example.com>"));
		// Before any settings are saved, the mail page points the user to personal settings.
		assertTrue(user.get("/mail").body().contains("个人设置"));
		// The same settings on port 1 are refused with error 1, while withMailSettings below saves
		// them on smtpPort.
		assertEquals("1", user.json("/users/" + userId + "/emailsetting", "host", "localhost", "port", "1",
				"username", "crm@localhost", "password", "crm", "emailAddress", "crm@localhost").getString("error"));
		// The "1" suffix gives a second user id that has not been created yet.
		user = withMailSettings(userId + "1");
		// The receiver is shared, so only messages after this count are inspected.
		int before = app.mail.getReceivedMessages().length;

		File attachment = new File(app.webappDir, "uploadfiles/att" + userId + ".txt");
		attachment.getParentFile().mkdirs();
		Files.write(attachment.toPath(), "附件内容".getBytes("UTF-8"));
		// Recipients are separated by ";". attachFiles is the stored file name, then ";", then the
		// name shown on the attachment.
		assertEquals("0", user.json("/mail/send", "mailAddress", "客户甲<a@example.com>;b@example.com",
				"subject", "报价单", "mailcontent", "您好", "attachFiles", "att" + userId + ".txt;报价.txt").getString("error"));
		assertEquals("0", user.json("/mail/send", "mailAddress", "c@example.com", "subject", "第二封",
				"mailcontent", "再见").getString("error"));
		// An empty address list is refused with error 1.
		assertEquals("1", user.json("/mail/send", "mailAddress", "", "subject", "x").getString("error"));

		MimeMessage[] received = app.mail.getReceivedMessages();
		boolean first = false, second = false;
		// first is reassigned for each match, while second only turns true. The last matching
		// message decides first.
		for (int i = before; i < received.length; i++) {
			MimeMessage m = received[i];
			if (m.getSubject().equals("报价单")) {
				Multipart parts = (Multipart) m.getContent();
				String all = "";
				for (int p = 0; p < parts.getCount(); p++) {
					// Text parts are collected, including the attachment's text content, followed
					// by each part's MIME-decoded file name.
					all += parts.getBodyPart(p).getContent() instanceof String ? parts.getBodyPart(p).getContent() : "";
					all += parts.getBodyPart(p).getFileName() == null ? "" : javax.mail.internet.MimeUtility.decodeText(parts.getBodyPart(p).getFileName());
				}
				// The quote mail must hold the body, the appended signature, the attachment's
				// display name and its content.
				first = all.contains("您好") && all.contains("签名行") && all.contains("报价.txt") && all.contains("附件内容");
			}
			second |= m.getSubject().equals("第二封");
		}
		assertTrue(first && second);
		assertTrue(!attachment.exists());
	}

	@Test
	public void smsSettingsAreCheckedAndMessagesSentAndListed() throws Exception {
		WebApp app = WebApp.get();
		String userId = "" + System.nanoTime() % 10000000;
		Browser user = CustomersTest.addUser(userId, "pw");
		assertTrue(user.get("/sms/setting").body().contains("serialNumber"));
		// A wrong service password is refused with the service's authentication message.
		JSONObject wrong = user.json("/sms/update", "serialNumber", "sms", "serialPassword", "bad", "signature", "测试公司");
		assertEquals("1", wrong.getString("error"));
		assertEquals("用户名，密码认证错误", wrong.getString("errorMsg"));
		assertEquals("0", user.json("/sms/update", "serialNumber", "sms", "serialPassword", "sms", "signature", "测试公司")
				.getString("error"));
		// The SMS page shows the saved signature.
		assertTrue(user.page("/sms", "mobile", "13900000000", "customerId", "5", "parentCustomerId", "0").text()
				.contains("测试公司"));

		int customer = CustomersTest.createCompany(user, CustomersTest.unique("短信公司"));
		String content = CustomersTest.unique("明天见");
		assertEquals("0", user.json("/sms/send", "mobiles", "13900000001;13900000002", "content", content,
				"customerId", "" + customer, "parentCustomerId", "0").getString("error"));
		List<String> sent = app.stubs.smsMessages();
		// The stub records each send as account|numbers|content with the signature appended inside
		// 【】. For example: "sms|13900000001;13900000002|<content>【测试公司】".
		assertEquals("sms|13900000001;13900000002|" + content + "【测试公司】", sent.get(sent.size() - 1));
		// The message also shows in that customer's SMS history.
		assertTrue(user.json("/sms/customerSMS", "customerId", "" + customer).getJSONArray("smsMsgs").toString().contains(content));
	}

	@Test
	public void smsClientReadsTheServiceAnswers() throws Exception {
		// Its result is unused; the call is made only for what it sets up.
		WebApp.get();
		SMSClient client = new SMSClient("sms", "sms", "签名");
		int balance = client.getBalance();
		// One number costs one unit, so the balance drops by exactly 1. The content includes
		// markup characters.
		assertTrue(client.send(new String[] {"13700000000"}, "内容<&>", null));
		assertEquals(balance - 1, client.getBalance());
		try {
			// An AssertionError is not an SMSException, so it escapes the catch and fails the test
			// when no error is raised.
			new SMSClient("sms", "wrong", "x").send(new String[] {"1"}, "x", null);
			throw new AssertionError("no error for a wrong account");
		} catch (SMSException e) {
			assertEquals("用户名，密码认证错误", e.getMessage());
		}
		try {
			// An empty number array is refused with the no-valid-number message.
			client.send(new String[0], "x", null);
			throw new AssertionError("no error for no number");
		} catch (SMSException e) {
			assertEquals("无合格号码", e.getMessage());
		}
	}
}
