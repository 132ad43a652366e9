/*
 * Sends text messages for one company through an SMSClient built from that company's stored SMS
 * settings, and reports its balance. getInstance replaces the shared instance whenever a different
 * company id is asked for, so it holds state only for the last company requested. send and
 * getBalance call init whenever no verified client exists, while check installs a client from
 * credentials given directly.
 */
package com.evberel.sms;

import com.evberel.db.CompanySMSManager;
import com.evberel.exception.DBException;
import com.evberel.exception.SMSException;
import com.evberel.sms.uniproud.SMSClient;

import java.sql.SQLException;
import java.util.Map;

public class SMSManager {
	
	private static SMSManager instance = null;
	
	private boolean isSuccess = false;
	
	private int companyId = -1;
	
	private SMSClient client = null;
	
	private SMSManager(int companyId) {
		isSuccess = false;
		this.companyId = companyId;
	}
	
	/**
	 * isSuccess turns true only if the balance query returns without throwing; on failure client
	 * stays set but isSuccess stays false, so the next send reloads settings through init.
	 */
	public void check(String softwareSerialNo, String key, String signal) throws SMSException {
		isSuccess = false;
		client = new SMSClient(softwareSerialNo, key, signal);
		client.getBalance();
		isSuccess = true;
	}
	
	public static synchronized SMSManager getInstance(int companyId) {
		if (instance == null || instance.companyId != companyId) {
			instance = new SMSManager(companyId);
		}
		return instance;
	}
	
	private void init() throws DBException, SMSException {
		CompanySMSManager manager = new CompanySMSManager();
		try {
			Map<String, Object> result = manager.getCompanySMSSetting(companyId);
			
			if(result == null) {
				throw new SMSException("您还未开通短信平台");
			}

			try {
				client = new SMSClient((String)result.get("SerialNumber"), (String)result.get("SerialPassword"), (String)result.get("Signature"));
			}
			catch(Exception e) {
				throw new SMSException(e.getMessage());
			}
			isSuccess = true;
		}
		catch(DBException e) {
			throw e;
		}
		catch(SQLException e) {
			throw new DBException();
		}
	}
	
	public void send(String[] mobiles, String smsContent)throws DBException, SMSException {
		if(!this.isSuccess || this.client==null) {
			init();
		}
		// 连接短信平台失败时没有返回内容
		if(!client.send(mobiles, smsContent, null)) {
			throw new SMSException("短信发送失败，请稍候重试");
		}
	}
	
	/**
	 * Missing settings, a database error and a failed query all give 0, so 0 does not tell an
	 * empty account from an error.
	 */
	public int getBalance() {
		if(!this.isSuccess || this.client==null) {
			try {
				init();
			} catch (DBException e) {
				return 0;
			} catch (SMSException e) {
				return 0;
			}
		}
		try {
			return client.getBalance();
		} catch (Exception e) {
			return 0;
		}
	}

}
