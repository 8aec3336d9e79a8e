/*
 * Runs application startup and then chains to calibration and landing screens. If no country is
 * stored, the user picks one, and its code is saved before loading starts. backgroundLoad runs
 * backgroundInit on a worker thread and learns the outcome through the property-tree paths
 * Refreshed and RefreshFailed. Success leads to foregroundLoad, which runs foregroundInit and
 * starts calibration; any error ends in a dialog that finishes the activity when dismissed.
 * Download totals and progress arrive through other property-tree paths and drive a percentage
 * bar. The calibration result always opens landing, and a landing RESULT_OK is passed back to this
 * activity's caller.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.LOrealParisAndroidConstants;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.CountryModel;
import com.ellerix.miscutilsandroid.PropertyTree;

import java.util.List;

import ly.count.android.api.Countly;

/**
 * Implements the picker delegate for country list and selection callbacks, and Subscriber for
 * download progress values.
 */
public class SplashActivity extends CameraActivity implements CountryPickerControl.CountryPickerControlDelegate, PropertyTree.Subscriber
{
	// ================== Constants ======================

	private static final String TAG = "SplashActivity";
	
	/**
	 * Request codes let onActivityResult tell which child activity returned.
	 */
	private static final int LANDING_REQUEST_CODE = 1;
	private static final int CALIBRATION_REQUEST_CODE = 2;
	
	private static final boolean NDK_DEBUGGING = false;
	
	// ==================== data ==================
	
	private ImageView flagImage;
	private Button currentCountryButton;
	private CountryPickerControl countryPickerControl;
	private View selectCountryContainer;
	private View busyProgressBar;
	private ProgressBar downloadProgressBar;
	private View busyTextView;
	private View acceptCountryButton;
	private TextView downloadPercentageTextView;
	
	/**
	 * Registered in backgroundLoad before backgroundInit runs, so a refresh signaled during that
	 * call is not missed.
	 */
	private PropertyTree.Subscriber monolithicRefreshSubscriber = new PropertyTree.Subscriber()
	{
		@Override
		public void onValueChanged(String path, Object oldVal) 
		{
			if("/Application/DataModel/Refreshed".equals(path))
			{
				Log.i(TAG, "SplashActivity monolithicRefreshSubscriber refresh success");
				Countly.sharedInstance().recordEvent("Splash-CountrySelect", ImmutableMap.of("Result", "Success", "Choice", LOrealParisAndroidApplication.getInstance().getCountryCode()), 1);
				// Unsubscribing before foregroundLoad keeps a later refresh from starting
				// calibration a second time.
				getPropertyTree().unSubscribe(this);
				foregroundLoad(null);
			}
			else if("/Application/DataModel/RefreshFailed".equals(path))
			{
				Log.i(TAG, "SplashActivity monolithicRefreshSubscriber refresh fail");
				Countly.sharedInstance().recordEvent("Splash-CountrySelect", ImmutableMap.of("Result", "Failed"), 1);
				// The subscriber stays registered on failure, so the retry from the dialog reports
				// its outcome back here.
				throwRefreshFailedDialog();
			}
		}
	};
	
	/**
	 * Set in onCreate, and read at the end of foregroundLoad to log total startup time.
	 */
	private long initTimer;
	
