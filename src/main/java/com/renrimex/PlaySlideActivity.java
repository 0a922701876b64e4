/*
 * Runs one sliding-puzzle game. onCreate reads the intent extras and, 300 ms later, heavyWork
 * builds a SlidePuzzle view from a copy of the shared puzzle image. When the board reports that it
 * has loaded, the loading overlay fades out and the chronometer starts from the elapsed time
 * stored in UIApplication.gameElipsedTime for the current mode. Pausing, running out of hints and
 * leaving the screen save the board and stop the clock; the dialog dismiss callbacks rebase the
 * clock on the stored time. Solving saves the result, fades the board and then shows an
 * interstitial or opens PuzzleSolvedActivity. Several static fields are shared with other classes,
 * and whichever instance ran onCreate last owns them.
 */
package com.renrimex;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cms.CMSActivity;
import com.cms.CMSMain;
import com.cms.customComponents.CMSAutoResizeTextView;
import com.cms.models.ads.CMSAd;
import com.drmanager.helpers.DRManager;
import com.drmanager.helpers.DRObserver;
import com.renrimex.customComponents.IPuzzleStateChanged;
import com.renrimex.customComponents.PausedGameDialog;
import com.renrimex.customComponents.ShopDialog;
import com.renrimex.helpers.LoadingManagerNEW;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;
import com.renrimex.models.SlidePuzzle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.TimerTask;

/**
 * Receives clicks, pause and shop dialog callbacks, DRObserver timer callbacks and puzzle state
 * callbacks, and inherits the ad callbacks it overrides from CMSActivity.
 */
public class PlaySlideActivity extends CMSActivity implements View.OnClickListener, PausedGameDialog.IOnPausedDialogChanges, ShopDialog.IOnShopDialogChanges, DRObserver, IPuzzleStateChanged {
    private ImageView btnPause;
    /**
     * Static, so other classes can read the game clock; onCreate points it at this screen's view.
     */
    public static Chronometer chronometer;
    /**
     * Debounce flag for the pause and shop dialogs, released by a 300 or 500 ms timer or by a
     * dialog dismiss; being static, it outlives the activity and is reset in onCreate.
     */
    public static boolean pausePressedLock = false;
    RelativeLayout rlRoot;
    RelativeLayout rlPuzzleViewHolder;
    public static RelativeLayout rlAdViewHolder;

    PausedGameDialog pausedGameDialog;

    /**
     * 100 makes heavyWork zero the elapsed time and move count; any other value keeps them, and
     * onCreate forces 101 on recreation.
     */
    private int puzzleGameMode = 100;

    /**
     * Called with onForceUpEvent when a hint or pause arrives while SlidePuzzle.isMoving is set,
     * so the drag in progress is ended first.
     */
    public static IForceSlideMove iForceSlideMoveListener;
    /**
     * Told onResolveNewState(lastPlayedDimension + 3) on solve, on back press and when the
     * finishing screen stops.
     */
    public static IPuzzleStateChanged puzzleStateChangedListener;

    /**
     * Read from the intent with a default of 0; also scales the hint time penalty.
     */
    int puzzleDimension = 3;
    String currentSelectedPuzzleID;

    /**
     * Becomes true only once the clock starts after the fade-out; it gates the overlay in onStart,
     * the back button and both dialog clock restarts.
     */
    boolean puzzleIsLoaded = false;
    boolean puzzleIsSolved = false;
    RelativeLayout rlLoading;

    LinearLayout llHints;

    ArrayList<CMSAd> nativeAds;
    CMSAutoResizeTextView txtNumOfHints;

    int dim;
    int offset;
    TextView txtTimer;
    /**
     * Keeps the dismiss callbacks from rebasing a clock that is already running.
     */
    boolean isChronometerRunning = false;
    boolean shopPressedLock = false;
    /**
     * Set while the back interstitial is up, so a pause in that time opens no dialog; cleared when
     * that ad is hidden.
     */
    boolean isInterstitialShowed = false;

