/*
 * A plain holder for one format's fields. Setters fill every field, but only title, download url,
 * extension and format can be read back. These are what PopUpBottomAdapter uses: format and
 * extension label the row, title and extension name the saved file, and the download url is what
 * gets fetched.
 */
package com.taldatia.instadownloader.all.videodownloader.DownloadingModels;

/**
 * One downloadable format of a video, as the browser's download sheet lists it.
 */
public class ModelBase {
    private String id;
    private String title;
    private String videourl;
    /**
     * The address passed to Request as the source of the saved file.
     */
    private String downurl;
    private String thumnail;
    private String duration;
    private String ext;
    private String format;
    private String size;

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVideourl(String videourl) {
        this.videourl = videourl;
    }

    public String getDownurl() {
        return downurl;
    }

    public void setDownurl(String downurl) {
        this.downurl = downurl;
    }

    public void setThumnail(String thumnail) {
        this.thumnail = thumnail;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
