package com.evmerel.trialversion.closedbeta.model.bean;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;

/**
 * The answer sheet the exam page hands over as JSON. Every field of the page is kept as it came, so
 * the sheet goes to the server unchanged apart from the account the app fills in.
 */
public class AlphaPaperInfo extends LinkedHashMap<String, JsonElement> {

    public void setVivoAccount(String vivoAccount) {
        // Replaces any vivoAccount the page sent and keeps its position in the map; otherwise the
        // key goes last.
        put("vivoAccount", new JsonPrimitive(vivoAccount));
    }
}
