/*
 * Sends mail over SMTP with username and password authentication through Apache Commons Email. One
 * method sends a plain-text message from an address to itself to test the server settings. The
 * other builds an HTML message, parses the recipients, copies the sender, attaches files found
 * under a base folder and deletes those files after sending. Each attachment path is checked
 * against the base folder before it is used.
 */
package com.evberel.util;

import com.evberel.exception.MailToIsNullException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeUtility;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.SimpleEmail;

public class EmailUtil {

	/**
	 * 检测Email的设置是否正确
	 * @param host
	 * @param port
	 * @param username
	 * @param password
	 * @param isSSL
	 * @param emailAddress
	 * @throws EmailException
	 */
	public static void checkEmailSetting(String host, int port, String username, String password, boolean isSSL,
			String emailAddress) throws EmailException {
		// The message goes from and to the same address, so an EmailException from send() points
		// to a wrong host, port, credentials or SSL choice.
		Email email = new SimpleEmail();
		email.setCharset("UTF-8");
		email.setHostName(host);
		email.setSmtpPort(port);
		email.setAuthenticator(new DefaultAuthenticator(username, password));
		email.setSSLOnConnect(isSSL);
		email.setFrom(emailAddress);
		email.setSubject("验证邮箱的SMTP设置");
		email.setMsg("这是一封给自己发送的邮件，用以验证SMTP信息是否设置正确");
		email.addTo(emailAddress);
		email.send();
	}

	/**
	 * 发送Email
	 * @param host
	 * @param port
	 * @param username
	 * @param password
	 * @param isSSL
	 * @param from
	 * @param to
	 * @param subject
	 * @param content
	 * @param attacheFiles，文件列表，采用分号分隔生成文件名和显示在邮件中的文件名
	 * 如： tt;aa.xls,rr;bb.xls。 tt表示生成文件名
	 */
	public static void sendEmail(String host, int port, String username, String password, boolean isSSL,
			String from, String to, String subject, String content, String attacheFiles,String baseFilePath,String loginUserName) throws EmailException,MailToIsNullException {
		
		// A null or blank recipient list is rejected before any connection is made.
		if(to==null||to.trim().length()==0){
			throw new MailToIsNullException();
		}

		HtmlEmail email = new HtmlEmail();
		email.setCharset("UTF-8");
		email.setHostName(host);
		email.setSmtpPort(port);
		email.setAuthenticator(new DefaultAuthenticator(username, password));
		email.setSSLOnConnect(isSSL);

		// 发件人和发件人名称
		email.setFrom(from, loginUserName);

		email.setSubject(subject);
		email.setHtmlMsg("<html><body>"+content+"</body></html>");

		// 收件人
		String[] toAddrs = to.split(";");

		for (String add : toAddrs) {
			int idx1 = add.indexOf('<');
			int idx2 = add.indexOf('>');

			if (idx1 > 0 && idx2 > 0) {
				String toName = add.substring(0, idx1).trim();
				String toEmail = add.substring(idx1 + 1, idx2).trim();
				email.addTo(toEmail, toName, "utf-8");
			} else {
				email.addTo(add);
			}
		}
		
		//自己也收一封
		email.addCc(from);

		
		
		List<String> deleteFiles = new ArrayList<String>();
		// 添加附件{tmpFileName ;tmpFileDisplayName}
		if (attacheFiles != null && attacheFiles.trim().length() > 0) {
			// 如果有多个附件，则以，分隔
			String[] attachInfos = attacheFiles.split(",");

			// Each entry must be "saveName;displayName"; any entry that does not split into
			// exactly two parts is skipped without notice.
			for (String attachFileInfo : attachInfos) {
				String[] tmp = attachFileInfo.split(";");
				if (tmp != null && tmp.length == 2) {

					String saveFileName = tmp[0];
					String fileName = tmp[1];

					String filePath = baseFilePath + File.separator + saveFileName;
					// A saved name such as "../x" that resolves outside baseFilePath is skipped
					// and never attached or deleted.
					if (!isInsideFolder(baseFilePath, filePath)) {
						continue;
					}

					EmailAttachment attachment = new EmailAttachment();

					
					try {
						// MIME-encodes the display name so that non-ASCII file names survive in
						// the mail headers.
						attachment.setName(MimeUtility.encodeText(fileName));
					} catch (UnsupportedEncodingException e1) {
						//编码失败时使用原文件名
						attachment.setName(fileName);
					}

					//记录旧文件，用以删除
					deleteFiles.add(filePath);
					
					attachment.setPath(filePath);
					attachment.setDisposition(EmailAttachment.ATTACHMENT);
					email.attach(attachment);
				}

			}
		}

		// Files are deleted only after a successful send; if send throws, the loop below is never
		// reached and the files stay on disk.
		email.send();

		// 删除临时文件
		for(String f:deleteFiles){
			File t = new File(f);
			// The result of delete is ignored and a SecurityException is swallowed, so a failed
			// delete goes unreported.
			try{t.delete();}catch(SecurityException e){}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
	 * separator stops "/data/base2/x" from matching the base "/data/base". Any IOException counts
	 * as outside.
	 */
	private static boolean isInsideFolder(String baseFilePath, String filePath) {
		try {
			String base = new File(baseFilePath + File.separator).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
