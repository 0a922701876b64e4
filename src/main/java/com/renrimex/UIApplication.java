/*
 * Sets up process-wide state when the app starts and keeps it in public static fields that
 * activities and adapters read and write directly. onCreate opens the shared preferences, measures
 * the screen, configures the Universal Image Loader, copies resource flags into Constants and the
 * static fields, loads sounds on a background thread and starts UpdateService. Other code reads
 * these statics without null checks, so it depends on onCreate having run first. The image loader
 * in particular must be initialised before any displayImage call.
 */
package com.renrimex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.cms.helpers.CMSHelperFunctions;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.UpdateService;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Category;
import com.renrimex.models.Item;
import com.renrimex.models.PuzzleGame;
import com.renrimex.models.PuzzleListItem;
import com.renrimex.models.PuzzleMode;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Initialize Application object
 */
public class UIApplication extends MultiDexApplication {
    /**
     * Chosen in onCreate from the slide and jigsaw resource flags, and set again by the puzzle
     * list adapter each time a puzzle is picked.
     */
    public static PuzzleMode PUZZLE_MODE;
    public static long gameElipsedTime[] = new long[2];

    public static Resources res;

    public static Bitmap bluredBgdImage;
    public static int numOfHints;

    public static SharedPreferences prefs;
    /**
     * A single editor taken once in onCreate and shared by callers; values put through it are
     * saved only after a commit or apply.
     */
    public static SharedPreferences.Editor editor;

    public static int screenWidth, screenHeight;
    public static int gridCellSpacing = 1;//Spacing between cells in the grid, derived from the screen width
    /**
     * True when the category string resource is empty (see onCreate).
     */
    public static boolean MASTER_APP_MODE;
    public static boolean MASTER_APP_AD_ENABLED = false;

    public static ArrayList<Category> listOfAllCategories;
    public static ArrayList<Item> listOfItems;
    public static ArrayList<PuzzleListItem> listOfPuzzles;

    public static boolean SHOP_TAB_HINTS = true;

    public static PuzzleListItem currentSelectedListItem;
    public static PuzzleGame currentSelectedPuzzle;

    public static String currentCategoryName;
    public static int currentChosenIndexInList;
    public static int currentChosenDimension;
    public static Bitmap currentPuzzleImage;

    public static int numOfMoves[] = new int[2];

    public static boolean lockForPuzzleSolvedAnimation = false;

    public static double screenInches;

    public static ImageSize targetSize;

    public static boolean soundOn = true;

    public static boolean isRewardVideoStarted = false;

    /**
     * runnable, handler and toastCounter serve only showToastMessage. The handler is created while
     * the application object is built on the main thread, so delayed toasts are posted to that
     * thread.
     */
    Runnable runnable;
    Handler handler = new Handler();
    int toastCounter = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("puzzle_logic", "Application -> onCreate() is called");
        
        // Appends this app's package name and the version suffix to the static base URL in place.
        Constants.XML_URL += getPackageName() + Constants.XML_URL_VERSION_SUFIX;
        
