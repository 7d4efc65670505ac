package com.renvivex.easiair.protocol.file;

import com.renvivex.easiair.protocol.SinglePort;

/**
 * A sender offers the file at uri on its HTTP port; open = 1 opens it once received.
 */
public class FileUploadRequest extends SinglePort {

    private String uri;
    private String name;
    private String md5;
    private int open;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getOpen() {
        return open;
    }

    public void setOpen(int open) {
        this.open = open;
    }
}
