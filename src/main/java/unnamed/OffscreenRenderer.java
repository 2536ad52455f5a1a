/*
 * Creates a framebuffer that renders into a texture, and holds the state that subclasses share.
 * createFramebuffer writes each new object name into element 0 of the caller's arrays, so each
 * array needs at least one slot.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public abstract class OffscreenRenderer {
    public FloatBuffer vertexBuffer;
    public final float[] mvpMatrix = new float[16];
    public final float[] texMatrix = new float[16];
    public final FrameBuffers framebuffer = new FrameBuffers(8);

    /**
     * Needs a current GL context. The new framebuffer stays bound afterward, and the texture gets
     * storage but no pixel data.
     */
    public static void createFramebuffer(int width, int height, int[] framebuffers, int[] renderbuffers, int[] textures) {
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        GLES20.glGenRenderbuffers(1, renderbuffers, 0);
        GLES20.glBindRenderbuffer(36161, renderbuffers[0]);
        GLES20.glRenderbufferStorage(36161, 33189, width, height);
        GLES20.glBindFramebuffer(36160, framebuffers[0]);
        GLES20.glFramebufferRenderbuffer(36160, 36096, 36161, renderbuffers[0]);
        ResultHelper.createTextures(1, textures, false);
        GLES20.glTexImage2D(3553, 0, 6408, width, height, 0, 6408, 5121, null);
        GLES20.glFramebufferTexture2D(36160, 36064, 3553, textures[0], 0);
        // Any status other than the expected completion value throws, and the exception message
        // carries the raw status code.
        int glCheckFramebufferStatus = GLES20.glCheckFramebufferStatus(36160);
        if (glCheckFramebufferStatus != 36053) {
            throw new RuntimeException(AppUtil.concatIntAndString(glCheckFramebufferStatus, "FrameBuffer uncompleted code: "));
        }
    }

    public abstract void release();
}
