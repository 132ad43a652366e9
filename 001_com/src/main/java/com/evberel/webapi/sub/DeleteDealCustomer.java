/*
 * Removes the link between one deal and one customer, both read as integer request parameters, and
 * writes a JSON reply. error is "0" only when deleteDealCustomer returns exactly 1. Any other
 * count, a DBException or an SQLException yields "1".
 */
package com.evberel.webapi.sub;

import com.evberel.db.DealManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

/**
 * 删除商机客户
 * 输入参数：DealId,CustomerId
 */
public class DeleteDealCustomer extends AbstractAction {
    public DeleteDealCustomer(AbstractHttpServlet servlet) {
        super(servlet);
    }

    @Override
    public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, NotFoundException {
        response.setContentType("text/html;charset=utf-8");
        PrintWriter out = response.getWriter();
        JSONObject jsonObject = new JSONObject();

        // 输入参数
        int DealId = Util.getURLIntParameter(request.getParameter("DealId"));
        // Both ids go through Util.getURLIntParameter, which decides how missing or non-numeric
        // input converts.
        int CustomerId = Util.getURLIntParameter(request.getParameter("CustomerId"));

        DealManager dealManager = new DealManager();

        try {
            int resultNum = dealManager.deleteDealCustomer(DealId,CustomerId);

            // A return of 0, or of more than 1, counts as failure. For example, DealId=3 and
            // CustomerId=7 with a return of 0 gives error "1".
            if(resultNum == 1){
                jsonObject.put("error", "0");
            }else{
                jsonObject.put("error", "1");
            }
        } catch (DBException e) {
            // The stack trace goes to the server log; the reply carries only the error flag.
            e.printStackTrace();
            jsonObject.put("error", "1");
        } catch (SQLException e) {
            e.printStackTrace();
            jsonObject.put("error", "1");
        }
        out.println(jsonObject);
        out.flush();
        out.close();
    }
}
