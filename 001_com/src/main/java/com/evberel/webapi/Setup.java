/*
 * Drives the installation wizard. The file sql/setup.lock marks installation as finished: while it
 * exists, every step and the start page show setuplock.jsp instead. The step1 segment shows the
 * first form. The step2 segment echoes the database and administrator fields to the next page. The
 * database segment runs CreateDatabase. The finish segment writes the lock file, removes the
 * upgrade marker and sets the needUpgradeSQL context flag to "0". An unrecognised step name
 * produces no response from this method.
 */
package com.evberel.webapi;

import com.evberel.db.UserManager;
import com.evberel.exception.NotFoundException;
import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;
import com.evberel.webapi.sub.CreateDatabase;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jsoup.Jsoup;

public class Setup extends HttpServlet{


    private static final long serialVersionUID = 1849093944149188625L;
    /**
     * Passed to ParameterUtil.getParameters. Unlike the keys of the other servlets, it has no
     * leading slash.
     */
    private static final String URL_KEY = "setup";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        String url = request.getRequestURI();
        String[] param = ParameterUtil.getParameters(url, URL_KEY);
        if (param != null && param.length != 0) {
            // getRealPath resolves the file inside the deployed web application. The lock is
            // checked before any step is dispatched, so it also blocks the database and finish
            // steps.
            File setupLockFile = new File(this.getServletContext().getRealPath("sql/setup.lock"));
            if (setupLockFile.exists()) {
                this.getServletConfig().getServletContext().getRequestDispatcher("/setuplock.jsp")
                        .forward(request, response);
                return;
            }
            if ("step1".equals(param[0])) {
                this.getServletConfig().getServletContext().getRequestDispatcher("/setupstep1.jsp")
                        .forward(request, response);
                return;
            } else if ("step2".equals(param[0])) {
                // The fields are not checked here; they are copied into request attributes so that
                // setupstep2.jsp can show them or carry them on.
                String dbIp = Util.getURLParameter(request.getParameter("dbIp"));
                String dbPort = Util.getURLParameter(request.getParameter("dbPort"));
                String dbName = Util.getURLParameter(request.getParameter("dbName"));
                String dbUser = Util.getURLParameter(request.getParameter("dbUser"));
                String dbPassword = Util.getURLParameter(request.getParameter("dbPassword"));
                String companyName = Util.getURLParameter(request.getParameter("companyName"));
                String userId = Util.getURLParameter(request.getParameter("userId"));
                String userName = Util.getURLParameter(request.getParameter("userName"));
                String userPassword = Util.getURLParameter(request.getParameter("userPassword"));
                String email = Util.getURLParameter(request.getParameter("email"));
                request.setAttribute("dbIp", dbIp);
                request.setAttribute("dbPort", dbPort);
                request.setAttribute("dbName", dbName);
                request.setAttribute("dbUser", dbUser);
                request.setAttribute("dbPassword", dbPassword);
                request.setAttribute("companyName", companyName);
                request.setAttribute("userId", userId);
                request.setAttribute("userName", userName);
                request.setAttribute("userPassword", userPassword);
                request.setAttribute("email", email);
                try {
                    // Sends a GET request with the company name, contact name and email to an
                    // external logging address. If one of these fields is missing,
                    // URLEncoder.encode throws; the empty catch absorbs that, along with network
                    // errors and the 10-second timeout, so the step2 page is always forwarded.
                    String webUrl = "http://installlog.example/log?t=new&name="
                            + URLEncoder.encode(companyName, "utf-8") + "&contact="
                            + URLEncoder.encode(userName, "utf-8") + "&email=" + URLEncoder.encode(email, "utf-8");
                    Jsoup.connect(webUrl)
                            .userAgent(
                                    "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.1; Trident/5.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; .NET4.0C; Tablet PC 2.0)")
                            .timeout(10000).get();
                } catch (Exception e) {
                }
                this.getServletConfig().getServletContext().getRequestDispatcher("/setupstep2.jsp")
                        .forward(request, response);
                return;
            } else if ("finish".equals(param[0])) {
                File lockFile = new File(this.getServletContext().getRealPath("sql/setup.lock"));
                if (!lockFile.exists()) {
                    // If createNewFile reports failure, an IOException leaves the method before
                    // the finish page is forwarded.
                    boolean flag = lockFile.createNewFile();
                    if (!flag) {
                        throw new IOException("can not create file by io exception");
                    }
                }
                File needFile = new File(this.getServletContext().getRealPath("sql/upgradeSQL.need"));
                if (needFile.exists()) {
                    try {
                        // Only a SecurityException is caught. A false return from delete is not
                        // checked, and the context flag below is still set.
                        needFile.delete();
                    } catch (SecurityException e) {
                    }
                }
                // Stored on the servlet context, so it is shared by every request in the
                // application.
                this.getServletContext().setAttribute("needUpgradeSQL", "0");
                this.getServletConfig().getServletContext().getRequestDispatcher("/setupfinish.jsp")
                        .forward(request, response);
                return;
            } else if ("database".equals(param[0])) {
                // This action is built with the servlet context rather than this servlet. It
                // writes its own response, and a NotFoundException is only printed.
                AbstractAction action = new CreateDatabase(this.getServletContext());
                try {
                    action.parse(request, response);
                } catch (NotFoundException e) {
                    e.printStackTrace();
                }
                return;
            }
        } else {
            String type = Util.getURLParameter(request.getParameter("type"));
            // A non-blank "type" parameter asks the database whether installation has already
            // happened; if so, the user is sent to the application root. Without "type", only the
            // lock file decides which page is shown.
            if (type != null && type.trim().length() > 0) {
                UserManager manager = new UserManager();
                boolean flag = manager.isInstalled();
                if (flag) {
                    response.sendRedirect(request.getContextPath() + "/");
                    return;
                }
            }
            File lockFile = new File(this.getServletContext().getRealPath("sql/setup.lock"));
            if (lockFile.exists()) {
                this.getServletConfig().getServletContext().getRequestDispatcher("/setuplock.jsp")
                        .forward(request, response);
            } else {
                this.getServletConfig().getServletContext().getRequestDispatcher("/setup.jsp").forward(request,
                        response);
            }
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        // POST is handled exactly like GET.
        this.doGet(request, response);
    }

}
