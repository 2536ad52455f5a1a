/*
 * Runnable whose kind picks one of three jobs, each run with a captured time value. Kind 0 renders
 * one frame of a RenderSession. It applies at most one queued render command and draws the camera
 * texture offscreen. It then smooths the presentation time and renders passes and swaps to each
 * enabled output, secondary and preview EGL surface. Kind 1 checks a LiveStreamController's
 * channel session and either reports interrupted voice input or stops translation on a backlog.
 * Every other kind calls SessionService.finishPreview. Each slot must be made current before its
 * GL calls; a failed makeCurrent skips that surface's work.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dorneto.livetranslator.SessionService;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RenderTask implements Runnable {
   public final int kind;
   public final Object target;
   public final long time;

   public RenderTask(Object target, long time, int kind) {
      this.kind = kind;
      this.target = target;
      this.time = time;
   }

   @Override
   public final void run() {
      switch (this.kind) {
      case 0: {
         RenderSession session = (RenderSession) this.target;
         long time = this.time;
         ConcurrentHashMap tasks = session.tasks;
         LinkedBlockingQueue frameQueue = session.frameQueue;
         EglSurfaceSlot previewSlot = session.previewSlot;
         EglSurfaceSlot secondarySlot = session.secondarySlot;
         EglSurfaceSlot outputSlot = session.outputSlot;
         EglSurfaceSlot mainSlot = session.mainSlot;
         FrameRenderer renderer = session.renderer;
         if (session.running.get()) {
            // getClass() here only forces a NullPointerException when the session has no config.
            session.config.getClass();
            // At most one queued command is applied per frame. Checking isEmpty first means take()
            // is only reached when an item is queued, and the main context must be current before
            // addPass.
            if (!frameQueue.isEmpty() && renderer.drawing.get()) {
               try {
                  if (mainSlot.makeCurrent()) {
                     RenderCommand frame = (RenderCommand) frameQueue.take();
                     renderer.addPass(frame.type, frame.payload);
                  }
               } catch (InterruptedException e) {
                  // On interruption the thread's interrupt flag is restored and the frame is
                  // abandoned before anything is drawn.
                  Thread.currentThread().interrupt();
                  return;
               }
            }

            if (((AtomicBoolean) mainSlot.enabled).get() && renderer.drawing.get()) {
               // Without the main context current nothing can be drawn, so the whole frame is
               // dropped, including the clock update below.
               if (!mainSlot.makeCurrent()) {
                  return;
               }

               // Draw the external camera texture into the offscreen framebuffer
               renderer.texturePipe.surfaceTexture.updateTexImage();
               int[] attributes = new int[2];
               OesTextureRenderer drawer = renderer.texturePipe;
               // Drawing goes into the drawer's own framebuffer object; binding 0 at the end
               // restores the default target for the passes that follow.
               GLES20.glBindFramebuffer(36160, ((int[]) drawer.framebuffer.store)[0]);
               SurfaceTexture surfaceTexture = drawer.surfaceTexture;
               float[] texMatrix = drawer.texMatrix;
               surfaceTexture.getTransformMatrix(texMatrix);
               GLES20.glViewport(0, 0, drawer.width, drawer.height);
               GLES20.glUseProgram(drawer.program);
               GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
               GLES20.glClear(16640);
               ((Buffer) drawer.vertexBuffer).position(0);
               GLES20.glVertexAttribPointer(drawer.positionHandle, 3, 5126, false, 20, drawer.vertexBuffer);
               GLES20.glEnableVertexAttribArray(drawer.positionHandle);
               ((Buffer) drawer.vertexBuffer).position(3);
               GLES20.glVertexAttribPointer(drawer.texCoordHandle, 2, 5126, false, 20, drawer.vertexBuffer);
               GLES20.glEnableVertexAttribArray(drawer.texCoordHandle);
               GLES20.glUniformMatrix4fv(drawer.mvpMatrixHandle, 1, false, drawer.mvpMatrix, 0);
               // The transform was read just after updateTexImage, so it matches the frame that
               // was just latched.
               GLES20.glUniformMatrix4fv(drawer.texMatrixHandle, 1, false, texMatrix, 0);
               GLES20.glActiveTexture(33984);
               GLES20.glBindTexture(36197, drawer.textureIds[0]);
               // Draws the four interleaved vertices, then disables both attribute arrays so they
               // do not stay enabled for later programs.
               GLES20.glDrawArrays(5, 0, 4);
               attributes[0] = drawer.texCoordHandle;
               attributes[1] = drawer.positionHandle;
               for (int attribute : attributes) {
                  GLES20.glDisableVertexAttribArray(attribute);
               }
               GLES20.glBindFramebuffer(36160, 0);
            }

            // Smooth the presentation time, keeping it within maxDrift of the wall clock
            FrameClock frameClock = session.frameClock;
            long surfaceTime = renderer.getSurfaceTexture().getTimestamp();
            long lastTimestamp = frameClock.lastTimestamp;
            // A lastTimestamp of 0 marks an unseeded clock: the first frame records both clocks
            // and keeps the wall time unchanged.
            if (lastTimestamp == 0L) {
               frameClock.previousSurfaceTime = surfaceTime;
               frameClock.lastTimestamp = time;
               frameClock.accumulated = time;
            } else {
               long previousSurfaceTime = frameClock.previousSurfaceTime;
               // The step comes from the surface timestamps when they advanced; otherwise it comes
               // from the wall-clock gap since the last frame.
               long delta = surfaceTime <= previousSurfaceTime ? time - lastTimestamp : surfaceTime - previousSurfaceTime;
               frameClock.previousSurfaceTime = surfaceTime;
               frameClock.lastTimestamp = time;
               long accumulated = frameClock.accumulated + delta;
               frameClock.accumulated = accumulated;
               // Example: accumulated 960000 plus a wall step of 33000 gives 993000; with time
               // 1000000 and maxDrift 5000 the lower bound is 995000, so 995000 is used.
               long maxDrift = frameClock.maxDrift;
               long upper = time + maxDrift;
               if (accumulated > upper) {
                  frameClock.accumulated = upper;
               } else {
                  long lower = time - maxDrift;
                  if (accumulated < lower) {
                     frameClock.accumulated = lower;
                  }
               }

               time = frameClock.accumulated;
            }

            // A true result here suppresses every swap and the task section below, though the
            // shared renderPasses(false) still runs.
            boolean skipFrame = session.frameLimiter.shouldEmit(time);
            // Mode ordinal 0 forces both flips on, 1 forces them off, and 2 takes the session's
            // own flipX and flipY; any other ordinal throws AppException.
            int ordinal = session.mode.ordinal();
            boolean flipX;
            if (ordinal != 0) {
               if (ordinal != 1) {
                  if (ordinal != 2) {
                     throw new AppException();
                  }

                  flipX = session.flipX;
               } else {
                  flipX = false;
               }
            } else {
               flipX = true;
            }

            int modeOrdinal = session.mode.ordinal();
            boolean flipY;
            if (modeOrdinal != 0) {
               if (modeOrdinal != 1) {
                  if (modeOrdinal != 2) {
                     throw new AppException();
                  }

                  flipY = session.flipY;
               } else {
                  flipY = false;
               }
            } else {
               flipY = true;
            }

            // The output, secondary and tertiary surfaces share one renderPasses(false) result. It
            // is computed once per frame when any of them is enabled, even if the frame is later
            // skipped.
            if (((AtomicBoolean) outputSlot.enabled).get() || ((AtomicBoolean) secondarySlot.enabled).get()
                  || ((AtomicBoolean) session.tertiarySlot.enabled).get()) {
               renderer.renderPasses(false);
            }

            if (((AtomicBoolean) outputSlot.enabled).get() && renderer.drawing.get() && !skipFrame) {
               int width = session.width;
               int height = session.height;
               if (outputSlot.makeCurrent()) {
                  renderer.setViewport(width, height, flipX);
                  // This surface gets the smoothed time rather than the raw wall time as its
                  // presentation timestamp.
                  EGLExt.eglPresentationTimeANDROID((EGLDisplay) outputSlot.display, (EGLSurface) outputSlot.surface, time);
                  EGL14.eglSwapBuffers((EGLDisplay) outputSlot.display, (EGLSurface) outputSlot.surface);
               }
            }

            if (((AtomicBoolean) secondarySlot.enabled).get() && renderer.drawing.get() && !skipFrame && secondarySlot.makeCurrent()) {
               renderer.setViewport(0, 0, flipX);
               EGLExt.eglPresentationTimeANDROID((EGLDisplay) secondarySlot.display, (EGLSurface) secondarySlot.surface, time);
               EGL14.eglSwapBuffers((EGLDisplay) secondarySlot.display, (EGLSurface) secondarySlot.surface);
            }

            if (((AtomicBoolean) previewSlot.enabled).get() && renderer.drawing.get() && !skipFrame) {
               // A preview dimension of 0 falls back to the session's width or height.
               int previewWidth = session.previewWidth;
               if (previewWidth == 0) {
                  previewWidth = session.width;
               }

               int previewHeight = session.previewHeight;
               if (previewHeight == 0) {
                  previewHeight = session.height;
               }

               // The main surface is rendered with renderPasses(true) and swapped here first,
               // before the preview draws the render target.
               if (mainSlot.makeCurrent()) {
                  renderer.renderPasses(true);
                  EGL14.eglSwapBuffers((EGLDisplay) mainSlot.display, (EGLSurface) mainSlot.surface);
               }

               if (previewSlot.makeCurrent()) {
                  ScaleMode scaleMode = session.scaleMode;
                  RenderTarget renderTarget = renderer.renderTarget;
                  float[] matrix = renderTarget.matrix;
                  // Scaling by 1 and rotating by 0 leave the matrix as identity, so the render
                  // target is drawn without a transform.
                  Matrix.setIdentityM(matrix, 0);
                  Matrix.scaleM(matrix, 0, 1.0F, 1.0F, 1.0F);
                  Matrix.rotateM(matrix, 0, 0.0F, 0.0F, 0.0F, -1.0F);
                  // The target's sides are ordered by flipY: with flipY the shorter side becomes
                  // contentWidth, otherwise the longer side does. Example: a 1920x1080 target
                  // gives 1080x1920 with flipY and 1920x1080 without it.
                  int contentHeight = renderTarget.width;
                  int targetHeight = renderTarget.height;
                  int contentWidth;
                  if ((float) contentHeight / targetHeight >= 1.0F) {
                     if (flipY) {
                        contentWidth = targetHeight;
                     } else {
                        contentWidth = contentHeight;
                     }

                     if (!flipY) {
                        contentHeight = targetHeight;
                     }
                  } else {
                     if (flipY) {
                        contentWidth = contentHeight;
                     } else {
                        contentWidth = targetHeight;
                     }

                     if (flipY) {
                        contentHeight = targetHeight;
                     }
                  }

                  ViewPort viewPort;
                  if (scaleMode == ScaleMode.NONE) {
                     viewPort = new ViewPort(0, 0, previewWidth, previewHeight);
                  } else {
                     int y = 0;
                     float contentRatio = (float) contentWidth / contentHeight;
                     float previewRatio = (float) previewWidth / previewHeight;
                     int fittedHeight;
                     int width;
                     int x;
                     // Adjust fits the content inside the preview with centered bars, while the
                     // other scaled mode fills the preview and crops it, giving negative offsets.
                     // Example with integer division: 1080x1920 content in a 1000x1000 preview
                     // gives Adjust viewport (219, 0, 562, 1000) and fill viewport (0, -388, 1000,
                     // 1777).
                     if (scaleMode == ScaleMode.Adjust) {
                        if (!(contentRatio > previewRatio)) {
                           width = contentWidth * previewHeight / contentHeight;
                           x = (width - previewWidth) / -2;
                        } else {
                           fittedHeight = contentHeight * previewWidth / contentWidth;
                           y = (fittedHeight - previewHeight) / -2;
                           width = previewWidth;
                           previewHeight = fittedHeight;
                           x = 0;
                        }
                     } else if (contentRatio > previewRatio) {
                        width = contentWidth * previewHeight / contentHeight;
                        x = (width - previewWidth) / -2;
                     } else {
                        fittedHeight = contentHeight * previewWidth / contentWidth;
                        y = (fittedHeight - previewHeight) / -2;
                        width = previewWidth;
                        previewHeight = fittedHeight;
                        x = 0;
                     }

                     viewPort = new ViewPort(x, y, width, previewHeight);
                  }

                  GLES20.glViewport(viewPort.x, viewPort.y, viewPort.width, viewPort.height);
                  renderTarget.renderToTarget();
                  EGL14.eglSwapBuffers((EGLDisplay) previewSlot.display, (EGLSurface) previewSlot.surface);
               }
            }

            if (!tasks.isEmpty() && renderer.drawing.get() && !skipFrame) {
               // When the preview is enabled, the main pass was already rendered and swapped
               // above, so it is drawn here only when the preview is off.
               if (!((AtomicBoolean) previewSlot.enabled).get() && mainSlot.makeCurrent()) {
                  renderer.renderPasses(true);
                  EGL14.eglSwapBuffers((EGLDisplay) mainSlot.display, (EGLSurface) mainSlot.surface);
               }

               Collection values = tasks.values();
               Iterator iterator = new ArrayList(values).iterator();
               if (iterator.hasNext()) {
                  iterator.next().getClass();
                  throw new ClassCastException();
               }
            }
         }

         return;
      }
      case 1: {
         LiveStreamController controller = (LiveStreamController) this.target;
         long time = this.time;
         // Here time is a tick stamp that is compared with the channel session's tick count; with
         // no channel session nothing happens.
         CancellableWorker channelSession = controller.channelSession;
         if (channelSession != null) {
            boolean cancelled;
            synchronized (channelSession.lock) {
               cancelled = channelSession.cancelled;
            }

            // A channel session that is not cancelled is reported as interrupted voice-encoder
            // input, and the user is asked to restart the live stream manually.
            if (!cancelled) {
               controller.reportError("译声编码输入已中断，请重新手动开始直播。");
            } else {
               boolean idleAtTick = true;
               // The stop goes ahead only if the session is still idle at the tick this task
               // carries; a later tick makes the task stale. The lock is taken again, so state may
               // change between the two reads.
               synchronized (channelSession.lock) {
                  if (!channelSession.idle || channelSession.ticks != time) {
                     idleAtTick = false;
                  }
               }

               if (idleAtTick) {
                  // The status text says video keeps sending while translated voice is paused.
                  controller.uiSink.checkPendingFlush("画面继续发送，译声已暂停");
                  CallbackAdapter callbacks = controller.uiSink;
                  // A service that is already stopping is left alone. Otherwise the backlog
                  // message is shown when alerts are on, and translation is stopped with that
                  // reason.
                  if (!((SessionService) callbacks.delegate).stopping) {
                     SessionService service = (SessionService) callbacks.delegate;
                     SessionState state = service.status;
                     if (state.showAlerts) {
                        service.status.message = "译声积压，已停止同传，请检查网络后重试";
                     }

                     ((SessionService) callbacks.delegate).stopTranslation("译声积压，已停止同传，请检查网络后重试");
                  }
               }
            }
         }

         return;
      }
      default: {
         SessionService service = (SessionService) this.target;
         long time = this.time;
         // The preview is ended at the captured time, with false passed as the second argument.
         service.finishPreview(time, false);
         return;
      }
      }
   }
}
