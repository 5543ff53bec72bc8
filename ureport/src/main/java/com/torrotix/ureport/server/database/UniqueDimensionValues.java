package com.torrotix.ureport.server.database;

import com.torrotix.ureport.Values;
import com.torrotix.ureport.ValuesList;

import java.util.HashMap;

/**
 * Class used to ensure no duplicate dimension row insertions will occur.
 */
class UniqueDimensionValues extends HashMap<String, Values> {
	private static final long serialVersionUID = 1L;

	/**
	 * One entry per key, in HashMap order rather than insertion order.
	 */
	ValuesList getValuesList() {
		ValuesList valuesList = new ValuesList();
		valuesList.addAll(values());
		return valuesList;
	}
}
