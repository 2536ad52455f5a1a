package unnamed;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * One render pass: draws inputTexture into its own framebuffer and blends an overlay image on
 * top, placed by transform (stage percentages) and faded by alpha. FrameRenderer drives it.
 */
public final class RenderPass {
    private static final String VERTEX_SHADER =
            "uniform mat4 uMvp;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "attribute vec2 aOverlayCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "varying vec2 vOverlayCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMvp * aPosition;\n"
            + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "  vOverlayCoord = aOverlayCoord;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform sampler2D uSecond;\n"
            + "uniform float uAlpha;\n"
            + "varying vec2 vTexCoord;\n"
            + "varying vec2 vOverlayCoord;\n"
            + "void main() {\n"
            + "  vec4 base = texture2D(uTexture, vTexCoord);\n"
            + "  if (vOverlayCoord.x < 0.0 || vOverlayCoord.x > 1.0 || vOverlayCoord.y < 0.0 || vOverlayCoord.y > 1.0) {\n"
            + "    gl_FragColor = base;\n"
            + "  } else {\n"
            + "    vec4 over = texture2D(uSecond, vOverlayCoord);\n"
            + "    gl_FragColor = vec4(mix(base.rgb, over.rgb, over.a * uAlpha), base.a);\n"
            + "  }\n"
            + "}\n";

    public PassType type = PassType.ALL;
    public final FloatBuffer vertexBuffer;
    public final FloatBuffer texCoords;
    public final float[] mvpMatrix = new float[16];
    public final float[] texMatrix = new float[16];
    public FrameBuffers framebuffers = new FrameBuffers(8);
    public int[] textures = {-1};
    public final OverlayTransform transform = new OverlayTransform();
    public CallbackAdapter image;
    public boolean imageChanged;
    public float alpha = 1f;
    public int inputTexture;
    public int width;
    public int height;
    public int program = -1;
    public int aPosition;
    public int aTexCoord;
    public int aOverlayCoord;
    public int uMvp;
    public int uTexMatrix;
    public int uTexture;
    public int uSecond;
    public int uAlpha;

    public RenderPass() {
        float[] vertices = ResultHelper.QUAD_VERTICES;
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertices).position(0);
        texCoords = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoords.put(overlayCoords()).position(0);
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(texMatrix, 0);
    }

    /** Needs a current GL context; the framebuffer is made by FrameRenderer. */
    public void init(int width, int height, Context context) {
        this.width = width;
        this.height = height;
        program = ResultHelper.linkProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        aOverlayCoord = GLES20.glGetAttribLocation(program, "aOverlayCoord");
        uMvp = GLES20.glGetUniformLocation(program, "uMvp");
        uTexMatrix = GLES20.glGetUniformLocation(program, "uTexMatrix");
        uTexture = GLES20.glGetUniformLocation(program, "uTexture");
        uSecond = GLES20.glGetUniformLocation(program, "uSecond");
        uAlpha = GLES20.glGetUniformLocation(program, "uAlpha");
        // The image has to be uploaded on this context.
        imageChanged = true;
    }

    /** The texture this pass renders into. */
    public int getTexture() {
        return ((int[]) framebuffers.state)[0];
    }

    /**
     * Overlay texture coordinates for the four quad vertices (bottom-left, bottom-right, top-left,
     * top-right). transform gives the image's top-left corner and size in percent of the stage,
     * and the image's first row is at the top. Example: position (6, 78) and scale (88, 17) put
     * the bottom-left corner at (-6/88, (100-78)/17).
     */
    public float[] overlayCoords() {
        PointF position = transform.position;
        PointF scale = transform.scale;
        float[] coords = new float[8];
        float[] corners = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
        for (int i = 0; i < 4; i++) {
            float u = corners[i * 2];
            float v = corners[i * 2 + 1];
            coords[i * 2] = (u * 100f - position.x) / scale.x;
            coords[i * 2 + 1] = ((1f - v) * 100f - position.y) / scale.y;
        }
        return coords;
    }

    /** The framebuffer stays: FrameRenderer may hand it to the pass that replaces this one. */
    public void release() {
        if (program != -1) {
            GLES20.glDeleteProgram(program);
            program = -1;
        }
        if (textures[0] != -1) {
            GLES20.glDeleteTextures(1, textures, 0);
            textures = new int[]{-1};
        }
    }
}
