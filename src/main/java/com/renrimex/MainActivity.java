/*
 * Home screen that loads the category list in the background and shows it as a three-column grid
 * with full-width native ad slots. It also forwards ad and consent callbacks from its CMS base
 * activity to helper classes. In master app mode, init starts the CMS and runs ParseXMLTask.
 * Otherwise it opens PuzzlesActivity straight away with the category from resources and closes. On
 * success, ParseXMLTask builds mData by inserting EmptyItem placeholders at nativePositions and
 * records itemRealPositions. Native ad callbacks later swap those same slots between EmptyItem and
 * NativeAdItem, so the list length and positions stay fixed after a parse.
 */
package com.renrimex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cms.CMSFragmentActivity;
import com.cms.CMSMain;
import com.drmanager.helpers.DRManager;
import com.facebook.ads.AdSettings;
import com.renrimex.adapters.AdapterWithNative;
import com.renrimex.adapters.CustomRecyclerAdapter;
import com.renrimex.adapters.GridSpacingItemDecoration;
import com.renrimex.customComponents.CountDownTimer;
import com.renrimex.helpers.LoadingManagerNEW;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Category;
import com.renrimex.models.PuzzleMode;
import com.renrimex.parsers.CategoriesParser;

import java.util.ArrayList;

/**
 * Registered as the adapter's category listener, so a tap on a category cell reaches
 * onCategorySelected.
 */
public class MainActivity extends CMSFragmentActivity implements CustomRecyclerAdapter.ICategorySelected{

