/*
 * Holds one profile photo as a serializable record: either an image already stored remotely,
 * described by its addresses, hash, evaluation flag and position, or a local cropped file with its
 * hash that still needs uploading. The needUpload flag tells which kind it is.
 */
package com.tallania.profileimages;

import android.net.Uri;

import java.io.Serializable;

public class ImageGallery implements Serializable {
    private String img;
    private String thumb;
    private String md5;
    private boolean needEval;
    /**
     * Position in the gallery list; ProfileImages.getImages rewrites it from the current list
     * order before returning the list.
     */
    private int index;
    /** The local file's uri as a string, since Uri itself is not serializable. */
    private String localFile;
    private boolean needUpload;


    public ImageGallery() {
    }

    /**
     * Describes an image already stored remotely, so needUpload is false.
     */
    public ImageGallery(String img, String thumb, String md5, boolean needEval, int index) {
        this.img = img;
        this.thumb = thumb;
        this.md5 = md5;
        this.needEval = needEval;
        this.index = index;
        this.needUpload = false;
    }

    /**
     * Describes a freshly cropped local file still to be uploaded; localFile must not be null
     * here, as toString is called on it.
     */
    public ImageGallery(Uri localFile, String md5) {
        this.localFile = localFile.toString();
        this.md5 = md5;
        this.needUpload = true;
    }

    public Uri getLocalFile() {
        return localFile == null ? null : Uri.parse(localFile);
    }

    public void setLocalFile(Uri localFile) {
        this.localFile = localFile == null ? null : localFile.toString();
    }

    public boolean isNeedUpload() {
        return needUpload;
    }

    public void setNeedUpload(boolean needUpload) {
        this.needUpload = needUpload;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public boolean isNeedEval() {
        return needEval;
    }

    public void setNeedEval(boolean needEval) {
        this.needEval = needEval;
    }
}
