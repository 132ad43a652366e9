/*
 * Creates a user from a multipart form that may carry an image file. It walks the uploaded parts
 * once, copying known form fields into locals and writing any file under the configured directory.
 * It then checks that the two password fields match and adds the user through UserManager in the
 * logged-in user's company. On success it stores the per-user maximum company count and reloads
 * the company's user list. It always finishes by redirecting to the user list for the submitted
 * group, unless an earlier check forwards to the error page.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CompanyInfo;
import com.evberel.bean.User;
import com.evberel.config.Const;
import com.evberel.db.UserManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class AddUser extends AbstractAction {
	
	private static Logger logger = Logger.getLogger(AddUser.class.getName());
	/**
	 * Directory that uploaded images are written into; the default constructor leaves it empty.
	 */
	private String path = "";
	
	public AddUser(AbstractHttpServlet servlet) {
		super(servlet);
	}
	
	public AddUser(AbstractHttpServlet servlet,String path) {
		super(servlet);
		this.path = path;
	}
	
	@Override
	public void parse(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException, NotFoundException {
		DiskFileItemFactory fac = new DiskFileItemFactory();    
        ServletFileUpload upload = new ServletFileUpload(fac);          
        upload.setHeaderEncoding("utf-8");               
        List fileList = null;         
        try {
            // If the multipart body cannot be parsed, the trace is printed and the method returns
            // without any redirect or error page.
            fileList = upload.parseRequest(req);
        } catch (FileUploadException ex) {
            ex.printStackTrace();
            return;
        }
        Iterator<FileItem> it = fileList.iterator();
        String name = "";
        String userId = "";
        String userName = "";
		String password = "";
		String confirm = "";
		String email = "";
		String file_path = "";
		String maxCompanyNum = "";
		int groupId = 0;
		int isGroupAdmin = 0;
		int returnGroupId = 0;
        while (it.hasNext()) {   
            FileItem item = it.next();   
            // File parts with no file name, such as an empty file input, are skipped.
            if (!item.isFormField()) {   
                name = item.getName();  
                if (name == null || name.trim().equals("")) {   
                    continue;   
                }   
                String extName = "";
                // The extension keeps its dot and is empty when the name has none. For example,
                // "me.PNG" gives ".PNG", which is later lowercased to ".png".
                if (name.lastIndexOf(".") >= 0) {   
                	extName = name.substring(name.lastIndexOf("."));
                }
                // A failed image check forwards to the error page before anything is written. No
                // user is created in that case.
                if(!Util.isImageFile(extName, item.get())){
    				req.getRequestDispatcher("/errorpage.jsp").forward(req, resp);
    				return;
    			}
                extName = extName.toLowerCase();
                // The file is named from the userId read so far plus the extension, e.g. 1001.png
                // for user 1001. file_path, not the full path, is what gets stored for the user.
                file_path = userId + extName;  
                File file = new File(path, file_path);
                file.getParentFile().mkdirs();
                try { 
                    item.write(file);   
                } catch (Exception e) {}
            } else {  
                // Field values pass through Util.getURLParameter. userId must pass Util.isDigital
                // or the error page is shown at once.
                String id = item.getFieldName();
                if("identity_name".equals(id)){
                	userName = Util.getURLParameter(item.getString());
                }else if("identity_userId".equals(id)){
                	userId = Util.getURLParameter(item.getString());
                	if(!Util.isDigital(userId)){
        				req.getRequestDispatcher("/errorpage.jsp").forward(req, resp);
        				return;
        			}
                }else if("identity_group".equals(id)){
                	groupId = Util.getURLIntParameter(item.getString());
                }else if("identity_isGroupAdmin".equals(id)){
                	isGroupAdmin = Util.getURLIntParameter(item.getString());
                }else if("groupId".equals(id)){
                	returnGroupId = Util.getURLIntParameter(item.getString());
                }else if("identity_email".equals(id)){
                	email = Util.getURLParameter(item.getString());
                }else if("maxcompany_num".equals(id)){
                	maxCompanyNum = Util.getURLParameter(item.getString());
                }else if("identity_password".equals(id)){
                	password = Util.getURLParameter(item.getString());
                }else if("identity_password_confirmation".equals(id)){
                	confirm = Util.getURLParameter(item.getString());
                }
            }    
        }
        // A mismatch between password and confirmation forwards to the error page. By then any
        // file part has already been written.
        if(password != null && !password.equals(confirm)){
        	req.getRequestDispatcher("/errorpage.jsp").forward(req, resp);
			return;
        }
        // A user with no group cannot be a group admin, whatever the form sent.
        if(groupId == 0){
        	isGroupAdmin = 0;
        }
        UserManager manager = new UserManager();
        try {
        	User loginUser = this.getLoginUser(req);
			int result = manager.add(userId, userName, groupId,isGroupAdmin,email,file_path,password,loginUser.companyId);
			// Follow-up steps run only when add returns exactly 1. Any other result skips them but
			// still redirects.
			if(result == 1){
				//新建成功更新最大联系人数目
				manager.updateExtInfo(userId,Const.USER_EXT_MAXCOMPANYNUM, maxCompanyNum);
				CompanyInfo company = this.getCompany(loginUser.companyId);
				// Replaces the users list on the CompanyInfo returned by getCompany with a fresh
				// query, so code reading that object sees the new user.
				company.users = manager.getCompanyUsers(loginUser.companyId,-1);
			}
		} catch (DBException e) {
			logger.warn("add user failed ", e);
		} catch (SQLException e) {
			logger.warn("add user failed ", e);
		}
		// The redirect is sent even when the insert failed with a logged DBException or
		// SQLException.
		resp.sendRedirect(req.getContextPath() + "/users?groupId=" + returnGroupId);
	}
}
