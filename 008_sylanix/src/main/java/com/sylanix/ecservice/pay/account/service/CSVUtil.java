/*
 * Reads a bill CSV from a path. It checks the extension and that the file exists, then decodes the
 * content as GBK. Comment and header lines are dropped, spaces and tabs are removed, and every
 * other line is split on commas into a list of fields. parseAlipayBillByPath is the checked entry
 * point; parseBillStream does the reading and can also be given any stream.
 */
package com.sylanix.ecservice.pay.account.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文件工具类
 *
 */
public class CSVUtil {

	/**
	 * 通过路径解析账单
	 * @param filePath
	 * @return
	 * @throws Exception 
	 */
	public static List<List<String>> parseAlipayBillByPath(String filePath) throws Exception {
		if (!isCsvFile(filePath)) {
			throw new RuntimeException("所传文件：["+filePath+"]不是csv文件。");
		}
		File billFile = new File(filePath);
		if (!billFile.exists()) {
			throw new RuntimeException("所传文件路径：[" + filePath + "]不存在。");
		}
		return parseAlipayBillByFile(billFile);
	}
	
	/**
	 * 判断是否为csv文件
	 * @param fileName
	 * @return
	 */
	private static boolean isCsvFile(String fileName) {
		// Only the exact suffixes ".csv" and ".CSV" pass, so "bill.Csv" is rejected.
		if (!fileName.endsWith(".csv") && !fileName.endsWith(".CSV")) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * 逐行读取 CSV 文件
	 *
	 * @param billFile 文件
	 * @return 每行按逗号拆分后的字段集合
	 */
	public static List<List<String>> parseAlipayBillByFile(File billFile) throws Exception {
	    // parseBillStream's finally block already closes the reader that wraps this stream.
	    InputStream billStream = new FileInputStream(billFile);
	    List<List<String>> alipayBillInfoList = parseBillStream(billStream);
	    billStream.close();
	    return alipayBillInfoList;
	}
	
	public static List<List<String>> parseBillStream(InputStream billStream) throws Exception {
		List<List<String>> alipayBillInfoList = new ArrayList<>();
		InputStreamReader inputStreamReader = null;
		BufferedReader reader = null;
		try {
		    inputStreamReader = new InputStreamReader(billStream, "GBK");
		    reader = new BufferedReader(inputStreamReader);
		    String lineStr = null;
		    int index = 0;
		    List<String> billRecordInfo = null;
		    while ((lineStr = reader.readLine()) != null) {
		    	index++;
		        if (lineStr.startsWith("#")) {
		        	continue;
		        } else if (index < 6) {//略过账单表头信息
		        	continue;
		        }
		        // Removes every space, including those inside a field, so a value "a b" becomes
		        // "ab".
		        lineStr = lineStr.replace(" ", "");		
		        lineStr = lineStr.replace("\t", "");
		        // A plain comma split does not handle quoted commas, and it drops trailing empty
		        // fields, so a row ending in commas has fewer columns. Arrays.asList returns a
		        // fixed-size list.
		        billRecordInfo = Arrays.asList(lineStr.split(","));
		        alipayBillInfoList.add(billRecordInfo);
		    }
		    return alipayBillInfoList;
		} finally {
			if (reader != null) {
				reader.close();
			}
			if (inputStreamReader != null) {
				inputStreamReader.close();
			}
		}
		
	}
}
