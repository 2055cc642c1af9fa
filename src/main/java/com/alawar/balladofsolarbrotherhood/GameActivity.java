/*
 * Opens the main expansion file, shows GameView full screen with a hidden text field, and keeps a
 * splash image ready to lay over it. Lifecycle, focus and key events go on to GameView. The other
 * public methods are called through GameView: those that touch views post their work with
 * runOnUiThread, while the Facebook and store calls ask the service and hand its answer straight
 * back to GameView on the calling thread. Edits in the text field flow back to GameView through a
 * TextWatcher.
 */
package com.alawar.balladofsolarbrotherhood;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelrovia.stubs.Chartboost;
import com.pelrovia.stubs.Facebook;
import com.pelrovia.stubs.Flurry;
import com.pelrovia.stubs.OpenFeint;
import com.pelrovia.stubs.Store;
import com.pelrovia.zge.ExpansionFile;
import com.pelrovia.zge.GameView;

import java.io.File;

/**
 * Hosts GameView full screen and serves the engine's calls into the app. The engine calls on the
 * GL thread, so work that touches views is posted to the UI thread.
 */
public class GameActivity extends Activity {
	static {
		// Runs once, when the class is first initialised, so the native library is loaded before
		// any GameView exists; a missing library throws UnsatisfiedLinkError here.
		System.loadLibrary("zge");
	}
	
	/**
	 * The main expansion file, or null when it could not be opened.
	 */
	public ExpansionFile expansionFile = null;
	
	private GameView mGameView = null;
	
	private EditText mEditText = null;
	
	private ImageView mSplash = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// The name is main.<versionCode>.<package>.obb inside getObbDir, so version code 7
			// gives main.7.<package>.obb. Any failure, such as a missing file or an unreadable
			// zip, is only printed and leaves expansionFile null, and the game still starts.
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			expansionFile = new ExpansionFile(new File(getObbDir(), "main." + versionCode + "." + getPackageName() + ".obb"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// GameView must be added first, so it becomes child 0 of the content view. The text field
		// becomes child 1, and the splash becomes child 2 when shown; other code finds them by
		// these indexes.
		mGameView = new GameView(this);
		setContentView(mGameView);
		
		mEditText = new EditText(this);
		mEditText.setVisibility(View.GONE);
		// afterTextChanged also fires on setText, so GameView receives the text that showEditText
		// puts in as well as what the user types.
		mEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				mGameView.OnEditTextChanged(s.toString());
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		addContentView(mEditText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		mSplash = new ImageView(this);
		// Built once here but attached only by showSplash; FIT_XY stretches the image to the
		// screen without keeping its aspect ratio.
		mSplash.setImageResource(R.drawable.splash);
		mSplash.setScaleType(ImageView.ScaleType.FIT_XY);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mGameView.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mGameView.onResume();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mGameView.onFocusChange();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// GameView sees the key first, and the activity's default handling runs only when GameView
		// returns false.
		return mGameView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mGameView.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
	}
	
	public void terminateGame() {
		finish();
	}
	
	public void showEditText(final String text, final int lengthLimit, final int flags) {
		runOnUiThread(() -> {
			mEditText.setInputType(flags);
			// New filters replace any earlier limit, and the LengthFilter also trims the text set
			// on the next line: with a limit of 5, Alexander becomes Alexa.
			mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(lengthLimit) });
			mEditText.setText(text);
			mEditText.setVisibility(View.VISIBLE);
			// Focus comes first, because showSoftInput opens the keyboard only for the focused
			// view.
			mEditText.requestFocus();
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(mEditText, 0);
		});
	}
	
	public void hideEditText() {
		// The keyboard is closed through the field's window token before the field is hidden.
		runOnUiThread(() -> {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			mEditText.setVisibility(View.GONE);
		});
	}
	
	public void showSplash() {
		runOnUiThread(() -> addContentView(mSplash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));
	}
	
	public void hideSplash() {
		runOnUiThread(() -> ((ViewGroup) mSplash.getParent()).removeView(mSplash));
	}
	
	public void showURL(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
	
	public void showRateMyApp() {
		showURL("market://details?id=" + getPackageName());
	}
	
	public void showNewsSubscriber() {
		showURL("http://examplestudio.com/news");
	}
	
	public void showChartboost(String route) {
		Chartboost.showInterstitial(route);
	}
	
	public void postEventToFlurry(String eventId, String param) {
		Flurry.logEvent(eventId, param);
	}
	
	public void IsFacebookLogin() {
		mGameView.responseIsFacebookLogin(Facebook.isLoggedIn());
	}
	
	public void LoginToFacebook() {
		mGameView.responseIsFacebookLogin(Facebook.logIn());
	}
	
	public void postScoreToFacebook(int score) {
		mGameView.onFacebookMessagePosted(Facebook.postScore(score) ? 1 : 0);
	}
	
	public void inviteFriendsFromFacebook() {
		mGameView.facebookInviteFriendsResponce(Facebook.inviteFriends());
	}
	
	public void requestFacebookLeaderboardData() {
		String[] leaderboard = Facebook.requestLeaderboard();
		// Index 0 holds the names and index 1 the scores. The status is 1 only when the names are
		// not empty, so the empty pair answers 0.
		mGameView.onFacebookLeaderboardResponce(leaderboard[0], leaderboard[1], leaderboard[0].isEmpty() ? 0 : 1);
	}
	
	public void purchaseItem(String id) {
		// The store's result code goes to GameView unchanged: RESULT_PAID is 0 and RESULT_UNPAID
		// is 1.
		mGameView.onPurchaseResponse(id, Store.purchase(id));
	}
	
	public void restoreTransactions() {
		// Each bought ID is reported as paid, and completion is then reported with 1 even when
		// nothing was bought.
		for (String id : Store.restore()) {
			mGameView.onRestoreTransaction(id, Store.RESULT_PAID);
		}
		mGameView.onRestoreTransactionCompleted(1);
	}
	
	public void openOpenfeint() {
		OpenFeint.openDashboard();
	}
	
	public void submitLeaderboardScore(String id, int score) {
		OpenFeint.submitScore(id, score);
	}
	
	public void unlockAchievement(String id) {
		OpenFeint.unlockAchievement(id);
	}
}
