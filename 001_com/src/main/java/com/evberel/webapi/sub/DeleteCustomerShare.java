/*
 * Removes sharing from customers and answers with a JSON object written straight to the response.
 * When selectAll is "1", it reads the list-page filter parameters, plus any three-part
 * underscore-named parameters, and passes them to CustomerManager.removeShareSelectAll for the
 * login user's company. Otherwise it needs a non-blank CustomerIds string, which it hands to
 * CustomerManager.removeShare. Every branch writes "error" as "0" or "1", then flushes and closes
 * the writer. Every branch except the missing-ids one also writes "removeShareNum".
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.CustomerManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

/**
 * 删除客户共享
 * 输入参数：CustomerIds，或selectAll及筛选条件
 */
public class DeleteCustomerShare extends AbstractAction {

    public DeleteCustomerShare(AbstractHttpServlet servlet) {
        super(servlet);
    }

    @Override
    public void parse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, NotFoundException {
        // The login user's companyId scopes both removal calls, and the user is also passed with
        // the requested PermissionsId to getPermissionsIdFilter.
        User loginUser = super.getLoginUser(request);

        response.setContentType("text/html;charset=utf-8");
        PrintWriter out = response.getWriter();
        JSONObject jsonObject = new JSONObject();
        String CustomerIds = Util.getURLParameter(request.getParameter("CustomerIds"));

        String selectAll = Util.getURLParameter(request.getParameter("selectAll"));

        // Putting the literal first means a missing selectAll just falls through to the id-list
        // branches instead of throwing.
        if("1".equals(selectAll)){
            int Visible = Util.getURLIntParameter(request.getParameter("Visible"));
            String PermissionsId = super.getPermissionsIdFilter(loginUser, Util.getURLParameter(request.getParameter("PermissionsId")));
            String TagIds = Util.getURLParameter(request.getParameter("TagIds"));
            int CustomerType = Util.getURLIntParameter(request.getParameter("CustomerType"));
            int NotContactType = Util.getURLIntParameter(request.getParameter("NotContactType"));
            String CategoryIds = Util.getURLParameter(request.getParameter("CategoryIds"));
            int GroupId = Util.getURLIntParameter(request.getParameter("GroupId"));

            List<String[]> filters = new ArrayList<String[]>();
            // 筛选参数名由下划线分成三段，值不为空时作为筛选条件
            @SuppressWarnings("unchecked")
            Enumeration<String> paramNames = request.getParameterNames();
            while (paramNames.hasMoreElements()) {
                String paramName = paramNames.nextElement();
                String paramValue = Util.getURLParameter(request.getParameter(paramName));

                // Only names that contain an underscore and have a non-blank value are filter
                // candidates; every other request parameter is skipped here.
                if(paramName.contains("_")
                        && paramValue != null
                        && paramValue.trim().length()!=0){

                    String[] splitValue = paramName.split("_");

                    // For example, a_b_c=x becomes {"a", "b", "x"}, and the third name segment is
                    // dropped. The names a_b and a_b_c_d are ignored, and so is a_b_, because
                    // split drops the trailing empty segment.
                    if(splitValue.length == 3){
                        filters.add(new String[]{
                                splitValue[0],
                                splitValue[1],
                                paramValue
                        });
                    }
                }
            }
            CustomerManager manager = new CustomerManager();
            int resultNum = manager.removeShareSelectAll(
                    loginUser.companyId, CategoryIds,Visible,
                    PermissionsId,TagIds, CustomerType, GroupId,
                    NotContactType, filters);

            // This path reports error "0" whenever removeShareSelectAll returns, with the returned
            // count as removeShareNum.
            jsonObject.put("error", "0");
            jsonObject.put("removeShareNum", resultNum);
            out.println(jsonObject);
            out.flush();
            out.close();


        }else if(CustomerIds==null
                || CustomerIds.trim().length()==0){
            // Without selectAll, a missing or blank CustomerIds answers error "1" with no count.
            jsonObject.put("error", "1");
            out.println(jsonObject);
            out.flush();
            out.close();
        }else{
            CustomerManager manager = new CustomerManager();
            int resultNum = 0;
            try {
                // CustomerIds reaches the manager as the raw string and is not split here.
                resultNum = manager.removeShare(CustomerIds, loginUser.companyId);
                jsonObject.put("error", "0");
            } catch (DBException e) {
                e.printStackTrace();
                // On a database failure the reply still carries removeShareNum, which stays 0 from
                // its initialization.
                jsonObject.put("error", "1");
            }
            jsonObject.put("removeShareNum", resultNum);
            out.println(jsonObject);
            out.flush();
            out.close();
        }
    }

}
