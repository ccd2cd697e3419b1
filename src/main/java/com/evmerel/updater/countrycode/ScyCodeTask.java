/*
 * Requests the country code from the server. When the code differs from the saved one, it stores
 * the code and posts a ScyEvent on RxBus.
 */
package com.evmerel.updater.countrycode;

import android.content.Context;
import android.text.TextUtils;

import com.evmerel.updater.rx.event.ScyEvent;
import com.evmerel.updater.utils.PrefsUtils;
import com.vivo.updaterbaseframe.rx.RxBus;

public class ScyCodeTask extends ServerBaseTask {

    public ScyCodeTask(Context context) {
        super(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        setProgress(100);
        // 记录上一次检测国家码的时间
        PrefsUtils.putLong(context, "time_last_check_country_code",
                System.currentTimeMillis());
    }

    @Override
    protected String request(Void... params) {
        setUrl(CountryCodeCheckUtils.getScyUrl(context));
        setParams(CountryCodeCheckUtils.buildCountryCodeParams(context));
        return super.request(params);
    }

    @Override
    protected void onPostExecute(String countryCode) {
        handleCountryCode(countryCode);
    }

    protected void handleCountryCode(String country) {
        super.onPostExecute(country);

        if (TextUtils.isEmpty(country)) return;

        // 如果保存的国家码为空，或国家码不同，则更新
        String localCountryCode = CountryCodeCheckUtils.getSavedCountryCode(context);
        // A repeated code is neither saved nor announced, so listeners get an event only on a
        // change, including the first code after an empty one.
        if (!country.equals(localCountryCode)) {
            // 保存服务端下发的国家码到自己定制的sp文件中
            PrefsUtils.putString(context, "scy_code", country, "country_code");
            // 通知国家码更新
            RxBus.getInstance().post(new ScyEvent(ScyEvent.SCY_CHECKED, country));
        }
    }
}
