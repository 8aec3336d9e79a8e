/*
 * Shows the account page of the profile screen: the social-network login state with a
 * connect/disconnect button, and the current country with a picker for changing it. Login state is
 * read from the shared property tree's user-name path when the fragment resumes and whenever that
 * value changes. The static loggedIn flag that this sets decides whether a button press logs in or
 * logs out. Choosing a different country asks for confirmation, then installs a one-shot
 * property-tree handler, shows a blocking spinner and starts a background refresh. The handler
 * applies the new country to the app and the UI once the refresh reports back.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.CountryModel;
import com.ellerix.makeupgeniusandroid.datamodels.DataModelManager;
import com.ellerix.makeupgeniusandroid.userprofile.AbstractSocialNetworkManager;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.miscutilsandroid.ViewUtils;

import java.util.List;
import java.util.Locale;

public class MyProfileAccountFragment extends Fragment implements PropertyTree.Subscriber, CountryPickerControl.CountryPickerControlDelegate {

  /**
   * Static, so every instance shares it. Only updateLoginState writes it, setting it from whether
   * the user-name property is non-empty, and onFacebookButtonPressed reads it to choose between
   * login and logout.
   */
  private static boolean loggedIn = false;

  private LinearLayout backgroundLayout;

  private ImageView connectButton;

  private FacebookConnectButton facebookConnectButton;

  private CountryPickerControl countryPickerControl;

  private View flagsContainer;

  private ImageView flagImage;

  private Button currentCountryButton;

  /**
   * Returns true only if the picker was open and has just been hidden, so the activity's back
   * handling can consume that press instead of leaving the screen.
   */
  public boolean hideCountryList() {
    boolean wasVisible = false;

    if (countryPickerControl.getVisibility() == View.VISIBLE) {
      countryPickerControl.setVisibility(View.GONE);
      wasVisible = true;
    }

    return wasVisible;
  }

  @Override
  public void onCountriesLoaded(List<CountryModel> countryList) {

  }

  @Override
  public void onCountrySelected(final CountryModel selectedCountry) {
    LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();

    // Ask for confirmation before switching to a different country
    if ((selectedCountry != null) && !selectedCountry.code.equals(app.getCountryCode())) {
      new AlertDialog.Builder(getActivity()).setIcon(R.drawable.ic_launcher)
          .setTitle(getString(R.string.alert_warning_title))
          .setMessage(getString(R.string.myprofile_switch_country_warning_text))
          .setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // The refresh handler is subscribed before the refresh starts, so a refresh that
              // finishes quickly still reaches it.
              setCountryDataRefreshHandler();

              // Reload data for the given country
              refreshCountryData(selectedCountry.code);
            }
          }).show();
    }
  }

  public MyProfileAccountFragment() {

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Clears the delegate so the picker stops calling back into a destroyed fragment.
    if (countryPickerControl != null) {
      countryPickerControl.setDelegate(null);
    }

    System.gc();
  }

  @Override
  public void onDestroyView() {
    // Runs before super.onDestroyView so that getView still returns the view whose drawables are
    // released.
    ViewUtils.unbindDrawables(getView());
    super.onDestroyView();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_myprofile_account, container, false);
    return view;
  }

  public void onFacebookButtonPressed(View v) {
    AbstractSocialNetworkManager sMan =
        LOrealParisAndroidApplication.getInstance().getSocialNetworkManager();

    // loggedIn reflects the last updateLoginState call, so the button acts on the label the user
    // currently sees.
    if (!loggedIn) {
      sMan.getUserProfile(getActivity());
    } else {
      sMan.logout(getActivity());
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Pairs with the subscription made in onResume, so user-name changes are delivered only while
    // the fragment is resumed.
    LOrealParisAndroidApplication.getInstance().getPropertyTree().unSubscribe(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    LOrealParisAndroidApplication.getInstance()
        .getPropertyTree()
        .subscribe("/Application/UserProfile/SocialNetworkManager/UserName", this);

    // Catches any login change that happened while the fragment was paused and unsubscribed.
    updateLoginState();
  }

  @Override
  public void onValueChanged(String path, Object newVal) {
    if (path.equals("/Application/UserProfile/SocialNetworkManager/UserName")) {
      updateLoginState();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The view lookups, listeners and login restore below run only when the application reports it
    // is initialized.
    if (LOrealParisAndroidApplication.getInstance().isInitialized()) {
      connectButton = (ImageView) view.findViewById(R.id.facebookIcon);
      facebookConnectButton = (FacebookConnectButton) view.findViewById(R.id.facebookControl);
      backgroundLayout = (LinearLayout) view.findViewById(R.id.backgroundLayout);

      // The flags container and current-country button are found in the activity's view hierarchy,
      // unlike the flag image and picker, which come from this fragment's view.
      flagsContainer = getActivity().findViewById(R.id.flagsContainer);
      flagImage = (ImageView) view.findViewById(R.id.flagImage);
      currentCountryButton = (Button) getActivity().findViewById(R.id.currentCountryButton);

      countryPickerControl = (CountryPickerControl) view.findViewById(R.id.countryPickerControl);
      countryPickerControl.setDelegate(this);

      updateCountryUI(LOrealParisAndroidApplication.getInstance().getDataModelManager()
          .getCountry());
      setConnectButtonImage();

      facebookConnectButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          onFacebookButtonPressed(v);
        }
      });

      // A single listener serves both the country name button and the flags area, so both open the
      // same picker.
      View.OnClickListener selectCountryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          IMAnalytics.TrackEvent("MyAccount-CountryButtonPressed");

          countryPickerControl.show();
        }
      };

      currentCountryButton.setOnClickListener(selectCountryClickListener);
      flagsContainer.setOnClickListener(selectCountryClickListener);

      refreshSocialNetworkLogin();
    }
  }

  /**
   * The refresh runs off the UI thread. Its result is not returned here; it arrives through the
   * refreshed or refresh-failed property-tree paths watched by the handler from
   * setCountryDataRefreshHandler.
   */
  private void refreshCountryData(final String country) {
    new AsyncTask<Void, Void, Void>() {
      protected Void doInBackground(Void... params) {
        LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();

        DataModelManager dataModelManager = app.getDataModelManager();

        dataModelManager.refresh(country);

        return null;
      }
    }.execute();
  }

  private void refreshSocialNetworkLogin() {
    AbstractSocialNetworkManager sMan =
        LOrealParisAndroidApplication.getInstance().getSocialNetworkManager();

    // Restores any saved profile first, then refreshes the label and the loggedIn flag from the
    // property tree.
    sMan.restoreUserProfile(getActivity());

    updateLoginState();
  }

  public void setConnectButtonImage() {
    int color = -1;
    int image = -1;

    // Country code "CN" selects the alternate network's background colour and icon, and any other
    // code selects the default ones; the -1 starting values are always overwritten.
    if (LOrealParisAndroidApplication.getInstance().getCountryCode().equals("CN")) {
      color = R.color.weibo_connect_background;
      image = R.drawable.share_sina_weibo_button;

    } else {
      color = R.color.facebook_connect_background;
      image = R.drawable.com_facebook_button_icon;
    }

    backgroundLayout.setBackgroundColor(getResources().getColor(color));
    connectButton.setImageResource(image);
  }

  /**
   * Each call creates its own spinner and subscriber. The subscriber removes itself on the first
   * of the two refresh events, so each confirmed selection is handled exactly once.
   */
  void setCountryDataRefreshHandler() {
    final LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();
    final PropertyTree propertyTree = app.getPropertyTree();

    final ProgressDialog progressDialog = new ProgressDialog(getActivity());

    // Used to handle UI updates when refresh has completed
    PropertyTree.Subscriber subscriber = new PropertyTree.Subscriber() {
      @Override
      public void onValueChanged(String key, Object val) {

        // Unsubscribing first keeps the subscriber from reacting again to the other refresh path.
        propertyTree.unSubscribe(this);

        // Turn off spinner
        progressDialog.dismiss();

        // Update UI
        if ("/Application/DataModel/RefreshFailed".equals(key)) {
          // A non-null val is shown as the error message and is cast to String; a null val falls
          // back to the generic country-selection error text.
          IMAnalytics.TrackEvent("MyAccount-CountrySelect",
              ImmutableMap.of("Result", "Failed"));
          new AlertDialog.Builder(getActivity()).setIcon(R.drawable.ic_launcher)
              .setTitle(getString(R.string.network_error))
              .setMessage((val != null) ? (String) val :
                      getString(R.string.country_select_error_text))
              .setPositiveButton(getString(R.string.alert_ok), null).show();
        } else {
          // The applied country is whatever the picker has selected when the refresh completes,
          // read here rather than passed in from onCountrySelected.
          CountryModel country = countryPickerControl.getSelectedCountry();

          app.setCountryCode(country.code);
          // Starts a new empty look after the switch to the new country's data.
          app.getLooksManager().newEmptyLook();

          updateCountryUI(country);

          setConnectButtonImage();

          refreshSocialNetworkLogin();

          // Ensure we have the proper notification settings based on the app's country
          LOrealParisAndroidApplication.getInstance().registerPushNotification();

          IMAnalytics.TrackEvent("MyAccount-CountrySelect",
              ImmutableMap.of("Result", "Success", "Choice", app.getCountryCode()));

        }
      }
    };

    // Handle refresh events
    propertyTree.subscribe("/Application/DataModel/Refreshed", subscriber);
    propertyTree.subscribe("/Application/DataModel/RefreshFailed", subscriber);

    progressDialog.setMessage(this.getResources().getString(
        R.string.myprofile_loading_country_data_text));

    progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);

    // The spinner cannot be cancelled by the user, so it stays up until the subscriber dismisses
    // it on a refresh event.
    progressDialog.setCancelable(false);

    // Pop up the dialog
    progressDialog.show();
  }

  /**
   * A null country clears the flag and shows the network-error text in place of a name. Otherwise
   * the name is upper-cased using the device's default locale.
   */
  public void updateCountryUI(CountryModel country) {
    if (country != null) {
      flagImage.setImageResource(CountryPickerControl.getFlagIdForCountryCode(country.code));

      currentCountryButton.setText(country.name.toUpperCase(Locale.getDefault()));

    } else {
      flagImage.setImageDrawable(null);

      currentCountryButton.setText(getString(R.string.network_error));
    }
  }

  /**
   * Treats a null or empty user name as logged out. The label views are looked up in the activity,
   * and the property value is cast to String.
   */
  private void updateLoginState() {
    PropertyTree propertyTree = LOrealParisAndroidApplication.getInstance().getPropertyTree();

    TTFTextView userNameText = (TTFTextView) getActivity().findViewById(R.id.loginState);

    String userName =
        (String) propertyTree.get("/Application/UserProfile/SocialNetworkManager/UserName");

    String connectStr;
    if (!Strings.isNullOrEmpty(userName)) {
      userNameText.setText(userName);
      loggedIn = true;
      connectStr = getActivity().getString(R.string.disconnect);
    } else {
      loggedIn = false;
      String notLoggedInString = getActivity().getString(R.string.myprofile_not_logged_in);
      userNameText.setText(notLoggedInString);
      connectStr = getActivity().getString(R.string.connect);
    }

    TextView ourText = (TextView) getActivity().findViewById(R.id.facebookText);
    ourText.setText(connectStr);
  }
}
