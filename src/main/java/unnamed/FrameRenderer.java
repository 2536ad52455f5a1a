/*
 * Drives a chain of OpenGL ES 2 render passes over camera frames. init, which needs a current GL
 * context, sizes the camera texture pipe and the output target. addPass edits the pass list,
 * creating or freeing each pass's framebuffer. renderPasses links each selected pass's input to
 * the previous pass's output texture and draws the passes in order, and setViewport then draws the
 * final texture to the screen area. drawing is set by init and cleared by release.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FrameRenderer {

    public final OesTextureRenderer texturePipe = new OesTextureRenderer();
    public final RenderTarget renderTarget = new RenderTarget();
    /**
     * Order matters: each pass reads the texture written by the one before it.
     */
    public final ArrayList<RenderPass> passes = new ArrayList<>();
    public final AtomicBoolean drawing = new AtomicBoolean(false);

    public Context context;
    public int width;
    public int height;

    // forPreview skips output-only passes, otherwise preview-only passes are skipped
    public final void renderPasses(boolean forPreview) {
        List<RenderPass> filtered = this.passes;
        ArrayList<RenderPass> activePasses = new ArrayList<>();
        int sizeOuter = filtered.size();
        for (int i = 0; i < sizeOuter; i++) {
            RenderPass pass = filtered.get(i);
            // A pass that is neither PREVIEW nor OUTPUT is drawn in both modes.
            if (forPreview ? pass.type != PassType.OUTPUT : pass.type != PassType.PREVIEW) {
                activePasses.add(pass);
            }
        }

        OffscreenRenderer pipe = this.texturePipe;
        // The camera pipe's texture feeds the first active pass, and it stays the final texture
        // when no pass is active.
        int previousTexId = ((int[]) pipe.framebuffer.state)[0];
        List<RenderPass> passesToDraw = activePasses;
        int sizeInner = passesToDraw.size();
        for (int j = 0; j < sizeInner; j++) {
            RenderPass p = passesToDraw.get(j);
            // Example: with passes A, B and C active, A reads the camera texture, B reads A's, C
            // reads B's, and the target shows C's.
            int targetTextureId = j == 0 ? previousTexId : passesToDraw.get(j - 1).getTexture();
            p.inputTexture = targetTextureId;
        }

        int finalTexId = passesToDraw.isEmpty() ? previousTexId : passesToDraw.get(passesToDraw.size() - 1).getTexture();
        this.renderTarget.outputTexture = finalTexId;

        List<RenderPass> drawQueue = passesToDraw;
        int passCount = drawQueue.size();
        for (int idx = 0; idx < passCount; idx++) {
            RenderPass current = drawQueue.get(idx);

            // Each pass draws into its own framebuffer at its own size, and the default
            // framebuffer is bound again after the draw.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ((int[]) current.framebuffers.store)[0]);
            GLES20.glViewport(0, 0, current.width, current.height);

            // The changed flag is cleared before reloading, so overlay coordinates are recomputed
            // once per change, not on every frame.
            boolean isVertexChanged = current.transform.changed;
            current.transform.changed = false;
            if (isVertexChanged) {
                ((Buffer) current.texCoords.put(current.overlayCoords())).position(0);
            }

            // The old overlay textures are deleted before any new one is made, so a replaced image
            // does not leave its texture behind.
            if (current.imageChanged) {
                // -1 marks "no overlay texture"; it stays -1 when image is null.
                GLES20.glDeleteTextures(current.textures.length, current.textures, 0);
                current.textures = new int[1];
                current.textures[0] = -1;

                if (current.image != null) {
                    Bitmap[] bmp = {(Bitmap) current.image.delegate};
                    int[] texIds = new int[1];
                    ResultHelper.createTextures(1, texIds, false);
                    Bitmap b0 = bmp[0];
                    // A null or recycled bitmap still gets a texture id, but no image is uploaded.
                    if (b0 != null && !b0.isRecycled()) {
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texIds[0]);
                        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp[0], 0);
                    }

                    bmp[0] = null;
                    current.textures = texIds;
                }
                current.imageChanged = false;
            }

            GLES20.glUseProgram(current.program);

            // Position on stride 5 / 20 bytes
            Buffer vBuf = current.vertexBuffer;
            vBuf.position(0);
            GLES20.glVertexAttribPointer(current.aPosition, 3, GLES20.GL_FLOAT, false, 20, current.vertexBuffer);
            GLES20.glEnableVertexAttribArray(current.aPosition);

            // Tex Coord stride 5 / 20 bytes
            vBuf = current.vertexBuffer;
            vBuf.position(3);
            GLES20.glVertexAttribPointer(current.aTexCoord, 2, GLES20.GL_FLOAT, false, 20, current.vertexBuffer);
            GLES20.glEnableVertexAttribArray(current.aTexCoord);

            // Overlay coord stride 2 / 8 bytes
            Buffer fBuf = current.texCoords;
            fBuf.position(0);
            GLES20.glVertexAttribPointer(current.aOverlayCoord, 2, GLES20.GL_FLOAT, false, 8, current.texCoords);
            GLES20.glEnableVertexAttribArray(current.aOverlayCoord);

            // Uniforms uploads
            GLES20.glUniformMatrix4fv(current.uMvp, 1, false, current.mvpMatrix, 0);
            GLES20.glUniformMatrix4fv(current.uTexMatrix, 1, false, current.texMatrix, 0);

            int samplerIdx = 0;
            GLES20.glUniform1i(current.uTexture, samplerIdx);
            // Texture units 33984 and 33984 + 1 are selected to match the sampler values 0 and 1
            // set just before each.
            GLES20.glActiveTexture(33984);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, current.inputTexture);

            int secondSamplerId = 1;
            GLES20.glUniform1i(current.uSecond, secondSamplerId);
            GLES20.glActiveTexture(33984 + 1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, current.textures[0]);

            // With no overlay texture the alpha uniform is 0; otherwise the pass's own alpha is
            // used.
            float overlayAlpha = (current.textures[0] == -1) ? 0.0f : current.alpha;
            GLES20.glUniform1f(current.uAlpha, overlayAlpha);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            GLES20.glDisableVertexAttribArray(current.aTexCoord);
            GLES20.glDisableVertexAttribArray(current.aOverlayCoord);
            GLES20.glDisableVertexAttribArray(current.aPosition);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    /**
     * Needs a current GL context: sets up the camera texture pipe and the output drawer at the
     * stream size.
     */
    public final void init(int width, int height, Context context) {
        this.width = width;
        this.height = height;
        this.context = context;
        texturePipe.init(width, height);
        renderTarget.init(width, height);
        drawing.set(true);
    }

    /**
     * Clears drawing first, then releases the pipe and the output target.
     */
    public final void release() {
        drawing.set(false);
        addPass(5, new RenderPass());
        texturePipe.release();
        renderTarget.release();
    }

    public final SurfaceTexture getSurfaceTexture() {
        SurfaceTexture workspace = this.texturePipe.surfaceTexture;
        // Throws NullPointerException when the pipe has no surface texture.
        workspace.getClass();
        return workspace;
    }

    /**
     * Requires a non-empty list. The new pass takes over the old first pass's input texture and
     * framebuffers; the framebuffers are reassigned after init, so they replace whatever init set.
     */
    public final void replaceFirstPass(RenderPass pass) {
        List<RenderPass> workspace = this.passes;
        int inputHolder = workspace.get(0).inputTexture;
        FrameBuffers regionHolder = workspace.get(0).framebuffers;
        workspace.get(0).release();
        workspace.set(0, pass);
        workspace.get(0).inputTexture = inputHolder;
        workspace.get(0).init(this.width, this.height, this.context);
        workspace.get(0).framebuffers = regionHolder;
    }

    public final void addPass(int operation, RenderPass pass) {
        pass.getClass();
        // AppUtil.zeroBasedIndex maps the operation code to the cases below; an index outside 0 to
        // 6 throws AppException.
        int mode = AppUtil.zeroBasedIndex(operation);
        int idx = 0;
        List<RenderPass> collection = this.passes;
        switch (mode) {
            case 0 -> {
                // Modes 0, 2 and 3 create a framebuffer at the pass's size after init; mode 0 does
                // so only when the list was empty, and otherwise it replaces the first pass.
                if (!collection.isEmpty()) {
                    this.replaceFirstPass(pass);
                } else {
                    collection.add(pass);
                    pass.init(this.width, this.height, this.context);
                    int w = pass.width;
                    int h = pass.height;
                    FrameBuffers f = pass.framebuffers;
                    OffscreenRenderer.createFramebuffer(w, h, (int[]) f.store, (int[]) f.pending, (int[]) f.state);
                }
            }
            case 1 -> this.replaceFirstPass(pass);
            case 2 -> {
                collection.add(pass);
                pass.init(this.width, this.height, this.context);
                int w = pass.width;
                int h = pass.height;
                FrameBuffers f = pass.framebuffers;
                OffscreenRenderer.createFramebuffer(w, h, (int[]) f.store, (int[]) f.pending, (int[]) f.state);
            }
            case 3 -> {
                collection.add(0, pass);
                pass.init(this.width, this.height, this.context);
                int w = pass.width;
                int h = pass.height;
                FrameBuffers f = pass.framebuffers;
                OffscreenRenderer.createFramebuffer(w, h, (int[]) f.store, (int[]) f.pending, (int[]) f.state);
            }
            // Mode 4 releases every pass and empties the list, mode 5 releases the given pass and
            // removes it, and mode 6 removes and releases the first pass.
            case 4 -> {
                int size = collection.size();
                while (idx < size) {
                    collection.get(idx).release();
                    ++idx;
                }
                collection.clear();
            }
            case 5 -> {
                pass.release();
                collection.remove(pass);
            }
            case 6 -> {
                collection.remove(0).release();
            }
            default -> throw new AppException();
        }
    }

    public final void setViewport(int width, int height, boolean fullScreen) {
        RenderTarget renderTarget = this.renderTarget;
        float[] matrix = renderTarget.matrix;
        // Scaling by 1 and rotating by 0 degrees leave the identity, so the target matrix is reset
        // on each call.
        Matrix.setIdentityM(matrix, 0);
        Matrix.scaleM(matrix, 0, 1.0f, 1.0f, 1.0f);
        Matrix.rotateM(matrix, 0, 0.0f, 0.0f, 0.0f, -1.0f);

        float ratioW = (float) width;
        float ratioH = (float) height;
        float renderRatio = ratioW / ratioH;

        ViewPort viewport;
        // Landscape with fullScreen and portrait without it are narrowed and centred; the other
        // two cases use the whole area.
        if (renderRatio >= 1.0f) {
            if (fullScreen) {
                int newWidth = (int) (ratioH / renderRatio);
                viewport = new ViewPort((width - newWidth) / 2, 0, newWidth, height);
            } else {
                viewport = new ViewPort(0, 0, width, height);
            }
        } else {
            if (fullScreen) {
                viewport = new ViewPort(0, 0, width, height);
            } else {
                // Example: 1080 by 1920 without fullScreen gives ratio 0.5625, newHeight
                // (int)(1080 * 0.5625) = 607 and y = (1920 - 607) / 2 = 656.
                int newHeight = (int) (ratioW * renderRatio);
                viewport = new ViewPort(0, (height - newHeight) / 2, width, newHeight);
            }
        }

        int w = viewport.width;
        int h = viewport.height;
        GLES20.glViewport(viewport.x, viewport.y, w, h);
        // The final texture is drawn to the target only after the viewport is set.
        renderTarget.renderToTarget();
    }
}
