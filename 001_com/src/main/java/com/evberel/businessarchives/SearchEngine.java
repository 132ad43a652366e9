/*
 * Picks a region-specific scraper for a company name and returns that company's registration
 * details as a map keyed by the string constants below. getInstance validates the name and chooses
 * a subclass by which place name the name contains. Callers may then call setCaptcha, and then
 * getCompanyInfo, which tries the database through getDetailByDB before falling back to the
 * subclass's getCompanyByWeb. Subclasses set name in their constructors and may persist their
 * results with saveDB.
 */
package com.evberel.businessarchives;

import com.evberel.db.CompanyBusinessArchiveManager;
import com.evberel.exception.CaptchaException;

import java.util.Map;

public abstract class SearchEngine {
	
	/////////////////// search engine url
	
	// 北京企业查询
	public static final String SEARCH_URL_BEIJING = "http://qyxy.baic.gov.cn/zhcx/zhcxAction!list.dhtml?op=cx&keyType=ent_name&keyValue=";
	
	// 上海企业查询
	public static final String SEARCH_URL_SHANGHAI = "http://www.sgs.gov.cn/lz/etpsInfo.do?method=doSearch";
	// 武汉查询
	public static final String SEARCH_URL_WUHAN = "http://gssoso.whhd.gov.cn:8086/soso/search";
	
	// 杭州企业查询 http://www.92777.com
	public static final String SEARCH_URL_HANGZHOU = "http://www.92777.com/qiye/qiye_search_view.asp?qymc=";
	
	// 广东企业查询
	public static final String SEARCH_URL_GUANGDONG = "http://wsnj.gdgs.gov.cn/aiccps/SearchServlet?service=getEntityInfoByPage&corpName=";
	
