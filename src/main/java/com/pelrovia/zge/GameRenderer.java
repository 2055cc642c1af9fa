/*
 * Runs on the GL thread and forwards each GLSurfaceView renderer callback to the GameView: surface
 * creation initializes the engine, size changes resize it, and every drawn frame calls renderGame.
 */
package com.pelrovia.zge;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {
	
	private GameView mGameView = null;
	
	private ThreadGroup tGroup = null;

    public GameRenderer(GameView _game_view) {
        mGameView = _game_view;
    }

    public void onDrawFrame(GL10 gl) {
        mGameView.renderGame();
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mGameView.resizeGame(width,height);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
       mGameView.initOpenGL(config);
       // Raises the GL thread's priority once the engine is set up, so frame work competes better
       // with other threads.
       Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
       tGroup = new ThreadGroup(Thread.currentThread().getName());
       tGroup.setMaxPriority(Thread.MAX_PRIORITY);
    }
}
