package com.renvivex.easiair.protocol.media;

import com.renvivex.easiair.protocol.SinglePort;

/**
 * A sender asks to play the media at uri on its HTTP port: type 1 video, else audio.
 */
public class MediaTransformRequest extends SinglePort {

    private String uri;
    private int type;
    private String name;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
