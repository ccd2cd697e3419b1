package com.evmerel.updater.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * The main process's boot receiver: hands BOOT_COMPLETED to the strategies. Also reads the
 * recovery data-collection file (BaseCheckUpdateTask reads last_update_flag through it).
 */
public class BootCompleteReceiver extends BroadcastReceiver {
    private static final String TAG = "Updater/receiver/BootCompleteReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = CommonUtils.getActionOfIntent(intent);
        LogUtils.i(TAG, "Receive action : " + action);
        // Any other action is only logged.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            StrategyFactory.getInstance(context).onBootComplete();
        }
    }

    /**
     * Reads a recovery data-collection file of "key=value" lines (e.g. "status=UPDATE_xxx",
     * "vgcstatus=...") into a map. Lines without '=' are skipped; a key seen twice keeps its last
     * value.
     */
    public static HashMap<String, String> parseDataCollectionFile(String path) throws IOException {
        HashMap<String, String> map = new HashMap<>();
        // FileReader uses the default charset, UTF-8 on Android; a missing file throws rather than
        // giving an empty map.
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int index = line.indexOf('=');
                // index 0 is skipped too, since a line starting with '=' would give an empty key.
                if (index <= 0) {
                    continue;
                }
                // Both sides are trimmed and only the first '=' splits, e.g. "a = b=c" gives a ->
                // "b=c".
                map.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
            }
        }
        return map;
    }
}
