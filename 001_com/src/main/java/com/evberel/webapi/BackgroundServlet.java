/*
 * Ties the lifetime of the shared BackgroundThreadManager to this servlet: init gets the singleton
 * instance and starts it, and destroy stops it. destroy relies on init having run, since that is
 * the only place the field is set.
 */
package com.evberel.webapi;

import com.evberel.thread.BackgroundThreadManager;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

public class BackgroundServlet extends HttpServlet {
	private static Logger logger = Logger.getLogger(BackgroundServlet.class.getName());
	private static final long serialVersionUID = 2819563392374451861L;
	private BackgroundThreadManager threadManager = null;

	public void destroy() {
		this.threadManager.destroy();
		logger.warn("end background servlet");
	}

	public void init() throws ServletException {
		logger.warn("start background servlet");
		this.threadManager = BackgroundThreadManager.getInstance();
		this.threadManager.start();
	}
}
