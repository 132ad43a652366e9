/*
 * Routes logged-in requests under /deals to deal action objects and sends anyone not logged in to
 * /signin. doGet handles a few path shapes itself: the bare path with a blank operation lists
 * deals, <id>/background/edit shows or updates a deal's note, and search and export each run their
 * own action. In each of these cases it builds the action and calls its parse. Every other request
 * goes to the superclass doGet. The get…Action overrides hand the superclass a new deal action on
 * each call.
 */
package com.evberel.webapi;

import com.evberel.exception.NotFoundException;
import com.evberel.util.ParameterUtil;
import com.evberel.util.Util;
import com.evberel.webapi.sub.AddDeal;
import com.evberel.webapi.sub.ConfirmDestroyDeal;
import com.evberel.webapi.sub.DeleteDeal;
import com.evberel.webapi.sub.ExportDeals;
import com.evberel.webapi.sub.ListAllDeals;
import com.evberel.webapi.sub.ListDeals;
import com.evberel.webapi.sub.ShowDeal;
import com.evberel.webapi.sub.ShowDealNote;
import com.evberel.webapi.sub.ShowNewDeal;
import com.evberel.webapi.sub.ShowUpdateDeal;
import com.evberel.webapi.sub.UpdateDeal;
import com.evberel.webapi.sub.UpdateDealNote;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Deals extends AbstractHttpServlet{
	private static final long serialVersionUID = 1L;
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Login is checked before the URI is parsed, so a request that is not logged in never
		// reaches an action or the superclass.
		if(!checkLogin(request)){
			response.sendRedirect(request.getContextPath()+"/signin");
			return;
		}
		AbstractAction action;
		String url = request.getRequestURI();
		// The branches below treat param as the path segments after the tag key, for example the
		// three elements [id, "background", "edit"].
		String[] param = ParameterUtil.getParameters(url, getTagkey());
		try{
			String operation = Util.getURLParameter(request.getParameter("operation"));
			// Deals are listed only when the path is bare and operation is blank; a bare path that
			// has an operation set skips every branch here and reaches super.doGet.
			if((param==null||param.length==0)&&(operation==null||operation.trim().length()==0)){
				action = new ListDeals(this);
				action.parse(request, response);
				return;
			}else if(param!=null&&param.length==3&&param[1]!=null&&param[1].equals("background")&&param[2]!=null&&param[2].equals("edit")){
				if(operation==null||operation.trim().length()==0){
					action = new ShowDealNote(this, param[0]);
					action.parse(request, response);
					return;
				}else if("update".equals(operation)){
					action = new UpdateDealNote(this, param[0]);
					action.parse(request, response);
					return;
				}
			}else if(param!=null&&param.length==1){
				// A single segment other than search or export, such as a plain id, is left to the
				// superclass.
				if("search".equals(param[0])){
					action = new ListAllDeals(this);
					action.parse(request, response);
					return;
				}else if("export".equals(param[0])){
					action = new ExportDeals(this);
					action.parse(request, response);
					return;
				}
			}
		}catch(NotFoundException e){
			request.getRequestDispatcher("/nopermission.jsp").forward(request, response);
			return;
		}
		super.doGet(request, response);
	}

	@Override
	protected AbstractAction getAddAction() {
		return new AddDeal(this);
	}

	@Override
	protected AbstractAction getDeleteAction(String id) {
		return new DeleteDeal(this, id);
	}

	@Override
	protected AbstractAction getListAction() {
		return new ListDeals(this);
	}

	@Override
	protected AbstractAction getShowAction(String id) {
		return new ShowDeal(this, id);
	}

	@Override
	protected AbstractAction getShowAddPageAction() {
		return new ShowNewDeal(this);
	}

	@Override
	protected AbstractAction getShowConfirmDestroyAction(String id) {
		return new ConfirmDestroyDeal(this, id);
	}

	@Override
	protected AbstractAction getShowUpdatePageAction(String id) {
		return new ShowUpdateDeal(this, id);
	}

	@Override
	protected String getTagkey() {
		return "/deals";
	}

	@Override
	protected AbstractAction getUpdateAction(String id) {
		return new UpdateDeal(this, id);
	}
}