	RecyclerView rvContent;
	AlertDialog errorDialog;
	ProgressDialog loading;
	boolean fillingListTaskCancelled,isInActivity;
	ParseXMLTask mParseXMLTask;
	Intent intent;
	TextView txtPrivacyPolicy, txtWithdrawConsent;
	/**
	 * Adapter items: Category objects mixed with EmptyItem or NativeAdItem placeholders. It is
	 * filled only by a successful parse.
	 */
	ArrayList<Object> mData;
	/**
	 * nativePositions holds the final indices of the ad slots in mData. itemRealPositions maps
	 * each mData index to its category index, or to -1 for a slot.
	 */
	ArrayList<Integer> nativePositions = new ArrayList<>(), itemRealPositions;
	CustomRecyclerAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Lets the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mData = new ArrayList<>();
		itemRealPositions = new ArrayList<>();
		init();		
	}
	
	void handleTaskExecution(AsyncTask<Void, Void, Integer> task){
		if (task != null) {
			// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor,
			// so the thread pool is chosen to let the parse run alongside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}
	}
	
	public void init(){		
		// Registers devices that receive test ads from the ad SDK instead of live ones.
		AdSettings.addTestDevice("11b4581a40a425e99db9f048ea4a5102");
		AdSettings.addTestDevice("ea3435310b262546221f26d9ab416fbd");
		AdSettings.addTestDevice("76df9128831ff8c8b4d00f2f90bf6886");
		AdSettings.addTestDevice("baefa78724a0acb35090d528fc5e78c7");
		AdSettings.addTestDevice("27894c0d3a9c697dd3098d47f55f29c5");
		AdSettings.addTestDevice("71ebce25dbdf2c292bf3f95c55dba6d1");
		AdSettings.addTestDevice("462e8fcf225535ba78b276c85c6996f1");
		AdSettings.addTestDevice("7a18a7444182741f9a62958fcfefb9a6");
		AdSettings.addTestDevice("2837b9490bad6bbe48144b042bfc3374");
		AdSettings.addTestDevice("ff1b804238a9890d41365b3f5786440f");
		AdSettings.addTestDevice("176915b5d196c78be2331bba2de14a54");
		AdSettings.addTestDevice("cb5f3cd797ff5887313100d20203cd6b");
		AdSettings.addTestDevice("9facaa5e253c42d95907627fd25ac486");
		AdSettings.addTestDevice("793fb12933d68f6b8fcc6418c92dc1d6");
		AdSettings.addTestDevice("80608fe8c3da50845a0e08546055d102");
		AdSettings.addTestDevice("359746c9dfa1876653770890d5b0570b");
		AdSettings.addTestDevice("a9292df367acb4194da872bdd918280c");
		AdSettings.addTestDevice("39563592f187877aa63ce28e45d6117b");
		
		// The CMS and the loading manager start only in master mode; the other branch at the end
		// of init leaves this screen at once.
		if (UIApplication.MASTER_APP_MODE) {
			CMSMain.startCMS(getString(R.string.CMSfromServer).equalsIgnoreCase("YES"), getString(R.string.crossPromotion).equalsIgnoreCase("YES"));
			LoadingManagerNEW.getInstance().onCreate(this);
		}

		if (UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE){
			
			findViewById(R.id.puzzle).setVisibility(View.GONE);
		}
		Utils.darkSoftKey(this);
		
		txtWithdrawConsent = findViewById(R.id.txtWithdrawConsent);
		txtWithdrawConsent.setPaintFlags(txtWithdrawConsent.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG);
		txtWithdrawConsent.setTextColor(ContextCompat.getColor(this,R.color.privacyPolicyTextColorHome));
		txtWithdrawConsent.setVisibility(View.GONE);
		
		txtPrivacyPolicy = findViewById(R.id.txtPrivacyPolicy);
		txtPrivacyPolicy.setPaintFlags(txtPrivacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		txtPrivacyPolicy.setTextColor(ContextCompat.getColor(this,R.color.privacyPolicyTextColorHome));
		txtPrivacyPolicy.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String privacyPolicyUrl = getString(R.string.privacyPolicyUrl);
				// An empty URL resource does nothing, and a failure to start a browser is
				// swallowed, so the tap then has no effect.
				if(privacyPolicyUrl != null && privacyPolicyUrl.length() > 0){
					try {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl));
						startActivity(browserIntent); 
					} catch (Exception e) {}
				}
			}
			
		});

		rvContent = findViewById(R.id.rvContent);
		errorDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.noInternetError)).setPositiveButton(getString(R.string.dialogRetry), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A fresh task is built because an AsyncTask instance can be executed only once,
				// and the earlier one has already run.
				mParseXMLTask = new ParseXMLTask(getApplicationContext());
				handleTaskExecution(mParseXMLTask);
			}
		}).setNegativeButton(getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).create();
		
		errorDialog.setCanceledOnTouchOutside(false);

		loading = new ProgressDialog(this);
		loading.setMessage(getString(R.string.txtLoading));
		loading.setCanceledOnTouchOutside(false);
		// Backing out of the loading dialog marks the parse as cancelled, stops it and closes the
		// activity rather than leaving an empty grid.
		loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mParseXMLTask != null && !mParseXMLTask.isCancelled()) {
					fillingListTaskCancelled = true;
					mParseXMLTask.cancel(true);
				}
				finish();
			}
		});		

		// The bonus time resource is given in seconds and is converted to milliseconds here.
		DRManager.getInstance().initDRManager(this, -1, getResources().getInteger(R.integer.bonusTime) * 1000, R.drawable.ic_launcher, getString(R.string.notificationTitle), getString(R.string.notificationMessage), getString(R.string.notificationMessage), R.raw.reward_ready);
		
		mParseXMLTask = new ParseXMLTask(getApplicationContext());
		if (UIApplication.MASTER_APP_MODE) {
			handleTaskExecution(mParseXMLTask);	
		}
		else{
			// Without master mode, the category comes from a string resource and no parse runs.
			// Finishing keeps Back from returning to an unfilled home screen.
			intent = new Intent(MainActivity.this,PuzzlesActivity.class);
			intent.putExtra("selectedCategory",getString(R.string.category));
			startActivity(intent);
			finish();
		}
		
	}
	
	@Override
	public void bannerAvaiableForActionID(String actionId) {
		Utils.addBannerToLayout(this, findViewById(R.id.rlAdViewHolder), actionId);
	}

	@Override
	public void bannerUnavaibleForActionID(String actionId) {
		super.bannerUnavaibleForActionID(actionId);
		// Only the CMS banner action hides the holder; other action IDs leave it as it is.
		if(actionId.equalsIgnoreCase(getString(R.string.cms_banner)))
			findViewById(R.id.rlAdViewHolder).setVisibility(View.GONE);
	}
	
	@Override
	public void videoRewardedForActionID(String actionId) {
		super.videoRewardedForActionID(actionId);	
		Utils.addRewardHints(this, true, Constants.WATCH_VIDEO_REWARD_HINTS);	
	}
	
	@Override
	public void startInterstitialAvaiableForActionID(String actionId) {		
		super.startInterstitialAvaiableForActionID(actionId);	
		LoadingManagerNEW.getInstance().startInterstitialAvaiableForActionID(this);
	}
	
	@Override
	public void startInterstitialUnavaiableForActionID(String actionId) {
		super.startInterstitialUnavaiableForActionID(actionId);	
		LoadingManagerNEW.getInstance().startInterstitialUnavaiableForActionID(this);
	}


	@Override
	public void cmsStarted() {
		super.cmsStarted();
		LoadingManagerNEW.getInstance().cmsStarted(this, getString(R.string.showLoadingAfterCMSRestart).equalsIgnoreCase("YES"),getString(R.string.cms_app_start));
	}
	
	@Override
	public void nativeDidClick(String actionId) {
		super.nativeDidClick(actionId);
		// After a tap, every ad slot is turned back into an empty placeholder.
		removeNativeAds();
	}
	
	@Override
	public void nativeAvaiableForActionID(String actionId) {
		super.nativeAvaiableForActionID(actionId);
		// Ads are placed only for the home native action and when the nativesHome flag is set.
		// They are also placed only if not every slot already holds an ad.
		if(actionId.equalsIgnoreCase(getString(R.string.cms_native)) && getResources().getBoolean(R.bool.nativesHome)){
			if(!nativeAdAdded())
				refreshNativeAds();
		}
	}
	@Override
	public void onCategorySelected(String categoryName) {
		intent = new Intent(MainActivity.this,PuzzlesActivity.class);
		intent.putExtra("selectedCategory",categoryName);
		startActivity(intent);
		Utils.startActivityAnimation(this);
	}

	@Override
	public void optionsReady() {
		super.optionsReady();
		// The withdraw link is shown, and given its click handler, only when the CMS reports that
		// it applies; otherwise it stays hidden.
		if (CMSMain.shouldShowWithdraw()) {
			txtWithdrawConsent.setVisibility(View.VISIBLE);
			txtWithdrawConsent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LoadingManagerNEW.getInstance().withdrawConsent(MainActivity.this, MainActivity.this);
				}
			});

		} else {
			txtWithdrawConsent.setVisibility(View.GONE);
		}


	}

	@Override
	public void onResume() {
		super.onResume();
		isInActivity = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		LoadingManagerNEW.getInstance().onPause(this);
	}

	@Override
	public void onNeedConsent() {
		LoadingManagerNEW.getInstance().showConsent(this,getString(R.string.privacyPolicyUrl));
	}


	@Override
	public void onStop() {
		super.onStop();
		isInActivity = false;

		// When the activity is only leaving the foreground and not finishing, the CMS decides
		// whether the ad slots are cleared.
		if (!isFinishing() ){
			if (CMSMain.shouldRemoveNativeAd())
				removeNativeAds();
		}
	}	
	
	@Override
	public void onBackPressed() {
		// If the CMS shows an exit interstitial, Back is consumed here. The activity then finishes
		// in takeoverADhiddenForActionID when that ad is hidden.
		if (!CMSMain.showExitInterstitialForActionID(this,getString(R.string.cms_app_exit)))  {
			super.onBackPressed();
		}
	}

	@Override
	public void takeoverADhiddenForActionID(String actionId) {
		super.takeoverADhiddenForActionID(actionId);
		if(actionId.equalsIgnoreCase(getString(R.string.cms_app_exit)))
			finish();	
	}


	public class ParseXMLTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Application context from the caller, used by the parser and by the failure toast.
		 */
		Context context;

		public ParseXMLTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			if (!isFinishing() && loading != null && !loading.isShowing())
				loading.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Stays 0 if the parser throws. onPostExecute treats that as a load failure and
			// answers with the retry dialog.
			int resultCode = 0;
			try {
				CategoriesParser parser = new CategoriesParser();			
				resultCode = parser.parseXML(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resultCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			
			// The loading dialog is dismissed when this timer finishes, while the grid is built
			// below without waiting for it.
			new CountDownTimer(200, 100) {

				@Override
				public void onTick(long millisUntilFinished) {
				}
				
				@Override
				public void onFinish() {
					if (loading != null && loading.isShowing())
						loading.dismiss();
				}
			}.start();
			// A result above 0 is success, and -54 shows a long toast and closes the screen.
			// Anything else, 0 included, offers the retry dialog.
			if (result > 0) {
				if (UIApplication.listOfAllCategories != null && UIApplication.listOfAllCategories.size() > 0) {
					
					// Cleared first so that a retry or a repeated parse does not duplicate items
					// or positions.
					nativePositions.clear();
					mData.clear();
					itemRealPositions.clear();				
					mData.addAll(UIApplication.listOfAllCategories);
					
					// The first slot comes after the first three categories, then one slot every
					// 16 steps. With 40 categories, the loop adds 19 at i=16 and 35 at i=32, then
					// stops once approxItemPosition passes 40, giving 3, 19 and 35.
					nativePositions.add(3);
					int approxItemPosition = 3 + 1;
					
					for(int i = 1;approxItemPosition <= UIApplication.listOfAllCategories.size(); i++){
						if((i % 16) == 0){
							nativePositions.add(approxItemPosition);							
						}
						approxItemPosition++;
					}

					// Inserting in ascending order makes each stored position a final index. For
					// 40 categories, 3 goes in (size 41), then 19 and 35, ending at 43 items with
					// 15 categories, or five full rows, between slots. A position not below the
					// current size is skipped.
					for(int i = 0; i < nativePositions.size(); i++){
						if(nativePositions.get(i) < mData.size())
							mData.add(nativePositions.get(i),new AdapterWithNative.EmptyItem());
					}
					int currentPosition = 0;
					
					// For [C0, C1, C2, slot, C3] this yields [0, 1, 2, -1, 3], which is each
					// category's index ignoring slots.
					for(int i = 0; i < mData.size(); i++){

						if(mData.get(i) instanceof Category){
							
							itemRealPositions.add(currentPosition);
							currentPosition++;
						}
						else
							itemRealPositions.add(-1);
					
					}					
					GridLayoutManager mGridManager = new GridLayoutManager(getApplicationContext(), 3);
					mGridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
						@Override
						public int getSpanSize(int position) {
							// Ad and placeholder items span all three columns, so each slot fills
							// a whole row of its own.
							if (mData.get(position) instanceof AdapterWithNative.NativeAdItem || mData.get(position) instanceof AdapterWithNative.EmptyItem) {
								return 3;
							} else {
								return 1;
							}
						}			
					});
					rvContent.setLayoutManager(mGridManager);

					AdapterWithNative.NativeAdSettings adSettings = new AdapterWithNative.NativeAdSettings();
					adSettings.setBgdColor(ContextCompat.getColor(MainActivity.this, R.color.nativesHomeBgdColor));
					adSettings.setCtaBgdColor(ContextCompat.getColor(MainActivity.this, R.color.nativesHomeCtaBgdColor));
					adSettings.setCtaStrokeColor(ContextCompat.getColor(MainActivity.this, R.color.nativesHomeCtaStrokeColor));
					adSettings.setCtaTextColor(ContextCompat.getColor(MainActivity.this, R.color.nativesHomeCtaTextColor));
					adSettings.setTitleColor(ContextCompat.getColor(MainActivity.this, R.color.nativesHomeTitleColor));
					adSettings.setRadius(getResources().getBoolean(R.bool.nativesHomeCtaRadius));
					adSettings.setStroke(getResources().getBoolean(R.bool.nativesHomeCtaStroke));
					
					// The check result == 33 is passed straight through as one of the adapter's
					// flags.
					mAdapter = new CustomRecyclerAdapter(MainActivity.this,mData,adSettings,true,result == 33,true);
					rvContent.setAdapter(mAdapter);			
					rvContent.setHasFixedSize(true);
					rvContent.addItemDecoration(new GridSpacingItemDecoration(3, UIApplication.gridCellSpacing, false,0,itemRealPositions,mData));
				}
			} else if (result == -54) {
				Toast.makeText(context, "XML nema definisane puzzle, los identity ili struktura XML-a",
						Toast.LENGTH_LONG).show();									
				finish();
			}else{
				if (errorDialog != null && !errorDialog.isShowing()){
					errorDialog.show();
				}				
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("puzzle_logic", "onDestroy()");
		// A parse still running would otherwise fill this screen's views after it is gone.
		if (mParseXMLTask != null)
			mParseXMLTask.cancel(true);
		// Dismissing here keeps the dialog from outliving the window of the destroyed activity.
		if (loading != null && loading.isShowing())
			loading.dismiss();
	}

	/**
	 * True when the count of NativeAdItem entries equals the slot count. Before any parse both are
	 * 0, so a native callback then places nothing.
	 */
	private boolean nativeAdAdded(){
		int brojac = 0;
		for(int i = 0; i < mData.size(); i++){
			if(mData.get(i) instanceof AdapterWithNative.NativeAdItem)
				brojac++;
		}
		
		return brojac == nativePositions.size();
	}
	
	private void refreshNativeAds(){
		// Runs 250 ms later on the looper of the calling thread. It only replaces existing slots,
		// so the size of mData and itemRealPositions stay valid.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				for(int i = 0; i < nativePositions.size(); i++){
					if(mData.size() > nativePositions.get(i))
						mData.set(nativePositions.get(i),new AdapterWithNative.NativeAdItem());
				}
				if(mAdapter != null){
					mAdapter.notifyDataSetChanged();
				}					
			}
		}, 250);
	}
	
	/**
	 * Puts EmptyItem back into every slot that lies within mData, keeping its length. Any
	 * exception from the adapter refresh is ignored.
	 */
	private void removeNativeAds() {
		for(int i = 0; i < nativePositions.size(); i++){
			if(mData.size() > nativePositions.get(i))
				mData.set(nativePositions.get(i),new AdapterWithNative.EmptyItem());
		}
		if(mAdapter != null){			
			try{mAdapter.notifyDataSetChanged();}catch (Exception e){}
		}
	}
	
}
