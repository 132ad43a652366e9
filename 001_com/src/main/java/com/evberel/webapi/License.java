/*
 * Runs a license setup flow chosen by the first path segment after the license key, with no login
 * check because it extends HttpServlet directly. The step pages license1 to license4.jsp are
 * reached by forwarding, and step1 and finish add the current value from LicenseManager. sn
 * answers in JSONP with a newly generated RSA private key and a ciphertext. save checks a
 * key/ciphertext pair and stores it only when LicenseManager rates it above 1. POST is handled
 * exactly like GET.
 */
package com.evberel.webapi;

import com.evberel.license.Coder;
import com.evberel.license.LicenseManager;
import com.evberel.license.RSACoder;
import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class License extends HttpServlet{
	private static final long serialVersionUID = -5469941062193210495L;
	private static final String URL_KEY = "license";
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String url = request.getRequestURI();
		String[] param = ParameterUtil.getParameters(url, URL_KEY);
		// With no segment after the key, the first setup page is shown.
		if(param==null||param.length==0){
			getServletConfig().getServletContext().getRequestDispatcher("/license1.jsp").forward(request, response);
			return;
		}else if("step1".equals(param[0])){
			int license = LicenseManager.getLicense();
			request.setAttribute("license", license);
			getServletConfig().getServletContext().getRequestDispatcher("/license2.jsp").forward(request, response);
			return;
		}else if("step2".equals(param[0])){
			// The sn request parameter is passed through unchanged to the third page.
			request.setAttribute("sn", Util.getURLParameter(request.getParameter("sn")));
			getServletConfig().getServletContext().getRequestDispatcher("/license3.jsp").forward(request, response);
			return;
		}else if("sn".equals(param[0])){
			response.setContentType("text/html;charset=utf-8");
			String jsoncallback = Util.getURLParameter(request.getParameter("jsoncallback"));
			// keep only characters valid in a JSONP callback name
			if(jsoncallback!=null){
				// For example "cb<x>" becomes "cbx". When the parameter is absent, jsoncallback
				// stays null and the output begins with the text null(.
				jsoncallback = jsoncallback.replaceAll("[^\\w$.]", "");
			}
			PrintWriter out = response.getWriter();
			JSONObject jsonObject = new JSONObject();
			String inputStr = "10";
			byte[] data = inputStr.getBytes();
			try{
				// A new key pair is made on every sn request: the fixed input is encrypted with
				// the public key, and the private key is returned with the Base64 ciphertext.
				Map<String,Object> keyMap=RSACoder.initKey();
				String publicKey=RSACoder.getPublicKey(keyMap);
				String privateKey=RSACoder.getPrivateKey(keyMap);
				byte[] encodedData = RSACoder.encrypt(data, publicKey);
				String encodedStr=Coder.encryptBASE64(encodedData);
				jsonObject.put("error", "0");
				jsonObject.put("key", privateKey);
				jsonObject.put("ciphertext", encodedStr);
			}catch(Exception e){
				// Any failure in key generation or encryption gives error 1 with a fixed message
				// instead of an exception.
				jsonObject.put("error", "1");
				jsonObject.put("errorMsg", "获得授权信息失败，请稍后重试");
			}
			out.print(jsoncallback+"(");
			out.print(jsonObject);
			out.print(")");
			out.flush();
			out.close();
		}else if("save".equals(param[0])){
			response.setContentType("text/html;charset=utf-8");
			PrintWriter out = response.getWriter();
			JSONObject jsonObject = new JSONObject();
			String key = Util.getURLParameter(request.getParameter("key"));
			String ciphertext = Util.getURLParameter(request.getParameter("ciphertext"));
			int num = LicenseManager.getLicense(key, ciphertext);
			// A value of 1 or below counts as failed validation; only a larger value saves the
			// pair and returns num to the client.
			if(num<=1){
				jsonObject.put("error", "1");
				jsonObject.put("errorMsg", "授权信息验证不成功，请稍后重试");
				
				out.println(jsonObject);
				out.flush();
				out.close();
				return;
			}else{
				LicenseManager.save(key, ciphertext);
				jsonObject.put("error", "0");
				jsonObject.put("num", num);
				
				out.println(jsonObject);
				out.flush();
				out.close();
				return;
			}
		}else if("finish".equals(param[0])){
			int license = LicenseManager.getLicense();
			request.setAttribute("license", license);
			getServletConfig().getServletContext().getRequestDispatcher("/license4.jsp").forward(request, response);
			return;
		}
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
