/*
 * Adapts GLSurfaceView, which normally draws into its own window, so that it renders into a
 * wallpaper engine's surface. Configuration calls and engine events that arrive before the view
 * exists are wrapped as Runnables and queued. onSurfaceCreated builds the view, replays the queue
 * in arrival order, and then forwards the creation event. After that, each call goes straight to
 * the view. One lock guards both the view reference and the queue, so engine callbacks and
 * configuration calls from other threads are serialized.
 */
package com.blogspot.dortetec.dancingshapesfree;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class GlWallpaperService extends WallpaperService {

    public class GlWallpaperEngine extends Engine {

        private int renderMode;
        /**
         * Monitor for glView and pendingActions. Java monitors are reentrant, so replayed actions
         * can re-enter these synchronized methods while onSurfaceCreated still holds the lock.
         */
        private Object lock = new Object();


        private GLSurfaceView glView = null;
        // GLSurfaceView 生成前に呼ばれた操作を保留する
        private List<Runnable> pendingActions = new ArrayList<Runnable>();

        /**
         * Looks the method up by reflection and returns quietly if it is absent or the call
         * throws. GLSurfaceView rejects a version change once a renderer is set, so this must be
         * called or queued before setRenderer, or the failure is silently dropped here.
         */
        public void setEglContextVersion(final int version) {
            synchronized (lock) {
                Method m;
                try {
                    m = GLSurfaceView.class.getMethod("setEGLContextClientVersion", Integer.TYPE);
                } catch (NoSuchMethodException e) {
                    return;
                }
                if (glView != null) {
                    try {
                        m.invoke(glView, version);
                    } catch (IllegalAccessException e) {
                        return;
                    } catch (InvocationTargetException e) {
                        return;
                    }
                } else {
                    // Replays through this same method, so the reflective lookup runs again once
                    // glView exists.
                    pendingActions.add(new Runnable() {
                        public void run() {
                            setEglContextVersion(version);
                        }
                    });
                }
            }
        }


        /**
         * GLSurfaceView accepts a render mode only after setRenderer, so callers must queue the
         * renderer first; replay keeps the call order.
         */
        public void setRenderMode(final int mode) {
            synchronized (lock) {
                if (glView != null) {
                    glView.setRenderMode(mode);
                } else {
                    renderMode = mode;
                    pendingActions.add(new Runnable() {
                        public void run() {
                            setRenderMode(mode);
                        }
                    });
                }
            }
        }

        public void setRenderer(final GLSurfaceView.Renderer renderer) {
            synchronized (lock) {
                if (glView != null) {
                    glView.setRenderer(renderer);
                    // Setting a renderer starts the view's render thread. Pausing at once keeps a
                    // hidden wallpaper from drawing until onVisibilityChanged resumes it.
                    if (!isVisible()) {
                        glView.onPause();
                    }
                } else {
                    pendingActions.add(new Runnable() {
                        public void run() {
                            setRenderer(renderer);
                        }
                    });
                }
            }
        }
        /*
        onVisibilityChanged / 
        onSurfaceCreated / 
        onSurfaceDestroyed / 
        onSurfaceChanged /
        システムからの通知を GLSurfaceView に伝達する
        */

        @Override
        public void onSurfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
            synchronized (lock) {
                if (glView != null) {
                    glView.surfaceChanged(holder, format, width, height);
                } else {
                    pendingActions.add(new Runnable() {
                        public void run() {
                            onSurfaceChanged(holder, format, width, height);
                        }
                    });
                }
            }
        }


        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            synchronized (lock) {
                if (glView == null) {
                    // Built once per engine; later onSurfaceCreated calls reuse this view and only
                    // forward the event.
                    glView = new GLSurfaceView(GlWallpaperService.this) {
                        // 壁紙のサーフェスを GLSurfaceView に使わせる
                        @Override
                        public SurfaceHolder getHolder() {
                            return GlWallpaperEngine.this.getSurfaceHolder();
                        }
                    };
                    // Each action re-enters its method, now finds glView set and forwards
                    // directly, so nothing is added to the list while it is iterated.
                    for (Runnable action : pendingActions) {
                        action.run();
                    }
                    pendingActions.clear();
                }
                glView.surfaceCreated(holder);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            synchronized (lock) {
                if (glView != null) {
                    try {
                        // Detaching ends GLSurfaceView's render thread; the method is protected,
                        // so it is called by reflection.
                        Method m = GLSurfaceView.class.getDeclaredMethod("onDetachedFromWindow");
                        m.setAccessible(true);
                        m.invoke(glView);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        return;
                    }
                }
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            synchronized (lock) {
                // Nothing is queued here, because without a view there is no surface state to tear
                // down.
                if (this.glView != null) {
                	this.glView.surfaceDestroyed(holder);
                }
            }
        }
  
				@Override
				public void onVisibilityChanged(final boolean visible) {
					super.onVisibilityChanged(visible);
				synchronized (lock) {
				if (glView != null) {
				if (visible) {
                glView.onResume();
                    } else {
                 glView.onPause();
                    }
                }
                else {
                    // The action reads glView only when run, which is after onSurfaceCreated
                    // assigned it. Queued visibility changes replay in order, and the last one
                    // decides paused or resumed.
                    pendingActions.add(new Runnable() {
                        public void run() {
                            if (visible) {
                              glView.onResume();
                            } else {
                            	glView.onPause();
                            }
                        }


                    });
                }
            }
				}
    }
}
