/*
 * Daily timer job that turns customers' important dates into tasks one week ahead. It loads the
 * dates that fall seven days from now and skips any whose task was already generated in that
 * target year. For each remaining date it adds a task through TaskManager, then records the
 * generation date so later runs skip it.
 */
package com.evberel.thread;

import com.evberel.config.Const;
import com.evberel.db.ImportantDateManager;
import com.evberel.db.TaskManager;
import com.evberel.exception.DBException;
import com.evberel.util.Util;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class ImportantDateThread extends TimerTask implements Serializable {

	private static final long serialVersionUID = 1313846235197414962L;

	public void run() {
		
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, 7);		//提前7天产生任务
		int year = cal.get(Calendar.YEAR);
		int month = 1+cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DATE);
		// Month is one-based for the query and the title, but Calendar expects zero-based, hence
		// month-1; midnight makes the due date the start of the target day.
		cal.set(year, month-1, day, 0, 0, 0);
		
		ImportantDateManager manager = new ImportantDateManager();
		try {
			List<Map<String, Object>> result = manager.getLastImportDates(year, month, day);
			if(result==null || result.size()==0) {
				return;
			}
			
			TaskManager taskManager = new TaskManager();
			for(Map<String, Object> items : result) {
				Date lastGenerateDate = (Date)items.get("LastGenerateDate");
				if(lastGenerateDate!=null) {
					Calendar createCal = Calendar.getInstance();
					createCal.setTime(lastGenerateDate);
					int createYear = createCal.get(Calendar.YEAR);
					// Compared with the target year, not the current one, so a date reached across
					// a year end is still generated once for the new year.
					if(createYear==year) {
						continue;
					}
				}
				
				String name = (String)items.get("Name");
				int importantDateId = Util.str2Int(items.get("ImportantDateId"));
				int customerId = Util.str2Int(items.get("CustomerId"));
				int customerType = Util.str2Int(items.get("Type"));
				String importantDateType = (String)items.get("ImportantDateType");
				String permissionsId = (String)items.get("PermissionsId");
				int companyId = Util.str2Int(items.get("CompanyId"));
				
				String taskTitle = importantDateType+"("+year+"-"+month+"-"+day+")";
				String referenceUrl = null;
				if(customerType==Const.TYPE_COMPANY) {
					referenceUrl = "/company/";
				}
				else {
					referenceUrl = "/people/";
				}
				referenceUrl +=customerId;
				Date dueDate = cal.getTime();
				taskManager.add(taskTitle, dueDate, permissionsId, 0, 1, referenceUrl, name, companyId, customerId, customerType, "admin");
				// If either call throws, the run ends and the remaining items of this pass are
				// skipped.
				manager.updateLastGenerateDate(importantDateId);
			}
		} catch (DBException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
