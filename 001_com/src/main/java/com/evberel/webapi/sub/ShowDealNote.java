/*
 * Opens the edit form for a deal note once the note is confirmed to belong to the user's company
 * and to be editable by the user. The note is loaded through DealManager.getNoteInfo. A missing
 * note, a failed access check or a DBException each forward to errorpage.jsp and return. Otherwise
 * the record goes to deal_note_modify.jsp.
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
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 显示商机日志详细
 *  
 */
public class ShowDealNote extends AbstractAction {
	/**
	 * Note id parsed from the constructor string; it stays 0 with the one-argument constructor.
	 */
	private int id = 0;

	
	public ShowDealNote(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public ShowDealNote(AbstractHttpServlet servlet,String id) {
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
		
		DealManager manager = new DealManager();
		Map<String,Object> dealInfo = null;
		try {
			dealInfo = manager.getNoteInfo(id);
			if(dealInfo==null){
				request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
				return;
			}
			String permissionsId = (String)dealInfo.get("PermissionsId");
			int visible = Util.str2Int(dealInfo.get("DealVisible"));
			// 其他公司的商机不能修改
			if(Util.str2Int(dealInfo.get("CompanyId"))!=user.companyId
					||(!user.isAdmin&&!user.userId.equals(permissionsId)&&visible!=Const.VISIBLE_EVERYONE)){
				request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
				return;
			}
		} catch (DBException e) {
			e.printStackTrace();
			request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
			return;
		}
		
		request.setAttribute("dealInfo",dealInfo);
		request.getRequestDispatcher("/deal_note_modify.jsp").forward(request, response);
	}

	
	
}
