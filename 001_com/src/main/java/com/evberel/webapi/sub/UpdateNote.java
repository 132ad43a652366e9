/*
 * Updates an existing follow-up record or remark identified by the constructor id and answers with
 * JSON. It first loads the record's owner and rejects the request unless the record belongs to the
 * caller's company and the caller either created it or is an admin. UpdateType then picks which
 * manager update runs, and the count it returns is sent back as result.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.User;
import com.evberel.db.NoteManager;
import com.evberel.exception.DBException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * 修改客户或联系人或商机的跟进记录
 */
public class UpdateNote extends AbstractAction {
	private int id = 0;

	private static Logger logger = Logger.getLogger(UpdateNote.class.getName());
	
	public UpdateNote(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public UpdateNote(AbstractHttpServlet servlet, String ids) {
		super(servlet);
		this.id = Util.str2Int(ids);
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException 
	{
		// 1客户或联系人跟进记录；3备注；其他为商机跟进记录
		String UpdateType = request.getParameter("UpdateType");
		// 目标客户或联系人的id
		int SubjectId = Util.getURLIntParameter(request
				.getParameter("SubjectId"));
		// 目标客户或联系人的名称
		String SubjectName = request.getParameter("SubjectName");
		// 目标名称属于客户或联系人
		int SubjectType = Util.getURLIntParameter(request
				.getParameter("SubjectType"));
		// 附件
		String AttachFiles = request.getParameter("AttachFiles");
		// 商机id
		int DealId = Util.getURLIntParameter(request.getParameter("DealId"));
		// 商机名
		String DealName = request.getParameter("DealName");
		// 备注
		String Remark = request.getParameter("Remark");
		// 最近联系日期
		Date NoteDate = Util.str2Date2(request.getParameter("NoteDate"));
		// When str2Date2 gives null the note date falls back to the current time; the next contact
		// date has no such default and may stay null.
		if (NoteDate == null) {
			NoteDate = new Date();
		}
		// 下次联系日期
		Date NextContactDate = Util.str2Date2(request
				.getParameter("NextContactDate"));
		User loginUser = super.getLoginUser(request);
		String UserId=loginUser.userId;
		NoteManager nm = new NoteManager();
		// 创建者取自数据库中的记录，其他公司的记录不能修改
		Map<String, Object> owner = null;
		// A database failure here is only logged and leaves owner null, which makes sameCompany
		// false and ends in the error response below.
		try {
			owner = nm.getNoteOwner(id);
		} catch (DBException e) {
			logger.warn("dbexception",e);
		} catch (SQLException e) {
			logger.warn("dbexception",e);
		}
		boolean isCreator=owner != null && UserId.equals(owner.get("CreateUserId"));
		boolean sameCompany=owner != null && Util.str2Int(owner.get("CompanyId")) == loginUser.companyId;
		// Example: an admin of another company fails on sameCompany, while a non-admin of the same
		// company passes only when CreateUserId equals their user id.
		if(!sameCompany || (!isCreator && !loginUser.isAdmin)){
			response.setContentType("text/html;charset=utf-8");
			PrintWriter out = response.getWriter();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("error", "1");
			out.println(jsonObject);
			out.flush();
			out.close();
			return;
		}
		try {
			int ret=0;
			// "1" and "3" are matched exactly; any other value, including a missing parameter,
			// falls through to the deal note update.
			if ("1".equals(UpdateType)) {
				// 修改客户或联系人跟进记录
				ret = nm.updateCustomerNote(id, Remark, NoteDate,
						NextContactDate, AttachFiles, UserId);
			} else if("3".equals(UpdateType)) {
				//修改备注
				ret = nm.updateRemark(id, Remark, UserId);
			}	else{
				// 修改商机跟进记录
				ret = nm.updateDealNote(id, SubjectId, SubjectName, SubjectType,
						Remark, NoteDate, AttachFiles, DealId, DealName, UserId);
			}
			response.setContentType("text/html;charset=utf-8");
			PrintWriter out = response.getWriter();
			JSONObject jsonObject = new JSONObject();
			// error is "0" whatever ret is, so a caller learns that no rows changed only through
			// result.
			jsonObject.put("error", "0");
			jsonObject.put("result", ret);
			out.println(jsonObject);
			out.flush();
			out.close();
		} catch (DBException e) {
			logger.warn("dbexception",e);
			// This path writes the error JSON without setting the content type or closing the
			// writer.
			response.getWriter().println("{\"error\":\"1\"}");
		} catch (SQLException e) {
			logger.warn("dbexception",e);
			response.getWriter().println("{\"error\":\"1\"}");
		}

	}
}
