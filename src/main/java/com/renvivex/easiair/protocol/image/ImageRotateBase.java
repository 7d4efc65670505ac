/*
 * Plain bean pairing an image id with a rotation angle; its accessors only store and return the
 * values.
 */
package com.renvivex.easiair.protocol.image;

import com.renvivex.easiair.protocol.Message;

/**
 * Rotation of the image imageId.
 */
public class ImageRotateBase extends Message {

    private String imageId;
    /**
     * Kept as a double; this class fixes no unit or direction for it.
     */
    private double rotateAngle;

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public double getRotateAngle() {
        return rotateAngle;
    }

    public void setRotateAngle(double rotateAngle) {
        this.rotateAngle = rotateAngle;
    }
}
