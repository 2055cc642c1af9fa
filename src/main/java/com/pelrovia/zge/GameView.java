/*
 * Bridges Android view callbacks and a native engine that runs on the GL thread. Input from the UI
 * thread (keys, touches, text edits, purchase and restore results) is copied into queues or a
 * locked field, and renderGame drains it into native calls once per frame before nativeUpdate.
 * mRendererLock keeps the lifecycle native calls (init, resize, focus, pause, resume, shutdown,
 * frame) from overlapping. initOpenGL must run first, because it sets mIsActive and renderGame
 * does nothing until then. Most other public methods are plain pass-throughs, either from the
 * engine to the activity or from the activity to native code.
 */
package com.pelrovia.zge;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.alawar.balladofsolarbrotherhood.GameActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;

public class GameView extends GLSurfaceView{
    private static final String TAG = "GameView";
	
    private GameActivity mActivity = null;
	
	private class SoundState {
		public int id;
		public int state;
		
		public SoundState( int _id, int _state) {
			id = _id;
			state = _state;
		}
	}
	
	/**
	 * Carries a purchase ID and result code from the activity's callback thread to the GL thread;
	 * both the purchase queue and the restore queue use it, and renderGame hands both to
	 * nativeOnPurchaseResponse.
	 */
	private class PurchaseResponseData {
		public String PurchaseID;
		public int Result;
		
		public PurchaseResponseData(String _ID, int _Result) {
			PurchaseID = _ID;
			Result = _Result;
		}
		
	}
	
	/**
	 * True from the end of initOpenGL until terminateGame or setActive(false); while it is false,
	 * renderGame skips all engine work and onTouchEvent does not wait for a frame.
	 */
	private AtomicBoolean mIsActive = new AtomicBoolean(false);
	
	/**
	 * Has no set capacity, so put effectively never blocks; filled on the UI thread and drained in
	 * arrival order by renderGame.
	 */
	private LinkedBlockingQueue <KeyEventData> mKeyEvents = new LinkedBlockingQueue <KeyEventData>();
	
	private LinkedBlockingQueue <TouchEventData> mMotionEvents = new LinkedBlockingQueue <TouchEventData>();
	
	/**
	 * Serializes native calls made on the UI thread (focus, pause, resume, home shutdown) with
	 * those made on the GL thread (init, resize, frame, shutdown).
	 */
	private ReentrantLock mRendererLock = new ReentrantLock();
	
	/**
	 * Latest edited text not yet delivered to the engine; null means nothing is pending.
	 */
	private String mEditString = null;
	
	private ReentrantLock mEditLock = new ReentrantLock();
	
	/**
	 * Monitor on which onTouchEvent waits and which renderGame notifies after each frame.
	 */
	private Object mTouchSynchronizer = new Object();
	
	/**
	 * Once set, key and touch input is swallowed and the next active frame calls terminateGame.
	 */
	private AtomicBoolean mRequiresTermination = new AtomicBoolean(false);
	
	/**
	 * Set between onPause and onResume, while the GL thread draws no frames.
	 */
	private AtomicBoolean mIsPaused = new AtomicBoolean(false);
	
	private Handler mUpdateHandler = new Handler();
	
	/**
	 * Maps the engine's achievement names to the IDs passed to unlockAchievement; filled in the
	 * constructor.
	 */
	private Map <String, String> AchievementID = new HashMap<String, String>();
	
