/*
 * Starts and stops two background jobs: a customer-deletion thread that runs until it is
 * interrupted and a timer task that runs once a day. getInstance hands out one shared manager, and
 * start must run before notifyDeleteCustomerThread, which otherwise has no thread to wake.
 */
package com.evberel.thread;

import com.evberel.util.Util;

import java.io.Serializable;
import java.util.Timer;

import org.apache.log4j.Logger;

public class BackgroundThreadManager implements Serializable {
	private static final long serialVersionUID = 4046036802873804442L;
	/**
	 * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
	 */
	private static final long PERIOD = 24*3600*1000;
	private static Logger logger = Logger.getLogger(BackgroundThreadManager.class.getName());
	
	private static BackgroundThreadManager manager = null;
	
	private DeleteCustomerThread deleteCustomerThread = null;
	
	private ImportantDateThread importantDateThread = null;
	
	private Timer timer = null;
	
	public static BackgroundThreadManager getInstance() {
		if(manager == null) {
			manager = new BackgroundThreadManager();
		}
		return manager;
	}
	
	public void start() {
		deleteCustomerThread = new DeleteCustomerThread();
		deleteCustomerThread.start();
		
		importantDateThread = new ImportantDateThread();
		timer = new Timer();
		// The first run is at the time Util.getTomorrowMorning2am returns, then one run every
		// PERIOD.
		timer.schedule(importantDateThread, Util.getTomorrowMorning2am(), PERIOD);
	}
	
	public void destroy() {
		if(deleteCustomerThread != null && !deleteCustomerThread.isInterrupted()) {
			deleteCustomerThread.interrupt();
		}
		
		logger.info("deleteCustomerThread destroy");
		
		if(timer != null) {
			timer.cancel();
		}
	}
	
	public void notifyDeleteCustomerThread() {
		deleteCustomerThread.notifyLock();
	}
}
