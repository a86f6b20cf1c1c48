package com.elnotec.sdk.logging;

import com.elnotec.system.utils.TimeUtils;

/**
 * Base log for region and action events
 */
public class BaseLog {
    protected String type;
    protected double timestamp;

    /**
     * The timestamp is fixed when the event is created, not when it is uploaded.
     */
    protected BaseLog(String type) {
        this.type = type;
        // Value in seconds, from TimeUtils.
        this.timestamp = TimeUtils.currentTimeSeconds();
    }
}
