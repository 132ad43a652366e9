/*
 * Collects customer extra-info entries from an HTTP request's form parameters into a list supplied
 * by the caller, for subclass actions that add or modify customers. addCustomerFieldInfo scans
 * every parameter for names shaped like customerField_<n> and builds one entry per custom field.
 * addCustomerExtInfo reads parallel arrays of values that share a key and builds one entry per
 * index. Both only append to the given list and never clear it, so calling them in turn gathers
 * all entries into one list.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CustomerExtInfo;
import com.evberel.config.Const;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * 添加或修改客户的extInfo信息
 * 
 */
public abstract class AbstractAddUpdateCustomer extends AbstractAction{
	/**
	 * 构造函数
	 */
	public AbstractAddUpdateCustomer(){}
	
	/**
	 * 构造函数
	 * 
	 * @param servlet
	 */
	public AbstractAddUpdateCustomer(AbstractHttpServlet servlet){
		super(servlet);
	}
	
	/**
	 * 添加自定义字段信息
	 * @param request
	 * @param customerFieldInfos
	 */
	protected void addCustomerFieldInfo(HttpServletRequest request, List<CustomerExtInfo> customerFieldInfos) {

		// Walks every parameter name; the non-blank check below uses getParameter, which yields
		// only the first value of a repeated parameter.
		Enumeration paramNames = request.getParameterNames();
		while (paramNames.hasMoreElements()) {
			String paramName = (String) paramNames.nextElement();
			
			String paramValue = Util.getURLParameter(request.getParameter(paramName));
			if(paramName.contains("_") && paramValue != null&&paramValue.trim().length() != 0)
			{
				String[] array = paramName.split("_");		
				// Only names with exactly one underscore and the prefix customerField pass:
				// customerField_5 takes its type from "5", while customerField_5_x or otherField_5
				// is skipped.
				if(array.length != 2 || !"customerField".equals(array[0]))
					continue;
				
				CustomerExtInfo customerInfo = new CustomerExtInfo();
				customerInfo.type = Util.str2Int(array[1]);
				
				String[] paramValues = request.getParameterValues(paramName);
				if(paramValues != null)
				{
					// Repeated values are joined with commas in request order, e.g. values red and
					// blue give info1 "red,blue".
					StringBuffer tmp = new StringBuffer(Util.getURLParameter(paramValues[0]));
					for(int i = 1; i<paramValues.length; ++i){
						tmp.append(",").append(Util.getURLParameter(paramValues[i]));
					}
					customerInfo.info1 = tmp.toString();
				}

				
				// The id comes from the customerFieldId_<type> parameter, so it is matched to the
				// field by type, not by position.
				customerInfo.id = Util.getURLIntParameter(request.getParameter("customerFieldId_"+customerInfo.type));
				
				customerFieldInfos.add(customerInfo);
				
			}
		}
	}

	/**
	 * 添加其他的extinfo信息
	 * 
	 * @param request
	 * @param paramKey
	 * @param customerExtInfoList
	 * @param type
	 */
	protected void addCustomerExtInfo(HttpServletRequest request, String paramKey, List<CustomerExtInfo> customerExtInfoList,int type) {
		
		// The three arrays are parallel, so index i of paramKey, paramKey+"Type" and paramKey+"Id"
		// describe one entry; shorter Type or Id arrays leave info2 null or id 0 for the later
		// indices.
		String[] infos = request.getParameterValues(paramKey);
		String[] info1Types = request.getParameterValues(paramKey+"Type");
		String[] ids = request.getParameterValues(paramKey+"Id");
		
		if(infos != null && infos.length != 0)
		{
			// Without any Type values no entry is added, even when values are present.
			if(info1Types != null && info1Types.length != 0)
			{
				for(int i = 0; i<infos.length; ++i)
				{
					String info =  Util.getURLParameter(infos[i]);
					if(info == null || info.trim().length() == 0)
					{
						// For addresses a blank value is skipped only when the province at the
						// same index is blank; it is kept when that province is filled or when the
						// province array is absent or shorter, so an entry can carry only province
						// and city.
						if(type == Const.CUSTOMER_EXT_INFO_TYPE_ADDRESS) {
							String[] provinces = request.getParameterValues("province");
							if(provinces != null && i<provinces.length) {
								String province = Util.getURLParameter(provinces[i]);
								
								if(province == null || province.trim().length() == 0) {
									continue;
								}
							}
						} else {
							continue;
						}
					}
					
					String info2 = null;
					if(i < info1Types.length)
					{
						info2 = Util.getURLParameter(info1Types[i]);
					}
					
					int id = 0;
					if(ids != null && i < ids.length)
						id = Util.str2Int(ids[i]);
					
					
					CustomerExtInfo customerExtInfo = new CustomerExtInfo();
					customerExtInfo.id =  id;//添加时没有id，修改时有id
					customerExtInfo.type = type;
					customerExtInfo.info1 = info;
					customerExtInfo.info2 = info2;
					
					if(type == Const.CUSTOMER_EXT_INFO_TYPE_IM)
					{
						String info3 = null;
						
						// IM entries take info3 from the parameter named paramKey+"Type1", matched
						// by index.
						String[] infos3 = request.getParameterValues(paramKey+"Type"+1);
						if(infos3 != null && i < infos3.length)
						{
							info3 = Util.getURLParameter(infos3[i]);
						}
						customerExtInfo.info3 = info3;
					} else if(type == Const.CUSTOMER_EXT_INFO_TYPE_ADDRESS) {
						String info3 = null;
						
						// Address entries take info3 and info4 from the shared province and city
						// arrays at the same index.
						String[] infos3 = request.getParameterValues("province");
						if(infos3 != null && i < infos3.length)
						{
							info3 = Util.getURLParameter(infos3[i]);
						}
						customerExtInfo.info3 = info3;
						
						String info4 = null;
						
						String[] infos4 = request.getParameterValues("city");
						if(infos4 != null && i < infos4.length)
						{
							info4 = Util.getURLParameter(infos4[i]);
						}
						customerExtInfo.info4 = info4;
					}
					customerExtInfoList.add(customerExtInfo);
				}
			}
		}
	}
}
