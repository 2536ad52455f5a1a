/*
 * Draws an external OES texture, such as a camera frame, into an offscreen framebuffer with GLES
 * 2.0. The constructor fills the vertex buffer and sets the matrices. init, on a thread with a
 * current GL context, links the shaders and looks up their handles. It then creates the external
 * texture, wraps it in a SurfaceTexture sized width x height with a Surface that producers write
 * to, and builds the target framebuffer. release deletes those GL objects and frees both wrappers,
 * so it must run on the same context.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class OesTextureRenderer extends OffscreenRenderer {
  /**
   * Positions go through uMvp; texture coordinates go through uTexMatrix, and only their xy part
   * reaches the fragment shader.
   */
  private static final String VERTEX_SHADER =
      "uniform mat4 uMvp;\n"
      + "uniform mat4 uTexMatrix;\n"
      + "attribute vec4 aPosition;\n"
      + "attribute vec4 aTexCoord;\n"
      + "varying vec2 vTexCoord;\n"
      + "void main() {\n"
      + "  gl_Position = uMvp * aPosition;\n"
      + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
      + "}\n";
  /**
   * samplerExternalOES needs the GL_OES_EGL_image_external extension, because a SurfaceTexture's
   * texture is external rather than a plain 2D one.
   */
  private static final String FRAGMENT_SHADER =
      "#extension GL_OES_EGL_image_external : require\n"
      + "precision mediump float;\n"
      + "uniform samplerExternalOES uTexture;\n"
      + "varying vec2 vTexCoord;\n"
      + "void main() {\n"
      + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
      + "}\n";

  public final int[] textureIds = new int[1];
  public final float[] projectionMatrix = new float[16];
  public final float[] rotationMatrix = new float[16];
  public int width;
  public int height;
  /**
   * -1 until init links the program and looks up the attribute and uniform locations.
   */
  public int program = -1;
  public int positionHandle = -1;
  public int texCoordHandle = -1;
  public int mvpMatrixHandle = -1;
  public int texMatrixHandle = -1;
  public int textureLocation = -1;
  public SurfaceTexture surfaceTexture;
  public Surface surface;

  public OesTextureRenderer() {
    Matrix.setIdentityM(mvpMatrix, 0);
    Matrix.setIdentityM(texMatrix, 0);
    // Direct buffer holding the vertex data
    float[] vertices = ResultHelper.QUAD_VERTICES;
    // 80 bytes hold 20 floats, so QUAD_VERTICES must hold no more than 20 or put overflows. GL needs
    // native byte order.
    vertexBuffer = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder()).asFloatBuffer();
    vertexBuffer.put(vertices).position(0);
    Matrix.setIdentityM(projectionMatrix, 0);
    // Rotating by 0 degrees leaves projectionMatrix as identity, and rotationMatrix is identity
    // scaled by 1, so after the last two multiplications mvpMatrix is identity and vertices pass
    // through unchanged.
    Matrix.rotateM(projectionMatrix, 0, 0f, 0f, 0f, -1f); // Zero-degree rotation about -Z
    Matrix.setIdentityM(mvpMatrix, 0);
    Matrix.multiplyMM(mvpMatrix, 0, rotationMatrix, 0, mvpMatrix, 0);
    Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);
    Matrix.setIdentityM(rotationMatrix, 0);
    Matrix.scaleM(rotationMatrix, 0, 1.0f, 1.0f, 1.0f);
    Matrix.setIdentityM(mvpMatrix, 0);
    Matrix.multiplyMM(mvpMatrix, 0, rotationMatrix, 0, mvpMatrix, 0);
    Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);
  }

  /**
   * Needs a current GL context. Creates the camera's external texture, its SurfaceTexture and
   * the width x height framebuffer the camera frame is drawn into.
   */
  public final void init(int width, int height) {
    this.width = width;
    this.height = height;
    program = ResultHelper.linkProgram(VERTEX_SHADER, FRAGMENT_SHADER);
    positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
    texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
    mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMvp");
    texMatrixHandle = GLES20.glGetUniformLocation(program, "uTexMatrix");
    textureLocation = GLES20.glGetUniformLocation(program, "uTexture");
    ResultHelper.createTextures(1, textureIds, true);
    surfaceTexture = new SurfaceTexture(textureIds[0]);
    // Frames posted to the SurfaceTexture take the width x height size used for the framebuffer.
    surfaceTexture.setDefaultBufferSize(width, height);
    surface = new Surface(surfaceTexture);
    createFramebuffer(width, height, (int[]) framebuffer.store, (int[]) framebuffer.pending, (int[]) framebuffer.state);
  }

  @Override
  public final void release() {
    GLES20.glDeleteProgram(program);
    GLES20.glDeleteTextures(1, textureIds, 0);
    GLES20.glDeleteFramebuffers(1, (int[]) framebuffer.store, 0);
    GLES20.glDeleteRenderbuffers(1, (int[]) framebuffer.pending, 0);
    GLES20.glDeleteTextures(1, (int[]) framebuffer.state, 0);
    // The null checks let release run even when init never created the wrappers.
    if (surfaceTexture != null)surfaceTexture.release();
    if (surface != null)surface.release();
  }
}
