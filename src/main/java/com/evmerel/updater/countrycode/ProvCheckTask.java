/*
 * A background request sends the model, IMEI, serial on pads, and version to sale/v1/flee.do. It
 * then stores the returned prov value, encrypted, with a channel string. It runs only in export
 * builds where the region is not disabled.
 */
package com.evmerel.updater.countrycode;

import android.content.Context;
import android.text.TextUtils;

import com.evmerel.updater.RegionUtils;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.SecurityUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updaterdsassistant.collect.DataCollectionUtils;

import org.json.JSONObject;

public class ProvCheckTask extends ServerBaseTask {

    public ProvCheckTask(Context context) {
        super(context);
    }

    @Override
    protected void onPreExecute() {
        setProgress(200);
    }

    @Override
    protected String request(Void... params) {
        if (!ConstantsUtils.ISEXPORT) return null;//境外版本请求
        if (RegionUtils.isDisabled()) return null;
        // Recorded before the request is built, so the attempt is recorded even when the request
        // later fails or returns nothing.
        DataCollectionUtils.recordProvCheck(context);
        setUrl(HttpUtils.getServerAddress("sale/v1/flee.do", context));
        String baseParams = HttpUtils.getEncoderString("model", VersionUtils.getModelRo()) +
                HttpUtils.getEncoderString("imei", VersionUtils.getIMEI(context));
        if (APIVersionUtils.isPad()) {
            baseParams += HttpUtils.getEncoderString("snp", VersionUtils.getSn());
        }
        baseParams += HttpUtils.getEncoderString("version", VersionUtils.composeVersionString());
        // The identifier pairs are encrypted together, while in export builds the countrycode pair
        // is appended after the encrypted value.
        String params2 = "jvq_param=" +
                (ConstantsUtils.ISEXPORT ? SecurityUtils
                        .encryptUrlParams(context, baseParams)
                        + HttpUtils.getEncoderString("countrycode", VersionUtils.getCountryRegion())
                        : SecurityUtils.encryptUrlParams(context, baseParams));
        setParams(params2);
        // The base request yields the data string of a retcode-0 response, otherwise null; that
        // string is parsed again as JSON here.
        String result = super.request(params);
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        try {
            JSONObject jSONObject = new JSONObject(result);
            if (jSONObject.has("prov")) {
                // In the India region the channel is the server's "qudao" value, otherwise
                // "offline". A missing "qudao" throws, is only logged, and nothing is stored.
                String chan = RegionUtils.isIndia() ? jSONObject.getString("qudao") : "offline";
                DataCollectionUtils.putProvInDb(this.context, chan, SecurityUtils.aesEncryptByFixed(this.context, jSONObject.getString("prov")));
            }
        } catch (Exception e) {
            LogUtils.e("Updater/ProvCheckTask", e.getMessage());
        }
        // The data string is returned even when parsing or storing failed.
        return result;
    }
}