	public static final String USER_AGENT = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; GTB6.6; Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1) ; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; Tablet PC 2.0; .NET CLR 1.1.4322; .NET4.0C)";
	
	///////////////////////// special name
	
	public static final String COMPANY_PERSON = "个体经营";
	
	public static final String COMPANY_SHANGHAI = "上海";
	public static final String COMPANY_BEIJING = "北京";
	public static final String COMPANY_HUBEI = "湖北";
	public static final String COMPANY_WUHAN = "武汉";
	public static final String COMPANY_GUANGZHOU = "广州";
	public static final String COMPANY_SHENZHEN = "深圳";
	public static final String COMPANY_HANGZHOU = "杭州";
	
	/**
	 * Comma-joined city names; isGuangDongArea splits on commas, so no entry may itself contain a
	 * comma.
	 */
	public static final String COMPANY_GUANGDONG = "珠海" + "," + "汕头" + "," + "佛山"
			+ "," + "韶关" + "," + "河源" + "," + "梅州" + "," + "惠州" + "," + "汕尾"
			+ "," + "东莞" + "," + "中山" + "," + "江门" + "," + "阳江" + "," + "湛江"
			+ "," + "茂名" + "," + "肇庆" + "," + "清远" + "," + "潮州" + "," + "揭阳"
			+ "," + "云浮";
	
	/**
	 * Also split on commas by isShow; it embeds the whole Guangdong list, so those cities count as
	 * shown too.
	 */
	public static final String COMPANY_AREA = COMPANY_SHANGHAI + "," + COMPANY_BEIJING + "," + COMPANY_HUBEI
			+ "," + COMPANY_WUHAN + "," + COMPANY_GUANGZHOU + "," + COMPANY_HANGZHOU
			+ "," + COMPANY_GUANGDONG;
	
	/////////////// key
	public static final String CompanyName = "CompanyName";	// 名称
	/**
	 * Keys of the map returned by getCompanyInfo and passed to saveDB; subclasses map scraped
	 * labels onto them.
	 */
	public static final String GSUrl = "GSUrl"; // 工商局链接
	public static final String Address = "Address";	// 住所
	public static final String SN = "SN";	// 注册号
	public static final String CompanyType = "CompanyType";	// 公司类型 
	public static final String Header = "Header";	// 法定代表人
	public static final String Divisions = "Divisions";	// 分公司
	public static final String FoundedDate = "FoundedDate";	// 成立日期
	public static final String RegisteredCapital = "RegisteredCapital";	// 注册资本 
	public static final String OperatingPeriod = "OperatingPeriod";	// 营业期限
	public static final String OperatingPeriodStart = "OperatingPeriodStart";
	public static final String OperatingPeriodEnd = "OperatingPeriodEnd";
	public static final String RegistrationAuthority = "RegistrationAuthority";	// 登记机关
	public static final String BusinessScope = "BusinessScope";	// 经营范围
	public static final String AnnualinSpectionYear = "AnnualinSpectionYear";	// 年检年度	
	public static final String AnnualinSpectionResult = "AnnualinSpectionResult"; // 年检结果
	public static final String UpdateDate = "UpdateDate";
	
	////////////////////

	// 公司名称
	protected String name = null;
	
	/**
	 * A non-blank value makes getCompanyInfo skip the database cache.
	 */
	protected String captcha = null;
	
	protected abstract Map<String, Object> getCompanyByWeb() throws CaptchaException;
	
	public void setCaptcha(String captcha){
		this.captcha = captcha;
	}
	// 获取公司信息
	public Map<String, Object> getCompanyInfo(boolean refresh) throws CaptchaException{
		
		// 如果captcha有值，则不用db缓存
		if(!refresh && (captcha == null || captcha.trim().length() == 0)){
			// A null or empty map counts as a cache miss and falls through to the web fetch below.
			Map<String, Object> item = getDetailByDB(name);
			if(item!=null && item.size() > 0) 
				return item;
		}
		
		// Reached when refresh is true, a captcha is set, or the cache missed.
		return getCompanyByWeb();
	}
	
	// judge if company name is invalid to call search api
		protected static boolean isValid(String name){
			// The null check runs first so trim() is never called on null; a name needs at least 7
			// characters after trimming (a 6-character name gives false), and any name containing
			// COMPANY_PERSON is rejected.
			return !(name == null || name.trim().length() == 0) 
					&& name.trim().length() > 6
					&& !name.contains(COMPANY_PERSON);
		}
	
	
	// judge if view is show
	public static boolean isShow(String name){
		
		// Matching is by substring anywhere in the name; a null name throws NullPointerException
		// at contains.
		String[] areas = COMPANY_AREA.split(",");
		for (String area : areas) {
			if(name.contains(area))
				return true;
		}
		
		return false;
	}
	
	// 政府工商局需要验证码
	public static boolean needCaptcha(String name){
		// 目前认为广州政府需要验证码
		if(name.contains(COMPANY_GUANGZHOU))
			return true;
		// Only names containing the Guangzhou constant give true.
		return false;
	}
	
	public static SearchEngine getInstance(String name){
		
		// Null, blank, too-short or individual-business names get no engine.
		if(!SearchEngine.isValid(name))
			return null;
		
		SearchEngine searchEngine = null;
		// Branches are tested in order, so the first match wins: a name containing both the
		// Shanghai and Beijing constants gets a ShanghaiSearchEngine. Guangzhou is tested before
		// the wider Guangdong list, and a name matching no place returns null.
		if(name.contains(COMPANY_SHANGHAI)){
			searchEngine = new ShanghaiSearchEngine(name);
		} else if(name.contains(COMPANY_BEIJING)){
			searchEngine = new BeijingSearchEngine(name);
		} else if(name.contains(COMPANY_HUBEI) || name.contains(COMPANY_WUHAN)){
			searchEngine = new WuhanSearchEngine(name);
		} else if(name.contains(COMPANY_GUANGZHOU)){
			searchEngine = new GuangzhouSearchEngine(name);			
		} else if(name.contains(COMPANY_HANGZHOU)){
			searchEngine = new HangzhouSearchEngine(name);
		} else if(isGuangDongArea(name)) {
			searchEngine = new GuangdongSearchEngine(name);
		} else 
			return null;
		
		return searchEngine;
	}
	
	// 是否为广东省所辖地区
	private static boolean isGuangDongArea(String name){
		String[] areas = COMPANY_GUANGDONG.split(",");
		for (String area : areas) {
			if(name.contains(area))
				return true;
		}
		return false;
	}
	
	// 标准化公司名称(括号从英文格式替换为中文格式)
	public static String standardizedName(String name){
				
		// Null and blank input come back as given, without trimming.
		if(name == null || name.trim().length() == 0)
			return name;
		
		name = name.trim();
		// Only ASCII parentheses are swapped for full-width ones, e.g. " X(Y) " becomes "X（Y）".
		name = name.replace("(", "（");
		name = name.replace(")", "）");
		
		return name;
	}
	
	protected Map<String, Object> getDetailByDB(String companyName){
		// A new manager is built for each call.
		CompanyBusinessArchiveManager manager = new CompanyBusinessArchiveManager();
		
		return manager.getDetail(companyName);
	}
	
	protected int saveDB(Map<String, Object> companyInfo){
		CompanyBusinessArchiveManager manager = new CompanyBusinessArchiveManager();
		return manager.add(companyInfo);
	}
	
}
