/*
 * Jackson binding for one item picked through the Photos Picker API, with a nested MediaFile for
 * its downloadable file. The fields are filled by the setters, and the getters return them
 * unchanged, with no conversion or checks.
 */
package com.selvavia.syncgooglephoto.google;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One picked item; unknown fields are ignored. createTime is kept as the raw string, and a missing
 * mediaFile stays null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PickedMediaItem
{
    private String id;
    private String createTime;
    private String type;
    /**
     * Null when the JSON has no mediaFile, so callers must check it before reading the URL or
     * name.
     */
    private MediaFile mediaFile;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getCreateTime()
    {
        return createTime;
    }

    public void setCreateTime(String createTime)
    {
        this.createTime = createTime;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public MediaFile getMediaFile()
    {
        return mediaFile;
    }

    public void setMediaFile(MediaFile mediaFile)
    {
        this.mediaFile = mediaFile;
    }

    /**
     * The downloadable file of an item: baseUrl gets a "=d" or "=dv" suffix when downloaded.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MediaFile
    {
        /**
         * Kept without the download suffix; the suffix is added only when the file is fetched.
         */
        private String baseUrl;
        private String mimeType;
        /**
         * Taken from the API as it is, with no cleanup applied here.
         */
        private String filename;
        /**
         * Bound with the same ignoreUnknown rule; null when absent.
         */
        private MediaFileMetadata mediaFileMetadata;

        public String getBaseUrl()
        {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl)
        {
            this.baseUrl = baseUrl;
        }

        public String getMimeType()
        {
            return mimeType;
        }

        public void setMimeType(String mimeType)
        {
            this.mimeType = mimeType;
        }

        public String getFilename()
        {
            return filename;
        }

        public void setFilename(String filename)
        {
            this.filename = filename;
        }

        public MediaFileMetadata getMediaFileMetadata()
        {
            return mediaFileMetadata;
        }

        public void setMediaFileMetadata(MediaFileMetadata mediaFileMetadata)
        {
            this.mediaFileMetadata = mediaFileMetadata;
        }
    }
}
