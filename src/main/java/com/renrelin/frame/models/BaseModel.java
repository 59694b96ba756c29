/*
 * Fills a model subclass from JSON by reflection, calling a public one-String setter for each key
 * and passing the value as text. Malformed JSON, keys without a matching setter and failing
 * setters are only logged, so a model can end up partly filled.
 */
package com.renrelin.frame.models;

import com.renrelin.frame.utils.LogUtil;

import java.lang.reflect.Method;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseModel {
	

	private String key;
	private String jsonContent;

	/**
	 * The text is parsed before any setter runs, so malformed JSON leaves the model untouched.
	 */
	public void setDatas(String s) {
		try {
			JSONObject jsonObj = new JSONObject(s);
			initData(jsonObj);
		} catch (JSONException e) {
			LogUtil.e(getClass().getName(), e.getMessage());
		}
	}

	public void setDatas(JSONObject jsonObj) {
		initData(jsonObj);
	}

	private void initData(JSONObject jsonObj) {
		Class<?> model = this.getClass();
		// Keys come in the JSONObject's iteration order, so setters run in no guaranteed order.
		Iterator<String> keys = jsonObj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if(key==null||key.trim().equals("")){
				LogUtil.d(model.getName(), "不合法对象:" + key);
				continue;
			}
			// Example: key "userName" gives "setUserName". Keys "key" and "jsonContent" reach
			// setKey and setJsonContent the same way.
			String setMethodName = "set"+key.substring(0, 1).toUpperCase()+key.substring(1);
			try {
				Method setMethod = model.getMethod(setMethodName, String.class);
				// Every value is passed as text, e.g. the number 5 becomes "5".
				setMethod.invoke(this, String.valueOf(jsonObj.get(key)));
			} catch (Exception e) {
				String TAG=getClass().getName();
				if(e instanceof NoSuchMethodException){
					LogUtil.d(TAG, "没发现对象:" + key);
				}else{
					LogUtil.d(TAG, e.getMessage());
				}
			} 
		}
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setJsonContent(String jsonContent) {
		this.jsonContent = jsonContent;
	}

	public String getJsonContent() {
		return jsonContent;
	}
}
