/*
 * Serves identity records under /identity through the inherited request handling. Only the update
 * page and the update action are supplied; every other factory returns null.
 */
package com.evberel.webapi;

import com.evberel.webapi.sub.ShowUpdateIdentity;
import com.evberel.webapi.sub.UpdateIdentity;

public class Identity extends AbstractHttpServlet{
	private static final long serialVersionUID = -3205794688669985812L;

	@Override
	protected AbstractAction getAddAction() {
		return null;
	}

	@Override
	protected AbstractAction getDeleteAction(String id) {
		return null;
	}

	@Override
	protected AbstractAction getListAction() {
		return null;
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
		return new ShowUpdateIdentity(this, id);
	}

	@Override
	protected String getTagkey() {
		return "/identity";
	}

	@Override
	protected AbstractAction getUpdateAction(String id) {
		// The upload directory is resolved to a filesystem path on each call and handed to
		// UpdateIdentity; getRealPath can return null when the application is not deployed from an
		// unpacked directory.
		String path = getServletConfig().getServletContext().getRealPath("images/upload/identity/");
		return new UpdateIdentity(this, id, path);
	}
}
