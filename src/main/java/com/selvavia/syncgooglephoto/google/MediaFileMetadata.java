/*
 * Jackson bean holding a media file's creationTime as a raw string, with any other JSON properties
 * ignored.
 */
package com.selvavia.syncgooglephoto.google;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MediaFileMetadata
{
    private String creationTime;

    public String getCreationTime()
    {
        return creationTime;
    }

    public void setCreationTime(String creationTime)
    {
        this.creationTime = creationTime;
    }
}
