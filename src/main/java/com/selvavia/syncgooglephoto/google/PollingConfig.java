/*
 * Jackson bean holding a session's polling settings, pollInterval and timeoutIn, as raw strings
 * that are not parsed into durations here.
 */
package com.selvavia.syncgooglephoto.google;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PollingConfig
{
    private String pollInterval;
    private String timeoutIn;

    public String getPollInterval()
    {
        return pollInterval;
    }

    public void setPollInterval(String pollInterval)
    {
        this.pollInterval = pollInterval;
    }

    public String getTimeoutIn()
    {
        return timeoutIn;
    }

    public void setTimeoutIn(String timeoutIn)
    {
        this.timeoutIn = timeoutIn;
    }
}
