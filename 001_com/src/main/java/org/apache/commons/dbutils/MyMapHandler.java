/*
 * Makes MapHandler turn a row into a Map through MyBasicRowProcessor.
 */
package org.apache.commons.dbutils;

import org.apache.commons.dbutils.handlers.MapHandler;

public class MyMapHandler extends MapHandler{

	public MyMapHandler() {
		super(new MyBasicRowProcessor());
	}

}
