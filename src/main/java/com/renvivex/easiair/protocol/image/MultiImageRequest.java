/*
 * A message that bundles several ImageShowRequest entries together with a separate picture count.
 */
package com.renvivex.easiair.protocol.image;

import com.renvivex.easiair.protocol.Message;

/**
 * 此类用于多图传输
 */
public class MultiImageRequest extends Message{
    /**
     * 总有多少图片
     */
    private int pictureCount;
    /**
     * 每张图片的基本信息
     */
    private ImageShowRequest[] pictures;

    public int getPictureCount() {
        return pictureCount;
    }

    /**
     * pictureCount is never derived from the pictures array, so the two setters must be kept
     * consistent by whoever fills the request.
     */
    public void setPictureCount(int pictureCount) {
        this.pictureCount = pictureCount;
    }

    public ImageShowRequest[] getPictures() {
        return pictures;
    }

    public void setPictures(ImageShowRequest[] pictures) {
        this.pictures = pictures;
    }
}
