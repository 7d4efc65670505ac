/*
 * A request describing one image to display: its uri, the zoom limit, an animation code and an md5
 * string.
 */
package com.renvivex.easiair.protocol.image;

import com.renvivex.easiair.protocol.SinglePort;

public class ImageShowRequest extends SinglePort {
    /**
     * 图片的唯一标识
     */
    private String uri;
    /**
     * 最大可缩放倍率
     */
    private double maxZoomIn;
    /**
     * 动画
     */
    private int animation;

    /**
     * 数据的完整性校验
     */
    private String md5;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public double getMaxZoomIn() {
        return maxZoomIn;
    }

    public void setMaxZoomIn(double maxZoomIn) {
        this.maxZoomIn = maxZoomIn;
    }

    public int getAnimation() {
        return animation;
    }

    public void setAnimation(int animation) {
        this.animation = animation;
    }

    public String getMd5() {
        return md5;
    }

    /**
     * The md5 string is stored as given; nothing here compares it with any image data.
     */
    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
