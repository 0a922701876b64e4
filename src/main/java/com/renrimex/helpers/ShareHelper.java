/*
 * Turns a finished puzzle bitmap into a cached image file and hands it to other apps, either to
 * share it or to crop it into a public media folder. ShareImageTask drives the work on a
 * background thread. It writes the image through saveImageToInternalStorageAndGetUri, which
 * returns a FileProvider content URI. It then either opens a crop chooser through startCropper or,
 * for a share button, checks that the target app is installed and builds a filtered chooser in
 * shareVia. The static shareableImageUri keeps the share file between tasks until
 * resetShareableImageUri or a gallery task clears it. Failures come back as resource message
 * strings, and an empty string means success.
 */
package com.renrimex.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.renrimex.PuzzleSolvedActivity;
import com.renrimex.R;
import com.renrimex.UIApplication;
import com.renrimex.models.PuzzleMode;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class ShareHelper {

    /**
     * Content URI of the framed share image in the cache, shared by every ShareImageTask; null
     * means the next share must render and write the file again.
     */
    public static Uri shareableImageUri = null;
    public static Uri saveImageUri = null;

    /**
     * Clearing this makes the next non-gallery ShareImageTask re-render and rewrite the share file
     * instead of reusing the old URI.
     */
    public static void resetShareableImageUri() {
        shareableImageUri = null;
    }


    Uri getShareableUri() {
        return shareableImageUri;
    }


    /**
     * Writes the bitmap as a lossless PNG into the cache directory and returns a FileProvider
     * content URI for it, with the package name as authority, so a provider with that authority
     * must be declared. With saveToGallery the bitmap is written unchanged under the fixed name
     * saved_puzzle.png and imageName is not used; otherwise a framed copy is composed first. Any
     * exception, including an authority with no matching provider, yields null instead of
     * propagating.
     */
    public static Uri saveImageToInternalStorageAndGetUri(Context context, Bitmap bitmap, String imageName,
                                                          boolean saveToGallery) {
        try {
            File exportPath = null;

            // save image to local storage
            if (saveToGallery) {
                exportPath = new File(context.getCacheDir(), "saved_puzzle.png");
                FileOutputStream out = new FileOutputStream(exportPath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();

            } else {
                // Integer division keeps the offset small: a 40000-pixel-wide bitmap gives padding
                // 2 and a 40004 by 40004 canvas. The canvas is square and sized from the width
                // alone.
                int padding = bitmap.getWidth() / 20000;
                Bitmap bitmapWithWhiteBorder = Bitmap.createBitmap(bitmap.getWidth() * 10001 / 10000,
                        bitmap.getWidth() * 10001 / 10000, Bitmap.Config.ARGB_8888);
                Canvas canvasTemp = new Canvas(bitmapWithWhiteBorder);
                canvasTemp.drawBitmap(bitmap, padding, padding, null);
                Paint filepaint = new Paint();
                // Picks the frame drawable by name at runtime, the slide variant only in SLIDE
                // mode, and requests it at the bitmap's width in both dimensions.
                Bitmap img = ScalingPhotos.readImage(context, context.getResources().getIdentifier(UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE ? "share_puzzle_slide" : "share_puzzle", "drawable", context.getPackageName()), bitmap.getWidth(), bitmap.getWidth());
                // Drawn after the puzzle at the same offset, so the frame lies on top of the
                // puzzle image.
                canvasTemp.drawBitmap(img, padding, padding, filepaint);

                exportPath = new File(context.getCacheDir(), imageName);
                FileOutputStream out = new FileOutputStream(exportPath);
                bitmapWithWhiteBorder.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                // Only the two temporaries made here are recycled; the caller's bitmap stays owned
                // by the caller and remains usable.
                if (bitmapWithWhiteBorder != null && !bitmapWithWhiteBorder.isRecycled()) {
                    bitmapWithWhiteBorder.recycle();
                }

                if (img != null && !img.isRecycled()) {
                    img.recycle();
                }
            }
            return FileProvider.getUriForFile(context, context.getPackageName(), exportPath);
        } catch (Exception e) {
            return null;
        }

    }


    /**
     * Builds one explicit ACTION_SEND intent per accepted activity and opens a system chooser
     * limited to them, with the result returned to the activity under request code 300. A
     * non-empty packageName is a lowercase fragment matched against each activity's package name
     * or class name; for example "insta" accepts any package containing it. An empty packageName
     * accepts every image handler but keeps only the first activity of each package.
     */
    public static void shareVia(Activity activity, String packageName, Uri uri, String textToShare) throws Exception {

        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(shareIntent, 0);
        HashSet<String> addedPackages = new HashSet<String>();

        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                // Read access is granted to every resolved package before filtering, so whichever
                // target the user picks can open the content URI.
                activity.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                targetedShareIntent.setType("image/*");

                // App for sharing
                if (!packageName.equalsIgnoreCase("")) {
                    if ((info.activityInfo.packageName.toLowerCase().contains(packageName) ||
                            info.activityInfo.name.toLowerCase().contains(packageName))) {

                        // One package gets only the image stream; every other target also gets the
                        // message text followed by a store link built from this app's package
                        // name.
                        if (!info.activityInfo.packageName.equalsIgnoreCase("com.facebook.katana")) {
                            targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare + "\n"
                                    + "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                            targetedShareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                        } else {
                            targetedShareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                        }

                        targetedShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        targetedShareIntent.setPackage(info.activityInfo.packageName);
                        // setClassName pins the intent to that single activity, so each chooser
                        // entry maps to exactly one target.
                        targetedShareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                        targetedShareIntents.add(targetedShareIntent);

                    }
                }
                // General Share
                else {

                    if (!info.activityInfo.packageName.equalsIgnoreCase("com.facebook.katana")) {
                        targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare + "\n"
                                + "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                        targetedShareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                    } else {
                        targetedShareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                    }
                    targetedShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    targetedShareIntent.setPackage(info.activityInfo.packageName);
                    targetedShareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);

                    // Deduplication by package applies only to the general share; in the targeted
                    // branch every matching activity of a package is added.
                    if (!addedPackages.contains(info.activityInfo.packageName)) {
                        addedPackages.add(info.activityInfo.packageName);
                        targetedShareIntents.add(targetedShareIntent);
                    }
                }
            }
        }

        // Choose Application Dialog menu
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1),
                activity.getString(R.string.shareDialogTitle));
        // The last collected intent was removed to become the chooser's primary target, and the
        // rest go in EXTRA_INITIAL_INTENTS, which the chooser lists ahead of its own matches. With
        // no match the list is empty, remove throws IndexOutOfBoundsException, and ShareImageTask
        // turns that into its generic share error.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                targetedShareIntents.toArray(new Parcelable[]{}));
        activity.startActivityForResult(chooserIntent, 300);
    }

    /**
     * Lookup by exact package name: getApplicationInfo throws NameNotFoundException when the
     * package is absent, which maps to false.
     */
    public static boolean facebookInstalledOrNot(Context context) {

        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getApplicationInfo("com.facebook.katana", 0);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Same exact-name lookup as the check above, for a different package.
     */
    public static boolean instagramInstalledOrNot(Context context) {

        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getApplicationInfo("com.instagram.android", 0);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Unlike the exact-name checks, this is true when any activity handling ACTION_SEND for
     * image/jpeg has "twit" in its package or class name, case-insensitively, so it matches any
     * such app rather than one package.
     */
    public static boolean isTwitterInstalled(Context context) {

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);

        boolean twitter = false;
        for (final ResolveInfo app : activityList) {
            final Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
            targetedShareIntent.setType("image/jpeg");


            if ((app.activityInfo.packageName.toLowerCase().contains("twit") ||
                    app.activityInfo.name.toLowerCase().contains("twit"))) {
                targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.sharedImageMessage));
                targetedShareIntent.setPackage(app.activityInfo.packageName);
                targetedShareIntents.add(targetedShareIntent);
                twitter = true;
            }
        }
        return twitter;
    }


    /**
     * True only when the exact package is installed.
     */
    public static boolean isGooglePlusInstalled(Context context) {

        try {
            context.getPackageManager().getApplicationInfo("com.google.android.apps.plus", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

    }

    /**
     * Sends the text, store link and image to one fixed package through ShareCompat. Returns an
     * empty string once startActivity succeeds. If startActivity throws, for example
     * ActivityNotFoundException when that package has no matching activity, it returns the
     * not-installed message. Callers test for the empty string.
     */
    public static String loadGooglePlus(Activity activity, Uri uri, String textToShare) {

        Intent shareIntent2 = ShareCompat.IntentBuilder.from(activity)
                .setText(textToShare + "\n" + "https://play.google.com/store/apps/details?id=" + activity.getPackageName())
                .setType("image/*")
                .setStream(uri)
                .getIntent()
                // Need to set package so it shares only on Google+
                .setPackage("com.google.android.apps.plus");

        try {
            activity.startActivity(shareIntent2);
            ;
            return "";
        } catch (Exception e) {
            return activity.getString(R.string.googlePlusNotInstalledMessage);
        }
    }

    /**
     * Runs one share or save request. onPreExecute shows a progress dialog, doInBackground writes
     * the file and launches the chosen app, and onPostExecute dismisses the dialog and toasts
     * errorMessage on failure. doInBackground returns 1 for success, or 0 with errorMessage set.
     */
    public static class ShareImageTask extends AsyncTask<Void, Void, Integer> {

        Activity context;
        /**
         * View ID of the tapped button, which picks the switch branch; an unknown ID falls to
         * default and reports success without sharing anything.
         */
        int pressedButtonID;
        /**
         * Cache file name of the framed share image; in the gallery path it instead becomes the
         * prefix of the cropped output file name.
         */
        String savedImageName;
        String errorMessage;
        String textToShare;
        ProgressDialog loading;
        Bitmap shareableImage;
        boolean saveToGallery;
        File savedImagePath;

        public ShareImageTask(Activity shareActivity, int pressedBtnID, Bitmap bmpImageToRead, String iamgeName, boolean saveImageToGallery) {

            context = shareActivity;
            pressedButtonID = pressedBtnID;
            shareableImage = bmpImageToRead;
            savedImageName = iamgeName;
            saveToGallery = saveImageToGallery;
            loading = new ProgressDialog(shareActivity);
            loading.setMessage(context.getString(R.string.txtLoading));
            // Tapping outside the dialog will not dismiss it while the task runs; onPostExecute
            // dismisses it.
            loading.setCanceledOnTouchOutside(false);
            errorMessage = null;
            // A gallery save clears the cached share URI, so the next share renders the framed
            // image again instead of reusing the old file.
            if (saveToGallery) {
                shareableImageUri = null;
            }
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();
            if (loading != null && !loading.isShowing()) {
                loading.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // The gallery path writes the plain PNG and opens the crop chooser; it neither reads
            // nor sets the cached share URI.
            if(saveToGallery){
                // save image to local storage using File provider, then let the user crop it
                Uri savedImageUri = saveImageToInternalStorageAndGetUri(context, shareableImage, savedImageName, saveToGallery);
                // startCropper returns an empty string once its chooser is launched, so only a
                // non-empty message counts as failure.
                errorMessage = (savedImageUri == null) ? context.getString(R.string.sharedImageError) : startCropper(context, savedImageName, savedImageUri);
                if(errorMessage!= null && !errorMessage.equalsIgnoreCase("")){
                    return 0;
                }
            }
            else{
                // Reuses the file from an earlier task when one is cached, so the image is
                // rendered only on the first share after a reset.
                if(shareableImageUri == null) {
                    shareableImageUri = saveImageToInternalStorageAndGetUri(context, shareableImage, savedImageName, saveToGallery);
                }

                try {
                    if(shareableImageUri != null) {
                        switch (pressedButtonID) {
                            case R.id.btnFbShare:
                                if (facebookInstalledOrNot(context)) {
                                    shareVia(context, "facebook", shareableImageUri, context.getString(R.string.sharedImageMessage));
                                } else {
                                    errorMessage = context.getString(R.string.facebookNotInstalledMessage);
                                    return 0;
                                }
                                break;
                            case R.id.btnTwitterShare:
                                if (isTwitterInstalled(context)) {
                                    shareVia(context, "twi", shareableImageUri, context.getString(R.string.sharedImageMessage));
                                } else {
                                    errorMessage = context.getString(R.string.twitterNotInstalledMessage);
                                    return 0;
                                }
                                break;
                            case R.id.btnGooglePlusShare:
                                if (isGooglePlusInstalled(context)) {
                                    // loadGooglePlus reports failure only through its message.
                                    errorMessage = loadGooglePlus(context, shareableImageUri, context.getString(R.string.sharedImageMessage));
                                    // An empty string means the activity was started.
                                    if (!errorMessage.equalsIgnoreCase("")) {
                                        return 0;
                                    }
                                } else {
                                    errorMessage = context.getString(R.string.googlePlusNotInstalledMessage);
                                    return 0;
                                }
                                break;
                            case R.id.btnNativeShare:
                                // An empty fragment selects the general chooser over every image
                                // handler, with no install check.
                                shareVia(context, "", shareableImageUri, context.getString(R.string.sharedImageMessage));
                                break;

                            case R.id.btnInstagramShare:
                                if (instagramInstalledOrNot(context)) {
                                    shareVia(context, "insta", shareableImageUri, context.getString(R.string.sharedImageMessage));
                                } else {
                                    errorMessage = context.getString(R.string.instagramNotInstalledMessage);
                                    return 0;
                                }
                                break;

                            default:
                                break;
                        }
                    }
                    else{
                        errorMessage = context.getString(R.string.sharedImageError);
                        return 0;
                    }
                } catch (Exception e) {
                    // Catches throws from shareVia, including an empty match list, so any failure
                    // there becomes the generic share error.
                    errorMessage = context.getString(R.string.sharedImageError);
                    return 0;
                }
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer returnValue) {
            super.onPostExecute(returnValue);
            if (loading != null && loading.isShowing()) {
                loading.dismiss();
            }
            // Only a zero result with a non-empty message is toasted; a successful run shows
            // nothing further here.
            if(returnValue <=0 ){
                if(errorMessage != null && !errorMessage.equalsIgnoreCase("")) {
                    Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Offers a chooser of apps handling the com.android.camera.action.CROP action for the given
     * image. It asks for a 1:1 crop scaled to the screen width and written as a new JPEG in a
     * public media directory. cameraAppname serves only as the output file name prefix, followed
     * by a timestamp in the yyyyMMdd_HHmmss pattern. The target file is stored in the static
     * PuzzleSolvedActivity.file before launch, and the chooser uses request code 301. Returns an
     * empty string when launched and an error message otherwise.
     */
    static String startCropper(Activity activity, String cameraAppname, Uri uri){

        String errorMessage = "";
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);

        DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = df.format(new Date(System.currentTimeMillis()));

        List<Intent> cropList = new ArrayList<Intent>();

        File mediaFile = null;
        // The first existing directory wins, in the order DCIM, Pictures, Documents, Downloads; if
        // none exists the save-error message is returned and nothing is launched.
        if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).exists()) {
            mediaFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        }
        else if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).exists()) {
            mediaFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        else if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).exists()) {
            mediaFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        }
        else if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).exists()) {
            mediaFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }


        if(mediaFile != null && mediaFile.exists()){
            // Checked only after a directory is found, so a missing directory reports the save
            // error even when no cropper is installed.
            if (list.isEmpty()) {
                errorMessage = activity.getString(R.string.noCropperAppError);
            }
            else {

                // Create output file here
                PuzzleSolvedActivity.file = new File(mediaFile.getAbsolutePath() + File.separator + cameraAppname + "_" + date + ".jpg");

                HashSet<String> addedPackages = new HashSet<String>();

                for (ResolveInfo res : list) {
                    final Intent intentCrop = new Intent("com.android.camera.action.CROP");
                    try {

                        intentCrop.setType("image/*");
                        intentCrop.setData(uri);
                        // The cropper reads the source through the FileProvider content URI, which
                        // the read-permission flag below opens to it, and writes its result to a
                        // file URI of the public path.
                        intentCrop.putExtra("output", Uri.fromFile(PuzzleSolvedActivity.file));
                        intentCrop.putExtra("crop", "true");
                        intentCrop.putExtra("aspectX", 1);
                        intentCrop.putExtra("aspectY", 1);
                        // Output is square at the screen width, for example 1080 by 1080 on a
                        // 1080-pixel-wide screen, matching the 1:1 aspect extras.
                        intentCrop.putExtra("outputX", UIApplication.screenWidth);
                        intentCrop.putExtra("outputY", UIApplication.screenWidth);

                        // return-data false asks the cropper to write to the output URI instead of
                        // returning the bitmap inside the result intent.
                        intentCrop.putExtra("return-data", false);
                        intentCrop.putExtra("scale", true);
                        intentCrop.putExtra("savedImageName", cameraAppname + "_" + date + ".jpg");

                        intentCrop.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    intentCrop.setPackage(res.activityInfo.packageName);
                    intentCrop.setClassName(res.activityInfo.packageName, res.activityInfo.name);
                    // One entry per package; the list was checked non-empty, so cropList holds at
                    // least one intent before the chooser takes the last one.
                    if (!addedPackages.contains(res.activityInfo.packageName)) {
                        addedPackages.add(res.activityInfo.packageName);
                        cropList.add(intentCrop);
                    }
                }
                // Choose Application Dialog menu
                Intent chooserIntent = Intent.createChooser(cropList.remove(cropList.size() - 1),
                        activity.getString(R.string.cropDialogTitle));
                // The removed last intent is the primary target; the remaining ones are shown as
                // initial intents.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cropList.toArray(new Parcelable[]{}));



                try {
                    // Any exception from launching the chooser maps to the no-cropper message.
                    activity.startActivityForResult(chooserIntent, 301);
                } catch (Exception e) {
                    errorMessage = activity.getString(R.string.noCropperAppError);
                }
            }
        }
        else{
            errorMessage = activity.getString(R.string.saveImageError);
        }

        return errorMessage;
    }
}
