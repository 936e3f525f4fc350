package com.selvavia.syncgooglephoto.google;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One page of picked items as returned by the Picker API. A null or blank nextPageToken marks the
 * last page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PickedMediaPage
{
    private List<PickedMediaItem> mediaItems;
    private String nextPageToken;

    public List<PickedMediaItem> getMediaItems()
    {
        return mediaItems;
    }

    public void setMediaItems(List<PickedMediaItem> mediaItems)
    {
        this.mediaItems = mediaItems;
    }

    public String getNextPageToken()
    {
        return nextPageToken;
    }

    public void setNextPageToken(String nextPageToken)
    {
        this.nextPageToken = nextPageToken;
    }
}
