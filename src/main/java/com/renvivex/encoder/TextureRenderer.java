/*
 * Compiles a single shader program in the constructor and picks the sampler and bind target from
 * the isOES flag. After that, createTexture and draw work on that same target. draw transforms the
 * unit texture coordinates by the caller's 4×4 matrix in the vertex shader, so a SurfaceTexture's
 * crop and flip come through unchanged. Every method issues GL ES 2.0 calls, so each needs a
 * current EGL context on the calling thread, the same context used at construction.
 */
package com.renvivex.encoder;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture (an OES external texture from a SurfaceTexture, or a 2D one) as a full-viewport
 * quad, transformed by the given texture matrix.
 */
public class TextureRenderer {

    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "}\n";

    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n"
            + "uniform sampler2D sTexture;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    private static final String FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    /**
     * Clip-space corners in strip order (top-right, top-left, bottom-right, bottom-left), two
     * floats each, which together cover the whole viewport.
     */
    private static final float[] VERTICES = {1f, 1f, -1f, 1f, 1f, -1f, -1f, -1f};
    /**
     * Texture coordinates for the same corners in the same order, before uTexMatrix transforms
     * them.
     */
    private static final float[] TEX_COORDS = {1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f};

    private final int target;
    private final FloatBuffer vertexBuffer = toBuffer(VERTICES);
    private final FloatBuffer texCoordBuffer = toBuffer(TEX_COORDS);
    private int program;
    private int positionLocation;
    private int texCoordLocation;
    private int texMatrixLocation;

    public TextureRenderer(boolean isOES) {
        // A SurfaceTexture's external image has to be bound to the OES target and read through
        // samplerExternalOES; ordinary textures use TEXTURE_2D with sampler2D.
        target = isOES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        program = createProgram(VERTEX_SHADER, isOES ? FRAGMENT_SHADER_OES : FRAGMENT_SHADER_2D);
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        // Locations are looked up once and reused on every draw.
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
    }

    public int createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        // Linear filtering with no mipmaps and edge clamping on both axes; external textures
        // support only settings of this kind.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    public void draw(int textureId, float[] texMatrix, int offset) {
        GLES20.glUseProgram(program);
        // Reads 16 floats starting at offset, in column-major order; transpose must be false in ES
        // 2.0.
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, offset);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        GLES20.glEnableVertexAttribArray(positionLocation);
        // A stride of 8 bytes is two floats per vertex, which matches the packed arrays.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        // Unbinding the texture and the program leaves the context neutral for any other drawing
        // on it.
        GLES20.glBindTexture(target, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        // Zero marks a program that is already released, so a second release deletes nothing.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The shaders can be deleted right after linking; GL keeps them while they are attached
        // and frees them together with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // GL needs a direct buffer in native byte order. Resetting the position to 0 makes the
        // vertex pointer start at the first float.
        buffer.put(values).position(0);
        return buffer;
    }
}
