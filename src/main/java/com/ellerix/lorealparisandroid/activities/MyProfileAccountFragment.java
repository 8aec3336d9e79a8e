/*
 * Shows the account page of the profile: the social login state with a connect or disconnect
 * control, and the current country with a picker to switch it. Login state comes from the property
 * tree's user name path. The fragment subscribes to that path while resumed and copies it into the
 * shared loggedIn flag and two views of the activity. Picking a different country asks for
 * confirmation, registers a one-shot subscriber on the data model's refreshed and refresh-failed
 * paths, then refreshes data in the background. That subscriber then either applies the new
 * country or reports the error.
 */
package com.ellerix.lorealparisandroid.activities;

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
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.CountryModel;
import com.ellerix.lorealparisandroid.datamodels.DataModelManager;
import com.ellerix.lorealparisandroid.userprofile.AbstractSocialNetworkManager;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.miscutilsandroid.ViewUtils;

import java.util.List;

import ly.count.android.api.Countly;

public class MyProfileAccountFragment extends Fragment implements PropertyTree.Subscriber, CountryPickerControl.CountryPickerControlDelegate
{
    /**
     * Static, so every instance of the fragment shares it; only updateLoginState sets it, and
     * onFacebookButtonPressed reads it to choose between fetching the profile and logging out.
     */
    private static boolean loggedIn;

    private LinearLayout backgroundLayout;
    private ImageView connectButton;
    private FacebookConnectButton facebookConnectButton;

    private View flagsContainer;
    private ImageView flagImage;
    private Button currentCountryButton;
    private CountryPickerControl countryPickerControl;

    /**
     * Returns true only when the picker was showing and has just been hidden, which lets the
     * activity's back handling consume the press; false leaves the back press to go ahead.
     */
    public boolean hideCountryList()
    {
        if (countryPickerControl.getVisibility() == View.VISIBLE)
        {
            countryPickerControl.setVisibility(View.GONE);
            return true;
        }

        return false;
    }

    @Override
    public void onCountriesLoaded (List <CountryModel> countryList)
    {
    }

