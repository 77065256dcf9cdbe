package com.appyet.manager;

import app.core.constants.AppConstants.AnalyticsEvent;
import app.core.util.ErrorLogger;

/** Stand-in for the analytics service: it only writes the event to the log. */
public class Analytics {
    public void trackScreen(AnalyticsEvent event) {
        ErrorLogger.debug("analytics: " + event);
    }
}
