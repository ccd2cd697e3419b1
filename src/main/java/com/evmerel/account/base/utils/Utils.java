/*
 * Collects stateless helpers: recursive conversion of maps and lists to org.json values, version
 * and feature checks against the installed account package, network and device queries,
 * request-parameter tidying, and classpath probes for optional SDKs. Most feature checks go
 * through getAccountVersion. It reads the package version afresh on every call and yields -1 when
 * the package can't be read, so every threshold check then returns false.
 */
package com.evmerel.account.base.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.evmerel.account.base.AccountBase;
import com.vivo.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

/**
 * A helper class of all kinds of client utils.
 *
 */
public class Utils {
    private static final String TAG = "Utils";
	private static boolean mIsImportSDK3;
	private static final String BRAND_IQOO = "iqoo";
	
	/**
	 * Turns a HashMap into a JSONObject and an ArrayList into a JSONArray, converting each value
	 * first. For example, {"a": [1, 2]} becomes a JSONObject holding a JSONArray. Any other value
	 * comes back as is. Each level is written as JSON text and parsed back. A Map that is not a
	 * HashMap fails the cast, and any failure is logged and makes that level return null.
	 */
	public static Object jsonEnclose(Object parammeters){
        try{
            if (parammeters instanceof Map<?, ?>) {
                HashMap<String, Object> parameter = (HashMap<String, Object>) parammeters;
                Iterator iter = parameter.entrySet().iterator();
                JSONStringer json = new JSONStringer().object();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    json.key((String) entry.getKey()).value(jsonEnclose(entry.getValue()));
                }
                json.endObject();
                JSONObject result = new JSONObject(new JSONTokener(json.toString()));
                return result;
            } else if(parammeters instanceof ArrayList<?>){
                ArrayList<Object> list = (ArrayList<Object>) parammeters;
                JSONStringer jsonstr  = new JSONStringer().array();
                for(int i = 0 ; i < list.size() ; i++){
                    Object object = list.get(i);
                    jsonstr.value(jsonEnclose(object));
                }
                jsonstr.endArray();
                JSONArray result = new JSONArray(new JSONTokener(jsonstr.toString()));
                return result;
            }
            
        }catch(Exception ex){
            Logger.error(TAG, "",ex);
            return null;
        }
        