	private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
        	requestRender();
        	mUpdateHandler.postDelayed(this, 2);
        }
    };
	private LinkedBlockingQueue <PurchaseResponseData> mPurchaseResponses = new LinkedBlockingQueue<PurchaseResponseData>();
	private LinkedBlockingQueue <PurchaseResponseData> mRestoreTransaction = new LinkedBlockingQueue<PurchaseResponseData>();
	
    public GameView(GameActivity context) {
        super(context);

        mActivity = context;
        
        AchievementID.clear();
        
    	AchievementID.put("BronzeBuilder", "1391122");
    	AchievementID.put("SilverBuilder", "1391132");
    	AchievementID.put("GoldBuilder", "1391142");
    	
    	AchievementID.put("BronzeBanker", "1391152");
    	AchievementID.put("SilverBanker", "1391162");
    	AchievementID.put("GoldBanker", "1391172");
    	AchievementID.put("ManagementRing", "1391182");
    	AchievementID.put("TopManager", "1391192");
    	
        // Requests an EGL configuration without a depth buffer.
        setEGLConfigChooser(false);
        
        
        // setRenderer must come before setRenderMode; continuous mode keeps calling renderGame
        // through GameRenderer.onDrawFrame.
        setRenderer(new GameRenderer(this));
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        
    }    
    
    /**
     * Turns per-frame engine work in renderGame, and the touch wait, on or off without touching
     * the GL lifecycle.
     */
    public void setActive(boolean _active) {
    	mIsActive.set(_active);
    }
    
    public void onFocusChange() {
    	// The lock keeps the native focus change from running during a frame.
    	mRendererLock.lock();
    	
    	nativeFocusChange();
		
		mRendererLock.unlock();
    }
    
	@Override
    public void onPause() {
        super.onPause();
        // Set after super.onPause so onTouchEvent stops waiting for frames that will not come.
        mIsPaused.set(true);
        
       	mRendererLock.lock();
       	
       	nativePaused();
		
    	mRendererLock.unlock();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // A frame may begin before nativeResumed runs, but mRendererLock keeps the two from
        // running at the same time.
        mIsPaused.set(false);
       	mRendererLock.lock();
    	
       	nativeResumed();
		
		mRendererLock.unlock();
    }
    
    /**
     * Home ends the game and back is queued for the engine. Both are reported as consumed, while
     * other keys get default handling.
     */
    @Override
    public boolean onKeyDown(int _keyCode, KeyEvent _event) {
    	// Starts as consumed, so keys that arrive during termination are swallowed.
    	boolean result = true;
    	
    	if (mRequiresTermination.get() != true) {
		
    		switch (_keyCode) {
    		//Processing home button
    		case KeyEvent.KEYCODE_HOME:
    			// Shuts the engine down right here on the UI thread; termination is not deferred
    			// to the GL thread.
    			terminateGame();
    			break;
    		default:
    			//Processing back button
        		if (_keyCode == KeyEvent.KEYCODE_BACK) {
        			try {
        				// Copies the fields rather than keeping the KeyEvent; the engine sees the
        				// event on the next frame.
        				mKeyEvents.put(new KeyEventData(_event.getAction(), _event.getKeyCode(), _event.getUnicodeChar()));
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        			}
    			} else {
        			result = super.onKeyDown(_keyCode, _event);
        		}
    		}
    	}
    	return result;
    }
    
    @Override
    public boolean onKeyUp(int _keyCode, KeyEvent _event) {
    	// Unlike onKeyDown, home is not handled here; only back reaches the engine, and up events
    	// share mKeyEvents with down events so their order is kept.
    	boolean result = true;
    	
    	if (mRequiresTermination.get() != true) {
	        if (_keyCode == KeyEvent.KEYCODE_BACK) {
				try {
					mKeyEvents.put(new KeyEventData(_event.getAction(), _event.getKeyCode(), _event.getUnicodeChar()));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				result = super.onKeyUp(_keyCode, _event);
			}
    	}
    	
    	return result;
    }
    
    /**
     * Only the action and the first pointer's X/Y are copied, since the framework reuses the
     * MotionEvent after dispatch. While frames are drawn, the call then blocks the UI thread so
     * touches cannot outrun them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	
    	// Touches are swallowed once termination is requested.
    	if (mRequiresTermination.get() == true) {
    		return true;
    	}
    	
    	
    	try {
			// Queued before the active check, so a touch made while inactive or paused still
			// reaches the engine once frames resume.
			mMotionEvents.put(new TouchEventData(event.getAction(), event.getX(), event.getY()));
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 
    	
    	// No frame comes to wake the wait below while the engine is inactive or the view is paused
    	if (!mIsActive.get() || mIsPaused.get()) {
    		return true;
    	}
    	
    	// Waiting for processing 
		synchronized (mTouchSynchronizer) {
    		try {
    			// Waits at most 1000 ms for the notify from renderGame; an interrupt is ignored
    			// and the touch is still reported as handled.
    			mTouchSynchronizer.wait(1000);
    		} catch( InterruptedException e ) {
    		}
    	}
    	
    	
        return true;
    } 
    
    public void onPurchaseResponse(String id, int result)
    {  	
    	try {
			// Queued so the engine gets the result on the GL thread during the next frame, not on
			// the caller's thread.
			mPurchaseResponses.put(new PurchaseResponseData(id, result));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
    public void onRestoreTransaction(String id, int result)
    {  	
    	try {
			// Restores use their own queue but reach the engine through the same
			// nativeOnPurchaseResponse call, after that frame's new purchases.
			mRestoreTransaction.put(new PurchaseResponseData(id, result));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
    
    
    /**
     * Called from onSurfaceCreated on the GL thread. Holds mRendererLock for the whole setup, file
     * lookups included, so no UI-thread native call can interleave.
     */
    public void initOpenGL(EGLConfig _config)
    {
		mRendererLock.lock();
    	Log.i(TAG, "GameView::initOpenGL()");
    	String dataDir = mActivity.getFilesDir().getPath();
    	// The user data folder sits inside the app's files directory; mkdirs on it also creates
    	// that parent, and both paths go to nativeInit.
    	String userDataDir = dataDir + "/user";

    	File dir = new File(userDataDir, "");
    	dir.mkdirs();
    	
    	dir = new File(dataDir, "");
    	dir.mkdirs();
    	
		AssetFileDescriptor afd = null;
		// If a lookup below throws, its object keeps whatever it held on construction and is still
		// passed to nativeInit.
		AssetsFileDescriptorData mainAfdd = new AssetsFileDescriptorData();
		AssetsFileDescriptorData localizedAfdd = new AssetsFileDescriptorData();
		try {
		   	//get a handle for the main assets file
			 afd = mActivity.expansionFile.getAssetFileDescriptor("assets.mp3");
			mainAfdd.FD = afd.getFileDescriptor();
			mainAfdd.Length = afd.getLength();
			mainAfdd.Offset = afd.getStartOffset();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		//Get default locale and convert it language
		// "de" looks up "assets_de.mp3", while "zh" becomes "zhcn" and looks up "assets_zhcn.mp3".
		String langCode = Locale.getDefault().getLanguage().toLowerCase();
		if (langCode.equals("zh"))	//for chinese 
			langCode = "zhcn";
		try {

		    //get a handle for the localized file
			afd = mActivity.expansionFile.getAssetFileDescriptor("assets_" + langCode + ".mp3");
			localizedAfdd.FD = afd.getFileDescriptor();
			localizedAfdd.Length = afd.getLength();
			localizedAfdd.Offset = afd.getStartOffset();
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		
    	// The resolved language code, including the zhcn mapping, is passed to the engine as well.
    	nativeInit(langCode, dataDir, userDataDir, mainAfdd, localizedAfdd);

    	// Set only after nativeInit returns, so renderGame never drives the engine before it is
    	// set up.
    	mIsActive.set(true);
		mRendererLock.unlock();
    }
    
    public void renderGame(){
		
		// Per frame, in order: the pending text edit, then keys, touches, purchase responses and
		// restored transactions, then nativeUpdate. All of this runs under mRendererLock.
		if (mIsActive.get()) {
	    	mRendererLock.lock();
	    	
			// mEditLock is taken inside mRendererLock, while OnEditTextChanged takes only
			// mEditLock, so the two threads cannot deadlock on these locks.
			this.mEditLock.lock();
	    	if (mEditString != null) {
	    		nativeOnTextEdited(this.mEditString);
	    		this.mEditString = null;
	    	}
	    	this.mEditLock.unlock();     	
	    	
	    	// The GL thread is the only consumer, so take never blocks after isEmpty; events
	    	// queued while the loop runs are handled in this same frame.
	    	while( !mKeyEvents.isEmpty() ) {
				try {
					KeyEventData ked = mKeyEvents.take();
					nativeOnKeyEvent(ked.ActionCode, ked.KeyCode, ked.UniChar);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}			
			}
	    	
			while( !mMotionEvents.isEmpty() ) {
				try {
					TouchEventData ted = mMotionEvents.take();
					nativeOnTouchEvent(ted.ActionCode, ted.X, ted.Y);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			while( !mPurchaseResponses.isEmpty() ) {
				try {
					PurchaseResponseData prd = mPurchaseResponses.take();
					nativeOnPurchaseResponse(prd.PurchaseID, prd.Result);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			while( !mRestoreTransaction.isEmpty() ) {
				try {
					PurchaseResponseData prd = mRestoreTransaction.take();
					nativeOnPurchaseResponse(prd.PurchaseID, prd.Result);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
	    	
	    	// Runs after every queued input is delivered, so the engine sees this frame's input
	    	// before it updates.
	    	nativeUpdate();
			// Released before the notify, so neither the woken touch thread nor a UI-thread native
			// call is held up by the rest of this method.
			mRendererLock.unlock();
			
			// Wake up a touch handler waiting for this frame
			synchronized (mTouchSynchronizer) {
				mTouchSynchronizer.notify();
	    	}
	    	
			// Lets other threads, such as the UI thread just woken, run before the next frame.
			Thread.yield();
			
			// Checked after the frame, so queued input is still delivered before terminateGame
			// runs here on the GL thread.
			if (mRequiresTermination.get()) {
				terminateGame();
			}
	    }
	    
	}

    public void resizeGame( int _width, int _height ) {
    	
    	// Unlike renderGame, this does not check mIsActive, so it reaches the engine even after
    	// terminateGame.
    	mRendererLock.lock();
    	
    	Log.i(TAG, "GameView::resizeGame()");
    	nativeResize(_width, _height);
    	
    	mRendererLock.unlock();
    }

    /**
     * Defers shutdown to the GL thread: the next active frame in renderGame calls terminateGame.
     */
    private void markForTermination() {
    	mRequiresTermination.set(true);
    }
    
    /**
     * Clears mIsActive before taking the lock, so no new frame starts engine work; a frame already
     * in progress finishes first, then nativeShutdown runs and the activity's terminateGame
     * follows. It runs on whichever thread calls it.
     */
    private void terminateGame() {
    	mIsActive.set(false);
    	mRendererLock.lock();
    	nativeShutdown();
    	mRendererLock.unlock();
    	mActivity.terminateGame();
    }

    public void ShowChartboost(String route){
    	mActivity.showChartboost(route);
    }
    
    public void showURL(String URL){
    	mActivity.showURL(URL);
    }

    public void postScoreToFacebook(int score){
    	mActivity.postScoreToFacebook(score);
    }
    
    public void inviteFriendsFromFacebook(){
		mActivity.inviteFriendsFromFacebook();
    }
    
    public void requestFacebookLeaderboardData(){
    	mActivity.requestFacebookLeaderboardData();
    }
    
    public void onFacebookMessagePosted(int isPosted){
    	nativeOnFacebookMessagePosted(isPosted);
    }
    
    public void onFacebookLeaderboardResponce(String user_names, String user_scores, int isDataAvialable){
    	nativeOnFacebookLeaderboardResponce(user_names, user_scores, isDataAvialable);
    }
    
    public void isFacebookLogin(){
    	Log.i("FB", "step1");
    	mActivity.IsFacebookLogin();
    }
    
    public void loginToFacebook(){
    	mActivity.LoginToFacebook();
    }
    
    public void postEventFlurry(String EventID, String param){
    	mActivity.postEventToFlurry(EventID, param);
    }
    
    public void vibrate(){
    	((Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
    }
    
    public void showRateMyApp(){
    	mActivity.showRateMyApp();
    }
    
    public void showEditText(final String aText, final int aLengthLimit, final int aFlags ){
    	mActivity.showEditText(aText, aLengthLimit, aFlags) ;
    }
    
    public void hideEditText(){
    	mActivity.hideEditText();
    }
    
    /**
     * Overwrites any pending text, so when several edits arrive between two frames only the latest
     * reaches the engine.
     */
    public void OnEditTextChanged(String text){
    	this.mEditLock.lock();
    	
    	mEditString = text;
    	
    	this.mEditLock.unlock();
    }
    
    public void showSplash(){
		// Forces landscape orientation before the splash is shown.
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	mActivity.showSplash();
    }
    
    public void hideSplash(){
    	mActivity.hideSplash();  
    }
    
    public void showNewsSubscriber(){
    	mActivity.showNewsSubscriber();
    }
    
    public void openOpenfeint(){
    	mActivity.openOpenfeint();
    }
    
    public void submitLeaderboardScore(String ID, int Score){
    	mActivity.submitLeaderboardScore(ID, Score);
    }
    
    public void submitAchievementProgress(String achString){
    	// An unknown name yields null from the map, and that null is passed on to the activity
    	// unchanged.
    	mActivity.unlockAchievement(AchievementID.get(achString));
    }
    
    /**
     * pack_ID must be non-null, since equals is called on it. Two pseudo-items never reach the
     * store: the like item opens a web page, and both report result 0 straight to the engine on
     * the calling thread, bypassing the purchase queue. Every other ID goes to the activity's
     * purchase flow.
     */
    public void purchaseItem(String pack_ID){
    	if(pack_ID.equals("FaceBookLike")){
    		mActivity.showURL("http://facebook.com/examplestudio");
    		nativeOnPurchaseResponse(pack_ID, 0);
    		return;
    	}else
    	if(pack_ID.equals("FBInviteFriends")){
    		nativeOnPurchaseResponse(pack_ID, 0);
    		return;
    	}else
    		mActivity.purchaseItem(pack_ID);
    }
    
    public void seUserImage(){
    }
    
    public void onPurchaseFreeMoneyPack(int deltaOfCoins){
    	nativeOnAppStoreMoneyPackPurchased(deltaOfCoins);
    }
    
    public void responseIsFacebookLogin(boolean isLogin){
    	Log.i("FB", "step6");
    	nativeResponseIsFacebookLogin(isLogin);
    }
    
    public void facebookInviteFriendsResponce(int count){
    	nativeOnFacebookInviteFriendsResponce(count);
    }
    
    public void purchaseFreeMoneyPack(int coins){
    	nativeOnPurchaseMoneyPack(coins);
    }
    
    public void onRestoreTransactionCompleted(int isComplete){
    	nativeOnRestoreTransactionCompleted(isComplete);
    }
    
    public void restoreTransactions(){
    	mActivity.restoreTransactions();
    }
    
    /**
     * Builds three lines with the OS release, the device model and a fixed version code; the last
     * line has no trailing newline.
     */
    public String getAppInfo(){
    	String AppInfo = "";
    	 AppInfo+="Android "+Build.VERSION.RELEASE+"\n";
	     AppInfo+="Device: "+Build.MODEL+"\n";
	     AppInfo+="App version code: 1144111";
		return AppInfo;
    }
    
    private native void nativeOnRestoreTransactionCompleted(int result);
    
    private native void nativeShutdown();    
    
    private native void nativeUpdate();
    
    private native void nativeResize( int _width, int _height );
    
    private native void nativeOnTouchEvent( int _touch_event_id, float _x, float _y );
    
    private native void nativeOnKeyEvent( int _key_event_id, int _keyCode, int _uniChar );

    private native void nativeFocusChange();
    
    private native void nativePaused();
    
    private native void nativeResumed();
    
    private native void nativeResponseIsFacebookLogin(boolean isLogin);
    
    
    /**
     * Receives descriptors for the main and the localized asset file; either one holds only its
     * constructed values when its lookup failed.
     */
    private native void nativeInit( String language,
    	  	 					   String _data_dir, 
							   	   String _user_data_dir,
							   	   AssetsFileDescriptorData afd,
							   	   AssetsFileDescriptorData localizedAfdd);
    
    private native void nativeOnTextEdited(String text);
    
    private native void nativeOnFacebookMessagePosted(int isPosted);
    
    private native void nativeOnFacebookLeaderboardResponce(String user_names, String user_scores,  int isDataAvialable);
    
    private native void nativeOnPurchaseResponse(String purchase_id, int result);
    
    private native void nativeOnPurchaseMoneyPack(int coins);
    
    private native void nativeSetUserImage( AssetsFileDescriptorData data);
    
    private native void nativeOnFacebookInviteFriendsResponce(int isNotSupported);
    
    private native void nativeOnAppStoreMoneyPackPurchased(int deltaOfCoins);
    
}
