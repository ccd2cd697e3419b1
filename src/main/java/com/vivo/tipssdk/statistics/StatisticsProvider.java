/*
 * Contract for a statistics back end: it is initialised once, then receives single or trace events
 * with string parameters.
 */
package com.vivo.tipssdk.statistics;

import java.util.Map;

/**
 * @Desc 统计数据上报
 */
public interface StatisticsProvider {
    void init();
    void reportSingleEvent(String eventId, Map<String, String> params);

    void reportTraceEvent(String eventId, Map<String, String> params);

}