        return parammeters;
    }
    /**
     * Returns the version code of the account app, or -1 if it can't be read.
     */
    public static int getAccountVersion(){
        Context context = null;
        try {
            context = BaseLib.getContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    "com.evmerel.account", 0);
            int version = packageInfo.versionCode;
            Logger.debug(TAG, "getAccountAPKVersion APK Version="+version);
            return version;
        } catch (Exception e) {
            Logger.error(TAG, "",e);
        }
        return -1;
    }
    
    /**
     * Returns the version code of the app using the SDK, or -1 if it can't be read.
     */
    public static int getVersion() {
        try {
            Context context = BaseLib.getContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
        return -1;
    }

    /**
     * Same lookup as getAccountVersion but for the version name, with an empty string instead of
     * -1 on failure.
     */
    public static String getAccountVersionName(){
        Context context = null;
        try {
            context = BaseLib.getContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    "com.evmerel.account", 0);
            String version = packageInfo.versionName;
            Logger.debug(TAG, "getAccountAPKVersion APK VersionName="+version);
            return version;
        } catch (Exception e) {
            Logger.error(TAG, "",e);
        }
        return "";
    }
    
	/**
	 * Get the current connection type using the Android ConnectivityManager
	 * class.
	 * @param context
	 */
	 public static String getConnectionType(Context context) {
	     ConnectivityManager cm =
	            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	     // Get the details of the active connection.
	     NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	     if(activeNetwork==null){
	         return null;
	     }
	     if(activeNetwork.getState()!=NetworkInfo.State.CONNECTED){
          return null;
         }
	     int networkType = activeNetwork.getType();
	     
	     // Wi-Fi yields the network type name. Mobile joins extra info and subtype name with an
	     // underscore, so "internet" and "LTE" give "internet_LTE", and a null extra info becomes
	     // "null". Any other type yields null.
	     switch (networkType) {
	     case ConnectivityManager.TYPE_WIFI:
	         return activeNetwork.getTypeName();
	     case ConnectivityManager.TYPE_MOBILE:
	         return activeNetwork.getExtraInfo()+"_"+activeNetwork.getSubtypeName();
	     }
	     return null;
	 }
	 
	 public static boolean isNotEmpty(String str) {
		   return !(TextUtils.isEmpty(str));
     }
	 
	 /**
	  * The feature checks compare against version codes; a failed lookup gives -1, so each returns
	  * false when the account package is absent.
	  */
	 public static boolean isAccountAppSupportAIDL() {
		 return (getAccountVersion() >= 24);
     }
	 
	 public static boolean isAccountAppCommandAIDL() {
	    return (getAccountVersion() >= 5100);
     }
	 
	 public static boolean isAccountOverSeasupport() {
	     return (getAccountVersion() >= 5000);
	 }
	 
	 public static boolean isAccountAppSupportGlobal() {
	     return (getAccountVersion() >= 5000);
	 }
	 
	 public static boolean isAccountAppSupportCustomVerifyPasswordDialog() {
	     return (getAccountVersion() >= 4020);
	 }
	 
	 /**
	  * Needs both a non-empty token from AccountBase and the same version threshold as
	  * isAccountAppSupportAIDL.
	  */
	 public static boolean isAccountAppSupportAIDLAndUseNewToken() {
		 return (isNotEmpty(AccountBase.getInstance().getvivotoken()) && (getAccountVersion() >= 24));
     }

	public static boolean isAccountAppSupportLauncher() {
		return getAccountVersion() >= 5300;
	}

    /**
     * The version check only confirms that the account package's version can be read, since a
     * failed lookup returns -1.
     */
    public static boolean isVivoPhone() {
	    if (("vivo".equalsIgnoreCase(Build.MANUFACTURER) || "bbk".equalsIgnoreCase(Build.MANUFACTURER))
                && (Utils.getAccountVersion() >= 0)) {
            return true;
        }
	    return false;
    }
	 
	 /**
	  * Strips a leading plus, so "+86" becomes "86". Once the first character is a plus, replace
	  * drops every '+' in the string; empty input gives null.
	  */
	 public static String getRegionPhoneCode(String regionPhoneCode){
		 if (TextUtils.isEmpty(regionPhoneCode)) {
			 return null;
		 }
		 if (regionPhoneCode.startsWith("+")) {
			 return regionPhoneCode.replace("+", "");
		 }
		 return regionPhoneCode;
	 }
	 
	 /**
	  * Puts the value only when map, key and value are all present and non-empty, so an empty
	  * value leaves any existing entry for that key untouched.
	  */
	 public static void checkPut(HashMap<String, String> parammeters,String key,String defaultValue) {
	     if(parammeters==null) {
	         return;
	     }
		 if(!isNotEmpty(key)) {
			return;
		 }
		 if(isNotEmpty(defaultValue)) {
		     parammeters.put(key, defaultValue);
		 }
	 }

	/**
	 * Matches the brand name anywhere in the product series, ignoring case; an empty or missing
	 * series gives false.
	 */
	public static boolean isIqooBrand() {
		String productSeries = AccountSystemProperties.getInstance().getProductSeries();
		return !TextUtils.isEmpty(productSeries)
				&& productSeries.toLowerCase().contains(BRAND_IQOO);
	}

	/**
	 * Probes the classpath on every call and caches the outcome in mIsImportSDK3. A missing class
	 * throws, which is caught and reported as false.
	 */
	public static boolean isImportSDK3() {
		try {
			mIsImportSDK3 = (Class.forName("com.evmerel.account.base.passport.provider.AccountPassportProvider") != null);
        } catch (Exception e) {
            e.printStackTrace();
            mIsImportSDK3 = false;
        }
		return mIsImportSDK3;
	}

	// True when the security SDK that SecurityKeySDKImp builds on is on the classpath.
	public static boolean isImportSecurityKeySDK() {
		try {
			return Class.forName("com.vivo.seckeysdk.SecurityKeyCipher") != null;
		} catch (Exception e) {
			return false;
		}
	}

	// True when the security SDK that SecuritySdkImp builds on is on the classpath.
	public static boolean isImportSecuritySDK() {
		try {
			return Class.forName("com.vivo.security.SecurityInit") != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * API level 28 itself gives false, so this is true only from API 29 on.
	 */
	public static boolean isAboveAndroidP() {
		return (Build.VERSION.SDK_INT > 28);
	}

	/**
	 * Joins the default locale's language and country, e.g. "en_US". A locale without a country
	 * gives a trailing underscore such as "en_".
	 */
	public static String getLanguage() {
		return Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
	}
 }
