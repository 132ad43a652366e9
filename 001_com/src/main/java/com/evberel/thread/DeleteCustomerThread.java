/*
 * Background worker that removes customers queued for deletion. Each pass loads the pending list
 * from DeleteCustomerManager, deletes every entry through CustomerManager, then blocks on lock
 * until notifyLock is called. The hasDeletedData flag is read and written only while lock is held,
 * so a wake-up that arrives during a pass is not lost.
 */
package com.evberel.thread;

import com.evberel.config.Const;
import com.evberel.db.CustomerManager;
import com.evberel.db.DeleteCustomerManager;
import com.evberel.exception.DBException;
import com.evberel.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 线程在后台运行，在无客户数据需要删除的时候，会调用lock的wait方法，处于阻塞状态，
 * 直到被唤醒。唤醒由此线程的notifyLock方法完成
 */
public class DeleteCustomerThread extends Thread implements Serializable {

	private static final long serialVersionUID = -3219159489204635314L;
	private static Logger logger = Logger.getLogger(DeleteCustomerThread.class.getName());
	private Object lock = new Object();	
	/**
	 * Set by notifyLock; makes run start another pass at once instead of waiting.
	 */
	private boolean hasDeletedData = false;
	
	public void run() {
		DeleteCustomerManager manager = new DeleteCustomerManager();
		for(;;) {
			try {
				logger.warn("删除线程处理开始");
				List<Map<String, Object>> list = manager.getList();
				// 为null时数据库尚未连接，没有可删除的数据，等待再次唤醒
				for(Map<String, Object> map : list == null ? new ArrayList<Map<String, Object>>() : list) {
					int customerId = Util.str2Int(map.get("CustomerId"));
					int type = Util.str2Int(map.get("Type"));
					// A failure for one customer is logged inside deleteCustomer, so the loop goes
					// on with the next.
					deleteCustomer(customerId, type);
				}
				logger.warn("删除线程处理完毕");
			}
			catch(DBException e) {
				logger.warn("get delete customer list failed", e);
			}
			synchronized(lock) {
				if(!hasDeletedData) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						logger.warn("lock wait failed",e);
						// An interrupt while waiting, as sent by BackgroundThreadManager.destroy,
						// ends the thread.
						return;
					}
				}
				// 处理期间又有新的删除请求时不等待，再处理一次
				hasDeletedData=false;
			}
		}
	}
	
	private void deleteCustomer(int customerId, int type) {
		boolean isPeople = (type==Const.TYPE_PEOPLE);
		CustomerManager manager = new CustomerManager();
		try {
			manager.deleteCustomerAllInfo(customerId, isPeople);
		} catch (DBException e) {
			logger.warn("delete customer all ext info failed", e);
		}
	}
	
	public void notifyLock() {
		logger.warn("唤醒删除线程");
		synchronized(lock) {
			hasDeletedData = true;
			lock.notifyAll();
		}
		logger.warn("唤醒删除线程成功");
	}
}