	/**
	 * True shows the picker; false shows the busy spinner and text. The download bar and
	 * percentage stay hidden in both cases until onValueChanged receives progress values.
	 */
	private void allowCountrySelection(boolean selectCountry)
	{
		selectCountryContainer.setVisibility(selectCountry ? View.VISIBLE : View.GONE);
		busyProgressBar.setVisibility(selectCountry ? View.GONE : View.VISIBLE);
		downloadProgressBar.setVisibility(View.GONE);
		downloadPercentageTextView.setVisibility(View.GONE);
		busyTextView.setVisibility(selectCountry ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Runs on a worker thread started by startInitialization. On success nothing further happens
	 * here, because continuation arrives through monolithicRefreshSubscriber. On an exception the
	 * subscriber is removed, and the message is handed to foregroundLoad.
	 */
	private void backgroundLoad()
	{
		Log.d(TAG, "SplashActivity::backgroundLoad start");
		long startTimer = System.currentTimeMillis();
		String error = null;
		try
		{
			getPropertyTree().subscribe("/Application/DataModel/Refreshed", monolithicRefreshSubscriber);
			getPropertyTree().subscribe("/Application/DataModel/RefreshFailed", monolithicRefreshSubscriber);
			Log.d(TAG, "--> LOrealParisAndroidApplication::backgroundLoadInit");
			LOrealParisAndroidApplication.getInstance().backgroundInit();
		}
		catch (Exception any)
		{
			getPropertyTree().unSubscribe(monolithicRefreshSubscriber);
			error = any.getMessage();
		}
		if(error != null)
		{
			// Foreground work must be executed from foreground
			final String tmpError = error;
			// Dialogs and activity starts in foregroundLoad need the UI thread, so the error is
			// posted there.
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					Log.d(TAG, "--> backgroundLoad failed with error:" + tmpError);
					foregroundLoad(tmpError);
				}
			});
		}
		Log.d(TAG, "--> backgroundLoad elapsed time: " + ((System.currentTimeMillis() - startTimer) / 1000.0));
		Log.d(TAG, "SplashActivity::backgroundLoad end");
	}
	
	private void foregroundLoad(String error)
	{
		// A null error means background loading succeeded; otherwise it holds the failure message.
		if(error == null)
		{
			try
			{
				LOrealParisAndroidApplication.getInstance().foregroundInit();
				Log.d(TAG, "--> initialization elapsed time: " + ((System.currentTimeMillis() - initTimer) / 1000.0));
				Log.d(TAG, "====================== end initialization ====================");
				startCalibrationActivity();
				return;
			}
			catch(Exception any)
			{
				error = any.getMessage();
			}
		}
		// Every error path ends here, and dismissing the dialog finishes the activity.
		AlertDialog alertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setMessage(error)
			.setIcon(R.drawable.ic_launcher)
			.setCancelable(false)
			.create();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				finishInternalActivity();
			}
		});
		alertDialog.show();
	}
	
	// =============== Activity callbacks ===============
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any calibration result, including cancel, moves on to the landing screen.
		if(CALIBRATION_REQUEST_CODE == requestCode)
		{
			startLandingActivity();
		}
		else if(LANDING_REQUEST_CODE == requestCode)
		{
			// Only RESULT_OK forwards the landing data to this activity's caller and closes the
			// splash; other results leave it open.
			if(resultCode == RESULT_OK)
			{
				setResult(RESULT_OK, data);
				finishInternalActivity();
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back only hides the picker; super is not called, so back never leaves this screen.
		countryPickerControl.hide();
	}
	
	// ==================== CountryPickerControlDelegate ===================
	
	@Override
	public void onCountriesLoaded(List<CountryModel> countryList) 
	{
		// A null or empty list counts as a network failure: the button is disabled and a retry
		// dialog is shown.
		if(countryList != null && countryList.size() > 0)
		{
			currentCountryButton.setText(R.string.splash_select_country);
			currentCountryButton.setEnabled(true);
		}
		else
		{
			currentCountryButton.setText(R.string.network_error);
			currentCountryButton.setEnabled(false);
			throwUnableToQueryCountryListDialogBox();
		}
	}

	@Override
	public void onCountrySelected(CountryModel selectedCountry) 
	{
		if(selectedCountry != null)
		{
			flagImage.setImageResource(CountryPickerControl.getFlagIdForCountryCode(selectedCountry.code));
			currentCountryButton.setText(selectedCountry.name);
			currentCountryButton.setEnabled(true);
		}
		else
		{
			// With the selection cleared, the label depends on whether a country list is loaded,
			// matching onCountriesLoaded.
			flagImage.setImageDrawable(null);
			List<CountryModel> countryList = countryPickerControl.getCountryList();
			if(countryList != null && countryList.size() > 0)
			{
				currentCountryButton.setText(R.string.splash_select_country);
				currentCountryButton.setEnabled(true);
			}
			else
			{
				currentCountryButton.setText(R.string.network_error);
				currentCountryButton.setEnabled(false);
			}
		}
	}
	
	// ================ CameraActivity overrides ===============
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// The timer starts before view binding, so the logged total covers the whole startup.
		initTimer = System.currentTimeMillis();
		Log.d(TAG, "====================== start initialization ====================");
		flagImage = (ImageView)findViewById(R.id.flagImage);
		currentCountryButton = (Button)findViewById(R.id.currentCountryButton);
		selectCountryContainer = findViewById(R.id.selectCountryContainer);
		acceptCountryButton = findViewById(R.id.acceptCountryButton);
		countryPickerControl = (CountryPickerControl)findViewById(R.id.splashCountryPicker);
		busyProgressBar = findViewById(R.id.busyProgressBar);
		downloadProgressBar = (ProgressBar)findViewById(R.id.downloadProgressBar);
		downloadPercentageTextView = (TextView)findViewById(R.id.downloadPercentageTextView);
		busyTextView = findViewById(R.id.busyTextView);
		
		countryPickerControl.setDelegate(this);
		
		// Progress subscriptions are removed in onDestroy.
		getPropertyTree().subscribe("/Application/DataDownloader/Total", this);
		getPropertyTree().subscribe("/Application/DataDownloader/Progress", this);
		
		Button debugButton = (Button)findViewById(R.id.splashDebugLoadButton);
		debugButton.setVisibility(android.view.View.GONE);
	
		// Called last, after views, delegate and subscriptions are ready, because it may start the
		// worker thread.
		startInitialization();
	}

	@Override
	public void onValueChanged(String path, Object newVal)
	{
		// Total sets the bar's maximum and Progress its position. The percentage is then
		// recomputed with integer division; for example, progress 30 of max 120 gives 3000 / 120 =
		// 25, shown as "25 %".
		if(path == "/Application/DataDownloader/Total")
		{
			downloadProgressBar.setMax((Integer)newVal);
		}
		else if(path == "/Application/DataDownloader/Progress")
		{
			downloadProgressBar.setProgress((Integer)newVal);
		}
		downloadPercentageTextView.setText(String.format("%d %%", ((downloadProgressBar.getProgress()*100)/downloadProgressBar.getMax())));
		downloadPercentageTextView.setVisibility(View.VISIBLE);
		downloadProgressBar.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the spinner's space in the layout.
		busyProgressBar.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Clearing the delegate and both subscriptions stops callbacks from reaching a destroyed
		// activity.
		countryPickerControl.setDelegate(null);
		getPropertyTree().unSubscribe(this);
		getPropertyTree().unSubscribe(monolithicRefreshSubscriber);
	}
	
	// =============== Interface Builder Outlets ===============
	
	public void onCurrentCountryTextViewPressed(View view)
	{
		Countly.sharedInstance().recordEvent("Splash-CountryButtonPressed", 1);
		countryPickerControl.show();
	}
	
	// =============== Internals =======================

	private void startCalibrationActivity()
	{
	    // Outside production the user may back out of calibration
		boolean allowBack = LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT != LOrealParisAndroidConstants.RuntimeEnvironment.Production;
		
		Intent intent = new Intent(this, CalibrationActivity.class);
		// Calibration receives the allow-back flag under the extra key "AllowBack".
		intent.putExtra("AllowBack", allowBack);
		startInternalActivityForResult(intent, CALIBRATION_REQUEST_CODE);
	}
	
	private void startInitialization()
	{
		// First launch with no stored country: the picker is shown, and the country button stays
		// disabled until onCountriesLoaded enables it.
		if(!LOrealParisAndroidApplication.getInstance().isCountryCodeSet())
		{
			allowCountrySelection(true);
			currentCountryButton.setEnabled(false);
			acceptCountryButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// Tapping accept with no selection does nothing.
					CountryModel selectedCountry = countryPickerControl.getSelectedCountry();
					if(selectedCountry != null)
					{
						// The country code is stored before the worker starts, so backgroundInit
						// runs for the chosen country.
						LOrealParisAndroidApplication.getInstance().setCountryCode(selectedCountry.code);
						allowCountrySelection(false);
						// Removing the listener stops a second tap from starting another load
						// thread.
						acceptCountryButton.setOnClickListener(null);
						new Thread(new Runnable() 
						{
							@Override
							public void run()
							{
						    	backgroundLoad();
							}
						}).start();
					}
				}
			});
		}
		else
		{
			// A stored country skips the picker and loads at once.
			allowCountrySelection(false);
			new Thread(new Runnable() 
			{
				@Override
				public void run()
				{
			    	backgroundLoad();
				}
			}).start();	
		}
	}
	
	private void startLandingActivity()
	{
	    Intent intent = new Intent(getApplicationContext(), LandingActivity.class);
	    startInternalActivityForResult(intent, LANDING_REQUEST_CODE);
	}
	
	/**
	 * Not cancelable by touch or back; OK queries the country list again on the UI thread.
	 */
	private void throwUnableToQueryCountryListDialogBox()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setCancelable(false)
		.setIcon(R.drawable.ic_launcher)
		.setTitle(R.string.network_error)
		.setMessage(R.string.splash_no_connection)
		.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				runOnUiThread(new Runnable ()
				{
					public void run()
					{
						countryPickerControl.queryCountryList();	
					}
				});
			}})
		.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}
	
	/**
	 * OK retries the data refresh for the picked country, and the still-subscribed
	 * monolithicRefreshSubscriber handles the new outcome.
	 */
	private void throwRefreshFailedDialog()
	{
		new AlertDialog.Builder(this)
		.setCancelable(false)
		.setIcon(R.drawable.ic_launcher)
		.setTitle(R.string.network_error)
		.setMessage(R.string.splash_no_connection)
		.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				getDataModelManager().refresh(countryPickerControl.getSelectedCountry().code);
			}})
		.show();
	}
}
