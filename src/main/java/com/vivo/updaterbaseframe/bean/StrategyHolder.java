/*
 * Wraps one BaseStrategy given at construction and exposes it with a paused flag that starts false
 * and is only read here.
 */
package com.vivo.updaterbaseframe.bean;

import com.vivo.updaterbaseframe.strategy.BaseStrategy;

public class StrategyHolder {
    private BaseStrategy strategy;
    private BaseStrategy cachedStrategy = null;
    private boolean ready = true;
    private boolean paused = false;

    public StrategyHolder(BaseStrategy strategy) {
        this.strategy = strategy;
    }

    public BaseStrategy getStrategy() {
        return strategy;
    }

    public boolean isPaused() {
        return paused;
    }

}
