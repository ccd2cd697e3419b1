package com.evmerel.updater.receiver;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Helpers for what is read after a reboot from an update. Only the recovery data-collection file
 * reader is here (BaseCheckUpdateTask reads last_update_flag through it); the class registers no
 * broadcast.
 */
public class BootCompleteReceiver {

    /**
     * Reads a recovery data-collection file of "key=value" lines (e.g. "status=UPDATE_xxx",
     * "vgcstatus=...") into a map. Lines without '=' are skipped; a key seen twice keeps its last
     * value.
     */
    public static HashMap<String, String> parseDataCollectionFile(String path) throws IOException {
        HashMap<String, String> map = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int index = line.indexOf('=');
                if (index <= 0) {
                    continue;
                }
                map.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
            }
        }
        return map;
    }
}
