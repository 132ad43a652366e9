/*
 * Serves the SMS pages to logged-in users. A single path segment after "/sms" selects one of four
 * actions: send, setting, update or customerSMS. Other segment paths go to the base class doGet,
 * and every CRUD action factory here returns null. With no segment, the servlet opens
 * sms_editor.jsp. It passes along the recipient parameters and whether the user's company has an
 * SMS setting, plus that setting's signature when one exists.
 */
package com.evberel.webapi;

import com.evberel.bean.User;
import com.evberel.db.CompanySMSManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;
import com.evberel.webapi.sub.ListSMSMsg;
import com.evberel.webapi.sub.SendSMS;
import com.evberel.webapi.sub.ShowUpdateSMS;
import com.evberel.webapi.sub.UpdateSMSSetting;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SMS extends AbstractHttpServlet{


    private static final long serialVersionUID = 6818679583537498553L;

    /**
     * Returns no action, like every other factory in this class; routing is done in doGet.
     */
    @Override
    protected AbstractAction getAddAction(){
        return null;
    }

    @Override
    protected AbstractAction getDeleteAction(String id){
        return null;
    }

    @Override
    protected AbstractAction getListAction(){
        return null;
    }

    @Override
    protected AbstractAction getShowAction(String id){
        return null;
    }

    @Override
    protected AbstractAction getShowAddPageAction(){
        return null;
    }

    @Override
    protected AbstractAction getShowConfirmDestroyAction(String id){
        return null;
    }

    @Override
    protected AbstractAction getShowUpdatePageAction(String id){
        return null;
    }

    @Override
    protected AbstractAction getUpdateAction(String id){
        return null;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        // Users who are not signed in are redirected before any parsing, so the editor branch
        // below always has a logged-in user.
        boolean flag = this.checkLogin(request);
        if (!flag) {
            response.sendRedirect(request.getContextPath() + "/signin");
            return;
        }
        String url = request.getRequestURI();
        String[] param = ParameterUtil.getParameters(url, this.getTagkey());
        if (param != null && param.length != 0) {
            try {
                // Only one-segment paths are dispatched. For example, send/1 has two segments and
                // goes straight to super.doGet.
                if (param.length == 1) {
                    if ("send".equals(param[0])) {
                        SendSMS action = new SendSMS(this);
                        action.parse(request, response);
                        return;
                    } else if ("setting".equals(param[0])) {
                        ShowUpdateSMS action = new ShowUpdateSMS(this);
                        action.parse(request, response);
                        return;
                    } else if ("update".equals(param[0])) {
                        UpdateSMSSetting action = new UpdateSMSSetting(this);
                        action.parse(request, response);
                        return;
                    } else if ("customerSMS".equals(param[0])) {
                        ListSMSMsg action = new ListSMSMsg(this);
                        action.parse(request, response);
                        return;
                    }
                }
            } catch (NotFoundException e) {
                // A NotFoundException from any of the four actions shows the shared error page
                // instead of falling through.
                request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
                return;
            }
            // Reached for an unknown single segment or any longer path.
            super.doGet(request, response);
        } else {
            // In the editor branch, the recipient values are only copied into request attributes
            // so that sms_editor.jsp can prefill them; they are not checked here.
            String mobile = Util.getURLParameter(request.getParameter("mobile"));
            String customerId = Util.getURLParameter(request.getParameter("customerId"));
            String parentCustomerId = Util.getURLParameter(request.getParameter("parentCustomerId"));
            request.setAttribute("mobile", mobile);
            request.setAttribute("customerId", customerId);
            request.setAttribute("parentCustomerId", parentCustomerId);
            // user.companyId is read without a null check, so this step depends on the login check
            // at the top having passed.
            User user = super.getLoginUser(request);
            CompanySMSManager manager = new CompanySMSManager();
            try {
                Map<String, Object> result = manager.getCompanySMSSetting(user.companyId);
                // A null result means the company has no SMS setting, and the page gets "sms" set
                // to "0". Otherwise it gets "1" and the "Signature" value from the result.
                if (result == null) {
                    request.setAttribute("sms","0");
                } else {
                    request.setAttribute("signature", result.get("Signature"));
                    request.setAttribute("sms","1");
                }
            } catch (DBException e) {
                // Database errors are treated the same as having no setting, so the editor still
                // opens with "sms" set to "0".
                request.setAttribute("sms", "0");
            } catch (SQLException e) {
                request.setAttribute("sms","0");
            }
            request.getRequestDispatcher("/sms_editor.jsp").forward(request, response);
        }
    }

    /* (non-Javadoc)
     * @see com.evberel.webapi.AbstractHttpServlet#getTagkey()
     */
    @Override
    protected String getTagkey(){
        // The path prefix passed to ParameterUtil.getParameters in doGet.
        return "/sms";
    }


}
