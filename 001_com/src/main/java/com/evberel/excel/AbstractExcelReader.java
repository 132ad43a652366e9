package com.evberel.excel;

import java.util.List;

public abstract class AbstractExcelReader {

	abstract public List<String[]> parse() throws Exception;
}