        // prefs must be open before the soundOn and numOfHints reads below.
        prefs = getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);

        editor = prefs.edit();

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        // Spacing is about 4.3% of the width. For example, a 1080 px wide screen gives 1080 * 5 /
        // 115 = 46 px after integer division.
        gridCellSpacing = (screenWidth * 5) / 115;

        screenInches = Utils.getScreenSizeInInches(getApplicationContext());

        initImageLoader(this.getApplicationContext());

        res = getResources();

        soundOn = prefs.getBoolean("soundOn", true);
        // The stored sound setting defaults to on. It is pushed to SoundManager here, before the
        // background thread below loads the sounds.
        SoundManager.getInstance(UIApplication.this).setSoundState(soundOn);

        // The ad is enabled only when the package-name string is non-empty and starts with com.
        // Any other non-empty value disables it and, when CMSHelperFunctions.checkFromGooglePlay
        // returns false, also shows a repeating warning toast.
        if(!getString(R.string.masterAppAdPackageName).equalsIgnoreCase("")){
            if(getString(R.string.masterAppAdPackageName).startsWith("com."))
                MASTER_APP_AD_ENABLED = true;
            else {
                if (!CMSHelperFunctions.checkFromGooglePlay(getApplicationContext()))
                    showToastMessage("<big><b>Package name master app koju reklamiramo nije lepo upisan, mora da bude formata com.NekiPacgageName</b></big>");

                MASTER_APP_AD_ENABLED = false;

            }
        }else
            MASTER_APP_AD_ENABLED = false;

        // The stored hint count wins; the startHints resource only supplies the value when nothing
        // is stored yet.
        numOfHints = prefs.getInt("numOfHints", getResources().getInteger(R.integer.startHints));

        MASTER_APP_MODE = getString(R.string.category).equalsIgnoreCase("");

        // Unless enableInApps reads YES (case ignored), the first locked index is 0; otherwise it
        // comes from the unlockedPuzzles resource.
        if(getString(R.string.enableInApps).equalsIgnoreCase("YES"))
            Constants.FIRST_LOCKED_PUZZLE_INDEX = getResources().getInteger(R.integer.unlockedPuzzles);
        else
            Constants.FIRST_LOCKED_PUZZLE_INDEX = 0;

        Constants.NATIVE_ADS_ROWS_SKIPPER = getResources().getInteger(R.integer.nativeAdsRowsSkipper);

        Constants.WATCH_VIDEO_REWARD_HINTS = getResources().getInteger(R.integer.bonusHints);

        // Both flags give COMBINATION and slide alone gives SLIDE. Every other case, including
        // neither flag set, falls back to JIGSAW.
        if(getResources().getBoolean(R.bool.slide) && getResources().getBoolean(R.bool.jigsaw))
            PUZZLE_MODE = PuzzleMode.COMBINATION;
        else if(getResources().getBoolean(R.bool.slide))
            PUZZLE_MODE = PuzzleMode.SLIDE;
        else
            PUZZLE_MODE = PuzzleMode.JIGSAW;

        // Sound pool setup and sound loading run off the main thread, so startup does not wait for
        // them.
        Thread soundManagerInitialization = new Thread(
                new Runnable(){
                    @Override
                    public void run() {
                        SoundManager.getInstance(getApplicationContext()).init(5);
                        SoundManager.getInstance(getApplicationContext()).loadSounds(R.raw.click, R.raw.collect_reward,
                                R.raw.forward, R.raw.back,
                                R.raw.popup_in, R.raw.popup_out, R.raw.reward_ready);
                    }
                }
        );
        soundManagerInitialization.start();

        startService(new Intent(this, UpdateService.class));

        // Devices of 6.5 inches or more allow grids up to 12; smaller ones allow up to 8.
        if(screenInches >= 6.5) {
            Constants.MAX_DIMENSION = 12;
        } else {
            Constants.MAX_DIMENSION = 8;
        }
    }

    /**
     * *************************************************************
     *
     * Initialize Universal Image Loader Starts
     *
     * *************************************************************
     */
    public static void initImageLoader(Context context) {
        // false means external storage is not preferred for cacheDir. cacheDir2 is the default
        // cache directory, which UnlimitedDiskCache takes as its reserve.
        File cacheDir = StorageUtils.getCacheDirectory(context, false);
        File cacheDir2 = StorageUtils.getCacheDirectory(context);

        UnlimitedDiskCache unlimitedDiskCache = new UnlimitedDiskCache(cacheDir, cacheDir2, DefaultConfigurationFactory.createFileNameGenerator());

        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(Thread.NORM_PRIORITY);
        // Keeps only one decoded size per image URI in the memory cache.
        config.denyCacheImageMultipleSizesInMemory();

        // LIFO starts the most recent request first, so images for rows just scrolled into view
        // load before older queued ones.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);

        config.diskCache(unlimitedDiskCache);

        // Debug logs only for builds not installed from Google Play
        if(!CMSHelperFunctions.checkFromGooglePlay(context))
            config.writeDebugLogs();

        ImageLoader.getInstance().init(config.build());
    }
    /**
     * *************************************************************
     *
     * Initialize Universal Image Loader Ends
     *
     * *************************************************************
     */


    private void showToastMessage(final String messageToShow) {
        // Shows the toast at once, then reposts itself every 3 seconds while toastCounter is below
        // 3. The counter goes from 0 to 3, so the message appears four times, about 9 seconds
        // apart from first to last.
        runnable = new Runnable(){
            public void run(){
                Toast.makeText(UIApplication.this.getApplicationContext(), Html.fromHtml(messageToShow) , Toast.LENGTH_LONG).show();
                if(toastCounter < 3) {
                    toastCounter++;
                    handler.postDelayed(this,3000);
                }
            }
        };
        runnable.run();
    }
}
