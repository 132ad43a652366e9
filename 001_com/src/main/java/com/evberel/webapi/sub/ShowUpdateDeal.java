/*
 * Opens the edit form for a deal after the same company and permission check that ShowDealNote
 * applies. Here the check reads the PermissionsId and Visible columns of the first row from
 * getDealInfo. A missing deal, a failed check or a DBException each lead to errorpage.jsp.
 * Otherwise that first row goes to deal_modify.jsp.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.config.Const;
import com.evberel.db.DealManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 显示商机修改页面
 *  
 */
public class ShowUpdateDeal extends AbstractAction {
	/**
	 * Deal id parsed from the constructor string; it stays 0 with the one-argument constructor.
	 */
	private int id = 0;

	
	public ShowUpdateDeal(AbstractHttpServlet servlet) {
		super(servlet);
	}
	public ShowUpdateDeal(AbstractHttpServlet servlet,String id) {
		super(servlet);
		this.id =  Util.str2Int(id);
	}
	/**
	 * servlet action
	 * @see AbstractAction#parse(HttpServletRequest, HttpServletResponse)
	 */
	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, NotFoundException {
		User user = super.getLoginUser(request);
		/*
		 * id 解析
		 */
		DealManager manager = new DealManager();
		List<Map<String,Object>> dealInfo = null;
		try {
			dealInfo = manager.getDealInfo(id);
			if(dealInfo==null||dealInfo.size()==0){
				request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
				return;
			}
			String permissionsId = (String)dealInfo.get(0).get("PermissionsId");
			int visible = Util.str2Int(dealInfo.get(0).get("Visible"));
			// 其他公司的商机不能修改
			if(Util.str2Int(dealInfo.get(0).get("CompanyId"))!=user.companyId
					||(!user.isAdmin&&!user.userId.equals(permissionsId)&&visible!=Const.VISIBLE_EVERYONE)){
				request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
				return;
			}
			request.setAttribute("dealInfo",dealInfo.get(0));
			request.getRequestDispatcher("/deal_modify.jsp").forward(request, response);
			// Without this return, the fall-through forward below would run after the response had
			// already been forwarded to the edit page.
			return;
		} catch (DBException e2) {
			e2.printStackTrace();
		}
		// Reached only after a DBException, because every path inside the try returns.
		request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
	}

	
}
