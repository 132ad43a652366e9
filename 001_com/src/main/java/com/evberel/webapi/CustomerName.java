/*
 * Supplies only a list action, ListCustomerName, under /customerName. Without a doGet override,
 * login checks and routing are whatever the base servlet does, and every other hook returns null.
 */
package com.evberel.webapi;

import com.evberel.webapi.sub.ListCustomerName;

public class CustomerName extends AbstractHttpServlet {
	private static final long serialVersionUID = -2314394797693946470L;

	@Override
	protected AbstractAction getAddAction() {
		return null;
	}

	@Override
	protected AbstractAction getDeleteAction(String id) {
		return null;
	}

	/**
	 * This is the only hook that supplies an action.
	 */
	@Override
	protected AbstractAction getListAction() {
		return new ListCustomerName(this);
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
		return "/customerName";
	}

	@Override
	protected AbstractAction getUpdateAction(String id) {
		return null;
	}

}
