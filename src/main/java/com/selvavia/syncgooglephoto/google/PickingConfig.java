/*
 * Jackson bean for a session's picking settings, holding maxItemCount as a string, the same form
 * createSession sends.
 */
package com.selvavia.syncgooglephoto.google;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PickingConfig
{
    private String maxItemCount;

    public String getMaxItemCount()
    {
        return maxItemCount;
    }

    public void setMaxItemCount(String maxItemCount)
    {
        this.maxItemCount = maxItemCount;
    }
}
