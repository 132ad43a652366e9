/*
 * Handles a multipart form that edits a user's name, e-mail, password and avatar picture. The id
 * passed to the constructor names both the user row and the saved image file, and a blank id goes
 * to the error page before the body is read. Form fields and the uploaded file are collected in
 * one pass, and the database update runs only when the password and its confirmation match. After
 * a successful update the logged-in user object and the matching entry in the company's cached
 * user list are changed, so the new values show without reloading.
 */
package com.evberel.webapi.sub;

import com.evberel.bean.CompanyInfo;
import com.evberel.bean.User;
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

public class UpdateIdentity extends AbstractAction {

	private String id = "";
	private String path = "";

	public UpdateIdentity(AbstractHttpServlet servlet) {
		super(servlet);
	}

	public UpdateIdentity(AbstractHttpServlet servlet, String ids, String path) {
		super(servlet);
		this.id = ids;
		this.path = path;
	}

	@Override
	public void parse(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException,

			NotFoundException {
		if(id==null || id.trim().length()==0){
			request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
			return;
		}
		DiskFileItemFactory fac = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(fac);
		upload.setHeaderEncoding("utf-8");
		List fileList = null;
		try {
			fileList = upload.parseRequest(request);
		} catch (FileUploadException ex) {
			ex.printStackTrace();
			return;
		}
		Iterator<FileItem> it = fileList.iterator();

		String name = "";
		String password = "";
		String comfirmPassword = "";
		String email = "";
		String imgPath = "";

		while (it.hasNext()) {
			FileItem item = it.next();
			if (item.isFormField()) {
				// This local id holds the field name and hides the id field only inside this
				// branch; the file branch below still uses the user id.
				String id = item.getFieldName();
				if ("identity_name".equals(id)) {
					name = Util.getURLParameter(item.getString());
				}
				if ("identity_email".equals(id)) {
					email = Util.getURLParameter(item.getString());
				}
				if ("identity_password".equals(id)) {
					password = Util.getURLParameter(item.getString());
				}
				if ("identity_password_confirmation".equals(id)) {
					comfirmPassword = Util.getURLParameter(item.getString());
				}
			} else {
				String fileName = item.getName();
				if (fileName != null && !fileName.trim().equals("")) {
					String ext = "";
					if (fileName.lastIndexOf(".") >= 0) {
						ext = fileName.substring(fileName.lastIndexOf("."));
					}
					// The image check sees the extension in its original case plus the file bytes;
					// a failing upload forwards to the error page and returns, so no database
					// update happens.
					if (!Util.isImageFile(ext, item.get())) {
						request.getRequestDispatcher("/errorpage.jsp").forward(
								request, response);
						return;
					}
					ext = ext.toLowerCase();
					// Example: id "42" and upload "Photo.PNG" give ext ".png" and the file 42.png
					// under path.
					imgPath = id + ext;
					File img = new File(path, imgPath);
					img.getParentFile().mkdirs();
					try {
						item.write(img);
					} catch (Exception e) {
					}

				}
			}
		}

		// An empty password with an empty confirmation also matches, so the update still runs when
		// no new password is typed.
		if (password == null || password.equals(comfirmPassword)) {
			UserManager um = new UserManager();
			try {
				int ret = um.update(id, name, email, imgPath, password);
				if (ret > 0) {
					User user = super.getLoginUser(request);
					user.name = name;
					user.email = email;
					if (imgPath != null && imgPath.trim().length() > 0) {
						// The database gets the bare file name while the in-memory copy gets this
						// web path prefix; an empty imgPath leaves the old picture path in memory.
						user.imgPath = "images/upload/identity/" + imgPath;
					}
					CompanyInfo com = super.getCompany(user.companyId);
					for (User u : com.users) {
						if (u.userId.equals(user.userId)) {
							u.name = user.name;
							u.email = user.email;
							u.imgPath = user.imgPath;
							break;
						}
					}
				}

				response.sendRedirect(request.getContextPath() + "/users/"
						+ id + "/edit");

			} catch (DBException e) {
				e.printStackTrace();
				request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
			} catch (SQLException e) {
				e.printStackTrace();
				request.getRequestDispatcher("/errorpage.jsp").forward(request, response);
			}
		} else {
			// 两次输入的密码不一致，回到修改页
			response.sendRedirect(request.getContextPath() + "/users/" + id + "/edit");
		}

	}
}
