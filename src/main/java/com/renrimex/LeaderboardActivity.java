/*
 * Shows an online leaderboard for the puzzle size currently chosen, with the local player's row
 * pinned above a scrolling list of at most 100 entries. onCreate registers a guest with the
 * EllaVia worker and shows a loading dialog, and the worker's callbacks then chain: a successful
 * registration with a stored name submits the best time or goes straight to fetching, a finished
 * submit starts the fetch, and the fetched scores fill the pinned row and the RecyclerView. With
 * no stored name, ChangeNameDialog asks for one, and a confirmed change stores the name and takes
 * the same submit-or-fetch path. A failure shows a toast and closes the screen, and cancelling the
 * loading dialog sets a flag that makes later callbacks return early. Scores are sent as 100000000
 * minus the best time in whole seconds, so a shorter time gives a larger score.
 */
package com.renrimex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cms.CMSActivity;
import com.renrimex.adapters.VerticalSpaceItemDecoration;
import com.renrimex.customComponents.AutoResizeTextView;
import com.renrimex.customComponents.ChangeNameDialog;
import com.renrimex.customComponents.CountDownTimer;
import com.renrimex.helpers.LoadingManagerNEW;
import com.renrimex.helpers.Utils;
import com.renrimex.models.PuzzleMode;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ellavia.EllaVia;
import com.ellavia.models.WBGCUser;

import java.util.ArrayList;

public class LeaderboardActivity extends CMSActivity implements EllaVia.EllaViaInterface, ChangeNameDialog.IOnUserNameChanged
{
	RecyclerView rvContent;

	RelativeLayout rlLocalUserHolder;

	ImageView btnChangeName;

	/**
	 * Set once the spacing decoration is added, so a second fetch after a name change does not add
	 * another decoration and double the gaps between rows.
	 */
	boolean verticalDecorationSpaceAdded = false;

	TextView txtLeaderBoardTitle;

	ChangeNameDialog changeNameDialog;

	/**
	 * Set when the user cancels the loading dialog; each worker callback checks it first, so
	 * results that arrive afterwards neither show dialogs nor start requests on a screen that is
	 * finishing.
	 */
	boolean loadingDialogIsCancelled;

	int disciplineID;

	/**
	 * Names at least this long are cut to this many characters plus "...", e.g. a 16-character
	 * name with width 14 becomes its first 14 characters followed by "...". onCreate raises it to
	 * 20 on screens of 9 inches or more.
	 */
	int MAX_NAME_WIDTH = 14;

	EllaVia wbgcWorker;

	/**
	 * Entry taken out of the fetched list to be shown in rlLocalUserHolder rather than in the
	 * RecyclerView.
	 */
	WBGCUser localUser;

	/**
	 * Reused across fetches by clearing and refilling; the adapter is given this same list.
	 */
	ArrayList<WBGCUser> localArrayList;

