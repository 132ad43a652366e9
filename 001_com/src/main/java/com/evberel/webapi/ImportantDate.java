/*
 * Supplies the action objects for important dates under /importantDate to the inherited request
 * handling. Add, delete, list and update each return a new action per call, while show, add-page,
 * confirm-destroy and update-page return null.
 */
package com.evberel.webapi;

import com.evberel.webapi.sub.AddImportantDate;
import com.evberel.webapi.sub.DeleteImportantDate;
import com.evberel.webapi.sub.ListImportantDates;
import com.evberel.webapi.sub.UpdateImportantDate;

public class ImportantDate extends AbstractHttpServlet{
	private static final long serialVersionUID = -4107383836454682503L;

	@Override
	protected AbstractAction getAddAction() {
		return new AddImportantDate(this);
	}

	@Override
	protected AbstractAction getDeleteAction(String id) {
		return new DeleteImportantDate(this, id);
	}

	@Override
	protected AbstractAction getListAction() {
		return new ListImportantDates(this);
	}

	@Override
	protected AbstractAction getShowAction(String id) {
		return null;
	}

	@Override
	protected AbstractAction getShowAddPageAction() {
		return null;
	}

	@Override
	protected AbstractAction getShowConfirmDestroyAction(String id) {
		return null;
	}

	@Override
	protected AbstractAction getShowUpdatePageAction(String id) {
		return null;
	}

	@Override
	protected String getTagkey() {
		return "/importantDate";
	}

	@Override
	protected AbstractAction getUpdateAction(String id) {
		return new UpdateImportantDate(this, id);
	}
}
