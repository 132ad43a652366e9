/*
 * Routes report requests for logged-in users. Requests without a login are redirected to the
 * sign-in page, the bare path forwards to report.jsp, and paths of the form chart/<name> go to one
 * of seven chart actions, each built with this servlet and run through parse. A NotFoundException
 * from an action forwards to the error page, and anything else falls through to the superclass
 * doGet. The inherited add, delete, list, show and update factories all return null.
 */
package com.evberel.webapi;

import com.evberel.exception.NotFoundException;
import com.evberel.util.ParameterUtil;
import com.evberel.webapi.sub.ShowCreateCustomerChart;
import com.evberel.webapi.sub.ShowCustomerChart;
import com.evberel.webapi.sub.ShowCustomerTotalNumChart;
import com.evberel.webapi.sub.ShowDealChart;
import com.evberel.webapi.sub.ShowWonDealChart;
import com.evberel.webapi.sub.ShowNextContactcustomerTotalNumChart;
import com.evberel.webapi.sub.ShowTotalTaskChart;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 统计报表servlet
 */
public class Report extends AbstractHttpServlet{


    private static final long serialVersionUID = -3948417930754154120L;

    /**
     * All eight factory overrides return null, so this servlet gives the base class no add,
     * delete, list, show or update actions.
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
        // Login is checked before the URL is parsed, so chart actions only ever run for logged-in
        // requests.
        boolean flag = this.checkLogin(request);
        if (!flag) {
            response.sendRedirect(request.getContextPath() + "/signin");
            return;
        }
        String url = request.getRequestURI();
        // The tag key "/report" from getTagkey is passed to ParameterUtil along with the URI; the
        // branches below expect a path like /report/chart/deal to arrive as the two segments
        // "chart" and "deal".
        String[] param = ParameterUtil.getParameters(url, this.getTagkey());
        if (param == null || param.length == 0) {
            request.getRequestDispatcher("/report.jsp").forward(request, response);
        } else {
            try {
                // Only exactly two segments with "chart" first are dispatched, and names are
                // compared case-sensitively. Each matched action returns at once, so super.doGet
                // never runs after it.
                if (param != null && param.length == 2 && "chart".equals(param[0])) {
                    if ("deal".equals(param[1])) {
                        ShowDealChart action = new ShowDealChart(this);
                        action.parse(request, response);
                        return;
                    } else if ("deal2".equals(param[1])) {
                        ShowWonDealChart action = new ShowWonDealChart(this);
                        action.parse(request, response);
                        return;
                    } else if ("customer".equals(param[1])) {
                        ShowCustomerChart action = new ShowCustomerChart(this);
                        action.parse(request, response);
                        return;
                    } else if ("customer2".equals(param[1])) {
                        ShowCreateCustomerChart action = new ShowCreateCustomerChart(this);
                        action.parse(request, response);
                        return;
                    } else if ("customerTotalNum".equals(param[1])) {
                        ShowCustomerTotalNumChart action = new ShowCustomerTotalNumChart(this);
                        action.parse(request, response);
                        return;
                    } else if ("nextContactcustomerTotalNum".equals(param[1])) {
                        ShowNextContactcustomerTotalNumChart action = new ShowNextContactcustomerTotalNumChart(this);
                        action.parse(request, response);
                        return;
                    } else if ("task".equals(param[1])) {
                        ShowTotalTaskChart action = new ShowTotalTaskChart(this);
                        action.parse(request, response);
                        return;
                    }
                }
            } catch (NotFoundException e) {
                // A NotFoundException from any chart action shows the error page instead of
                // reaching the base class.
                request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
                return;
            }
            // Reached for any unmatched path, such as chart/unknown or three segments, leaving it
            // to the base class.
            super.doGet(request, response);
        }
    }

    /* (non-Javadoc)
     * @see com.evberel.webapi.AbstractHttpServlet#getTagkey()
     */
    @Override
    protected String getTagkey(){
        // Path prefix used by doGet to split request URIs for this servlet.
        return "/report";
    }

}