    /**
     * The clock text captured at the moment of solving, passed on as the elapsedChrono extra.
     */
    String elapsedTime = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_slide);

        // Volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The board's load and solve callbacks come here; onResume sets this again in case another
        // instance took the static slot.
        SlidePuzzle.puzzleStateChangedListener = this;

        pausePressedLock = false;
        rlAdViewHolder = findViewById(R.id.rlAdViewHolder);
        rlPuzzleViewHolder = findViewById(R.id.rlPuzzleViewHolder);
        // Integer math from left to right: at a screen width of 1080, 588*1080/720 = 882, *6 =
        // 5292, /10 = 529.
        dim = 588*UIApplication.screenWidth/720*6/10;
        btnPause = findViewById(R.id.btnPause);

        rlRoot = findViewById(R.id.rlRoot);
        rlLoading = findViewById(R.id.rlLoading);

        final Intent intent = getIntent();
        puzzleDimension = intent.getIntExtra("puzzleDimension", 0);
        currentSelectedPuzzleID = intent.getStringExtra("puzzleID");
        // An unknown mode value falls back to 100, a new game.
        puzzleGameMode = intent.getIntExtra("puzzleGameMode", 100);
        // A screen that the system recreates resumes the board that onPause saved.
        if (savedInstanceState != null)
            puzzleGameMode = 101;

        chronometer = findViewById(R.id.chronometer);
        txtTimer = findViewById(R.id.txtTimer);
        txtTimer.setTextColor(ContextCompat.getColor(this, R.color.timeTextColor));

        // Each tick copies the chronometer's text into txtTimer, so the label follows the clock.
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer cArg) {
                txtTimer.setText(cArg.getText());
            }
        });

        txtNumOfHints = findViewById(R.id.txtNumOfHints);
        txtNumOfHints.setTextColor(ContextCompat.getColor(this, R.color.hintTextColor));

        // The label is capped at three digits, so 1500 hints show as 999.
        txtNumOfHints.setText(String.valueOf(UIApplication.numOfHints < 999 ? UIApplication.numOfHints : 999));
        llHints = findViewById(R.id.llHints);

        btnPause = findViewById(R.id.btnPause);

        llHints.setOnClickListener(this);
        btnPause.setOnClickListener(this);

        (new CountDownTimer(300, 100) {
            public void onTick(long millisUntilFinished) {}
            // The timer only delays heavyWork by 300 ms, and onFinish runs on the main thread, so
            // adding the view is allowed there; any exception while building the board shows an
            // error toast and closes the screen.
            public void onFinish() {
                try {
                    heavyWork();
                } catch (Exception ex) {
                    Toast.makeText(PlaySlideActivity.this, getString(R.string.fetchingPuzzlesDialogError), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }).start();

        // A recycled shared image is reloaded in the background and replaces the field when done;
        // a failure is ignored here because heavyWork checks again.
        if(UIApplication.currentPuzzleImage!=null && UIApplication.currentPuzzleImage.isRecycled()) {
            ImageLoader.getInstance().loadImage(UIApplication.currentSelectedPuzzle.image, UIApplication.targetSize, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {}
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    UIApplication.currentPuzzleImage = loadedImage;
                }
                @Override
                public void onLoadingCancelled(String imageUri, View view) {}});
        }
    }

    @Override
    public void onStart () {
        super.onStart();
        // The overlay is shown only until the first load, so returning to a loaded game does not
        // cover the board again.
        if(!puzzleIsLoaded) {
            rlLoading.setVisibility(View.VISIBLE);
            rlLoading.setAlpha(1);
        }
    }

    private void heavyWork() {

        // The counters are indexed by the current mode, and only a new game clears them.
        if(puzzleGameMode == 100) {
            UIApplication.gameElipsedTime[UIApplication.PUZZLE_MODE.getValue()] = 0;
            UIApplication.numOfMoves[UIApplication.PUZZLE_MODE.getValue()] = 0;
        }
        // A reload started in onCreate may not have finished yet, so the image is loaded here.
        if(UIApplication.currentPuzzleImage != null && UIApplication.currentPuzzleImage.isRecycled())
            UIApplication.currentPuzzleImage = ImageLoader.getInstance().loadImageSync(UIApplication.currentSelectedPuzzle.image, UIApplication.targetSize);
        // copy(config, true) gives the board its own mutable bitmap, separate from the shared one;
        // a null shared image throws here and takes the toast-and-finish path.
        slidePuzzle = new SlidePuzzle(this, puzzleGameMode, currentSelectedPuzzleID, puzzleDimension,
                UIApplication.currentPuzzleImage.copy(UIApplication.currentPuzzleImage.getConfig(), true));
        // The tiles are generated before the view is attached to its holder.
        slidePuzzle.generatePuzzle();
        rlPuzzleViewHolder.addView(slidePuzzle);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPause:
                handlePauseState();
                break;
            case R.id.llHints:
                // Drops repeat taps while a hint is pending; the flag is cleared in onResume,
                // onShopDialogDismiss and by the pause dialog's lock timer.
                if(!SlidePuzzle.lockedForHintAnimation) {
                    SlidePuzzle.lockedForHintAnimation = true;
                    if(SlidePuzzle.isMoving) {
                        if(iForceSlideMoveListener!=null) {
                            iForceSlideMoveListener.onForceUpEvent();
                        }
                    }
                    useHint();
                }
                break;
            default:
                break;
        }
    }

    /**
     * With hints left it applies the time penalty and spends one hint; with none it opens the
     * shop, saves the board and stops the clock. It does nothing once the puzzle is solved or
     * while the pause lock is held.
     */
    private void useHint() {
        ShopDialog s;
        if(!puzzleIsSolved && !pausePressedLock) {
            if(UIApplication.numOfHints > 0) {
                if(slidePuzzle != null) {
                    SoundManager.getInstance(this).playSounds(R.raw.use_hint);

                    // each hint adds a time penalty of two seconds per puzzle dimension
                    long elapsedTime = Utils.getElipsedTimeInMilliSec(chronometer.getText().toString());
                    chronometer.stop();
                    // The base is moved back so the clock jumps forward: on a 4 by 4 board at
                    // 01:10, 70000 + 8000 ms gives a reading of 01:18.
                    chronometer.setBase(SystemClock.elapsedRealtime() - elapsedTime - (puzzleDimension*2000));
                    chronometer.start();

                    slidePuzzle.useHint();

                    // The hint is taken off before it is stored, and apply writes it in the
                    // background.
                    UIApplication.editor.putInt("numOfHints", --UIApplication.numOfHints);
                    UIApplication.editor.apply();

                    txtNumOfHints.setText(String.valueOf(UIApplication.numOfHints < 999 ? UIApplication.numOfHints : 999));
                    // puzzleIsSolved is read again because puzzleSolved sets it; if it is already
                    // set at this point, the clock is stopped instead of restarted.
                    if(!puzzleIsSolved) {
                        chronometer.start();
                    }
                    else {
                        chronometer.stop();
                    }
                }
            }
            else {
                SoundManager.getInstance(this).playSounds(R.raw.no_hints);
                // A snapshot of the whole screen, blurred with radius 25, is kept in a shared
                // field for the dialog's background.
                UIApplication.bluredBgdImage = Utils.loadBitmapFromView(rlRoot);
                UIApplication.bluredBgdImage = Utils.blurImage(this, UIApplication.bluredBgdImage, 25);

                s = new ShopDialog(PlaySlideActivity.this);
                s.setShopDialogChangesListener(this);
                // While the pause dialog is open, no shop opens and the save and clock stop below
                // do not run.
                if(pausedGameDialog != null && pausedGameDialog.isShowing()) {
                    return;
                }
                // The shop opens only when no solve animation is running and no shop was opened in
                // the last 500 ms.
                if(!UIApplication.lockForPuzzleSolvedAnimation && !s.isShowing() && !shopPressedLock) {
                    shopPressedLock = true;
                    new CountDownTimer(500, 100) {
                        public void onTick(long millisUntilFinished) {}
                        public void onFinish() {
                            shopPressedLock = false;
                        }
                    }.start();

                    if(!s.isShowing()) {
                        s.show();
                    }
                }
                // The game state is saved before the clock stops, so the stored time is the time
                // at the moment of leaving play. Before the board is built there is nothing to save.
                if(!puzzleIsSolved && slidePuzzle != null) {
                    slidePuzzle.savePuzzle();
                }
                chronometer.stop();
                isChronometerRunning = false;

                // The pause lock is held for 500 ms, so a pause tap right after the shop opens is
                // ignored.
                if(!isFinishing() && !pausePressedLock) {
                    pausePressedLock = true;
                    new CountDownTimer(500, 100) {
                        public void onTick(long millisUntilFinished) {}
                        public void onFinish() {
                            pausePressedLock = false;
                        }
                    }.start();
                }
            }
        }
    }

    @Override
    public void bannerAvaiableForActionID(String actionID) {
        // The banner is placed in the ad holder for whichever action ID became available.
        Utils.addBannerToLayout(this, findViewById(R.id.rlAdViewHolder), actionID);
    }

    @Override
    public void bannerUnavaibleForActionID (String actionID) {
        super.bannerUnavaibleForActionID(actionID);
        // Only the main banner ID hides the holder; other IDs leave it as it is.
        if(actionID.equalsIgnoreCase(getString(R.string.cms_banner))) {
            findViewById(R.id.rlAdViewHolder).setVisibility(View.GONE);
        }
    }

    @Override
    public void nativeAvaiableForActionID(String actionID) {
        if(actionID.equalsIgnoreCase(getString(R.string.cms_native))) {
            //dodaj native u dialog ako je otvoren
            if((pausedGameDialog != null) && pausedGameDialog.isShowing() && !pausedGameDialog.isNativeAdAdded()) {
                pausedGameDialog.refreshNativeAds();
            }
        }
    }

    @Override
    public void nativeDidClick(String actionID) {
        super.nativeDidClick(actionID);

        // A clicked native ad is taken out of an open pause dialog.
        if((pausedGameDialog != null) && pausedGameDialog.isShowing()) {
            pausedGameDialog.removeNativeAd();
        }
    }

    @Override
    public void onNeedConsent() {
        LoadingManagerNEW.getInstance().showConsent(this, getString(R.string.privacyPolicyUrl));
    }

    @Override
    public void videoRewardedForActionID (String actionID) {
        super.videoRewardedForActionID(actionID);
        // The reward adds WATCH_VIDEO_REWARD_HINTS hints, and the label is refreshed with the same
        // 999 cap.
        Utils.addRewardHints(PlaySlideActivity.this, true, Constants.WATCH_VIDEO_REWARD_HINTS);
        if(txtNumOfHints != null) {
            txtNumOfHints.setText(String.valueOf(UIApplication.numOfHints < 999 ? UIApplication.numOfHints : 999));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both locks are cleared on return, so a flag left set before leaving does not block taps.
        UIApplication.lockForPuzzleSolvedAnimation = false;
        SlidePuzzle.lockedForHintAnimation = false;
        SlidePuzzle.puzzleStateChangedListener = this;

        DRManager.getInstance().onResume(this);
    }

    void handlePauseState() {
        // Runs only for an unsolved, built board with no pause dialog already showing, so repeat
        // calls from onPause and the button do not save twice.
        if(!puzzleIsSolved && slidePuzzle!=null && ((pausedGameDialog==null || !pausedGameDialog.isShowing()))) {

            if(!puzzleIsSolved) {
                slidePuzzle.savePuzzle();
            }
            chronometer.stop();
            isChronometerRunning = false;

            // The dialog is skipped while finishing or while the back interstitial is up; the save
            // and clock stop above still happen.
            if(!isFinishing() && !isInterstitialShowed) {
                UIApplication.bluredBgdImage = Utils.loadBitmapFromView(rlRoot);
                UIApplication.bluredBgdImage = Utils.blurImage(this, UIApplication.bluredBgdImage, 25);

                pausedGameDialog = new PausedGameDialog(PlaySlideActivity.this, this);

                if(!pausePressedLock) {
                    pausePressedLock = true;
                    // The 300 ms timer frees both the pause lock and the hint lock, so taps work
                    // again once the dialog is up.
                    new CountDownTimer(300, 100) {
                        public void onTick(long millisUntilFinished) {}
                        public void onFinish() {
                            pausePressedLock = false;
                            SlidePuzzle.lockedForHintAnimation = false;
                        }
                    }.start();

                    if(pausedGameDialog!=null && !pausedGameDialog.isShowing()) {
                        pausedGameDialog.show();
                    }

                    // A drag in progress is ended so the board is not left mid-slide under the
                    // dialog.
                    if(SlidePuzzle.isMoving) {
                        if(iForceSlideMoveListener!=null) {
                            iForceSlideMoveListener.onForceUpEvent();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // While a rewarded video is running, leaving the screen neither saves nor opens the pause
        // dialog.
        if(!UIApplication.isRewardVideoStarted) {
            handlePauseState();
        }

        LoadingManagerNEW.getInstance().onPause(this);
    }

    @Override
    public void onStop () {
        super.onStop();
        DRManager.getInstance().onStop(this);

        // The dialog is closed before the screen stops, so it is not left attached to a stopped
        // window.
        if(pausedGameDialog != null && pausedGameDialog.isShowing()) {
            pausedGameDialog.dismiss();
        }

        // Cleanup runs only when the screen is finishing: the listener is told, the shared blurred
        // bitmap is recycled and cleared, and the board's resources are freed.
        if(isFinishing()) {
            if(puzzleStateChangedListener != null)
                puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3);

            if(UIApplication.bluredBgdImage != null) {
                if(!UIApplication.bluredBgdImage.isRecycled()) {
                    UIApplication.bluredBgdImage.recycle();
                }
                UIApplication.bluredBgdImage = null;
            }

            if(slidePuzzle!=null) {
                slidePuzzle.freePuzzleResources();
                slidePuzzle = null;
            }
        }
    }

    @Override
    public void onTimeFinish() {
        // When the DRManager timer ends, its current notification is cancelled.
        DRManager.getInstance().cancelCurrentNotification(getApplicationContext());
    }

    @Override
    public void onTimeTick (long val) {

    }

    @Override
    public void onBackPressed() {
        // The first back press only closes the pause dialog.
        if(pausedGameDialog != null && pausedGameDialog.isShowing()) {
            pausedGameDialog.dismiss();
            return;
        }
        // Back does nothing until the board has loaded or while the solve animation runs.
        if(puzzleIsLoaded && !UIApplication.lockForPuzzleSolvedAnimation) {
            // Without an interstitial the screen exits at once; with one, the exit happens in
            // takeoverADhiddenForActionID for the back action.
            if(!CMSMain.showInterstitialForActionID(this, getString(R.string.cms_back))) {
                if(puzzleStateChangedListener != null)
                    puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3);
                super.onBackPressed();
            }
            else {
                isInterstitialShowed = true;
                if(puzzleStateChangedListener != null)
                    puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3);
            }
        }
    }

    @Override
    public void cmsStarted() {
        super.cmsStarted();
        // The loading manager is told whether the showLoadingAfterCMSRestart string equals YES,
        // ignoring case.
        LoadingManagerNEW.getInstance().cmsStarted(this, getString(R.string.showLoadingAfterCMSRestart).equalsIgnoreCase("YES"), getString(R.string.cms_app_start));
    }

    @Override
    public void startInterstitialAvaiableForActionID(String actionID) {
        super.startInterstitialAvaiableForActionID(actionID);
        LoadingManagerNEW.getInstance().startInterstitialAvaiableForActionID(this);
    }

    @Override
    public void startInterstitialUnavaiableForActionID(String actionID) {
        super.startInterstitialUnavaiableForActionID(actionID);
        LoadingManagerNEW.getInstance().startInterstitialUnavaiableForActionID(this);
    }

    @Override
    public void takeoverADdisplayedForActionID(String actionID) {
        super.takeoverADdisplayedForActionID(actionID);
        // Marks the back interstitial as showing, so handlePauseState opens no dialog under it.
        if(actionID.equalsIgnoreCase(getString(R.string.cms_back))) {
            isInterstitialShowed = true;
        }
    }

    @Override
    public void takeoverADhiddenForActionID(String actionID) {
        super.takeoverADhiddenForActionID(actionID);
        // When the back interstitial closes, the screen notifies the listener and exits.
        if(actionID.equalsIgnoreCase(getString(R.string.cms_back))) {
            if(pausedGameDialog != null && pausedGameDialog.isShowing()) {
                pausedGameDialog.dismiss();
            }
            if(puzzleStateChangedListener != null)
                puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3);
            Utils.exitActivityAnimation(this);
            finish();
            isInterstitialShowed = false;
        }
        else if (actionID.equalsIgnoreCase(getString(R.string.cms_finish))) {
            goToSolvedActivity();
        }
    }

    @Override
    public void finish() {
        super.finish();

        // A solved game leaves with the start animation from goToSolvedActivity, so the exit
        // animation is played only for an unsolved one.
        if(!puzzleIsSolved) {
            Utils.exitActivityAnimation(this);
        }
    }

    @Override
    public void onPausedDialogDismiss() {
        pausePressedLock = false;
        // The clock is rebased on the stored time: with 45000 ms stored, the base becomes now -
        // 45000 and it shows 00:45.
        if(chronometer!=null && puzzleIsLoaded && !isChronometerRunning) {
            chronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.gameElipsedTime[UIApplication.PUZZLE_MODE.getValue()]);
            chronometer.start();
            isChronometerRunning = true;
        }
    }

    @Override
    public void onShopDialogDismiss() {
        // Also frees the hint lock and refreshes the capped hint count.
        SlidePuzzle.lockedForHintAnimation = false;
        pausePressedLock = false;
        if(chronometer!=null && puzzleIsLoaded && !isChronometerRunning) {
            chronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.gameElipsedTime[UIApplication.PUZZLE_MODE.getValue()]);
            chronometer.start();
            isChronometerRunning = true;
        }
        if(txtNumOfHints != null) {
            txtNumOfHints.setText(String.valueOf(UIApplication.numOfHints < 999 ? UIApplication.numOfHints : 999));
        }
    }

    @Override
    public void onPuzzleLoaded() {
        if(rlLoading != null) {
            // The fade starts on the UI thread 100 ms after the puzzle reports that it has loaded.
            rlLoading.postDelayed(new FadeOutLoadingTask(), 100);
        }
    }

    /**
     * Used only as a Runnable through postDelayed; it fades the overlay to alpha 0 over 500 ms and
     * listens for the end.
     */
    class FadeOutLoadingTask extends TimerTask implements Animator.AnimatorListener {

        @Override
        public void run() {
            rlLoading.animate().setInterpolator(new AccelerateInterpolator())
                    .setDuration(500)
                    .alpha(0)
                    .setListener(this);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The clock starts only after the fade, so loading time is not counted; the overlay is
            // removed 500 ms later.
            startCountingTimeAfterPuzzleLoad();

            new CountDownTimer(500, 100) {
                public void onTick(long millisUntilFinished) {}
                public void onFinish() {
                    if(rlLoading != null) {
                        rlLoading.setVisibility(View.GONE);
                    }
                }
            }.start();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

    }

    @Override
    public void onPuzzleSolved() {
        puzzleSolved();
    }

    void startCountingTimeAfterPuzzleLoad() {
        if(chronometer != null) {
            // For a new game the stored time is 0, so the clock starts at 00:00; a resumed game
            // goes on from its stored time.
            chronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.gameElipsedTime[UIApplication.PUZZLE_MODE.getValue()]);
            chronometer.start();
            isChronometerRunning = true;
        }

        puzzleIsLoaded = true;
    }

    private void goToSolvedActivity() {
        Intent i = new Intent(PlaySlideActivity.this, PuzzleSolvedActivity.class);
        // The solved screen gets the clock text as it read when the puzzle was solved.
        i.putExtra("elapsedChrono", elapsedTime);
        startActivity(i);
        Utils.startActivityAnimation(this);
        finish();

        // The solve lock is cleared only after this screen has been asked to finish.
        UIApplication.lockForPuzzleSolvedAnimation = false;
    }

    void puzzleSolved() {
        puzzleIsSolved = true;
        SoundManager.getInstance(this).playSounds(R.raw.puzzle_solved);

        // The text is read before the clock stops and is also parsed to milliseconds for the
        // stored state.
        elapsedTime = chronometer.getText().toString();
        chronometer.stop();
        isChronometerRunning = false;

        UIApplication.currentSelectedPuzzle.savePuzzleState(UIApplication.currentSelectedPuzzle.lastPlayedDimension, 7,
                Utils.getElipsedTimeInMilliSec(elapsedTime), UIApplication.PUZZLE_MODE);
        UIApplication.currentSelectedListItem.saveListItemState(4, UIApplication.currentSelectedPuzzle.lastPlayedDimension, 7);

        if(puzzleStateChangedListener != null)
            puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3);

        // While set, this blocks the back button and the shop until the solved screen takes over.
        UIApplication.lockForPuzzleSolvedAnimation = true;

        // The board stays visible for one second and then fades out over 500 ms before the next
        // step.
        slidePuzzle.animate()
                .setInterpolator(new DecelerateInterpolator())
                .setStartDelay(1000)
                .setDuration(500)
                .alpha(0)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The listener is removed because a view's animator keeps it for later
                        // animations, which would run this step again.
                        slidePuzzle.animate().setListener(null);
                        // If the finish interstitial is shown, its hidden callback opens the
                        // solved screen instead.
                        if(!CMSMain.showInterstitialForActionID(PlaySlideActivity.this, getString(R.string.cms_finish))) {
                            goToSolvedActivity();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
    }

    /**
     * Implemented by whichever object registers as iForceSlideMoveListener, to end a slide that is
     * in progress.
     */
    public static interface IForceSlideMove {
        public void onForceUpEvent();
    }

    //PUZZLE
    public SlidePuzzle slidePuzzle;

    @Override
    //we are not interested in this event
    public void onResolveNewState(int newPuzzleState) {

    }
}
