/*
 * Jackson bean for a picking session as returned by createSession and getSession, with unknown
 * JSON properties ignored. Apart from mediaItemsSet, fields stay null when the JSON omits them.
 */
package com.selvavia.syncgooglephoto.google;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PickingSession
{
    private String id;
    private String pickerUri;
    /**
     * A primitive boolean, so it reads false when the response omits the field.
     */
    private boolean mediaItemsSet;
    /**
     * Kept as the raw string from the API and not parsed into a time.
     */
    private String expireTime;
    private PollingConfig pollingConfig;
    private PickingConfig pickingConfig;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getPickerUri()
    {
        return pickerUri;
    }

    public void setPickerUri(String pickerUri)
    {
        this.pickerUri = pickerUri;
    }

    public boolean isMediaItemsSet()
    {
        return mediaItemsSet;
    }

    public void setMediaItemsSet(boolean mediaItemsSet)
    {
        this.mediaItemsSet = mediaItemsSet;
    }

    public String getExpireTime()
    {
        return expireTime;
    }

    public void setExpireTime(String expireTime)
    {
        this.expireTime = expireTime;
    }

    public PollingConfig getPollingConfig()
    {
        return pollingConfig;
    }

    public void setPollingConfig(PollingConfig pollingConfig)
    {
        this.pollingConfig = pollingConfig;
    }

    public PickingConfig getPickingConfig()
    {
        return pickingConfig;
    }

    public void setPickingConfig(PickingConfig pickingConfig)
    {
        this.pickingConfig = pickingConfig;
    }
}
