/*
 * Builds XML request documents for a remote SMS web service, posts them through Axis2 and reads
 * the XML replies. Each request travels inside an SMSToServer/Text element, and sendToServer
 * returns the text of the reply's "return" child. getBody and getErrorFlag then turn that text
 * into a success flag or an SMSException whose message follows the service's error code. send and
 * getBalance are the two entry points, and both log in with the user id and password given at
 * construction.
 */
package com.evberel.sms.uniproud;

import com.evberel.exception.SMSException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

/**********************************************************************************
 * 类名：SMSClient 类描述：调用软件平台服务类
 **********************************************************************************/
public class SMSClient {

	/**
	 * SOAP actions: send pairs the first with URL_SENDMSG, getBalance pairs the second with
	 * URL_BALANCE.
	 */
	private static final String SEND_METHODNAME = "urn:SendSmsToServer";   				// 接口名长度为19位 方法名为SendSmsToServer
	private static final String GETUSERINFO_METHODNAME = "urn:GetUserInfo";
	public static final String URL_BALANCE = "http://www.35dxt.com/servlet/services/FaxService";
	public static final String URL_SENDMSG= "http://www.35dxt.com/servlet/services/SmsService";

	
	private static Logger logger = Logger.getLogger(SMSClient.class.getName());
	
	/** 用户名 */
	private String userId = null;     
	/** 密码 */
	private String pwd = null;
	
	/**
	 * Signature placed in 【】 brackets after every message body.
	 */
	private String signal = null;
	
	/**
	 * Namespace of the last parsed reply's root, written by xmlElements and read right after by
	 * getBody to find Body.
	 */
	private Namespace ns = null;

	/************************************************************************
	 * 描述：构造函数
	 * @param userId 账号
	 * @param pwd 密码
	 *************************************************************************/
	public SMSClient(String userId, String pwd, String signal) {
		this.userId = userId;
		this.pwd = pwd;
		this.signal = signal;
	}

	/************************************************************************
	 * 描述：发送短信
	 * @param mobiles 手机号码
	 * @param msg 短信内容
	 * @param expectTime 定时时间 如果为空或者null，表示立即发送
	 * @return
	 * @throws SMSException 
	 *************************************************************************/	
	public boolean send(String[] mobiles, String msg, String expectTime) throws SMSException {
		
		// Checked here so the service is not called at all; the messages match those getErrorFlag
		// gives for codes -11 and -16.
		if(mobiles == null || mobiles.length == 0) {
			throw new SMSException("无合格号码");
		}
		
		if(msg == null || msg.trim().length()==0) {
			throw new SMSException("短信内容为空");
		}
		
		String xml = getSendXML(mobiles,msg, this.signal, expectTime);
		
		// An empty reply, which sendToServer returns on any transport failure, gives false instead
		// of throwing; a reply with a nonzero ErrorFlag throws.
		return parseSendXML(sendToServer(xml,SEND_METHODNAME, SMSClient.URL_SENDMSG));
	}

	/************************************************************************
	 * 描述：获得余额
	 * @return
	 * @throws SMSException
	 *************************************************************************/	
	public int getBalance() throws SMSException{

		StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"gb2312\"?>");
		xml.append("<UserInfo><GetUserInfo><Login><UserID>").append(escapeXml(this.userId)).append("</UserID>");
		xml.append("<Password>").append(escapeXml(this.pwd)).append("</Password></Login></GetUserInfo></UserInfo>");
		
		String result = sendToServer(xml.toString(),GETUSERINFO_METHODNAME, URL_BALANCE);
		Element bodyElement = getBody(result);
		// Throws unless ErrorFlag is 0, also when the reply was empty or unreadable and getBody
		// gave null.
		this.getErrorFlag(bodyElement);
		
