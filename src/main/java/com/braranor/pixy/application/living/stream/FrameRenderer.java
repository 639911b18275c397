/*
 * Draws a 2D texture over the full viewport with a pass-through shader pair. Positions go through
 * unchanged, and each fragment samples the texture at the interpolated coordinate.
 * onCameraTextureCreated must run on the GL thread before drawTexture, because it builds the
 * program that drawTexture uses; both rely on the current GL context. The quad is one interleaved
 * buffer of four corners, drawn as a triangle strip.
 */
package com.braranor.pixy.application.living.stream;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the filtered frame, a 2D texture, over the whole GL view.
 */
public class FrameRenderer {
    /**
     * Positions are already in clip space, from -1 to 1, so no matrix is applied. The texture
     * coordinate is handed to the fragment stage.
     */
    private static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec2 texCoord;\n"
            + "varying vec2 coord;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    coord = texCoord;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "uniform sampler2D frame;\n"
            + "varying vec2 coord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(frame, coord);\n"
            + "}\n";
    // x, y, s, t of each corner, as a triangle strip
    private static final float[] QUAD = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};

    /**
     * A direct buffer in native byte order, because GL reads it from native code. Sixteen floats
     * at four bytes each make 64 bytes.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(QUAD);
    private int program;

    /**
     * Builds the program on the GL thread, once the camera texture is there.
     */
    public void onCameraTextureCreated() {
        // The program handle is kept for drawTexture; the two shader objects are not kept.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
    }

    public void drawTexture(int textureId) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler is pointed at unit 0, which matches the unit made active just above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "frame"), 0);
        int position = GLES20.glGetAttribLocation(program, "position");
        int texCoord = GLES20.glGetAttribLocation(program, "texCoord");
        // The stride of 16 bytes is four floats per corner. Starting at float 0 reads x and y;
        // starting at float 2 reads s and t. The second corner's x is at float 4, which is byte
        // 16.
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        // Four vertices in a strip make two triangles that cover the whole -1 to 1 square.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Returns the shader handle right after compiling.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
