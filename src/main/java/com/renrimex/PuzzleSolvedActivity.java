package com.renrimex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cms.CMSActivity;
import com.renrimex.helpers.ShareHelper;
import com.renrimex.helpers.Utils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shown when a puzzle is solved: its picture and time (extra "elapsedChrono"), with buttons to
 * share the picture and to save it to the gallery.
 */
public class PuzzleSolvedActivity extends CMSActivity implements View.OnClickListener {
    /** Where the crop app is asked to write the saved picture. */
    public static File file;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzle_solved);
        // If the bitmap is missing or recycled, the layout's own image stays.
        if (UIApplication.currentPuzzleImage != null && !UIApplication.currentPuzzleImage.isRecycled()) {
            ((ImageView) findViewById(R.id.imgPuzzle)).setImageBitmap(UIApplication.currentPuzzleImage);
        }
        ((TextView) findViewById(R.id.txtTimer)).setText(getIntent().getStringExtra("elapsedChrono"));
        // A new picture: the one shared before must be written again.
        ShareHelper.resetShareableImageUri();
        // All six buttons share onClick; btnSave saves the picture where the others share it.
        for (int id : new int[]{R.id.btnNativeShare, R.id.btnFbShare, R.id.btnTwitterShare, R.id.btnGooglePlusShare,
                R.id.btnInstagramShare, R.id.btnSave}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The file name depends only on the puzzle ID, so repeated shares of one puzzle reuse the
        // same name.
        String imageName = "puzzle_" + UIApplication.currentSelectedPuzzle.puzzleID + ".png";
        // The button id tells the task where to share; the last argument is true only for Save.
        new ShareHelper.ShareImageTask(this, v.getId(), UIApplication.currentPuzzleImage, imageName, v.getId() == R.id.btnSave)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The crop app may leave the output file unwritten; the picture is then saved as it is.
        if (requestCode == 301 && resultCode == RESULT_OK && file != null) {
            if (!file.exists()) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    UIApplication.currentPuzzleImage.compress(Bitmap.CompressFormat.JPEG, 95, out);
                } catch (Exception e) {
                    // If writing fails, the gallery is not told about the file.
                    return;
                }
            }
            // Scanning makes the written file visible to gallery apps.
            MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, null);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so the exit animation replaces the default transition.
        Utils.exitActivityAnimation(this);
    }
}
