/*
 * Runs one puzzle session. onCreate reads the puzzle ID, dimension and game mode from the intent,
 * and a 300 ms timer then calls heavyWork, which has the PuzzleView build a fresh board or reload
 * a saved one. When onPuzzleLoaded arrives, the view is attached and the loading overlay fades
 * out, and only then does the chronometer start. Pausing, leaving the app or opening the shop with
 * no hints left saves the board and stops the clock, and dismissing either dialog restarts it from
 * UIApplication.gameElipsedTime. Solving stores the result, fades the board and moves to
 * PuzzleSolvedActivity, sometimes only after an interstitial whose hidden callback completes the
 * move.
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
import android.view.ViewGroup;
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
import com.drmanager.helpers.DRManager;
import com.drmanager.helpers.DRObserver;
import com.renrimex.customComponents.IPuzzleStateChanged;
import com.renrimex.customComponents.PausedGameDialog;
import com.renrimex.customComponents.PuzzleView;
import com.renrimex.customComponents.ShopDialog;
import com.renrimex.helpers.LoadingManagerNEW;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Piece;
import com.renrimex.models.Puzzle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.TimerTask;

public class PlayPuzzleActivity extends CMSActivity implements IPuzzleStateChanged,
        PausedGameDialog.IOnPausedDialogChanges,ShopDialog.IOnShopDialogChanges,DRObserver
{

    /**
     * Created in onCreate but only added to rlPuzzleViewHolder in onPuzzleLoaded. It is set to
     * null in onStop once the activity is finishing, which is why handlePauseState and the hint
     * handler check it for null.
     */
    public PuzzleView pv;

    private ImageView btnPause;
    /**
     * 100 starts a new board and resets the stored time and move count. 101 reloads the saved
     * board from the puzzle directory when it exists. onRestoreInstanceState forces 101.
     */
    private int puzzleGameMode = 100;

    RelativeLayout rlRoot;
    RelativeLayout rlLoading;

    TextView txtTimer;
    int puzzleDimension = 3;
    String currentSelectedPuzzleID;

    LinearLayout llHints;
    CMSAutoResizeTextView txtNumOfHints;


    /**
     * Static, so it is shared by every instance of this activity. Each onCreate rebinds it to the
     * newest layout's view.
     */
    public static Chronometer chronometer;
    public static boolean pausePressedLock = false; //Pause,Resume,Shop
    /**
     * Becomes true only after the post-load timers have run. The dialog-dismiss handlers check it
     * so the clock is not restarted while the board is still loading.
     */
    boolean puzzleIsLoaded = false;
    boolean puzzleIsSolved = false;
    /**
     * Guards the dismiss handlers so that a clock which is already running is not rebased a second
     * time.
     */
    boolean isChronometerRunning = false;
    /**
     * Debounces the shop dialog. It is set when the dialog opens and cleared 500 ms later by a
     * CountDownTimer.
     */
    boolean shopPressedLock = false;

    boolean isInterstitialShowed = false;

    /**
     * Static and never assigned in this class. Each notification sends lastPlayedDimension + 3 to
     * whatever listener was stored there, and nothing is sent while it is null.
     */
    public static IPuzzleStateChanged puzzleStateChangedListener;

    public static RelativeLayout rlAdViewHolder;

    boolean lockedForLoadingPuzzleAnimation = false; //Locked for when puzzle is loading by starting OnBackPressed

    /**
     * Holds the chronometer text captured at the moment of solving. goToSolvedActivity passes it
     * on as the "elapsedChrono" extra.
     */
    String elapsedTime = "";


    @Override
    public void onStart() {
        super.onStart();

        // onStart also runs again after the activity returns from the background, so the overlay
        // is shown again only while no puzzle has loaded yet. The alpha is reset because the
        // fade-out leaves it at 0.
        if(!puzzleIsLoaded) {
            rlLoading.setVisibility(View.VISIBLE);
            rlLoading.setAlpha(1f);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_puzzle);
        pv = new PuzzleView(this);

        // Lets the hardware volume keys change the music stream that the game sounds use while
        // this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        pausePressedLock = false;
        // Blocks onBackPressed until startCountingTimeAfterPuzzleLoad clears it at the end of the
        // loading fade.
        lockedForLoadingPuzzleAnimation = true;

        rlAdViewHolder = findViewById(R.id.rlAdViewHolder);
        rlPuzzleViewHolder = findViewById(R.id.rlPuzzleViewHolder);

        // Integer arithmetic runs left to right, multiplying before each division to keep
        // precision. For a screen 1080 wide: 588*1080/720 = 882, then 882*6 = 5292, then /10 =
        // 529. For offset: 70*1080/720 = 105, then 105*6/10 = 63.
        dim = (588 * UIApplication.screenWidth / 720) * 6/10;
        offset = (70 * UIApplication.screenWidth / 720) * 6/10;



        btnPause = findViewById(R.id.btnPause);

        if(btnPause != null)
        {
            btnPause.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    handlePauseState();
                }
            });
        }

        llHints = findViewById(R.id.llHints);


        llHints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Hints are ignored once the puzzle is solved and while a pause or shop debounce
                // is active.
                if(!puzzleIsSolved && !pausePressedLock)
                {
                    if(UIApplication.numOfHints > 0)
                    {
                        if (pv != null)
                        {
                            SoundManager.getInstance(PlayPuzzleActivity.this).playSounds(R.raw.use_hint);

                            //Code to penalize hint usage by time
                            long elapsedMillisecondsFromChronometer = Utils.getElipsedTimeInMilliSec(chronometer.getText().toString());
                            chronometer.stop();
                            // Adds a time penalty by moving the base further into the past.
                            // Setting base = now - elapsed - dimension*2000 makes the shown time
                            // jump ahead by 2 seconds per unit of dimension: a dimension of 4 adds
                            // 8000 ms. The elapsed value is parsed from the displayed text, so any
                            // sub-second part is lost.
                            chronometer.setBase(SystemClock.elapsedRealtime() - elapsedMillisecondsFromChronometer - (puzzleDimension * 2000));
                            chronometer.start();

                            // The stored count goes down only when hint() returns a positive
                            // value. The time penalty above has already been applied before this
                            // check.
                            if(pv.hint() > 0)
                            {
                                // Decrements the shared counter and writes the new value to
                                // preferences in a single step. apply() writes asynchronously.
                                UIApplication.editor.putInt("numOfHints",--UIApplication.numOfHints).apply();
                                // The display is capped at 999: a count of 1500 is shown as 999,
                                // while the stored value stays 1500.
                                txtNumOfHints.setText(String.valueOf((UIApplication.numOfHints<999 ? UIApplication.numOfHints : 999)));

                                if(!puzzleIsSolved)
                                    chronometer.start();
                                else
                                    chronometer.stop();
                            }
                        }
                    }
                    else
                    {
                        SoundManager.getInstance(PlayPuzzleActivity.this).playSounds(R.raw.no_hints);

                        // Takes a snapshot of the whole screen and blurs it with radius 25. The
                        // result is kept in the shared UIApplication.bluredBgdImage, which onStop
                        // recycles when the activity finishes.
                        UIApplication.bluredBgdImage = Utils.loadBitmapFromView(rlRoot);
                        UIApplication.bluredBgdImage = Utils.blurImage(PlayPuzzleActivity.this,UIApplication.bluredBgdImage,25);

                        ShopDialog sd = new ShopDialog(PlayPuzzleActivity.this);
                        sd.setShopDialogChangesListener(PlayPuzzleActivity.this);

                        // When the pause dialog is already up, the handler returns before the shop
                        // opens and before the board is saved or the clock stopped.
                        if(pausedGameDialog != null && pausedGameDialog.isShowing()) {
                            return;
                        }

                        // The shop does not open during the solved animation, and the 500 ms
                        // shopPressedLock window stops repeated taps from stacking dialogs.
                        if(!UIApplication.lockForPuzzleSolvedAnimation && !sd.isShowing() && !shopPressedLock)
                        {
                            shopPressedLock = true;
                            new CountDownTimer(500,100)
                            {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {
                                    shopPressedLock = false;
                                }
                            }.start();

                            if(!sd.isShowing())
                                sd.show();
                        }

                        // Saves the board and stops the clock while the shop is open.
                        // onShopDialogDismiss restarts the clock when the shop closes.
                        if(!puzzleIsSolved)
                            pv.savePuzzle(Utils.getPuzzleDirectoryLocation(getApplicationContext(), currentSelectedPuzzleID,puzzleDimension));
                        chronometer.stop();
                        isChronometerRunning = false;

                        // Raises the shared pause lock for 500 ms so that a pause tap right after
                        // the shop opens is ignored.
                        if (!isFinishing() && !pausePressedLock)
                        {
                            pausePressedLock = true;
                            new CountDownTimer(500, 100)
                            {
                                @Override
                                public void onTick(long millisUntilFinished)
                                {
                                }

                                @Override
                                public void onFinish() {
                                    pausePressedLock = false;
                                }
                            }.start();
                        }
                    }
                }

            }
        });





        rlRoot = findViewById(R.id.rlRoot);

        rlLoading = findViewById(R.id.rlLoading);

        // These static hooks route puzzle and piece callbacks to this activity. onResume sets them
        // again.
        Puzzle.puzzleLoadedEvent = this;
        Piece.puzzleStateChangedListener = this;



        Intent intent = getIntent();

        // Defaults to 0 when the extra is missing. onRestoreInstanceState may overwrite the value
        // before heavyWork reads it.
        puzzleDimension = intent.getIntExtra(PUZZLE_DIMENSION_NAME,0);
        currentSelectedPuzzleID = intent.getStringExtra("puzzleID");
        puzzleGameMode = intent.getIntExtra("puzzleGameMode", 100);

        chronometer = findViewById(R.id.chronometer);
        txtTimer = findViewById(R.id.txtTimer);
        txtTimer.setTextColor(ContextCompat.getColor(this,R.color.timeTextColor));

            // The Chronometer's own text is copied into txtTimer on every tick. The chronometer is
            // the timing source and txtTimer is the visible label.
            chronometer.setOnChronometerTickListener(new
                                                             Chronometer.OnChronometerTickListener() {

                                                                 public void onChronometerTick(Chronometer c) {
                                                                     txtTimer.setText(c.getText());
                                                             }
                                                         }
            );

        // heavyWork runs on the main thread once this 300 ms timer finishes, which is after
        // onCreate and onStart have returned. Any exception while loading shows an error toast and
        // closes the activity.
        new CountDownTimer(300,100)
        {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                try
                {
                    heavyWork();
                }
                catch (Exception e) //Anything went wrong...
                {
                    Toast.makeText(PlayPuzzleActivity.this,getString(R.string.fetchingPuzzlesDialogError),Toast.LENGTH_SHORT).show();
                    finish();

                }
            }
        }.start();

        txtNumOfHints = findViewById(R.id.txtNumOfHints);
        txtNumOfHints.setTextColor(ContextCompat.getColor(this,R.color.hintTextColor));

        {
            // Uses the same 999 cap as every other place the hint count is shown.
            txtNumOfHints.setText(String.valueOf((UIApplication.numOfHints<999 ? UIApplication.numOfHints : 999)));
        }

        // When the shared puzzle bitmap has been recycled, a new one is requested asynchronously.
        // The only work on completion is to store the result, and failures are ignored.
        if(UIApplication.currentPuzzleImage != null && UIApplication.currentPuzzleImage.isRecycled())
        {

            ImageLoader.getInstance().loadImage(UIApplication.currentSelectedPuzzle.image, UIApplication.targetSize, new ImageLoadingListener()
            {
                @Override
                public void onLoadingStarted(String imageUri,View view)
                {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    UIApplication.currentPuzzleImage = loadedImage;
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }
    }

    void heavyWork()
    {
        // The save file's path is derived from the puzzle ID and dimension. pause handling, the
        // shop path and savePuzzle all use this same location.
        File f = new File(Utils.getPuzzleDirectoryLocation(getApplicationContext(), currentSelectedPuzzleID, puzzleDimension));
        // A reload started in onCreate may not have finished yet, so the image is loaded here.
        if(UIApplication.currentPuzzleImage != null && UIApplication.currentPuzzleImage.isRecycled())
            UIApplication.currentPuzzleImage = ImageLoader.getInstance().loadImageSync(UIApplication.currentSelectedPuzzle.image, UIApplication.targetSize);
        // In mode 100 the shared elapsed time and move count for the puzzle mode are reset to 0
        // before a fresh board is built. That reset is why the clock later starts at zero.
        if(puzzleGameMode == 100)
        {
            UIApplication.gameElipsedTime[UIApplication.PUZZLE_MODE.getValue()] = 0;
            UIApplication.numOfMoves[UIApplication.PUZZLE_MODE.getValue()] = 0;

            pv.loadPuzzle(puzzleDimension, currentSelectedPuzzleID);
        }
        else if(puzzleGameMode == 101)
        {


            // In mode 101 the save is reloaded when it exists. Otherwise a fresh board is built
            // without resetting the stored time or moves.
            if (f.exists())
            {
                pv.loadPuzzle(Utils.getPuzzleDirectoryLocation(getApplicationContext(), currentSelectedPuzzleID, puzzleDimension));
            }
            else {
                pv.loadPuzzle(puzzleDimension, currentSelectedPuzzleID);
            }
        }
    }


    //CMS
    @Override
    public void bannerAvaiableForActionID(String actionID) {
        // Places the banner for the given action ID into the ad holder layout.
        Utils.addBannerToLayout(this, findViewById(R.id.rlAdViewHolder), actionID);
    }

    @Override
    public void bannerUnavaibleForActionID(String actionID)
    {
        super.bannerUnavaibleForActionID(actionID);
        // Only the main banner action hides the ad holder. Any other action ID leaves it visible.
        if(actionID.equalsIgnoreCase(getString(R.string.cms_banner)))
            findViewById(R.id.rlAdViewHolder).setVisibility(View.GONE);
    }

    @Override
    public void nativeAvaiableForActionID(String actionID)
    {
        if (actionID.equalsIgnoreCase(getString((R.string.cms_native)))) {
            // Native ads are refreshed only while the pause dialog is open and does not already
            // contain one.
            if(pausedGameDialog != null && pausedGameDialog.isShowing() && !(pausedGameDialog.isNativeAdAdded()))
                pausedGameDialog.refreshNativeAds();
        }
    }

    @Override
    public void nativeDidClick(String actionID)
    {
        super.nativeDidClick(actionID);
        // After a native ad is clicked, it is removed from the open pause dialog.
        if (pausedGameDialog != null && pausedGameDialog.isShowing())
            pausedGameDialog.removeNativeAd();
    }

    @Override
    public void videoRewardedForActionID(String actionID)
    {
        super.videoRewardedForActionID(actionID);
        // Adds the video-reward hints and refreshes the capped hint counter if the view exists.
        Utils.addRewardHints(this,true, Constants.WATCH_VIDEO_REWARD_HINTS);
        if(txtNumOfHints != null)
            txtNumOfHints.setText(String.valueOf((UIApplication.numOfHints<999 ? UIApplication.numOfHints : 999)));
    }
    //End CMS

    PausedGameDialog pausedGameDialog;

    RelativeLayout rlPuzzleViewHolder;

    int dim;
    int offset;

    /**
     * A list of Piece objects. Nothing in this class reads or writes it.
     */
    ArrayList<Piece> listOfCorrectPositions;

    @Override
    public void onResume()  {
        super.onResume();

        // Clears the solved-animation lock whenever the activity resumes.
        UIApplication.lockForPuzzleSolvedAnimation = false;
        DRManager.getInstance().onResume(this);

        // These hooks are static, so another instance may have taken them while this one was in
        // the background. Setting them again makes callbacks reach the visible activity.
        Puzzle.puzzleLoadedEvent = this;
        Piece.puzzleStateChangedListener = this;
    }


    @Override
    public void onNeedConsent() {

    }

    @Override
    public void cmsStarted() {
        super.cmsStarted();
        // The loading flow runs after a CMS restart only when the showLoadingAfterCMSRestart
        // string is "YES", compared without regard to case.
        LoadingManagerNEW.getInstance().cmsStarted(this,getString(R.string.showLoadingAfterCMSRestart).equalsIgnoreCase("YES"), getString(R.string.cms_app_start));
    }

    @Override
    public void startInterstitialAvaiableForActionID(String actionID)
    {
        super.startInterstitialAvaiableForActionID(actionID);
        LoadingManagerNEW.getInstance().startInterstitialAvaiableForActionID(this);

    }

    @Override
    public void startInterstitialUnavaiableForActionID(String actionID)
    {
        super.startInterstitialUnavaiableForActionID(actionID);
        LoadingManagerNEW.getInstance().startInterstitialUnavaiableForActionID(this);

    }

    @Override
    public void takeoverADdisplayedForActionID(String actionID)
    {
        super.takeoverADdisplayedForActionID(actionID);
        // Records that the back interstitial is on screen. handlePauseState checks this flag so it
        // does not open the pause dialog over the ad.
        if(actionID.equalsIgnoreCase(getString((R.string.cms_back))))
            isInterstitialShowed = true;
    }

    @Override
    public void takeoverADhiddenForActionID(String actionID)
    {
        super.takeoverADhiddenForActionID(actionID);
        if(actionID.equalsIgnoreCase(getString((R.string.cms_back))))
        {
            // Once the back interstitial closes, the exit that onBackPressed put off is completed
            // here: the pause dialog is dismissed, the listener is notified, the exit animation
            // runs and the activity finishes.
            if(pausedGameDialog != null && pausedGameDialog.isShowing())
                pausedGameDialog.dismiss();

            if(puzzleStateChangedListener != null)
                puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3);
            Utils.exitActivityAnimation(this);
            finish();

            isInterstitialShowed = false;
        }else if(actionID.equalsIgnoreCase(getString(R.string.cms_finish))) {
            // When the finish interstitial closes, navigation to the solved screen continues,
            // since puzzleSolved skipped it while the ad was showing.
            goToSolvedActivity();
        }
    }


    @Override
    public void onBackPressed()
    {

        // Back does nothing until the loading fade has finished and the clock has started.
        if(lockedForLoadingPuzzleAnimation)
            return;

        // When the pause dialog is open, back only closes it. While the solved animation runs,
        // back does nothing.
        if(pausedGameDialog != null && pausedGameDialog.isShowing())
            pausedGameDialog.dismiss();
        else if(puzzleIsLoaded && !UIApplication.lockForPuzzleSolvedAnimation)
        {
            // If no back interstitial is shown, the listener is notified and the activity leaves
            // at once. If one is shown, leaving waits for takeoverADhiddenForActionID.
            if(!CMSMain.showInterstitialForActionID(this, getString(R.string.cms_back)))
            {
                if(puzzleStateChangedListener != null)
                    puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3);
                super.onBackPressed();
            }
            else
            {
                isInterstitialShowed = true;
                if(puzzleStateChangedListener != null)
                    puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Leaving the app pauses the game, which saves the board and stops the clock. This is
        // skipped while a reward video plays, so the board stays as it is when the player returns.
        if(!UIApplication.isRewardVideoStarted)
            handlePauseState();

        LoadingManagerNEW.getInstance().onPause(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The pause dialog is closed when the activity leaves the screen. onPause creates a new
        // one the next time the game is paused.
        if(pausedGameDialog != null && pausedGameDialog.isShowing())
            pausedGameDialog.dismiss();

        DRManager.getInstance().onStop(this);

        // Cleanup runs only on a real finish. The board resources are freed, pv is set to null,
        // and the blurred snapshot is recycled and cleared.
        if (isFinishing()) {

            if (puzzleStateChangedListener != null)
            {
                puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3);
            }

            if(pv != null)
            {
                pv.freePuzzleResources();
                pv = null;
            }

            if (UIApplication.bluredBgdImage != null)
            {
                if(!UIApplication.bluredBgdImage.isRecycled())
                    UIApplication.bluredBgdImage.recycle();
                UIApplication.bluredBgdImage = null;
            }
        }
    }

    @Override
    public void onResolveNewState(int diff)
    {

    }//Nothing just do nothing

    @Override
    public void onTimeTick(long milisec)
    {
    }
    @Override
    public void onTimeFinish()
    {
        // When the timer that calls onTimeFinish runs out, the notification that DRManager
        // currently shows is cancelled.
        DRManager.getInstance().cancelCurrentNotification(getApplicationContext());
    }

    @Override
    public void finish() {
        super.finish();
        // The solved path skips this exit animation because goToSolvedActivity has already started
        // its own.
        if(!puzzleIsSolved)
            Utils.exitActivityAnimation(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    void handlePauseState()
    {
        // Does nothing once the puzzle is solved or after onStop has freed pv.
        if(!puzzleIsSolved && pv != null)
        {
            if(pausedGameDialog == null || !pausedGameDialog.isShowing()) // Prevent double display of paused dialog
            {
                if(!puzzleIsSolved)
                    pv.savePuzzle(Utils.getPuzzleDirectoryLocation(getApplicationContext(), currentSelectedPuzzleID, puzzleDimension));

                // Stopping the clock comes after saving. onPausedDialogDismiss later rebases it
                // from the stored gameElipsedTime, not from this chronometer's value.
                chronometer.stop();
                isChronometerRunning = false;

                // No dialog is shown while the activity is finishing or while the back
                // interstitial is on screen. The board is still saved and the clock still stopped.
                if (!isFinishing() && !isInterstitialShowed)
                {
                    UIApplication.bluredBgdImage = Utils.loadBitmapFromView(rlRoot);
                    UIApplication.bluredBgdImage = Utils.blurImage(this, UIApplication.bluredBgdImage, 25);

                    pausedGameDialog = new PausedGameDialog(this, this);

                    // The 300 ms lock stops the pause button and onPause from both opening a
                    // dialog. While the lock is raised the new dialog is built but not shown.
                    if (!pausePressedLock)
                    {
                        pausePressedLock = true;
                        new CountDownTimer(300, 100)
                        {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                pausePressedLock = false;
                            }
                        }.start();

                        if (pausedGameDialog != null && !pausedGameDialog.isShowing())
                            pausedGameDialog.show();
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only the ID and dimension are kept. Board state is restored from the saved puzzle
        // directory after onRestoreInstanceState.
        outState.putString(PUZZLE_ID_NAME, currentSelectedPuzzleID);

        outState.putInt(PUZZLE_DIMENSION_NAME, puzzleDimension);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        currentSelectedPuzzleID = savedInstanceState.getString(PUZZLE_ID_NAME);
        puzzleDimension = savedInstanceState.getInt(PUZZLE_DIMENSION_NAME);

        // The delayed heavyWork then rebuilds the board from the save that the pause handling
        // wrote, or starts afresh when there is none.
        puzzleGameMode = 101;
    }

    @Override
    public void onPuzzleLoaded()
    {
        if(pv != null)
        {
            // The board view fills its holder, and the scroll limits below are computed from that
            // holder.
            pv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

            rlPuzzleViewHolder.addView(pv);

            // After a 200 ms wait the scroll limits are read from the holder. An error there
            // toasts and finishes, yet puzzleIsLoaded is still set afterwards.
            new CountDownTimer(200,100)
            {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish()
                {
                    try
                    {
                        PuzzleView.setScrollLimits(rlPuzzleViewHolder);
                    }
                    catch (Exception e) //Anything went wrong...
                    {
                        Toast.makeText(PlayPuzzleActivity.this,getString(R.string.fetchingPuzzlesDialogError),Toast.LENGTH_SHORT).show();
                        finish();

                    }

                    puzzleIsLoaded = true;

                }
            }.start();
        }

        if(rlLoading != null)
        {
            // The fade starts on the UI thread 100 ms later. The animation itself is started
            // through the view's animator.
            rlLoading.postDelayed(new FadeOutLoadingTask(), 100);
        }


    }

    // Fades out the loading overlay, then starts the game timer
    class FadeOutLoadingTask extends TimerTask implements Animator.AnimatorListener
    {

        @Override
        public void run() {
            // Fades the overlay to transparent over 1000 ms. This task is the animation listener,
            // so onAnimationEnd starts the clock.
            rlLoading.animate().setInterpolator(new AccelerateInterpolator()).setDuration(1000).alpha(0f).setListener(FadeOutLoadingTask.this);
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            // The clock starts only after the fade ends, so the loading time is never counted.
            PlayPuzzleActivity.this.startCountingTimeAfterPuzzleLoad();

            new CountDownTimer(500,100)
            {

                @Override
                public void onFinish()
                {
                    {
                        // The overlay becomes GONE 500 ms after the fade ends, which takes it out
                        // of the layout entirely.
                        if(rlLoading != null)
                            rlLoading.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {

                }
            }.start();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    @Override
    public void onPuzzleSolved()
    {
        // The flag is set before puzzleSolved runs, which blocks hints, pause dialogs and the
        // finish() exit animation from this point on.
        puzzleIsSolved = true;
        puzzleSolved();
    }


    @Override
    public void onPausedDialogDismiss()
    {
        // Clears the pause lock straight away so the next pause can open a dialog without waiting
        // for the 300 ms timer.
        pausePressedLock = false;

        if(chronometer != null && puzzleIsLoaded && !isChronometerRunning)
        {
            // Base = now - stored elapsed makes the display resume from the stored value. For
            // example, 65000 ms shows 01:05.
            chronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.gameElipsedTime[UIApplication.PUZZLE_MODE.getValue()]);
            chronometer.start();
            isChronometerRunning = true;
        }
    }

    @Override
    public void onShopDialogDismiss()
    {
        pausePressedLock = false;

        if(chronometer != null && puzzleIsLoaded && !isChronometerRunning)
        {
            chronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.gameElipsedTime[UIApplication.PUZZLE_MODE.getValue()]);
            chronometer.start();
            isChronometerRunning = true;
        }

        // A purchase made in the shop may have changed the hint count, so the capped counter is
        // refreshed.
        if(txtNumOfHints != null)
            txtNumOfHints.setText(String.valueOf((UIApplication.numOfHints<999 ? UIApplication.numOfHints : 999)));
    }

    void startCountingTimeAfterPuzzleLoad()
    {
        if(chronometer != null)
        {
            // In mode 100 the stored elapsed time is 0, so the clock starts at zero. A reloaded
            // game continues from its stored time.
            chronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.gameElipsedTime[UIApplication.PUZZLE_MODE.getValue()]);
            chronometer.start();
            isChronometerRunning = true;
        }

        puzzleIsLoaded = true;
        // Back presses are accepted again from this point on.
        lockedForLoadingPuzzleAnimation = false;
    }

    private void goToSolvedActivity()
    {
        Intent i = new Intent(PlayPuzzleActivity.this, PuzzleSolvedActivity.class);

        i.putExtra("elapsedChrono",elapsedTime);

        startActivity(i);
        Utils.startActivityAnimation(this);
        finish();

        // The solved-animation lock is cleared after finish(). onResume clears it again when any
        // activity instance returns.
        UIApplication.lockForPuzzleSolvedAnimation = false;
    }

    void puzzleSolved()
    {

        SoundManager.getInstance(this).playSounds(R.raw.puzzle_solved);

        // The text is captured before stopping the clock, so the saved time and the
        // "elapsedChrono" extra match what was on screen.
        elapsedTime = chronometer.getText().toString();

        chronometer.stop();
        isChronometerRunning = false;

        // Stores the dimension, the value 7 and the elapsed milliseconds for the puzzle mode, then
        // the list item's state. The milliseconds are parsed back from the displayed text.
        UIApplication.currentSelectedPuzzle.savePuzzleState(UIApplication.currentSelectedPuzzle.lastPlayedDimension, 7, Utils.getElipsedTimeInMilliSec(elapsedTime), UIApplication.PUZZLE_MODE);
        UIApplication.currentSelectedListItem.saveListItemState(4, UIApplication.currentSelectedPuzzle.lastPlayedDimension, 7);


        if(puzzleStateChangedListener != null)
            puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3);

        // While this lock is true, back presses and the shop are ignored, until goToSolvedActivity
        // or onResume clears it.
        UIApplication.lockForPuzzleSolvedAnimation = true;

        // The board waits 1000 ms, then fades out over 500 ms, before moving on.
        pv.animate().setInterpolator(new DecelerateInterpolator()).setStartDelay(1000).setDuration(500).alpha(0f).setListener(new Animator.AnimatorListener() {
                     @Override
                     public void onAnimationStart(Animator animation) {

                     }

                     @Override
                     public void onAnimationEnd(Animator animation)
                     {
                         // A ViewPropertyAnimator keeps its listener for later animations, so it
                         // is removed here to stop this end handler running again.
                         pv.animate().setListener(null);



                         // If the finish interstitial is shown, the move happens in
                         // takeoverADhiddenForActionID when it closes. If not, the move happens
                         // now.
                         if(!CMSMain.showInterstitialForActionID(PlayPuzzleActivity.this, getString(R.string.cms_finish)))
                         {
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
     * The bundle keys used by onSaveInstanceState and onRestoreInstanceState.
     * PUZZLE_DIMENSION_NAME is also the intent extra key read in onCreate.
     */
    private static final String PUZZLE_ID_NAME = "currentSelectedPuzzleID";
    private static final String PUZZLE_DIMENSION_NAME = "puzzleDimension";
}
