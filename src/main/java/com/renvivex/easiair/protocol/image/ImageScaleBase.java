/*
 * Plain bean pairing an image id with a scale factor and the center point, centerX and centerY,
 * around which that scale applies; its accessors only store and return values.
 */
package com.renvivex.easiair.protocol.image;

import com.renvivex.easiair.protocol.Message;

/**
 * Scale of the image imageId around a center.
 */
public class ImageScaleBase extends Message {

    private String imageId;
    /**
     * Doubles with no range check here; their unit is whatever the code filling the message uses.
     */
    private double centerX;
    private double centerY;
    private double scale;

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public double getCenterX() {
        return centerX;
    }

    public void setCenterX(double centerX) {
        this.centerX = centerX;
    }

    public double getCenterY() {
        return centerY;
    }

    public void setCenterY(double centerY) {
        this.centerY = centerY;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }
}
