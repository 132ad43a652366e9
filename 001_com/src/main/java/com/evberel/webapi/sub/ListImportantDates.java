/*
 * Returns one customer's important dates as a JSON object in the response body. The CustomerId
 * parameter is parsed to an int and passed to ImportantDateManager.list. The object carries an
 * error flag of "0" or "1", and the rows appear under importantDates only on success.
 */
package com.evberel.webapi.sub;

import com.evberel.db.ImportantDateManager;
import com.evberel.exception.DBException;
import com.evberel.exception.NotFoundException;
import com.evberel.util.Util;
import com.evberel.webapi.AbstractAction;
import com.evberel.webapi.AbstractHttpServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * 输出所有的重要事件日期信息，为JSON格式
 * 
 */
public class ListImportantDates extends AbstractAction {
	private static Logger logger = Logger.getLogger( ListImportantDates.class.getName() );

	public ListImportantDates( AbstractHttpServlet servlet ) {
		super( servlet );
	}

	@Override
	public void parse( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException, NotFoundException {

		// The content type, with its UTF-8 charset, is set before getWriter so that the writer
		// encodes with UTF-8.
		response.setContentType( "text/html;charset=utf-8" );
		PrintWriter out = response.getWriter();

		// 获得用户人物ID
		int customerId = Util.getURLIntParameter( request.getParameter( "CustomerId" ) );
		ImportantDateManager manager = new ImportantDateManager();
		JSONObject jsonObject = new JSONObject();
		try {
			List<Map<String, Object>> result = manager.list( customerId );
			// A null result counts as an error, while an empty list is still sent with error "0"
			// and an empty importantDates.
			if( result == null ) {
				jsonObject.put( "error", "1" );
			} else {
				jsonObject.put( "error", "0" );
				jsonObject.put( "importantDates", result );
			}

		} catch( DBException e ) {
			// Database failures are logged and reported through the flag instead of being thrown,
			// so these failures still produce a JSON body.
			logger.warn( "DBException", e );
			jsonObject.put( "error", "1" );
		} catch( SQLException e ) {
			logger.warn( "SQLException", e );
			jsonObject.put( "error", "1" );
		}
		out.println( jsonObject );
		out.flush();
		out.close();
	}
}
