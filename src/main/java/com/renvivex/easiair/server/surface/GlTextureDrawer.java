package com.renvivex.easiair.server.surface;

import com.renvivex.encoder.TextureRenderer;

/**
 * Draws the decoder's texture for SurfaceDrawTask; the same drawing as the encoder's renderer.
 */
public class GlTextureDrawer extends TextureRenderer {

    public GlTextureDrawer(boolean isOES) {
        super(isOES);
    }
}