    @Override
    public void onCountrySelected (final CountryModel selectedCountry)
    {
        final LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();

        // Null and the country already in use are ignored; any other choice needs the user's OK,
        // and dismissing the dialog any other way changes nothing.
        if ((selectedCountry != null) && (selectedCountry.code.equals(app.getCountryCode()) == false))
        {
            new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_launcher)
                .setTitle(getString(R.string.alert_warning_title))
                .setMessage(getString(R.string.myprofile_switch_country_warning_text))
                .setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The handler is subscribed before the refresh starts, so a refresh that
                        // completes quickly still reaches it.
                        setCountryDataRefreshHandler();
                        refreshCountryData(selectedCountry.code);
                    }
                })
            .show();
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() 
    {
        super.onDestroy();

        // Clears the picker's reference back to this fragment once the fragment is destroyed.
        countryPickerControl.setDelegate(null);
        
        System.gc();
    }

    @Override
    public void onDestroyView()
    {
        // Drawables are unbound while getView() still returns the view, before the superclass
        // tears it down.
        ViewUtils.unbindDrawables(getView());
        super.onDestroyView();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_myprofile_account, container, false);

        return view;
    }

    public void onFacebookButtonPressed (View v)
    {
        LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();
        AbstractSocialNetworkManager sMan = app.getSocialNetworkManager();

        // Relies on loggedIn being current, which updateLoginState keeps it in onViewCreated,
        // onResume and on each user name change.
        if (!loggedIn)
        {
            sMan.getUserProfile(getActivity());
        }
        else
        {
            sMan.logout(getActivity());
        }
    }

    @Override
    public void onPause()
    { 
        super.onPause();

        LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();
        PropertyTree propertyTree = app.getPropertyTree();
        // Paired with the subscribe in onResume, so no user name updates arrive while the fragment
        // is paused.
        propertyTree.unSubscribe(this);
    }

    @Override
    public void onResume()
    { 
        super.onResume();

        LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();
        PropertyTree propertyTree = app.getPropertyTree();
        propertyTree.subscribe("/Application/UserProfile/SocialNetworkManager/UserName", this);

        // Reads the current value once, since changes made while paused were not delivered.
        updateLoginState();
    }

    
    @Override
    public void onValueChanged (String path, Object newVal)
    {
        // Only the user name path is subscribed here; the check keeps any other key from
        // triggering a refresh.
        if (path.equals("/Application/UserProfile/SocialNetworkManager/UserName"))
        {
            updateLoginState();
        }

    }
    
    @Override
    public void onViewCreated (final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();

        connectButton = (ImageView) view.findViewById(R.id.facebookIcon);
        facebookConnectButton = (FacebookConnectButton) view.findViewById(R.id.facebookControl);

        backgroundLayout = (LinearLayout) view.findViewById(R.id.backgroundLayout);

        // flagsContainer and currentCountryButton come from the activity's layout rather than this
        // fragment's view, so they are looked up through getActivity().
        flagsContainer = getActivity().findViewById(R.id.flagsContainer);
        flagImage = (ImageView) view.findViewById(R.id.flagImage);

        currentCountryButton = (Button) getActivity().findViewById(R.id.currentCountryButton);
        countryPickerControl = (CountryPickerControl) view.findViewById(R.id.countryPickerControl);

        // Registering as delegate lets the picker call onCountrySelected when the user chooses a
        // country.
        countryPickerControl.setDelegate(this);

        updateCountryUI(app.getDataModelManager().getCountry());

        setConnectButtonImage();

        facebookConnectButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  onFacebookButtonPressed(v);
              }
        });

        // One listener shared by the country button and the flag area: it records an analytics
        // event and opens the picker.
        View.OnClickListener selectCountryClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Countly.sharedInstance().recordEvent("MyAccount-CountryButtonPressed", 1);
                countryPickerControl.show();
            }
        };

        currentCountryButton.setOnClickListener(selectCountryClickListener);
        flagsContainer.setOnClickListener(selectCountryClickListener);

        // Restores a saved social profile, then updates the login views from the property tree.
        refreshSocialNetworkLogin();
    }
    
    /**
     * Runs DataModelManager.refresh off the main thread; completion is observed through the
     * property tree paths watched in setCountryDataRefreshHandler, not through the task itself.
     */
    private void refreshCountryData (final String country)
    {
        (new AsyncTask<Void, Void, Void> () {
            
            @Override
            protected Void doInBackground(Void... params) 
            {
                LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();
                DataModelManager dataModelManager = app.getDataModelManager();
                dataModelManager.refresh(country);
                
                return null;
            }
        }).execute();
    }
    
    private void refreshSocialNetworkLogin()
    {
        LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();
        AbstractSocialNetworkManager sMan = app.getSocialNetworkManager();
        sMan.restoreUserProfile(getActivity());
        
        updateLoginState();
    }
    
    public void setConnectButtonImage()
    {
        String country = LOrealParisAndroidApplication.getInstance().getCountryCode();
        int color;
        int image;

        // CN selects the Weibo colour and icon; every other code selects the Facebook ones, so for
        // example FR gives facebook_connect_background and com_facebook_button_icon.
        if (country.equals("CN"))
        {
            color = R.color.weibo_connect_background;
            image = R.drawable.share_sina_weibo_button;
        }
        else
        {
            color = R.color.facebook_connect_background;
            image = R.drawable.com_facebook_button_icon;
        }

        backgroundLayout.setBackgroundColor(getResources().getColor(color));
        connectButton.setImageResource(image);
    }
    
    /**
     * Shows a spinner and registers one subscriber on both refresh outcome paths; the subscriber
     * acts on the first event of either and then stops listening, so it handles a country switch
     * once.
     */
    void setCountryDataRefreshHandler()
    {
        final LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();
        final PropertyTree propertyTree = app.getPropertyTree();

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());

        PropertyTree.Subscriber subscriber = new PropertyTree.Subscriber() {

            @Override
            public void onValueChanged (String key, Object val)
            {
                // Unsubscribing first means whichever of the two paths fires first is the only one
                // handled, and the spinner is closed on both outcomes.
                propertyTree.unSubscribe(this);

                progressDialog.dismiss();

                if ("/Application/DataModel/RefreshFailed".equals(key))
                {
                    Countly.sharedInstance().recordEvent("Splash-CountrySelect", ImmutableMap.of("Result", "Failed"), 1);

                    new AlertDialog.Builder(getActivity())
                        .setIcon(R.drawable.ic_launcher)
                        .setTitle(getString(R.string.network_error))
                        .setMessage((val != null) ? (String)val : getString(R.string.country_select_error_text))
                        .setPositiveButton(getString(R.string.alert_ok), null)
                    .show();

                }
                else
                {
                    // The new country is taken from the picker's current selection, not from the
                    // code passed to refreshCountryData.
                    CountryModel country = countryPickerControl.getSelectedCountry();

                    // The country code is stored first, because the steps below read it back: the
                    // connect button, the restored login, push registration and the analytics
                    // choice all use the new country.
                    app.setCountryCode(country.code);
                    app.getLooksManager().newEmptyLook();
                    updateCountryUI(country);

                    setConnectButtonImage();
                    refreshSocialNetworkLogin();
                    LOrealParisAndroidApplication.getInstance().registerPushNotification();

                    Countly.sharedInstance().recordEvent("MyAccount-CountrySelect", ImmutableMap.of("Result", "Success", "Choice", app.getCountryCode()), 1);
                }
            }
        };

        propertyTree.subscribe("/Application/DataModel/Refreshed", subscriber);
        propertyTree.subscribe("/Application/DataModel/RefreshFailed", subscriber);

        progressDialog.setMessage(getResources().getString(R.string.myprofile_loading_country_data_text));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancellable, so the dialog stays until the subscriber dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    
    public void updateCountryUI (CountryModel country)
    {
        // A null country clears the flag and shows the network error text in place of the country
        // name.
        if (country != null)
        {
            flagImage.setImageResource(CountryPickerControl.getFlagIdForCountryCode(country.code));
            currentCountryButton.setText(country.name);
        }
        else
        {
            flagImage.setImageDrawable(null);
            currentCountryButton.setText(getString(R.string.network_error));
        }
    }

    /**
     * Sets loggedIn, the login text and the connect or disconnect label from the stored user name;
     * a null or empty name counts as logged out. Both views are found through getActivity(), so
     * the fragment must be attached.
     */
    private void updateLoginState()
    {
        LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();
        PropertyTree propertyTree = app.getPropertyTree();
        TTFTextView userNameText = (TTFTextView) getActivity().findViewById(R.id.loginState);
        String connectStr;

        String name = (String) propertyTree.get("/Application/UserProfile/SocialNetworkManager/UserName");
        if (!Strings.isNullOrEmpty(name))
        {
            userNameText.setText(name);
            loggedIn = true;
            connectStr = getActivity().getString(R.string.disconnect);
        }
        else
        {
            loggedIn = false;
            String notLoggedInString = getActivity().getString(R.string.myprofile_not_logged_in);

            userNameText.setText(notLoggedInString);
            connectStr = getActivity().getString(R.string.connect);
        }

        TextView ourText = (TextView) getActivity().findViewById(R.id.facebookText);
        ourText.setText(connectStr);
    }
}
