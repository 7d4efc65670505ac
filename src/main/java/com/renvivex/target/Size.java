/*
 * Mutable width-and-height pair used for the encoder's source and target sizes.
 */
package com.renvivex.target;

public class Size {

    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

}