		Element resultElement = bodyElement.getChild("GetUserInfoResponse").getChild("GetUserInfoResult").getChild("UserInfo");
		String balance = resultElement.getChildText("SmsBalance");
		if(balance == null || balance.trim().length()==0){
			return 0;
		}
		// SmsBalance is read as a decimal and scaled by ten, and intValue drops the fraction; for
		// example "2.5" gives 25.
		Float f = Float.valueOf(balance);
		f = f*10;
		return f.intValue();
	}

	/************************************************************************
	 *  描述：发送xml到服务端
	 * @param xml
	 * @param methodName
	 * @param url
	 * @return
	 *************************************************************************/		
	private String sendToServer(String xml, String methodName, String url){
		// Stays empty unless a reply with a "return" child arrives, so every failure path below
		// returns the empty string rather than throwing.
		String fileXml = "";
		ServiceClient sender = null;
		
		try {
			OMElement payload = getEchoOMElement(xml);
			Options options = new Options();
			EndpointReference targetEPR = new EndpointReference(url);
			options.setTo(targetEPR);
			options.setAction(methodName);
			// Two-minute limit on the whole request and reply exchange.
			options.setTimeOutInMilliSeconds(120000);
			
			sender = new ServiceClient();
			sender.setOptions(options);
			OMElement result = sender.sendReceive(payload);

			Iterator iterator = result.getChildElements();
			while (iterator.hasNext()) {   //客户端接收响应

				OMElement element = (OMElement)iterator.next();

				// If several children are named return in any letter case, the text of the last
				// one is kept.
				if (element.getLocalName().equalsIgnoreCase("return")) {
					fileXml = element.getText();//获得返回的字符串
				}

			}
		} catch (AxisFault axisFault) {
			logger.warn(axisFault);

		} catch (Exception ex) {
			logger.warn(ex);
		} finally{
			try {
				if(sender != null) sender.cleanup();
			} catch (AxisFault axisFault) {
				logger.warn(axisFault);
			}
		}
		
		return fileXml;
	}

	/**
	 * @param xml
	 * @return 将参数xml传给平台方法，并返回OMElement
	 */
	private OMElement getEchoOMElement(String xml) {

		OMFactory fac = OMAbstractFactory.getOMFactory();
		OMNamespace omNs = fac.createOMNamespace(
				"http://axis2.fax.uniproud.com", "SMSToServer"); // 构建命名空间
		// The request document is carried as the text content of the Text element, not as nested
		// elements.
		OMElement method = fac.createOMElement("SMSToServer", omNs);

		OMElement value = fac.createOMElement("Text", omNs);
		value.addChild(fac.createOMText(value, xml)); // 给子节点添加值
		method.addChild(value); // 将参数添加到method节点中

		return method;
	}
	
	
	private boolean parseSendXML(String xmlStr) throws SMSException{
		if(xmlStr == null || xmlStr.trim().length()==0){
			return false;
		}
		Element bodyElement = getBody(xmlStr);
		return this.getErrorFlag(bodyElement);
	}

	private String getSendXML(String[] mobiles, String msg, String signal, String expectTime){
		StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"gb2312\" ?>");
		xml.append("<SmsInfo><Login><UserID>").append(escapeXml(this.userId)).append("</UserID>");
		xml.append("<Password>").append(escapeXml(this.pwd)).append("</Password></Login>");
		// TotalNum equals the number of SendTask entries, which are numbered from 1, so three
		// mobiles give task ids 1, 2 and 3.
		xml.append("<SendTaskList><TotalNum>").append(mobiles.length).append("</TotalNum>");
		for(int i=0;i<mobiles.length;i++){
			xml.append("<SendTask><ClientTaskID>").append(i+1).append("</ClientTaskID>");
			xml.append("<SmsNumber>").append(escapeXml(mobiles[i])).append("</SmsNumber></SendTask>");
		}
		xml.append("</SendTaskList><SmsOptions>");
		// Left out when blank, so the message carries no scheduled time.
		if(expectTime != null && expectTime.trim().length()>0){
			xml.append("<ExpectTime>").append(escapeXml(expectTime)).append("</ExpectTime>");
		}
		xml.append("<Priority>1</Priority><Content>");
		// Message "Hi" with signature "S" becomes the content "Hi【S】".
		xml.append(escapeXml(msg)).append("【").append(escapeXml(signal)).append("】").append("</Content></SmsOptions></SmsInfo>");	
		
		return xml.toString();
	}

	// 转义XML特殊字符，null原样返回
	private static String escapeXml(String value) {
		if(value == null) {
			return null;
		}
		// The ampersand is replaced first so the entities made by the next two replacements are
		// not escaped again; quotes need no escaping in element text.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private Element getBody(String xmlStr) {
		if(xmlStr == null || xmlStr.trim().length()==0){
			return null;
		}

		Element bodyElement = null;
		try{
			Element uniproudSoap = this.xmlElements(xmlStr);
			// If parsing failed the root is null, this call throws, and the catch below turns that
			// into a null result.
			bodyElement = uniproudSoap.getChild("Body", ns);
		} catch(Exception ex){
			logger.warn(ex);
		}
		

		return bodyElement;
	}

	private Element xmlElements(String xmlDoc){
		Element root=null;
		try{
			StringReader read = new StringReader(xmlDoc);
			InputSource source = new InputSource(read);
			SAXBuilder saxBuilder = new SAXBuilder();// 创建Saxbuilder对象
			// 禁止解析外部实体
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A parse error is logged and leaves root null, which getBody then reports as no Body.
			Document doc = saxBuilder.build(source); 
			root = doc.getRootElement();
			ns = root.getNamespace();

		} catch(JDOMException e)
		{
			logger.warn(e);
		} catch(IOException e2)
		{
			logger.warn(e2);
		}

		return root;
	}

	private boolean getErrorFlag(Element bodyElement)  throws SMSException{
		if(bodyElement == null){
			throw new SMSException("Xml错误");
		}

		// Header is looked up as a child of Body with no namespace.
		Element headerElement = bodyElement.getChild("Header");
		String errorFlag = headerElement.getChildText("ErrorFlag");
		errorFlag = (errorFlag == null)? "":errorFlag.trim();
		// Any value other than "0" is parsed as an integer and mapped to a message, and codes not
		// listed below give the unknown-error message.
		if("0".equals(errorFlag)){
			return true;
		}else{
			String message = headerElement.getChildText("ReturnMessage");
			logger.warn("send message failed: " + errorFlag + " _ " + message);
			int flag = Integer.parseInt(errorFlag);
			
			if(flag == -1) {
				throw new SMSException("用户名，密码认证错误");
			}
			else if(flag == -3) {
				throw new SMSException("参数输入有误");
			}
			else if(flag == -10) {
				throw new SMSException("Xml错误");
			}
			else if(flag == -11) {
				throw new SMSException("无合格号码");
			}
			else if(flag == -12) {
				throw new SMSException("参数有误");
			}
			else if(flag == -15) {
				throw new SMSException("余额不足");
			}
			else if(flag == -16) {
				throw new SMSException("短信内容为空");
			}
			else if(flag == -17) {
				throw new SMSException("短信内容不合法");
			}
			else if(flag == 17) {
				throw new SMSException("余额不足");
			}
			else if(flag == 32) {
				throw new SMSException("无应答");
			}
			else if(flag == 64) {
				throw new SMSException("禁止发送");
			}
			else {
				throw new SMSException("未知错误");
			}
			
		}
	}

}
