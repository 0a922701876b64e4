/*
 * Sets up a puzzle before play: the player picks a grid size and sees a blurred preview of the
 * puzzle icon with a grid overlay, the best or last time for that size, and either Play or
 * Resume/Restart, then the jigsaw or slide play screen is launched. onCreate restores the selected
 * puzzle, sizes the square preview and starts loading. In slide mode a background task first
 * writes grid PNGs for every size. After that, the full image is loaded into
 * UIApplication.currentPuzzleImage, then the icon, and only then does resolveCurrentPuzzleState
 * fill in the size-specific views. The seek bar, the play screens' state callback and onResume
 * keep those views current, while ad and consent callbacks are forwarded to LoadingManagerNEW and
 * CMSMain.
 */
package com.renrimex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cms.CMSFragmentActivity;
import com.cms.CMSMain;
import com.drmanager.helpers.DRManager;
import com.renrimex.customComponents.ChangeNameDialog;
import com.renrimex.customComponents.CountDownTimer;
import com.renrimex.helpers.InternetHelper;
import com.renrimex.helpers.LoadingManagerNEW;
import com.renrimex.helpers.ObjectSerializerHelper;
import com.renrimex.helpers.ScalingPhotos;
import com.renrimex.helpers.ScalingUtilities;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;
import com.renrimex.models.PuzzleGame;
import com.renrimex.models.PuzzleListItem;
import com.renrimex.models.PuzzleMode;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class LevelSetupActivity extends CMSFragmentActivity implements View.OnClickListener,
        com.renrimex.customComponents.IPuzzleStateChanged {
    /**
     * Typed as the nested IPuzzleStateChanged declared at the end of this class, not the
     * customComponents interface this class implements; startPuzzleGame and onResolveNewState
     * notify it with the puzzle ID when it is set.
     */
    public static IPuzzleStateChanged puzzleStateChanged;
    /**
     * Retry/Cancel dialog shown when the full puzzle image cannot be loaded, or when Play is
     * tapped before it is loaded.
     */
    AlertDialog dialog;
    SeekBar seekBar;
    ImageView btnPlay, btnResume, btnRestart, btnLeaderboard, imgPuzzleSchema, imgPuzzlePreview, imgPuzzleStatus,
            imgLoading;
    TextView txtLastPlayedDimension, txtBestTime;
    RelativeLayout rlPlay, rlPuzzlePreview;
    LinearLayout llResumeRestart;
    /**
     * lastPuzzleDimensionPlayed is the grid side (3 to Constants.MAX_DIMENSION), while the seek
     * bar progress, the stored per-puzzle value and the per-size array indexes are the same number
     * minus 3; previewImageDim is the side of the square preview in pixels.
     */
    int lastPuzzleDimensionPlayed, previewImageDim;
    /**
     * The two press locks block repeated taps while a screen is being opened; puzzleAlreadyLoaded
     * makes the loading overlay fade out only on the first state resolution.
     */
    boolean leaderboardPressedLock = false, startPuzzlePressedLock = false, puzzleAlreadyLoaded = false;
    /**
     * Owned by this activity: it is recycled before each replacement, so it must not be shared
     * elsewhere.
     */
    Bitmap curentSlideSchema;
    String puzzleID = "", puzzleImageURI, puzzleThumbNailURI;
    /**
     * The icon preview is cached in memory and on disk, and RGB_565 uses two bytes per pixel with
     * no alpha.
     */
    DisplayImageOptions previewOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    /**
     * The full image and the jigsaw schema are cached only on disk and scaled exactly to the
     * requested target size.
     */
    DisplayImageOptions originalOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).build();
    /**
     * Bitmaps already in the memory cache for the icon URI; only the first one is used.
     */
    List<Bitmap> tempBitmapList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level_setup);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The bonusTime resource is multiplied by 1000 before it is passed on, so a value of 30
        // becomes 30000.
        DRManager.getInstance().initDRManager(this, -1, getResources().getInteger(R.integer.bonusTime) * 1000, R.drawable.ic_launcher,
                getString(R.string.notificationTitle), getString(R.string.notificationMessage), getString(R.string.notificationMessage), R.raw.reward_ready);

        // When the shared selected puzzle is empty, it is rebuilt from its serialized copy in
        // prefs; the code below dereferences it without further checks.
        if (UIApplication.currentSelectedPuzzle == null) {
            UIApplication.currentSelectedPuzzle = (PuzzleGame) ObjectSerializerHelper.stringToObject(UIApplication.prefs
                    .getString("currentSelectedPuzzleItem", null));
        }

        puzzleAlreadyLoaded = false;

        SoundManager.getInstance(this).loadSounds(R.raw.use_hint, R.raw.no_hints, R.raw.puzzle_connect,
                R.raw.puzzle_drop, R.raw.puzzle_pickup, R.raw.puzzle_solved);

        // The puzzle ID comes from the intent extra when present, otherwise from the selected
        // puzzle, and is passed on to the play screen.
        puzzleID = getIntent().getStringExtra("puzzleID") != null ? getIntent().getStringExtra("puzzleID") : String
                .valueOf(UIApplication.currentSelectedPuzzle.puzzleID);

        imgLoading = findViewById(R.id.imgLoading);
        imgPuzzlePreview = findViewById(R.id.imgPuzzlePreview);
        imgPuzzleSchema = findViewById(R.id.imgPuzzleSchema);
        imgPuzzleStatus = findViewById(R.id.imgPuzzleStatus);

        seekBar = findViewById(R.id.seekBar);

        btnPlay = findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(this);

        btnRestart = findViewById(R.id.btnRestart);
        btnRestart.setOnClickListener(this);

        btnResume = findViewById(R.id.btnResume);
        btnResume.setOnClickListener(this);

        btnLeaderboard = findViewById(R.id.btnLeaderboard);
        btnLeaderboard.setOnClickListener(this);

        txtLastPlayedDimension = findViewById(R.id.txtLastPlayedDimension);
        txtLastPlayedDimension.setTextColor(ContextCompat.getColor(this, R.color.puzzleSizeTextColor));

        txtBestTime = findViewById(R.id.txtBestTime);
        txtBestTime.setTextColor(ContextCompat.getColor(this, R.color.timeTextColor));

        rlPlay = findViewById(R.id.rlPlay);
        rlPuzzlePreview = findViewById(R.id.rlPuzzlePreview);

        llResumeRestart = findViewById(R.id.llResumeRestart);

        // Registers this instance on the play screens' static listener fields so their state
        // changes reach onResolveNewState; onResume repeats this.
        PlayPuzzleActivity.puzzleStateChangedListener = LevelSetupActivity.this;
        PlaySlideActivity.puzzleStateChangedListener = LevelSetupActivity.this;

        // The stored per-puzzle dimension is zero-based from 3, so a stored 2 gives a 5 x 5 grid.
        // A 0 on a puzzle never started (state 4 or 5) means unset, and the global last choice,
        // default 4, is used.
        lastPuzzleDimensionPlayed = UIApplication.prefs.getInt("lastPuzzleDimensionPlayed", 4);
        if (UIApplication.currentSelectedPuzzle.lastPlayedDimension > 0 || UIApplication.currentSelectedPuzzle.lastPlayedPuzzleGameState > 5) {
            lastPuzzleDimensionPlayed = UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3;
        }
        UIApplication.currentChosenDimension = lastPuzzleDimensionPlayed;
        // The chosen size is written back at once, so it becomes the global default for the next
        // puzzle that has no stored size.
        UIApplication.editor.putInt("lastPuzzleDimensionPlayed", lastPuzzleDimensionPlayed).apply();

        // Preview side as a share of screen width: 85% for 6 to 10 inch screens; otherwise 90%
        // when the height is 901 to 1280 pixels and 85% in every other case. For example, a 5 inch
        // 720 x 1280 screen gives 720 * 90 / 100 = 648.
        if (UIApplication.screenInches >= 6.0 && UIApplication.screenInches < 10.0) {
            previewImageDim = (UIApplication.screenWidth * 85) / 100;
        } else if (UIApplication.screenInches < 6.0 || UIApplication.screenInches >= 10.0) {
            if (UIApplication.screenHeight <= 900) {
                previewImageDim = (UIApplication.screenWidth * 85) / 100;
            } else if (UIApplication.screenHeight > 900 && UIApplication.screenHeight <= 1280) {
                previewImageDim = (UIApplication.screenWidth * 90) / 100;
            } else {
                previewImageDim = (UIApplication.screenWidth * 85) / 100;
            }
        }

        // Shared target size for the full image load and the jigsaw schema load, so both match the
        // preview square.
        UIApplication.targetSize = new ImageSize(previewImageDim, previewImageDim);

        // The preview and schema views get the same square size, so the grid overlay lines up with
        // the picture.
        imgPuzzlePreview.setLayoutParams(new RelativeLayout.LayoutParams(previewImageDim, previewImageDim));
        imgPuzzlePreview.setScaleType(ImageView.ScaleType.FIT_XY);

        imgPuzzleSchema.setLayoutParams(new RelativeLayout.LayoutParams(previewImageDim, previewImageDim));

        // Retry starts the full image load again; Cancel closes the screen.
        dialog = new AlertDialog.Builder(LevelSetupActivity.this).setMessage(getString(R.string.noInternetError))
                .setPositiveButton(getString(R.string.dialogRetry), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tryToLoadPuzzlePicture();
                    }
                })
                .setNegativeButton(getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create();

        // Slide mode first prepares the grid images and starts the picture load from the task's
        // onPostExecute; other modes load the picture directly.
        if (UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // THREAD_POOL_EXECUTOR lets the task run in parallel, since from Honeycomb onward
                // plain execute() runs AsyncTasks one at a time.
                new LoadSlidePuzzleSchemas().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new LoadSlidePuzzleSchemas().execute();
            }
        } else {
            tryToLoadPuzzlePicture();
        }

        // The listener is attached after the initial progress is set, so that setup does not write
        // prefs or resolve state before the images are loaded.
        seekBar.setMax(Constants.MAX_DIMENSION - 3);
        seekBar.setProgress(lastPuzzleDimensionPlayed - 3);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress / 1 is integer division, so progressChange equals progress; progress 2
                // gives a 5 x 5 grid.
                int progressChange = Math.round(progress / 1) * 1;
                seekBar.setProgress(progressChange);
                lastPuzzleDimensionPlayed = progressChange + 3;
                UIApplication.currentChosenDimension = lastPuzzleDimensionPlayed;
                UIApplication.editor.putInt("lastPuzzleDimensionPlayed", lastPuzzleDimensionPlayed).apply();
                resolveCurrentPuzzleState(lastPuzzleDimensionPlayed);
            }
        });

        // A touch outside the dialog does not dismiss it, so the player must choose Retry or
        // Cancel; Back cancels it, which finishes the screen.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }

    /**
     * Shows the icon, blurred with radius 10 and scaled to the preview square, makes the preview
     * visible and resolves the state for the current size; a memory-cached bitmap is used
     * directly, otherwise the icon is loaded.
     */
    private void loadPuzzlePreviewPicture() {
        tempBitmapList = MemoryCacheUtils.findCachedBitmapsForImageUri(UIApplication.currentSelectedPuzzle.icon, ImageLoader
                .getInstance().getMemoryCache());
        if (tempBitmapList == null || tempBitmapList.size() <= 0) {
            ImageLoader.getInstance().loadImage(UIApplication.currentSelectedPuzzle.icon, previewOptions,
                    new ImageLoadingListener() {

                        boolean cacheFound;

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            cacheFound = !(MemoryCacheUtils.findCacheKeysForImageUri(imageUri,
                                    ImageLoader.getInstance()
                                            .getMemoryCache()).isEmpty());
                            if (!cacheFound) {
                                File file = DiskCacheUtils.findInCache(imageUri,
                                        ImageLoader.getInstance().getDiscCache());
                                if (file != null)
                                    cacheFound = file.exists();
                            }
                        }

                        // If the load is cancelled instead, neither this nor onLoadingComplete
                        // runs, so the preview stays hidden and the size-specific views are not
                        // resolved.
                        @Override
                        public void onLoadingFailed(String imageUri,
                                                    View view, FailReason failReason) {
                            // Without the blurred icon the preview stays plain, but the size,
                            // time and buttons are still set up.
                            rlPuzzlePreview.setVisibility(View.VISIBLE);
                            resolveCurrentPuzzleState(lastPuzzleDimensionPlayed);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                                      View view, Bitmap loadedImage) {
                            imgPuzzlePreview.setImageBitmap(ScalingPhotos.scaleBitmapToDimension(getApplicationContext(),
                                    Utils.fastblur(getApplicationContext(), loadedImage, 10),
                                    previewImageDim, previewImageDim));
                            rlPuzzlePreview.setVisibility(View.VISIBLE);
                            resolveCurrentPuzzleState(lastPuzzleDimensionPlayed);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri,
                                                       View view) {
                        }
                    });
        } else {
            if (tempBitmapList.size() > 0) {
                imgPuzzlePreview.setImageBitmap(ScalingPhotos.scaleBitmapToDimension(
                        getApplicationContext(),
                        Utils.fastblur(getApplicationContext(),
                                tempBitmapList.get(0), 10), previewImageDim, previewImageDim));
                rlPuzzlePreview.setVisibility(View.VISIBLE);
                resolveCurrentPuzzleState(lastPuzzleDimensionPlayed);
            }
        }
    }

    /**
     * Loads the full puzzle image at the preview size into UIApplication.currentPuzzleImage, which
     * startPuzzleGame requires, and then chains to the icon preview; on failure the retry dialog
     * is shown.
     */
    void tryToLoadPuzzlePicture() {
        ImageLoader.getInstance().loadImage(UIApplication.currentSelectedPuzzle.image, UIApplication.targetSize, originalOptions,
                new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri,
                                                View view, FailReason failReason) {
                        DiskCacheUtils.findInCache(imageUri,
                                ImageLoader.getInstance().getDiskCache());

                        // The dialog is shown only once at a time and not while the activity is
                        // finishing, because a dialog cannot be shown over a closing window.
                        if (dialog != null && !dialog.isShowing()
                                && !isFinishing()) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri,
                                                  View view, Bitmap loadedImage) {
                        UIApplication.currentPuzzleImage = loadedImage;
                        loadPuzzlePreviewPicture();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Releases the leaderboard lock, which stays set after the leaderboard is opened until
        // this screen returns.
        leaderboardPressedLock = false;
        PlayPuzzleActivity.puzzleStateChangedListener = LevelSetupActivity.this;
        PlaySlideActivity.puzzleStateChangedListener = LevelSetupActivity.this;
    }

    /**
     * Draws an n x n grid of the glow image into a new square ARGB bitmap that the caller owns;
     * the side is first moved to a multiple of n.
     */
    private Bitmap getSchemaBitmapForDimension(Context context, int imgPuzzleDim, int imgDim) {
        // Adjust the image size so it splits evenly into imgPuzzleDim pieces
        int shift = imgDim % imgPuzzleDim;
        // imgDim - shift is always a multiple of n, and imgDim + shift is one only when the
        // remainder is half of n. For example, 648 with n = 5 has remainder 3, and 651 is not a
        // multiple, so the side becomes 645 with 129 px pieces; 650 with n = 4 has remainder 2, so
        // it grows to 652 with 163 px pieces.
        if ((imgDim + shift) % imgPuzzleDim != 0) {
            shift = shift * -1;
        }
        imgDim += shift;
        int puzzlePieceDim = imgDim / imgPuzzleDim;
        Bitmap result = Bitmap.createBitmap(imgDim, imgDim, Bitmap.Config.ARGB_8888);

        // The glow is decoded and then scaled again to exactly one piece size, so neighbouring
        // tiles meet without gaps.
        Bitmap pieceSchemaBitmap = ScalingUtilities
                .decodeResource(context.getResources(), R.drawable.glow, puzzlePieceDim, puzzlePieceDim,
                        ScalingUtilities.ScalingLogic.FIT);
        pieceSchemaBitmap = ScalingUtilities.createScaledBitmap(
                pieceSchemaBitmap, puzzlePieceDim, puzzlePieceDim, ScalingUtilities.ScalingLogic.FIT);
        Canvas canvas = new Canvas(result);

        for (int i = 0; i < imgPuzzleDim; i++) {
            for (int j = 0; j < imgPuzzleDim; j++) {
                canvas.drawBitmap(pieceSchemaBitmap, j * puzzlePieceDim, i
                        * puzzlePieceDim, null);
            }
        }
        // The piece bitmap is recycled once all tiles are drawn, because the canvas has already
        // copied its pixels into the result.
        pieceSchemaBitmap.recycle();
        return result;
    }

    /**
     * Writes filesDir/slide_schemas/schema_N.png for grid size N when the file is absent; an
     * existing file is never rewritten, even if imgDim has changed.
     */
    void saveSlideSchema(Context context, int imgPuzzleDim, int imgDim) {
        String path = context.getFilesDir() + "/slide_schemas";
        String fileNamePNG = "schema_" + imgPuzzleDim + ".png";
        try {
            File schemaFile = new File(path, fileNamePNG);
            if (!schemaFile.exists()) {
                new File(path).mkdirs();
                schemaFile.createNewFile();
                FileOutputStream out = new FileOutputStream(schemaFile);
                Bitmap resultBitmap = getSchemaBitmapForDimension(context, imgPuzzleDim, imgDim);
                // PNG is lossless, so the quality value of 90 has no effect on the output.
                resultBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
            }
        } catch (IOException ioex) {
            // An I/O failure skips this schema. Without its file, the grid is drawn in memory
            // when it is shown.
            ioex.printStackTrace();
        }
    }

    /**
     * Updates everything that depends on the grid size: the "N x N" label, the time, the schema
     * overlay and the Play or Resume/Restart buttons; every per-size array is read at puzzleSize -
     * 3.
     */
    private void resolveCurrentPuzzleState(int puzzleSize) {
        txtLastPlayedDimension.setText(String.format("%d x %d", puzzleSize, puzzleSize));
        // setBase refreshes the chronometer's text, so elapsed milliseconds are formatted as a
        // clock; a base 95000 ms in the past reads 01:35. The view is never attached or started.
        Chronometer bestTime = new Chronometer(this);
        // Long.MAX_VALUE means no best time is recorded, so the last played time for that size is
        // shown instead.
        if (UIApplication.currentSelectedPuzzle.arrayOfBestPuzzlePlayedTimesInMillisec[puzzleSize - 3] < Long.MAX_VALUE) {
            bestTime.setBase(SystemClock.elapsedRealtime() - UIApplication.currentSelectedPuzzle.arrayOfBestPuzzlePlayedTimesInMillisec[puzzleSize - 3]);
        } else {
            bestTime.setBase(SystemClock.elapsedRealtime() - UIApplication.currentSelectedPuzzle.arrayOfPuzzlePlayedTimesInMillisec[puzzleSize - 3]);
        }

        txtBestTime.setText(bestTime.getText().toString());

        if (UIApplication.PUZZLE_MODE == PuzzleMode.JIGSAW) {
            String puzlePieceDrawable = "drawable://"
                    + getResources().getIdentifier("schema_" + puzzleSize, "drawable", getPackageName());
            ImageLoader.getInstance().loadImage(puzlePieceDrawable, UIApplication.targetSize, originalOptions,
                    new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                                      View view, Bitmap loadedImage) {
                            imgPuzzleSchema.setImageBitmap(loadedImage);
                            // The loading overlay fades from opaque to clear over 500 ms and is
                            // then removed from layout, so it no longer covers the views.
                            if (!puzzleAlreadyLoaded) {
                                puzzleAlreadyLoaded = true;
                                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                                anim.setDuration(500);
                                imgLoading.startAnimation(anim);
                                anim.setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        imgLoading.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    });
        } else {
            if (!puzzleAlreadyLoaded) {
                puzzleAlreadyLoaded = true;
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(500);
                imgLoading.startAnimation(anim);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        imgLoading.setVisibility(View.GONE);
                    }
                });
            } else {
                // Later calls come from seek bar changes or the play screen: the old schema is
                // recycled, then the file for the new size is decoded, and it is drawn in memory
                // when no file exists.
                if (curentSlideSchema != null) {
                    if (!curentSlideSchema.isRecycled()) {
                        curentSlideSchema.recycle();
                    }
                    curentSlideSchema = null;
                }
                curentSlideSchema = BitmapFactory.decodeFile(getFilesDir() + "/slide_schemas/schema_" + puzzleSize + ".png");
                if (curentSlideSchema == null) {
                    curentSlideSchema = getSchemaBitmapForDimension(getApplicationContext(), puzzleSize, previewImageDim);
                }
                imgPuzzleSchema.setImageBitmap(curentSlideSchema);
            }
        }

        // States 4 and 7 show the Play button, with a solved icon for 7 and a play icon for 4;
        // every other state shows Resume/Restart with a pause icon.
        if (UIApplication.currentSelectedPuzzle.arrayOfPuzzleStates[puzzleSize - 3] != 4 &&
                UIApplication.currentSelectedPuzzle.arrayOfPuzzleStates[puzzleSize - 3] != 7) {
            llResumeRestart.setVisibility(View.VISIBLE);
            rlPlay.setVisibility(View.GONE);
            imgPuzzleStatus.setImageResource(R.drawable.pause_btn);
        } else {
            llResumeRestart.setVisibility(View.GONE);
            rlPlay.setVisibility(View.VISIBLE);
            if (UIApplication.currentSelectedPuzzle.arrayOfPuzzleStates[puzzleSize - 3] == 7) {
                imgPuzzleStatus.setImageResource(R.drawable.puzzle_solved);
            } else {
                imgPuzzleStatus.setImageResource(R.drawable.puzzle_play);
            }
        }
    }

    /**
     * Resume starts the play screen with mode 101, while Play and Restart use 100; each start
     * locks all three buttons for one second so a double tap cannot launch twice.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btnResume:
                if (!startPuzzlePressedLock) {
                    startPuzzlePressedLock = true;
                    startPuzzleGame(101);
                    new android.os.CountDownTimer(1000, 100) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            startPuzzlePressedLock = false;
                        }
                    }.start();
                }
                break;
            case R.id.btnPlay:
            case R.id.btnRestart:
                if (!startPuzzlePressedLock) {
                    startPuzzlePressedLock = true;
                    startPuzzleGame(100);
                    new android.os.CountDownTimer(1000, 100) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            startPuzzlePressedLock = false;
                        }
                    }.start();
                }
                break;
            case R.id.btnLeaderboard:
                if (!leaderboardPressedLock) {
                    leaderboardPressedLock = true;
                    SoundManager.getInstance(LevelSetupActivity.this).playSounds(R.raw.click);
                    // With a network, the current screen is captured and blurred with radius 20
                    // into ChangeNameDialog's static background, and the leaderboard opens 150 ms
                    // later; the lock is released only in onResume.
                    if (InternetHelper.isNetworkAvailableSimple(getApplicationContext())) {
                        View parent = Utils.getRootViewForActivity(LevelSetupActivity.this);
                        if (parent != null) {
                            ChangeNameDialog.bmpBlurredBgdImage = Utils.loadBitmapFromView(parent);
                            if (ChangeNameDialog.bmpBlurredBgdImage != null) {
                                ChangeNameDialog.bmpBlurredBgdImage = Utils.blurImage(getApplicationContext(),
                                        ChangeNameDialog.bmpBlurredBgdImage, 20);
                            }
                        }
                        new CountDownTimer(150, 10) {

                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                startActivity(new Intent(LevelSetupActivity.this,
                                        LeaderboardActivity.class));
                            }
                        }.start();
                    } else {
                        // Without a network, a toast is shown and the lock is released after 2
                        // seconds so the player can try again.
                        Toast.makeText(getApplicationContext(), getString(R.string.noInternetError),
                                Toast.LENGTH_SHORT).show();
                        new CountDownTimer(2000, 1000) {

                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                leaderboardPressedLock = false;
                            }
                        }.start();
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Saves the chosen size zero-based (a 5 x 5 grid is stored as 2) with state 6 and a time of 0
     * for the puzzle and its list item, notifies the listener, and opens the play screen with
     * request code 11.
     */
    private void startPuzzleGame(int gameState) {
        // Without the full image, nothing is saved and the retry dialog is shown instead.
        if (UIApplication.currentPuzzleImage != null) {
            SoundManager.getInstance(LevelSetupActivity.this).playSounds(R.raw.click);

            if (UIApplication.currentSelectedPuzzle != null) {
                UIApplication.currentSelectedPuzzle.lastPlayedDimension = lastPuzzleDimensionPlayed - 3;
                UIApplication.currentSelectedPuzzle.savePuzzleState(UIApplication.currentSelectedPuzzle.lastPlayedDimension, 6, 0L, UIApplication.PUZZLE_MODE);
            }
            if (UIApplication.currentSelectedListItem != null) {
                UIApplication.currentSelectedListItem.saveListItemState(4, UIApplication.currentSelectedPuzzle.lastPlayedDimension, 6);
            } else {
                // When no list item is in memory, it is restored from prefs; its state is not
                // saved on this call.
                UIApplication.currentSelectedListItem = (PuzzleListItem) ObjectSerializerHelper.stringToObject(UIApplication.prefs
                        .getString("currentSelectedListItem", null));
            }
            if (puzzleStateChanged != null) {
                puzzleStateChanged.onPuzzleStateChanged(UIApplication.currentSelectedPuzzle.puzzleID);
            }
            // SLIDE mode opens PlaySlideActivity, and every other mode opens PlayPuzzleActivity.
            Intent intent = new Intent(LevelSetupActivity.this, UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE ? PlaySlideActivity.class : PlayPuzzleActivity.class);
            intent.putExtra("puzzleDimension", lastPuzzleDimensionPlayed);
            intent.putExtra("puzzleID", puzzleID);
            intent.putExtra("puzzleGameMode", gameState);
            startActivityForResult(intent, 11);
            Utils.startActivityAnimation(this);
        } else {
            if (dialog != null && !dialog.isShowing() && !isFinishing()) {
                dialog.show();
            }
        }
    }

    /**
     * Called by the play screens; the value is used as the grid size, so it must be 3 or more to
     * index the per-size arrays.
     */
    @Override
    public void onResolveNewState(int newState) {
        resolveCurrentPuzzleState(newState);
        if (puzzleStateChanged != null) {
            puzzleStateChanged.onPuzzleStateChanged(UIApplication.currentSelectedPuzzle.puzzleID);
        }
    }

    @Override
    public void onPuzzleLoaded() {

    }

    @Override
    public void onPuzzleSolved() {

    }

    @Override
    public void bannerAvaiableForActionID(String actionID) {
        // The banner is added only on screens taller than 480 pixels.
        if (UIApplication.screenHeight > 480) {
            Utils.addBannerToLayout(this, findViewById(R.id.rlAdViewHolder), actionID);
        }
    }

    @Override
    public void bannerUnavaibleForActionID(String actionID) {
        super.bannerUnavaibleForActionID(actionID);
        // Only the main banner action hides the ad holder; other actions just go to the
        // superclass.
        if (actionID.equalsIgnoreCase(getString(R.string.cms_banner))) {
            findViewById(R.id.rlAdViewHolder).setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LoadingManagerNEW.getInstance().onPause(this);
    }

    @Override
    public void onNeedConsent() {
        LoadingManagerNEW.getInstance().showConsent(LevelSetupActivity.this, getString(R.string.privacyPolicyUrl));
    }

    @Override
    public void cmsStarted() {
        super.cmsStarted();
        // The flag is true only when the showLoadingAfterCMSRestart string equals "YES", ignoring
        // case.
        LoadingManagerNEW.getInstance().cmsStarted(this, getString(R.string.showLoadingAfterCMSRestart).equalsIgnoreCase("YES"), getString(R.string.cms_app_start));
    }

    @Override
    public void startInterstitialAvaiableForActionID(String actionID) {
        super.startInterstitialAvaiableForActionID(actionID);
        LoadingManagerNEW.getInstance().startInterstitialAvaiableForActionID(LevelSetupActivity.this);
    }

    @Override
    public void startInterstitialUnavaiableForActionID(String actionID) {
        super.startInterstitialUnavaiableForActionID(actionID);
        LoadingManagerNEW.getInstance().startInterstitialUnavaiableForActionID(LevelSetupActivity.this);
    }

    /**
     * Grants Constants.WATCH_VIDEO_REWARD_HINTS hints and clears the started flag.
     */
    @Override
    public void videoRewardedForActionID(String actionID) {
        super.videoRewardedForActionID(actionID);
        Utils.addRewardHints(this, true, Constants.WATCH_VIDEO_REWARD_HINTS);
        UIApplication.isRewardVideoStarted = false;
    }

    @Override
    public void onBackPressed() {
        // When an interstitial is shown for the back action, the screen stays open;
        // takeoverADhiddenForActionID closes it once that ad is hidden.
        if (!CMSMain.showInterstitialForActionID(this, getString(R.string.cms_back))) {
            super.onBackPressed();
        }
    }

    @Override
    public void takeoverADhiddenForActionID(String actionID) {
        super.takeoverADhiddenForActionID(actionID);
        if (actionID.equalsIgnoreCase(getString(R.string.cms_back))) {
            finish();
        }
    }

    /**
     * Every path that closes this screen, including Cancel and the back ad, plays the exit
     * animation.
     */
    @Override
    public void finish() {
        super.finish();
        Utils.exitActivityAnimation(this);
    }

    public interface IPuzzleStateChanged {
        void onPuzzleStateChanged(int puzzleID);
    }

    /**
     * Makes sure slide grid images exist on disk, then shows the one for the current size and
     * starts the picture load on the UI thread.
     */
    private class LoadSlidePuzzleSchemas extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            String path = LevelSetupActivity.this.getApplicationContext().getFilesDir() + "/slide_schemas";
            String fileNamePNG = "schema_" + lastPuzzleDimensionPlayed + ".png";
            File schemaFile = new File(path, fileNamePNG);
            // Only the current size's file is checked; if it is missing, all sizes from 3 to
            // Constants.MAX_DIMENSION are generated, and saveSlideSchema skips any that exist.
            if (!schemaFile.exists()) {
                for (int i = 3; i <= Constants.MAX_DIMENSION; i++) {
                    saveSlideSchema(LevelSetupActivity.this.getApplicationContext(), i, previewImageDim);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            if (curentSlideSchema != null) {
                if (!curentSlideSchema.isRecycled()) {
                    curentSlideSchema.recycle();
                }
                curentSlideSchema = null;
            }
            // Falls back to drawing the grid in memory when the file could not be written or
            // decoded.
            curentSlideSchema = BitmapFactory.decodeFile(LevelSetupActivity.this.getFilesDir() + "/slide_schemas/schema_" + lastPuzzleDimensionPlayed + ".png");
            if (curentSlideSchema == null) {
                curentSlideSchema = getSchemaBitmapForDimension(LevelSetupActivity.this.getApplicationContext(), lastPuzzleDimensionPlayed, previewImageDim);
            }
            imgPuzzleSchema.setImageBitmap(curentSlideSchema);

            // Started only after the schema is shown, so the first resolveCurrentPuzzleState call
            // in slide mode finds the overlay in place.
            tryToLoadPuzzlePicture();
        }
    }
}
