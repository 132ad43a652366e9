/*
 * Manages user tags for logged-in users. A bare "/tag" request with no "operation" parameter
 * forwards to tagManager.jsp. Every other request goes to the base class doGet. The factories
 * below supply list, add, update and delete actions; the show, show-add-page, show-update-page and
 * confirm-destroy factories return null.
 */
package com.evberel.webapi;

import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;
import com.evberel.webapi.sub.AddTag;
import com.evberel.webapi.sub.DeleteTag;
import com.evberel.webapi.sub.ListTags;
import com.evberel.webapi.sub.UpdateTag;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 用户标签servlet
 */
public class Tag extends AbstractHttpServlet{


    private static final long serialVersionUID = 3524726309505064326L;

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        // Users who are not signed in are redirected before the URI is parsed.
        boolean flag = this.checkLogin(request);
        if (!flag) {
            response.sendRedirect(request.getContextPath() + "/signin");
            return;
        }
        String url = request.getRequestURI();
        String[] param = ParameterUtil.getParameters(url, this.getTagkey());
        if (param == null || param.length == 0) {
            String operation = Util.getURLParameter(request.getParameter("operation"));
            // Both conditions must hold for the page to be shown. A bare path with a non-blank
            // operation falls through to super.doGet.
            if (operation == null || operation.trim().length() == 0) {
                request.getRequestDispatcher("/tagManager.jsp").forward(request, response);
                return;
            }
        }
        super.doGet(request, response);
    }

    @Override
    protected AbstractAction getAddAction(){
        return new AddTag(this);
    }

    /* (non-Javadoc)
     * @see com.evberel.webapi.AbstractHttpServlet#getTagkey()
     */
    @Override
    protected String getTagkey(){
        // The path prefix passed to ParameterUtil.getParameters in doGet.
        return "/tag";
    }

    /* (non-Javadoc)
     * @see com.evberel.webapi.AbstractHttpServlet#getUpdateAction(java.lang.String)
     */
    @Override
    protected AbstractAction getUpdateAction(String id){
        // The id is passed to the action as received, without any check here.
        return new UpdateTag(this, id);
    }

    @Override
    protected AbstractAction getDeleteAction(String id){
        return new DeleteTag(this, id);
    }

    @Override
    protected AbstractAction getShowAddPageAction(){
        // Returns no action; the other show and confirm factories in this class do the same.
        return null;
    }

    @Override
    protected AbstractAction getShowAction(String id){
        return null;
    }

    @Override
    protected AbstractAction getShowUpdatePageAction(String id){
        return null;
    }

    @Override
    protected AbstractAction getListAction(){
        return new ListTags(this);
    }

    @Override
    protected AbstractAction getShowConfirmDestroyAction(String id){
        return null;
    }

}
