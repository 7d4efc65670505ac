/*
 * Adds to the base response fields the id of the image whose load is being answered.
 */
package com.renvivex.easiair.protocol.image;

import com.renvivex.easiair.protocol.BaseResponse;

/**
 * Result of loading the image imageId.
 */
public class ImageLoadResponse extends BaseResponse {

    private String imageId;

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }
}
