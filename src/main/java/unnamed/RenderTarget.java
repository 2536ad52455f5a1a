/*
 * Draws a texture onto the current framebuffer as a four-vertex triangle strip using a small
 * shader program. The constructor sets matrix to identity and fills a direct vertex buffer from
 * ResultHelper.QUAD_VERTICES. init must run with a current context: it links the program and
 * caches its attribute and uniform locations. After that, renderToTarget draws outputTexture
 * through matrix, and release deletes the program.
 */
package unnamed;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the last pass's texture (outputTexture) into the current surface and viewport, through
 * matrix. width and height are the size the passes render at.
 */
public final class RenderTarget {
    private static final String VERTEX_SHADER =
            "uniform mat4 uMvp;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMvp * aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";

    public final float[] matrix = new float[16];
    public final FloatBuffer vertexBuffer;
    public int width;
    public int height;
    public int outputTexture = -1;
    public int program = -1;
    public int aPosition;
    public int aTexCoord;
    public int uMvp;
    public int uTexture;

    public RenderTarget() {
        Matrix.setIdentityM(matrix, 0);
        float[] vertices = ResultHelper.QUAD_VERTICES;
        // Each float takes four bytes, and the buffer is direct and in native order because
        // glVertexAttribPointer reads these client-side arrays straight from native memory.
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertices).position(0);
    }

    /** Needs a current GL context. */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        program = ResultHelper.linkProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        uMvp = GLES20.glGetUniformLocation(program, "uMvp");
        uTexture = GLES20.glGetUniformLocation(program, "uTexture");
    }

    public void renderToTarget() {
        GLES20.glUseProgram(program);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Each vertex is five floats, a 20-byte stride: three position floats from float 0, then
        // two texture coordinates from float 3. The same buffer therefore feeds both attributes
        // from different starting positions.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 20, vertexBuffer);
        GLES20.glEnableVertexAttribArray(aPosition);
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 20, vertexBuffer);
        GLES20.glEnableVertexAttribArray(aTexCoord);
        GLES20.glUniformMatrix4fv(uMvp, 1, false, matrix, 0);
        // The sampler uniform is set to unit 0, so GL_TEXTURE0 must be the active unit when
        // outputTexture is bound.
        GLES20.glUniform1i(uTexture, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTexture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTexCoord);
    }

    public void release() {
        // Resetting to -1 makes a second release skip the delete.
        if (program != -1) {
            GLES20.glDeleteProgram(program);
            program = -1;
        }
    }
}
