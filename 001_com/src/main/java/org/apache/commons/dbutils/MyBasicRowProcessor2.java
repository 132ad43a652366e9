package org.apache.commons.dbutils;

/**
 * The row processor of MyMapListHandler2: rows as MyBasicRowProcessor gives them.
 */
public class MyBasicRowProcessor2 extends MyBasicRowProcessor {
}
