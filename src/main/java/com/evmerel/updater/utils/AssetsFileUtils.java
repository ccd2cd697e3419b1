/*
 * Reads text files bundled in the app's assets, choosing a folder by brand and language.
 * getStringFromFile gets a path from getAssetPath, which asks getAssetFolderName to try three
 * brand/language folders in order. Each of those folders is checked with isFileExist, and if none
 * has the file, the default brand with the default language is used without a check. The chosen
 * file is read as UTF-8 and returned as one string, or as an empty string when opening or reading
 * fails.
 */
package com.evmerel.updater.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;

import com.evmerel.updater.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetsFileUtils {
    private static final String TAG = "Updater/AssetsFileUtils";
    private static final String CHARSET_NAME = "UTF-8";
    private static final String DEFAULT_BRAND = "vivo";
    /**
     * The fallback language is en_US when ConstantsUtils.ISEXPORT is true and zh_CN otherwise.
     */
    private static final String DEFAULT_LANGUAGE = ConstantsUtils.ISEXPORT ? "en_US" : "zh_CN";

    /**
     * 获取file assets路径
     * @param context
     * @param fileName
     * @return
     */
    private static String getAssetPath(Context context, String fileName) {
        String assetPath = "";
        // A null context or an empty file name gives an empty path and skips the folder lookup.
        if (null == context || TextUtils.isEmpty(fileName)) {
            return assetPath;
        }
        String assetFolderName = getAssetFolderName(context, fileName);
        assetPath = assetFolderName + File.separator + fileName;
        LogUtils.v(TAG, "assetPath: " + assetPath);
        return assetPath;
    }

    /**
     * 获取文件夹名称
     * 例如 assets路径vivo/zh_CN/ xx.json，getAssetFolderName()返回 vivo/zh_CN
     * assets路径vivo/zh_TW/ xx.json，getAssetFolderName()返回 vivo/zh_TW
     * 多品牌预埋
     * assets路径oppo/zh_CN/ xx.json，getAssetFolderName()返回 oppo/zh_CN
     * <p>
     * 依次匹配当前品牌+语言环境、当前品牌+默认语言、vivo+语言环境的文件，如果找不到，默认返回vivo+默认语言
     **/
    private static String getAssetFolderName(Context context, String fileName) {
        //先找当前品牌+语言环境的文件
        String assetFolderName;
        // Example: with Build.BRAND "acme" and match_language "fr_FR", the lookup tries
        // acme/fr_FR, then acme/ plus DEFAULT_LANGUAGE, then DEFAULT_BRAND/fr_FR, and finally
        // returns DEFAULT_BRAND with DEFAULT_LANGUAGE. The language comes from a string resource,
        // so it follows the context's resource configuration.
        String language = context.getString(R.string.match_language);
        assetFolderName = Build.BRAND + File.separator + language;
        if (isFileExist(context, assetFolderName, fileName)) {
            return assetFolderName;
        }
        //再找当前品牌+默认语言的文件
        assetFolderName = Build.BRAND + File.separator;
        assetFolderName += DEFAULT_LANGUAGE;
        if (isFileExist(context, assetFolderName, fileName)) {
            return assetFolderName;
        }
        //再用默认vivo+语言环境
        assetFolderName = DEFAULT_BRAND + File.separator + language;
        if (isFileExist(context, assetFolderName, fileName)) {
            return assetFolderName;
        }
        //最后返回vivo+默认语言
        assetFolderName = DEFAULT_BRAND + File.separator + DEFAULT_LANGUAGE;
        // This last folder is returned without an existence check, so a file that is missing
        // everywhere only fails later, when it is opened.
        return assetFolderName;
    }

    /**
     * 判断文件是否存在
     *
     * @param context
     * @param assetFolderName
     * @param fileName
     */
    private static boolean isFileExist(Context context, String assetFolderName, String fileName) {
        boolean isFileExist = false;
        AssetManager assets = context.getAssets();
        if (null == assets || TextUtils.isEmpty(assetFolderName) || TextUtils.isEmpty(fileName)) {
            return isFileExist;
        }
        try {
           // Only the folder's direct entries are compared, by exact name, so the file must sit
           // directly inside the folder.
           String[] fileNames = assets.list(assetFolderName);
           for (String file : fileNames) {
               if (fileName.equals(file)) {
                   return true;
               }
           }
        } catch (IOException e) {
            LogUtils.i(TAG, "isFileExist error: " + e.toString());
        }
        return isFileExist;
    }


    /**
     * 根据文件名--获取assets目录下的文件内容
     *
     * @param context:  上下文
     * @param fileName: 文件名
     * @return 返回文件string
     */
    public static String getStringFromFile(Context context, String fileName) {
        String assetPath = getAssetPath(context, fileName);
        // On an IOException while opening or reading, the error is logged and text stays empty, so
        // callers get an empty string instead of an exception.
        AssetManager am = context.getResources().getAssets();
        String text = "";
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            is = am.open(assetPath);
            isr = new InputStreamReader(is, CHARSET_NAME);
            br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String str = null;
            // readLine strips line terminators and none are added back, so the lines are joined
            // with no separator.
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }
            text = sb.toString();
            return text;
        } catch (IOException e) {
            LogUtils.e(TAG, "getStringFromFile " + e.getMessage());
        } finally {
            // The streams are closed on success and failure alike. An IOException from one close
            // skips the remaining closes and is only logged.
            try {
                if (null != is) {
                    is.close();
                }
                if (null != isr) {
                    isr.close();
                }
                if (null != br) {
                    br.close();
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "getStringFromFile " + e.getMessage());
            }
        }
        return text;
    }

}
