/*
 * Handles account sign-up. It reads the company, user id, name, password, confirmation and email
 * from request parameters and validates them, then creates a company, a user tied to that company,
 * and default task categories and customer fields. Every outcome is written as one JSON object:
 * "error" is "1" with an "errorMsg" on failure, or "0" on success. The steps must run in this
 * order because the user insert needs the id returned by the company insert, and both init calls
 * need both ids. GET and POST behave the same.
 */
package com.evberel.webapi;

import com.evberel.db.CompanyManager;
import com.evberel.db.CustomerFieldManager;
import com.evberel.db.TaskCategoryManager;
import com.evberel.db.UserManager;
import com.evberel.util.Util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * 注册servlet
 */
public class Register extends HttpServlet{
    private static final long serialVersionUID = 5803877693166346236L;
    private static Logger logger = Logger.getLogger(Register.class.getName());

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        // Each parameter passes through Util.getURLParameter first; companyName, userName and
        // email are not validated here, so blank values reach the managers as they are.
        String companyName = Util.getURLParameter(request.getParameter("companyName"));
        String userId = Util.getURLParameter(request.getParameter("userId"));
        String userName = Util.getURLParameter(request.getParameter("userName"));
        String password = Util.getURLParameter(request.getParameter("password"));
        String comfirmPassword = Util.getURLParameter(request.getParameter("comfirmPassword"));
        String email = Util.getURLParameter(request.getParameter("email"));
        response.setContentType("text/html;charset=utf-8");
        PrintWriter out = response.getWriter();
        JSONObject jsonObject = new JSONObject();
        // A null or whitespace-only user id stops the request before any database work; the writer
        // is closed on each early return, so nothing more is written.
        if (userId == null || userId.trim().length() == 0) {
            jsonObject.put("error","1");
            jsonObject.put("errorMsg", "请输入注册的用户名");
            out.println(jsonObject);
            out.flush();
            out.close();
            return;
        }
        if (password == null || password.trim().length() == 0) {
            jsonObject.put("error",  "1");
            jsonObject.put("errorMsg", "请输入登录的密码");
            out.println(jsonObject);
            out.flush();
            out.close();
            return;
        }

        // The password is already known to be non-null here, so equals cannot throw; a null
        // confirmation fails this check.
        if (!password.equals(comfirmPassword)) {
            jsonObject.put("error","1");
            jsonObject.put("errorMsg", "输入的密码和确认密码不一致");
            out.println(jsonObject);
            out.flush();
            out.close();
            return;
        }
        // 用户名已被使用时不建公司
        if (new UserManager().IsUserIdExist(userId)) {
            jsonObject.put("error","1");
            jsonObject.put("errorMsg", "注册过程中，出现错误，请稍候再试");
            out.println(jsonObject);
            out.flush();
            out.close();
            return;
        }
        // 0 marks failure: if add throws, the exception is only logged and companyId stays 0,
        // which the next check turns into the error response.
        int companyId = 0;
        CompanyManager companyManager = new CompanyManager();
        try {
            companyId = companyManager.add(companyName);
        } catch (Exception e) {
            logger.warn("add company info failed", e);
        }
        if (companyId <= 0) {
            jsonObject.put("error","1");
            jsonObject.put("errorMsg", "注册过程中，出现错误，请稍候再试");
            out.println(jsonObject);
            out.flush();
            out.close();
            return;
        }
        UserManager userManager = new UserManager();
        try {
            // The confirmation value is passed as the password; at this point it equals password.
            // The zeros and the empty string are fixed values for this manager call.
            userManager.add(userId, userName, 0, 0, email, "", comfirmPassword, companyId);
        } catch (Exception e) {
            jsonObject.put("error","1");
            jsonObject.put("errorMsg", "注册过程中，出现错误，请稍候再试");
            out.println(jsonObject);
            out.flush();
            out.close();
            return;
        }
        // Failures in both init steps are only logged, so the response still reports "0" even if
        // default categories or customer fields were not created.
        TaskCategoryManager taskCategoryManager = new TaskCategoryManager();
        try {
            taskCategoryManager.init(companyId, userId);
        } catch (Exception e) {
            logger.warn("init task category failed", e);
        }
        CustomerFieldManager customerFieldManager = new CustomerFieldManager();
        try {
            customerFieldManager.init(companyId, userId);
        } catch (Exception e) {
            logger.warn("init customer field failed", e);
        }
        jsonObject.put("error","0");
        out.println(jsonObject);
        out.flush();
        out.close();
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        this.doGet(request, response);
    }
}
