/*
 * Builds GameActivity under Robolectric after copying the expansion file into place. It then plays
 * the GL thread by calling the renderer directly and plays the engine by calling GameView's
 * methods. Each check reads only the lines logged under a tag since the previous read, and frame
 * draws one frame and returns what that frame logged. Tests run on the main thread, where
 * runOnUiThread runs its work at once, so a view change can be checked right after the call that
 * makes it.
 */
package com.alawar.balladofsolarbrotherhood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Vibrator;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelrovia.stubs.Start;
import com.pelrovia.stubs.Store;
import com.pelrovia.zge.GameRenderer;
import com.pelrovia.zge.GameView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Runs GameActivity as Start does, calls GameView as the engine and the GL thread do, and reads the
 * engine stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	
	private ActivityController<GameActivity> mController = null;
	
	private GameActivity mActivity = null;
	
	private GameView mView = null;
	
	private GameRenderer mRenderer = null;
	
	@Before
	public void start() throws Exception {
		// The file must be in place before setup, because onCreate opens it.
		Start.placeExpansionFile();
		mController = Robolectric.buildActivity(GameActivity.class).setup();
		mActivity = mController.get();
		mView = Start.gameView(mActivity);
		// The renderer is driven by hand from the test thread. onSurfaceCreated makes the
		// nativeInit calls, and the log is then cleared so each test starts empty.
		mRenderer = new GameRenderer(mView);
		mRenderer.onSurfaceCreated(null, null);
		ShadowLog.clear();
	}
	
	/**
	 * What was logged under the tag since the last call, a line each.
	 */
	private static String logged(String tag) {
		StringBuilder lines = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.append(item.msg).append('\n');
		}
		// Clearing after reading makes the next call return only the lines logged since this one.
		ShadowLog.clear();
		return lines.toString();
	}
	
	private String frame() {
		mRenderer.onDrawFrame(null);
		return logged("zge");
	}
	
	private String opened() {
		// Takes the next started intent off the queue, so successive calls see the links in the
		// order they were opened.
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		return intent.getAction() + " " + intent.getDataString();
	}
	
	// Start, frames, input and lifecycle
	
	@Test
	public void startInitialisesEngineWithLanguageDirectoriesAndPacks() {
		// Called again because start cleared the first init's log. Under the default English
		// locale the language is en, and user data goes in a user folder under the files
		// directory, which init creates.
		mRenderer.onSurfaceCreated(null, null);
		String data = mActivity.getFilesDir().getPath();
		assertEquals("nativeInit language en\nnativeInit data " + data + "\nnativeInit user data " + data + "/user\n"
				+ "nativeInit main pack offset 40 length 21: placeholder main pack\n"
				+ "nativeInit localized pack offset 104 length 24: placeholder english pack\n", logged("zge"));
		assertTrue(new File(data, "user").isDirectory());
	}
	
	@Test
	public void startLoadsZhcnPackForChineseAndStartsWithoutLocalizedPack() {
		Locale locale = Locale.getDefault();
		try {
			// Chinese selects the zhcn pack. French has no pack of its own, so the localized pack
			// stays unfilled, yet frames still run; the finally restores the default locale for
			// later tests.
			Locale.setDefault(Locale.CHINESE);
			mRenderer.onSurfaceCreated(null, null);
			String calls = logged("zge");
			assertTrue(calls, calls.startsWith("nativeInit language zhcn\n"));
			assertTrue(calls, calls.endsWith("length 24: placeholder chinese pack\n"));
			
			Locale.setDefault(Locale.FRENCH);
			mRenderer.onSurfaceCreated(null, null);
			calls = logged("zge");
			assertTrue(calls, calls.contains("placeholder main pack\nnativeInit localized pack unfilled\n"));
			assertEquals("nativeUpdate\n", frame());
		} finally {
			Locale.setDefault(locale);
		}
	}
	
	@Test
	public void startWithoutExpansionFileLeavesBothPacksUnfilled() {
		// Clearing the field after onCreate gives the same start as an expansion file that failed
		// to open.
		mActivity.expansionFile = null;
		mRenderer.onSurfaceCreated(null, null);
		assertTrue(logged("zge").endsWith("nativeInit main pack unfilled\nnativeInit localized pack unfilled\n"));
	}
	
	@Test
	public void frameHandsQueuedInputToEngineThenUpdates() {
		// The resize reaches the engine at once. The purchase answer, key and text below log
		// nothing until the next frame, which hands them over in the order text, key, purchase and
		// then updates; in 0 4 0 the first two numbers are ACTION_DOWN and KEYCODE_BACK.
		mRenderer.onSurfaceChanged(null, 800, 480);
		assertEquals("nativeResize 800 480\n", logged("zge"));
		mView.onPurchaseResponse("gems", 1);
		mView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mView.OnEditTextChanged("Bob");
		assertEquals("", logged("zge"));
		assertEquals("nativeOnTextEdited Bob\nnativeOnKeyEvent 0 4 0\nnativeOnPurchaseResponse gems 1\nnativeUpdate\n", frame());
	}
	
	/**
	 * How long a touch held the UI thread.
	 */
	private static long touchMillis(GameView view) {
		long start = System.currentTimeMillis();
		assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));
		return System.currentTimeMillis() - start;
	}
	
	@Test
	public void touchReachesEngineOnNextFrameAndWaitsForFramesOnlyWhileTheyAreDrawn() {
		// While paused, a touch returns within 500 ms. Once resumed, with no frame drawn
		// meanwhile, a touch holds the thread at least 900 ms. Both touches still reach the engine
		// on the next frame, as action 0 at 10, 20.
		mController.pause();
		assertTrue(touchMillis(mView) < 500);
		mController.resume();
		assertTrue(touchMillis(mView) >= 900);
		logged("zge");
		assertEquals("nativeOnTouchEvent 0 10 20\nnativeOnTouchEvent 0 10 20\nnativeUpdate\n", frame());
		
		// A fresh activity whose surface was never created does not hold the touch either.
		GameActivity before = Robolectric.buildActivity(GameActivity.class).setup().get();
		assertTrue(touchMillis(Start.gameView(before)) < 500);
	}
	
	@Test
	public void backReachesEngineOtherKeysGetDefaultHandlingAndHomeEndsGame() {
		// Back is consumed both down and up, while A returns false for default handling. The frame
		// shows back as actions 0 and 1 and nothing for A.
		assertTrue(mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertEquals("nativeOnKeyEvent 0 4 0\nnativeOnKeyEvent 1 4 0\nnativeUpdate\n", frame());
		
		// Home shuts the engine down at once, without waiting for a frame, and finishes the
		// activity.
		assertTrue(mActivity.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
		assertEquals("nativeShutdown\n", logged("zge"));
		assertTrue(mActivity.isFinishing());
	}
	
	@Test
	public void pauseResumeAndFocusReachEngine() {
		mController.pause().resume().windowFocusChanged(false);
		assertEquals("nativePaused\nnativeResumed\nnativeFocusChange\n", logged("zge"));
	}
	
	@Test
	public void markForTerminationSwallowsInputAndNextFrameShutsDown() throws Exception {
		mView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// markForTermination is not public, so it is reached through reflection.
		Method markForTermination = GameView.class.getDeclaredMethod("markForTermination");
		markForTermination.setAccessible(true);
		markForTermination.invoke(mView);
		
		// After the mark, key up and touch are still reported as handled but are not queued. The
		// frame hands over only the earlier key down, updates, then shuts down and finishes the
		// activity; later frames log nothing.
		assertTrue(mView.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(mView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));
		assertFalse(mActivity.isFinishing());
		assertEquals("nativeOnKeyEvent 0 4 0\nnativeUpdate\nnativeShutdown\n", frame());
		assertTrue(mActivity.isFinishing());
		assertEquals("", frame());
	}
	
	@Test
	public void appInfoHasAndroidDeviceAndVersionCode() throws Exception {
		int versionCode = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
		// getAppInfo joins the Android release, the device model and the version code on three
		// lines.
		assertEquals("Android " + Build.VERSION.RELEASE + "\nDevice: " + Build.MODEL + "\nApp version code: " + versionCode, mView.getAppInfo());
	}
	
	// The engine's calls into the app
	
	@Test
	public void editTextShowsFieldAndHandsLatestTextToEngine() {
		InputMethodManager keyboard = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		mView.showEditText("Bob", 5, InputType.TYPE_CLASS_TEXT);
		EditText field = (EditText) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(1);
		assertTrue(field.isFocused());
		assertEquals("Bob", field.getText().toString());
		assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType());
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		
		// The limit of 5 cuts Alexander to Alexa, and the frame hands over only this latest text,
		// not Bob as well.
		field.setText("Alexander");
		assertEquals("nativeOnTextEdited Alexa\nnativeUpdate\n", frame());
		
		mView.hideEditText();
		assertEquals(View.GONE, field.getVisibility());
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}
	
	@Test
	public void splashShowsOverGameInLandscapeUntilHidden() {
		ViewGroup content = mActivity.findViewById(android.R.id.content);
		mView.showSplash();
		// showSplash also requests landscape and makes the splash child 2; hiding it leaves only
		// GameView and the text field.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mActivity.getRequestedOrientation());
		ImageView splash = (ImageView) content.getChildAt(2);
		assertEquals(R.drawable.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());
		
		mView.hideSplash();
		assertEquals(2, content.getChildCount());
	}
	
	@Test
	public void linksOpenInBrowserAndStore() {
		mView.showURL("http://example.com/");
		assertEquals("android.intent.action.VIEW http://example.com/", opened());
		mView.showRateMyApp();
		assertEquals("android.intent.action.VIEW market://details?id=" + mActivity.getPackageName(), opened());
		mView.showNewsSubscriber();
		assertEquals("android.intent.action.VIEW http://examplestudio.com/news", opened());
	}
	
	@Test
	public void chartboostShowsInterstitialForRoute() {
		mView.ShowChartboost("main_menu");
		// Each service logs under its own tag, read apart from the engine's zge lines.
		assertEquals("showInterstitial main_menu\n", logged("Chartboost"));
	}
	
	@Test
	public void flurryGetsEventWithParameter() {
		mView.postEventFlurry("level_done", "3");
		assertEquals("logEvent level_done 3\n", logged("Flurry"));
	}
	
	@Test
	public void facebookAnswersReachEngineSayingNobodySignedIn() {
		// Every Facebook answer reaches the engine at once, not on a frame; the empty leaderboard
		// prints as [] [] with status 0.
		mView.isFacebookLogin();
		mView.loginToFacebook();
		mView.postScoreToFacebook(120);
		mView.inviteFriendsFromFacebook();
		mView.requestFacebookLeaderboardData();
		assertEquals("nativeResponseIsFacebookLogin 0\nnativeResponseIsFacebookLogin 0\nnativeOnFacebookMessagePosted 0\n"
				+ "nativeOnFacebookInviteFriendsResponce 0\nnativeOnFacebookLeaderboardResponce [] [] 0\n", logged("zge"));
	}
	
	@Test
	public void purchaseOfSpecialIdsAnswersAtOnceAndOthersGoToStore() {
		// FaceBookLike opens a web page and, like FBInviteFriends, is answered 0 at once. gems
		// goes to Store and is answered 1, RESULT_UNPAID, on the next frame.
		mView.purchaseItem("FaceBookLike");
		assertEquals("android.intent.action.VIEW http://facebook.com/examplestudio", opened());
		mView.purchaseItem("FBInviteFriends");
		mView.purchaseItem("gems");
		assertEquals("nativeOnPurchaseResponse FaceBookLike 0\nnativeOnPurchaseResponse FBInviteFriends 0\n", logged("zge"));
		assertEquals("nativeOnPurchaseResponse gems 1\nnativeUpdate\n", frame());
	}
	
	@Test
	public void restoreHandsBoughtItemsToEngineOnNextFrame() {
		// Store keeps its result in a static field, so the finally puts back RESULT_UNPAID for
		// later tests; castle is answered 0, RESULT_PAID.
		Store.sResult = Store.RESULT_PAID;
		try {
			mView.purchaseItem("castle");
		} finally {
			Store.sResult = Store.RESULT_UNPAID;
		}
		assertEquals("nativeOnPurchaseResponse castle 0\nnativeUpdate\n", frame());
		
		// Restore reports completion at once, while the restored castle reaches the engine on the
		// next frame as a paid purchase answer.
		mView.restoreTransactions();
		assertEquals("nativeOnRestoreTransactionCompleted 1\n", logged("zge"));
		assertEquals("nativeOnPurchaseResponse castle 0\nnativeUpdate\n", frame());
	}
	
	@Test
	public void coinPacksReachEngine() {
		mView.purchaseFreeMoneyPack(100);
		mView.onPurchaseFreeMoneyPack(5);
		assertEquals("nativeOnPurchaseMoneyPack 100\nnativeOnAppStoreMoneyPackPurchased 5\n", logged("zge"));
	}
	
	@Test
	public void vibrateVibratesBriefly() {
		mView.vibrate();
		assertEquals(100, shadowOf((Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}
	
	@Test
	public void gameNetworkGetsDashboardScoreAndEachBuilderAchievement() {
		mView.openOpenfeint();
		mView.submitLeaderboardScore("1391200", 500);
		// Each builder achievement name is unlocked under its own numeric ID, as the expected line
		// lists.
		mView.submitAchievementProgress("BronzeBuilder");
		mView.submitAchievementProgress("SilverBuilder");
		mView.submitAchievementProgress("GoldBuilder");
		assertEquals("openDashboard\nsubmitScore 1391200 500\nunlockAchievement 1391122\nunlockAchievement 1391132\nunlockAchievement 1391142\n", logged("OpenFeint"));
	}
}
