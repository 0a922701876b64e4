/*
 * Records whether the player chose slide or jigsaw, builds the selected PuzzleGame from the
 * launching intent's extras, saves it serialized in prefs under "currentSelectedPuzzleItem", and
 * opens level setup.
 */
package com.renrimex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cms.CMSActivity;
import com.renrimex.helpers.ObjectSerializerHelper;
import com.renrimex.helpers.Utils;
import com.renrimex.models.PuzzleGame;
import com.renrimex.models.PuzzleMode;

/**
 * In combination mode, the player picks jigsaw or slide for the chosen puzzle (extras puzzleName,
 * puzzleID, puzzleIcon, puzzleImage) before its level setup.
 */
public class ChoosePuzzleModeActivity extends CMSActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_puzzle_mode);
        findViewById(R.id.btnJigsaw).setOnClickListener(this);
        findViewById(R.id.btnSlide).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any view other than btnSlide counts as jigsaw; set first because the PuzzleGame below
        // takes it.
        UIApplication.PUZZLE_MODE = v.getId() == R.id.btnSlide ? PuzzleMode.SLIDE : PuzzleMode.JIGSAW;
        Intent extras = getIntent();
        // puzzleID arrives as a string extra; an absent or non-numeric one makes parseInt throw.
        UIApplication.currentSelectedPuzzle = new PuzzleGame(Integer.parseInt(extras.getStringExtra("puzzleID")),
                extras.getStringExtra("puzzleName"), extras.getStringExtra("puzzleIcon"),
                extras.getStringExtra("puzzleImage"), UIApplication.PUZZLE_MODE);
        UIApplication.prefs.edit().putString("currentSelectedPuzzleItem", ObjectSerializerHelper.objectToString(UIApplication.currentSelectedPuzzle)).apply();
        startActivity(new Intent(this, LevelSetupActivity.class));
        Utils.startActivityAnimation(this);
    }
}