	ProgressDialog loading;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leaderboard);

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Only when the app has both slide and jigsaw puzzles and slide mode is active is the
		// dimension scaled, so slide and jigsaw boards get different ids: dimension 4 gives 40 in
		// slide mode and 4 otherwise.
		disciplineID = (getResources().getBoolean(R.bool.slide) && getResources().getBoolean(R.bool.jigsaw) && UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE) ? UIApplication.currentChosenDimension * 10 : UIApplication.currentChosenDimension;

		MAX_NAME_WIDTH = (UIApplication.screenInches >= 9) ? 20 : 14;

		txtLeaderBoardTitle = findViewById(R.id.txtLeaderBoardTitle);
		txtLeaderBoardTitle.setTextColor(ContextCompat.getColor(this, R.color.leaderboardTitleColor));

		rlLocalUserHolder = findViewById(R.id.rlLocalUserHolder);

		btnChangeName = findViewById(R.id.btnChangeName);

		rvContent = findViewById(R.id.rvContent);

		loading = new ProgressDialog(this);
		loading.setMessage(getString(R.string.txtLoading));

		wbgcWorker = new EllaVia(this);
		wbgcWorker.setListener(this);

		// Registration runs asynchronously and reports to onRegisterFinish; slide mode uses its
		// own identity string here and in every later submit and fetch.
		wbgcWorker.registerGuest((UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE) ? getString(R.string.leaderBoardSlideIdentityID) : getString(R.string.leaderBoardIdentityID));

		// Avoids showing a dialog over an activity that is already finishing.
		if (!isFinishing())
		{
			loading.show();
		}

		// The listener is static, so onDestroy clears it to stop the dialog calling back into a
		// destroyed screen.
		ChangeNameDialog.onUserNameChangedListener = this;

		btnChangeName.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				loadChangeNameDialog();
			}
		});
		// Touching outside does not dismiss the dialog; cancelling it, e.g. with back, marks the
		// screen cancelled and closes it.
		loading.setCanceledOnTouchOutside(false);
		loading.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				loadingDialogIsCancelled = true;
				finish();
			}
		});
	}

	@Override
	public void bannerAvaiableForActionID(String actionID)
	{
		Utils.addBannerToLayout(LeaderboardActivity.this, findViewById(R.id.rlAdViewHolder), actionID);
	}

	@Override
	public void cmsStarted()
	{
		super.cmsStarted();

		// The resource string is compared to "YES" case-insensitively to decide whether loading is
		// shown again after a CMS restart.
		LoadingManagerNEW.getInstance().cmsStarted(this, getString(R.string.showLoadingAfterCMSRestart).equalsIgnoreCase("YES"), getString(R.string.cms_app_start));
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
	public void onPause()
	{
		super.onPause();

		LoadingManagerNEW.getInstance().onPause(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Cleared only while it still points here, so a newer instance that has already registered
		// itself keeps its listener.
		if (ChangeNameDialog.onUserNameChangedListener == this)
		{
			ChangeNameDialog.onUserNameChangedListener = null;
		}
	}

	@Override
	public void onNeedConsent()
	{
		LoadingManagerNEW.getInstance().showConsent(this, getString(R.string.privacyPolicyUrl));
	}

	/**
	 * Hides the loading dialog first so the name dialog is not left beneath it; the dialog is
	 * created once and reused on later calls.
	 */
	private void loadChangeNameDialog()
	{
		if (loading != null && loading.isShowing())
		{
			loading.dismiss();
		}

		if (changeNameDialog == null)
		{
			changeNameDialog = new ChangeNameDialog(this);
		}

		if (changeNameDialog != null && !changeNameDialog.isShowing())
		{
			changeNameDialog.show();
		}
	}

	@Override
	public void onRegisterFinish(boolean wasSuccessfully)
	{
		if (loadingDialogIsCancelled)
		{
			return;
		}

		if (wasSuccessfully)
		{
			// A stored name decides whether the player can go straight to the board or must pick a
			// name first.
			String userName = UIApplication.prefs.getString("registerUser", null);

			if (userName != null)
			{
				if (!isFinishing())
				{
					if (loading != null && !loading.isShowing())
					{
						loading.show();
					}
				}

				// The array is indexed from dimension 3, so dimension 3 reads slot 0. Only a best
				// time below Long.MAX_VALUE is submitted; otherwise the board is only fetched.
				if (UIApplication.currentSelectedPuzzle.arrayOfBestPuzzlePlayedTimesInMillisec[UIApplication.currentChosenDimension - 3] < Long.MAX_VALUE)
				{
					if (!loadingDialogIsCancelled)
					{
						// Example: 95000 ms gives 95 seconds and a score of 99999905; integer
						// division drops the milliseconds, so 95999 ms also gives 95.
						// onSubmitScoreFinish then starts the fetch.
						wbgcWorker.submitScore(String.valueOf(disciplineID), String.valueOf(100000000 - (UIApplication.currentSelectedPuzzle.arrayOfBestPuzzlePlayedTimesInMillisec[UIApplication.currentChosenDimension - 3] / 1000)), false, (UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE) ? getString(R.string.leaderBoardSlideIdentityID) : getString(R.string.leaderBoardIdentityID));
					}
				}
				else
				{
					if (!loadingDialogIsCancelled)
					{
						wbgcWorker.getScore(String.valueOf(disciplineID), "alltime", (UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE) ? getString(R.string.leaderBoardSlideIdentityID) : getString(R.string.leaderBoardIdentityID));
					}
				}
			}
			else
			{
				// A confirmed name goes through onUserNameChanged, changeUserName and
				// onChangeUsernameFinish, which resumes the submit-or-fetch path.
				loadChangeNameDialog();
			}
		}
		else
		{
			if (loading != null && loading.isShowing())
			{
				loading.dismiss();
			}

			Toast.makeText(this, getString(R.string.registerUserError), Toast.LENGTH_SHORT).show();

			finish();
		}
	}

	@Override
	public void onGetScoreFinish(boolean wasSuccessfully, ArrayList<WBGCUser> arrayListScoreResult)
	{
		if (loadingDialogIsCancelled)
		{
			return;
		}

		// A failed call and an empty result are both handled as an error that closes the screen.
		if (wasSuccessfully && arrayListScoreResult != null && arrayListScoreResult.size() > 0)
		{
			if (localArrayList == null)
			{
				localArrayList = new ArrayList<WBGCUser>();
			}
			else
			{
				localArrayList.clear();
			}

			localArrayList.addAll(arrayListScoreResult);

			// Only the first entry is checked; when it is flagged as the local user it is removed
			// from the list and pinned.
			if (localArrayList != null && localArrayList.size() > 0 && localArrayList.get(0).isLocalUser())
			{
				localUser = localArrayList.remove(0);
			}

			// The rank arrives as a string; a rank above 0 shows the pinned row, otherwise the
			// holder is hidden.
			if (Integer.parseInt(localUser.getRank()) > 0)
			{
				// Inflated without a parent, so the view gets its layout params only when added to
				// rlLocalUserHolder, which is why the sizing below happens after addView.
				View childView = getLayoutInflater().inflate(R.layout.leaderboard_item, null);

				AutoResizeTextView txtUserPosition = childView.findViewById(R.id.txtUserPosition);
				AutoResizeTextView txtUserName = childView.findViewById(R.id.txtUserName);
				AutoResizeTextView txtUserBestTime = childView.findViewById(R.id.txtUserBestTime);

				txtUserPosition.setText(localUser.getRank());
				txtUserPosition.setTextColor(ContextCompat.getColor(LeaderboardActivity.this, R.color.leaderboardUserRankColor));

				String userNameTmp = (localUser.getName().length() >= MAX_NAME_WIDTH) ? localUser.getName().substring(0, MAX_NAME_WIDTH) + "..." : localUser.getName();
				txtUserName.setText(userNameTmp);
				txtUserName.setTextColor(ContextCompat.getColor(LeaderboardActivity.this, R.color.leaderboardUserNameColor));

				// Small, narrow phones get a fixed 16sp name size.
				if (UIApplication.screenInches < 6 && UIApplication.screenWidth < 720)
				{
					txtUserName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				}

				Chronometer dummyChronometerLocal = new Chronometer(LeaderboardActivity.this);
				// The chronometer is never started and serves only to format the time: score
				// 99999905 gives 100000000 - 99999905 = 95 seconds, the base is set 95000 ms
				// before now, and the text reads 01:35.
				dummyChronometerLocal.setBase(SystemClock.elapsedRealtime() - (100000000 - Integer.parseInt(localUser.getScore())) * 1000);

				txtUserBestTime.setText(dummyChronometerLocal.getText());
				txtUserBestTime.setTextColor(ContextCompat.getColor(LeaderboardActivity.this, R.color.leaderboardUserScoreColor));

				RelativeLayout rlLeaderBordItemRoot = childView.findViewById(R.id.rlLeaderBordItemRoot);
				rlLeaderBordItemRoot.setBackgroundResource(R.drawable.leaderboard_tab_green);

				// A name change fetches the scores again, so the old pinned row is replaced.
				rlLocalUserHolder.removeAllViews();
				rlLocalUserHolder.addView(childView);
				rlLocalUserHolder.setVisibility(View.VISIBLE);

				// Large screens get a 70dp row at 80% of the screen width, e.g. 864 px on a 1080
				// px screen; smaller ones use the header height with a 5dp bottom margin.
				if (UIApplication.screenInches >= 6.5)
				{
					childView.getLayoutParams().height = Utils.convertDipToPixels(70, getApplicationContext());
					childView.getLayoutParams().width = (UIApplication.screenWidth * 8) / 10;
				}
				else
				{
					childView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.headerHeight);

					((RelativeLayout.LayoutParams) childView.getLayoutParams()).bottomMargin = Utils.convertDipToPixels(5, getApplicationContext());
				}
			}
			else
			{
				rlLocalUserHolder.setVisibility(View.GONE);
			}

			// The layout manager and adapter are replaced on every successful fetch, including the
			// one after a name change.
			rvContent.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));

			rvContent.setHasFixedSize(true);

			if (!verticalDecorationSpaceAdded)
			{
				verticalDecorationSpaceAdded = true;

				rvContent.addItemDecoration(new VerticalSpaceItemDecoration(Utils.convertDipToPixels(5, getApplicationContext())));
			}

			LeaderboardRecyclerAdapter adapterLeaderboard = new LeaderboardRecyclerAdapter(LeaderboardActivity.this, localArrayList);
			rvContent.setAdapter(adapterLeaderboard);

			// The list is narrowed to 80% only above 6.5 inches, while the pinned row is narrowed
			// from 6.5 inches on.
			if (UIApplication.screenInches > 6.5)
			{
				rvContent.getLayoutParams().width = (UIApplication.screenWidth * 8) / 10;
			}

			// onTick does nothing; only onFinish acts, closing the loading dialog once the timer
			// ends rather than at once.
			CountDownTimer cdt = new CountDownTimer(500, 100)
			{
				@Override
				public void onTick(long millisUntilFinished)
				{

				}

				@Override
				public void onFinish()
				{
					if (loading != null && loading.isShowing())
					{
						loading.dismiss();
					}
				}
			};

			cdt.start();
		}
		else
		{
			Toast.makeText(this, getString(R.string.loadingLeaderboardError), Toast.LENGTH_SHORT).show();

			if (loading != null && loading.isShowing())
			{
				loading.dismiss();
			}

			finish();
		}
	}

	@Override
	public void onSubmitScoreFinish(boolean wasSuccessfully, String result)
	{
		if (loadingDialogIsCancelled)
		{
			return;
		}

		if (wasSuccessfully && wbgcWorker != null)
		{
			// The fetch is started only after the submit reports back.
			wbgcWorker.getScore(String.valueOf(disciplineID), "alltime", getString((UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE) ? R.string.leaderBoardSlideIdentityID : R.string.leaderBoardIdentityID));
		}
		else
		{
			Toast.makeText(this, getString(R.string.loadingLeaderboardError), Toast.LENGTH_SHORT).show();

			if (loading != null && loading.isShowing())
			{
				loading.dismiss();
			}

			finish();
		}
	}

	@Override
	public void onChangeUsernameFinish(boolean wasSuccessfully)
	{
		if (loadingDialogIsCancelled)
		{
			return;
		}

		if (wasSuccessfully && wbgcWorker != null)
		{
			// Storing the worker's name lets onRegisterFinish skip the name dialog on later
			// visits.
			UIApplication.editor.putString("registerUser", wbgcWorker.getUserName()).apply();

			if (!isFinishing())
			{
				if (loading != null && !loading.isShowing())
				{
					loading.show();
				}
			}

			// Same submit-or-fetch choice and score formula as in onRegisterFinish.
			if (UIApplication.currentSelectedPuzzle.arrayOfBestPuzzlePlayedTimesInMillisec[UIApplication.currentChosenDimension - 3] < Long.MAX_VALUE)
			{
				wbgcWorker.submitScore(String.valueOf(disciplineID), String.valueOf(100000000 - (UIApplication.currentSelectedPuzzle.arrayOfBestPuzzlePlayedTimesInMillisec[UIApplication.currentChosenDimension - 3] / 1000)), false, (UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE) ? getString(R.string.leaderBoardSlideIdentityID) : getString(R.string.leaderBoardIdentityID));
			}
			else
			{
				wbgcWorker.getScore(String.valueOf(disciplineID), "alltime", (UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE) ? getString(R.string.leaderBoardSlideIdentityID) : getString(R.string.leaderBoardIdentityID));
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.changeUserNameError), Toast.LENGTH_SHORT).show();

			if (loading != null && loading.isShowing())
			{
				loading.dismiss();
			}

			finish();
		}
	}

	@Override
	public void onUserNameChanged(String userName)
	{
		if (wbgcWorker != null)
		{
			if (!isFinishing())
			{
				if (loading != null && !loading.isShowing())
				{
					loading.show();
				}
			}
			// The result arrives in onChangeUsernameFinish.
			wbgcWorker.changeUserName(userName);
		}
	}

	@Override
	public void onUserNameChangeCancelled()
	{
		// Closing the name dialog without a name leaves the leaderboard screen.
		if (loading != null && loading.isShowing())
		{
			loading.dismiss();
		}

		finish();
	}

	@Override
	public void onBackPressed()
	{
		// With the name dialog open, back closes only the dialog when a name is stored; with no
		// name it also leaves the screen with the exit animation.
		if (changeNameDialog != null && changeNameDialog.isShowing())
		{
			String userName = UIApplication.prefs.getString("registerUser", null);

			if (userName != null)
			{
				changeNameDialog.dismiss();
			}
			else
			{
				changeNameDialog.dismiss();
				Utils.exitActivityAnimation(LeaderboardActivity.this);
				super.onBackPressed();
			}

		}
		else
		{
			Utils.exitActivityAnimation(LeaderboardActivity.this);
			super.onBackPressed();
		}
	}

	class LeaderboardRecyclerAdapter extends RecyclerView.Adapter<LeaderboardRecyclerAdapter.ItemHolder>
	{
		/**
		 * The same list object as localArrayList, so the rows follow what the activity put there.
		 */
		ArrayList<?> listOfItems;

		Activity context;

		LayoutInflater layoutInflater;

		DisplayImageOptions options;

		/**
		 * One chronometer shared by every row, never started, used only to turn a score into
		 * display text.
		 */
		Chronometer chronometer;

		public LeaderboardRecyclerAdapter(Activity context, ArrayList<WBGCUser> listOfItems)
		{
			this.context = context;

			layoutInflater = LayoutInflater.from(context);

			this.listOfItems = listOfItems;

			chronometer = new Chronometer(context);
		}

		@Override
		public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int i)
		{
			return new ItemHolder(layoutInflater.inflate(R.layout.leaderboard_item, viewGroup, false));
		}

		@Override
		public void onBindViewHolder(ItemHolder itemHolder, int i)
		{
			// The cast is needed because the list is held as ArrayList<?>.
			WBGCUser wbgcUser = (WBGCUser) listOfItems.get(i);

			itemHolder.txtUserPosition.setText(wbgcUser.getRank());

			// Any exception from reading or cutting the name is printed and the name text is left
			// unchanged.
			try
			{
				String userNameTmp = (wbgcUser.getName().length() >= MAX_NAME_WIDTH) ? wbgcUser.getName().substring(0, MAX_NAME_WIDTH) + "..." : wbgcUser.getName();

				itemHolder.txtUserName.setText(userNameTmp);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (UIApplication.screenInches < 6 && UIApplication.screenWidth < 720)
			{
				itemHolder.txtUserName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			}

			// A missing or empty score shows "no data" instead of a time.
			if (wbgcUser.getScore() != null && !wbgcUser.getScore().equalsIgnoreCase(""))
			{
				chronometer.setBase(SystemClock.elapsedRealtime() - ((100000000 - Integer.parseInt(wbgcUser.getScore())) * 1000));
				itemHolder.txtUserBestTime.setText(chronometer.getText());
			}
			else
			{
				itemHolder.txtUserBestTime.setText("no data");
			}

			// Colours and background are reset on every bind because holders are recycled; a
			// holder that last showed the local user would otherwise stay green.
			itemHolder.txtUserBestTime.setTextColor(ContextCompat.getColor(LeaderboardActivity.this, R.color.leaderboardEntryScoreColor));
			itemHolder.txtUserName.setTextColor(ContextCompat.getColor(LeaderboardActivity.this, R.color.leaderboardEntryNameColor));
			itemHolder.rlLeaderBordItemRoot.setBackgroundResource(R.drawable.leaderboard_tab);
			itemHolder.txtUserPosition.setTextColor(ContextCompat.getColor(LeaderboardActivity.this, R.color.leaderboardEntryRankColor));

			if (wbgcUser.isLocalUser())
			{
				itemHolder.rlLeaderBordItemRoot.setBackgroundResource(R.drawable.leaderboard_tab_green);
				itemHolder.txtUserPosition.setTextColor(ContextCompat.getColor(LeaderboardActivity.this, R.color.leaderboardUserRankColor));
				itemHolder.txtUserName.setTextColor(ContextCompat.getColor(LeaderboardActivity.this, R.color.leaderboardUserNameColor));
				itemHolder.txtUserBestTime.setTextColor(ContextCompat.getColor(LeaderboardActivity.this, R.color.leaderboardUserScoreColor));
			}
		}

		@Override
		public int getItemCount()
		{
			// Caps the list at 100 rows, e.g. 250 entries show 100 and 40 entries show 40.
			return listOfItems.size() <= 100 ? listOfItems.size() : 100;
		}

		class ItemHolder extends RecyclerView.ViewHolder
		{
			AutoResizeTextView txtUserPosition;
			AutoResizeTextView txtUserName;
			AutoResizeTextView txtUserBestTime;

			RelativeLayout rlLeaderBordItemRoot;

			/**
			 * Looks up the row's views once per holder so binds can reuse them.
			 */
			public ItemHolder(View view)
			{
				super(view);

				txtUserPosition = view.findViewById(R.id.txtUserPosition);
				txtUserName = view.findViewById(R.id.txtUserName);
				txtUserBestTime = view.findViewById(R.id.txtUserBestTime);

				rlLeaderBordItemRoot = view.findViewById(R.id.rlLeaderBordItemRoot);
			}
		}
	}
}
