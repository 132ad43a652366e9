/*
 * Manages user tasks for logged-in users. A bare "/task" request with no "operation" parameter
 * forwards to tasks.jsp. Every other request goes to the base class doGet. The factories here
 * supply add, delete, list and update actions; the show, show-add-page, show-update-page and
 * confirm-destroy factories return null.
 */
package com.evberel.webapi;

import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;
import com.evberel.webapi.sub.AddTask;
import com.evberel.webapi.sub.DeleteTask;
import com.evberel.webapi.sub.ListTasks;
import com.evberel.webapi.sub.UpdateTask;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 用户任务servlet
 */
public class Task extends AbstractHttpServlet{


    private static final long serialVersionUID = 1L;

    @Override
    protected AbstractAction getAddAction(){
        return new AddTask(this);
    }

    @Override
    protected AbstractAction getDeleteAction(String id){
        // The id is passed to the action as received, without any check here.
        return new DeleteTask(this, id);
    }

    @Override
    protected AbstractAction getListAction(){
        return new ListTasks(this);
    }

    /**
     * Returns no action; the other show and confirm factories in this class do the same.
     */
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
        return new UpdateTask(this, id);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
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
                request.getRequestDispatcher("/tasks.jsp").forward(request, response);
                return;
            }
        }
        super.doGet(request, response);
    }

    /* (non-Javadoc)
     * @see com.evberel.webapi.AbstractHttpServlet#getTagkey()
     */
    @Override
    protected String getTagkey(){
        // The path prefix passed to ParameterUtil.getParameters in doGet.
        return "/task";
    }

}
