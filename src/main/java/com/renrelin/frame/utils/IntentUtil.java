package com.renrelin.frame.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renrelin.frame.models.BaseModel;

import java.io.File;
import java.lang.reflect.Method;

public class IntentUtil {

	private static final String TAG="IntentUtil";
	
	/**
	 * 安装APK
	 * @param context
	 * @param file
	 */
	public static void installApk(Context context,File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * 卸载APK
	 * @param context
	 * @param apkPackge
	 */
	public static void uninstallApk(Context context,String apkPackge) {
		 Uri packageURI = Uri.parse("package:" + apkPackge);
		 Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,packageURI);
		 context.startActivity(uninstallIntent);
	}
	
	
	/**
	 * 放入模型对象
	 * @param intent
	 * @param model
	 */
	public static void putExtraModel(Intent intent,BaseModel model){
		try {
			Class<?> cls = model.getClass();
			Method[]methods = cls.getMethods();
			intent.putExtra("className", cls.getName());
			for(Method method:methods){
				String methodName = method.getName();
				if(methodName.startsWith("get")||methodName.startsWith("is")){
					Class<?>reutrnType = method.getReturnType();
					String filedName =  methodName.substring(3,methodName.length());
					
					if(methodName.startsWith("is")){
						filedName =  methodName.substring(2,methodName.length());
					}
					
					Object returnValue = method.invoke(model);
					
					if(reutrnType == String.class){
						intent.putExtra(filedName, (String)returnValue);
					}else if(reutrnType == char.class){
						// A char is stored as the first character of its string form.
						intent.putExtra(filedName, returnValue.toString().charAt(0));
					}else if(reutrnType == boolean.class){
						intent.putExtra(filedName, (Boolean)returnValue);
					}else if(reutrnType == int.class){
						intent.putExtra(filedName, (Integer)returnValue);
					}else if(reutrnType == float.class){
						intent.putExtra(filedName, (Float)returnValue);
					}else if(reutrnType == long.class){
						intent.putExtra(filedName, (Long)returnValue);
					}else if(reutrnType == double.class){
						intent.putExtra(filedName, (Double)returnValue);
					}
					
				}
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * 取得模型对象
	 * @param intent
	 */
	public static BaseModel getExtraModel(Intent intent){
		BaseModel model=null;
		try {
			
			String className = intent.getStringExtra("className");
			Class<?>cls = Class.forName(className);
			
			model = (BaseModel) cls.getConstructor().newInstance();
			Method[]methods = model.getClass().getMethods();
			for(Method method:methods){
				String methodName=method.getName();
				if(methodName.startsWith("set")){
					Class<?>paramType = method.getParameterTypes()[0];
					
					String filedName = methodName.substring(3,methodName.length());
					
					Object value=null;
					if(paramType == String.class){
						value = intent.getStringExtra(filedName);
					}else if(paramType == char.class){
						value = intent.getCharExtra(filedName, ' ');
					}else if(paramType == boolean.class){
						value = intent.getBooleanExtra(filedName, false);
					}else if(paramType == int.class){
						value = intent.getIntExtra(filedName, 0);
					}else if(paramType == float.class){
						value = intent.getFloatExtra(filedName, 0f);
					}else if(paramType == long.class){
						value = intent.getLongExtra(filedName, 0);
					}else if(paramType == double.class){
						value = intent.getDoubleExtra(filedName, 0);
					}
					
					// 没有对应值(如setDatas)的不设置
					if(value!=null)
						method.invoke(model, value);
				}
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage());
		}
		
		return model;
	}
	
}
