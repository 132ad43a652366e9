/*
 * Routes the customer-note search pages for logged-in users. A bare "/searchnote" request with no
 * "operation" parameter lists notes through ListSearchNote. The single segment "search" runs
 * SearchAllNote. Everything else goes to the base class doGet, and every CRUD action factory in
 * this class returns null.
 */
package com.evberel.webapi;

import com.evberel.exception.NotFoundException;
import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;
import com.evberel.webapi.sub.ListSearchNote;
import com.evberel.webapi.sub.SearchAllNote;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 搜索客户记录servlet
 */
public class SearchNote extends AbstractHttpServlet{


    private static final long serialVersionUID = -4484947050413644672L;

    /**
     * Returns no action; every factory in this class does the same.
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
        // Users who are not signed in are redirected to the sign-in page before anything is
        // parsed.
        boolean flag = this.checkLogin(request);
        if (!flag) {
            response.sendRedirect(request.getContextPath() + "/signin");
            return;
        }
        String url = request.getRequestURI();
        String[] param = ParameterUtil.getParameters(url, this.getTagkey());
        try {
            String operation = Util.getURLParameter(request.getParameter("operation"));
            // Both conditions must hold for the list to be shown. A bare path with a non-blank
            // operation skips it and reaches super.doGet.
            if ((param ==null || param.length == 0) && (operation == null || operation.trim().length() == 0)) {
                ListSearchNote action = new ListSearchNote(this);
                action.parse(request, response);
                return;
            }
            if (param != null && param.length == 1) {
                // Any other single segment, and any longer path, falls through to super.doGet.
                if ("search".equals(param[0])) {
                    SearchAllNote action = new SearchAllNote(this);
                    action.parse(request, response);
                    return;
                }
            }
        } catch (NotFoundException e) {
            // A NotFoundException from either action shows the shared error page.
            request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
            return;
        }
        super.doGet(request, response);
    }

    /* (non-Javadoc)
     * @see com.evberel.webapi.AbstractHttpServlet#getTagkey()
     */
    @Override
    protected String getTagkey(){
        // The path prefix passed to ParameterUtil.getParameters in doGet.
        return "/searchnote";
    }




}
