package com.pelrovia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.alawar.balladofsolarbrotherhood.GameActivity;
import com.pelrovia.zge.GameRenderer;
import com.pelrovia.zge.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The host's part, not a test: starts the game under Robolectric as a phone would. It puts the
 * placeholder expansion file where the store would, launches GameActivity, creates the surface and
 * draws frames on a thread of its own, as GLSurfaceView's GL thread would, for a few seconds or
 * until the game ends, then closes the activity. The engine stand-in's log shows on the console.
 * Run by: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	
	/**
	 * Mounts external storage and copies stubs/expansion.obb to where GameActivity opens the main
	 * expansion file.
	 */
	public static void placeExpansionFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(ShadowEnvironment.addExternalDir("storage"), Environment.MEDIA_MOUNTED);
		Context app = RuntimeEnvironment.getApplication();
		int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		File obb = new File(app.getObbDir(), "main." + versionCode + "." + app.getPackageName() + ".obb");
		Files.copy(Paths.get("stubs/expansion.obb"), obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
	
	/**
	 * The GameView that GameActivity shows.
	 */
	public static GameView gameView(GameActivity activity) {
		return (GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}
	
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		placeExpansionFile();
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup().windowFocusChanged(true);
		GameActivity activity = controller.get();
		GameRenderer renderer = new GameRenderer(gameView(activity));
		Thread glThread = new Thread(() -> {
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, 1280, 720);
			try {
				while (true) {
					renderer.onDrawFrame(null);
					Thread.sleep(16);
				}
			} catch (InterruptedException e) {
			}
		});
		glThread.start();
		long end = System.currentTimeMillis() + 3000;
		while (!activity.isFinishing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		glThread.interrupt();
		glThread.join();
		controller.pause().stop().destroy();
	}
}
