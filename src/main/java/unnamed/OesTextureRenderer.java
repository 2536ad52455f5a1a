package unnamed;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class OesTextureRenderer extends OffscreenRenderer {
  public final int[] textureId = new int[1];
  public final float[] projectionMatrix = new float[16];
  public final float[] rotationMatrix = new float[16];
  public int width;
  public int height;
  public int program = -1;
  public int positionLocation = -1;
  public int texCoordLocation = -1;
  public int mvpLocation = -1;
  public int textureLocation = -1;
  public SurfaceTexture surfaceTexture;
  public Surface surface;

  public OesTextureRenderer() {
    Matrix.setIdentityM(mvpMatrix, 0);
    Matrix.setIdentityM(textureMatrix, 0);
    // Direct buffer holding the vertex data
    float[] vertices = ResultHelper.VERTICES;
    // 80 bytes hold 20 floats, so VERTICES must hold no more than 20 or put overflows. GL needs
    // native byte order.
    buffer = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder()).asFloatBuffer();
    buffer.put(vertices).position(0);
    Matrix.setIdentityM(projectionMatrix, 0);
    // A zero-degree rotation leaves projectionMatrix as the identity.
    Matrix.rotateM(projectionMatrix, 0, 0f, 0f, 0f, -1f); // Zero-degree rotation about -Z
    Matrix.setIdentityM(mvpMatrix, 0);
    Matrix.multiplyMM(mvpMatrix, 0, rotationMatrix, 0, mvpMatrix, 0);
    Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);
    Matrix.setIdentityM(rotationMatrix, 0);
    Matrix.scaleM(rotationMatrix, 0, 1.0f, 1.0f, 1.0f);
    // mvpMatrix is rebuilt once rotationMatrix is an identity scale; with both factors identity,
    // the result is the identity.
    Matrix.setIdentityM(mvpMatrix, 0);
    Matrix.multiplyMM(mvpMatrix, 0, rotationMatrix, 0, mvpMatrix, 0);
    Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);
  }

  @Override
  public final void release() {
    GLES20.glDeleteProgram(program);
    // Surfaces may never have been created, hence the null checks.
    if (surfaceTexture != null)surfaceTexture.release();
    if (surface != null)surface.release();
  }
}
