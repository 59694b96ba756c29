/*
 * Opens the system install and uninstall screens, and passes a BaseModel through Intent extras by
 * reflection. putExtraModel stores the class name under "className" and each getter's String or
 * primitive value under the name after its "get" or "is" prefix. getExtraModel reads "className",
 * creates an instance and calls each public setter with the extra named after "set". The two
 * methods must be used as a pair, and values only round-trip when getter and setter share a
 * suffix, e.g. getKey and setKey share "Key".
 */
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
			// getMethods includes inherited public methods. getClass also matches the "get"
			// prefix, but its Class return type matches none of the branches below, so nothing is
			// stored for it.
			Method[]methods = cls.getMethods();
			intent.putExtra("className", cls.getName());
			for(Method method:methods){
				String methodName = method.getName();
				if(methodName.startsWith("get")||methodName.startsWith("is")){
					Class<?>returnType = method.getReturnType();
					// The three-character cut is replaced for "is" methods, e.g. "isVip" gives
					// "Vip".
					String fieldName =  methodName.substring(3,methodName.length());
					
					if(methodName.startsWith("is")){
						fieldName =  methodName.substring(2,methodName.length());
					}
					
					// Invoked with no arguments. Any exception here reaches the single outer catch
					// and stops the remaining extras.
					Object returnValue = method.invoke(model);
					
					if(returnType == String.class){
						// A null String is stored as a null extra.
						intent.putExtra(fieldName, (String)returnValue);
					}else if(returnType == char.class){
						// A char is stored as the first character of its boxed value's text.
						intent.putExtra(fieldName, returnValue.toString().charAt(0));
					}else if(returnType == boolean.class){
						intent.putExtra(fieldName, (Boolean)returnValue);
					}else if(returnType == int.class){
						intent.putExtra(fieldName, (Integer)returnValue);
					}else if(returnType == float.class){
						intent.putExtra(fieldName, (Float)returnValue);
					}else if(returnType == long.class){
						intent.putExtra(fieldName, (Long)returnValue);
					}else if(returnType == double.class){
						intent.putExtra(fieldName, (Double)returnValue);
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
			
			// If "className" is missing, Class.forName fails, the error is logged and null is
			// returned.
			String className = intent.getStringExtra("className");
			Class<?>cls = Class.forName(className);
			
			// The model class needs a public no-argument constructor.
			model = (BaseModel) cls.getConstructor().newInstance();
			Method[]methods = model.getClass().getMethods();
			for(Method method:methods){
				String methodName=method.getName();
				if(methodName.startsWith("set")){
					// Only the first parameter type decides which extra is read. A public "set"
					// method with no parameters would throw here and end the fill early.
					Class<?>paramType = method.getParameterTypes()[0];
					
					String fieldName = methodName.substring(3,methodName.length());
					
					Object value=null;
					// Primitive setters always run: a missing extra gives the default shown, e.g.
					// 0 or false. A missing String extra gives null, and that setter is skipped
					// below.
					if(paramType == String.class){
						value = intent.getStringExtra(fieldName);
					}else if(paramType == char.class){
						value = intent.getCharExtra(fieldName, ' ');
					}else if(paramType == boolean.class){
						value = intent.getBooleanExtra(fieldName, false);
					}else if(paramType == int.class){
						value = intent.getIntExtra(fieldName, 0);
					}else if(paramType == float.class){
						value = intent.getFloatExtra(fieldName, 0f);
					}else if(paramType == long.class){
						value = intent.getLongExtra(fieldName, 0);
					}else if(paramType == double.class){
						value = intent.getDoubleExtra(fieldName, 0);
					}
					
					// 没有对应值(如setDatas)的不设置
					if(value!=null)
						method.invoke(model, value);
				}
			}
		} catch (Exception e) {
			// On failure the caller gets null or a partly filled model.
			LogUtil.e(TAG, e.getMessage());
		}
		
		return model;
	}
	
}
