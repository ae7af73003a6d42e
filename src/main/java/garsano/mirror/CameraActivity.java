/*
 * Hosts the camera screen fragment and runs the ad-consent flow before a banner ad is loaded.
 * onCreate adds the fragment on first creation only, then asks the consent SDK for an update. Its
 * listener records whether the user is in the EEA. Depending on the stored status it either sets
 * the non-personalized flag and initializes ads, or shows a dialog whose two buttons apply a
 * choice that then initializes ads. Initialization runs the Mobile Ads SDK setup on a background
 * task and loads the banner afterwards on the main thread. The static flags live at class level,
 * and MainActivity reads nonPersonalizedAds when it builds its own ad request.
 */
package garsano.mirror;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.lang.ref.WeakReference;
import java.util.List;

public class CameraActivity extends AppCompatActivity {

    //banner ad
    private static AdView adView;
    //banner ad
    private ConsentInformation consentInformation;
    /**
     * Holds the consent dialog so onDestroy can dismiss it; it stays null unless
     * showPartnersDialog has run.
     */
    private Dialog partnersDialog;
    /**
     * Static so the static loadBannerAd and MainActivity can read it; when true, the banner
     * request carries the "npa" extra set to "1".
     */
    static boolean nonPersonalizedAds = false;
    /**
     * Set on the background thread by CameraAdInitTask once initialize has returned.
     */
    static boolean adsSdkInitialized = false;
    /**
     * True when the consent SDK reports the request location as in the EEA or unknown, false
     * otherwise.
     */
    static boolean inEeaRegion = false;

    /**
     * Applies the user's consent decision and initializes the mobile ads SDK.
     *
     * @param consentStatus the user's consent decision.
     */
    private void applyConsentStatus(ConsentStatus consentStatus) {
        // Delegate the consent decision to the consent manager.
        consentInformation.setConsentStatus(consentStatus);

        // Only the two explicit choices go on to initialize ads; any other status is still stored
        // above, but the method returns and no banner is loaded.
        switch (consentStatus) {
            case PERSONALIZED:
                nonPersonalizedAds = false;
                break;
            case NON_PERSONALIZED:
                nonPersonalizedAds =  true;
                break;
            default:
                return; // Exit the method.
        }
        // Initialize the mobile ads SDK.
          initMobileAds();
    }
    /**
     * The dialog cannot be cancelled, so it closes only through one of its two buttons, and each
     * button first applies its consent status, which initializes ads.
     */
    private void showPartnersDialog(List<AdProvider> partners) {
        final Dialog dialog = new Dialog(CameraActivity.this);
        partnersDialog = dialog;
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(false);
        Button btpads = dialog.findViewById(R.id.btpads);
        Button btnpads = dialog.findViewById(R.id.btnpads);
        btpads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyConsentStatus(ConsentStatus.PERSONALIZED);
                dialog.dismiss();
            }
        });
        btnpads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyConsentStatus(ConsentStatus.NON_PERSONALIZED);
                dialog.dismiss();
            }
        });
        TextView privacyLink = dialog.findViewById(R.id.text3);
        // Without a movement method, links in this text would show but not respond to taps.
        privacyLink.setMovementMethod(LinkMovementMethod.getInstance());
        // Add the list of ad providers to the dialog before displaying it.
        TextView partnerListTextView = dialog.findViewById(R.id.text4);
        StringBuilder listBuilder = new StringBuilder();
        // The partner line is filled and made visible only for a non-empty list, so otherwise it
        // keeps the layout's own visibility; for providers A, B and C it reads as the ourpartner
        // string, then ": A, B, C".
        if (partners != null && partners.size() > 0) {
            partnerListTextView.setVisibility(View.VISIBLE);
            for (int i = 0; i < partners.size(); i++) {
                // The first name starts the builder and each later name is appended after ", ".
                if (listBuilder.toString().equals("")) {
                    listBuilder = new StringBuilder(partners.get(i).getName());

                } else {
                    listBuilder.append(", ").append(partners.get(i).getName());
                }
            }
              partnerListTextView.setText(getString(R.string.ourpartner) + ": " + listBuilder);
        }
        dialog.show();
    }

    private void requestConsentUpdate() {
        try {
            // Kept in the field so that applyConsentStatus can store the user's later choice
            // through the same instance.
            consentInformation = ConsentInformation.getInstance(this);
            String[] publisherIds = {"pub-0000000000000000"};
            // The result arrives asynchronously in the listener below, after onCreate has already
            // returned.
            consentInformation.requestConsentInfoUpdate(publisherIds, new
                    ConsentInfoUpdateListener() {
                        @Override
                        public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                            // User's consent status successfully updated.
                            // Determine if the user is in the EU.
                            if (ConsentInformation.getInstance(CameraActivity.this).isRequestLocationInEeaOrUnknown()) {
                                inEeaRegion = true;
                                if(consentStatus == ConsentStatus.NON_PERSONALIZED){
                                    nonPersonalizedAds =true;
                                }
                                else if (consentStatus == ConsentStatus.PERSONALIZED){
                                    nonPersonalizedAds = false;
                                }
                                else if(consentStatus == ConsentStatus.UNKNOWN){
                                    // With no decision yet, the user is asked through the partners
                                    // dialog, and initMobileAds is left to the dialog buttons; the
                                    // return stops it from running below as well, and a failure
                                    // here is only logged, leaving ads uninitialized.
                                    try {

                                              List<AdProvider> adProviderList = ConsentInformation.getInstance(CameraActivity.this).getAdProviders();

                                            showPartnersDialog(adProviderList);
                                            return;
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        return;
                                    }
                                }
                                else {
                                    // Any other status ends here without initializing ads.
                                    return;
                                }
                            } else {
                                // Outside the EEA the stored status is not consulted, so
                                // nonPersonalizedAds keeps its current value, false by default,
                                // and ads are initialized.
                                inEeaRegion = false;
                            }

                            initMobileAds();

                        }

                        // A failed update is ignored, so no banner is loaded on this path.
                        @Override
                        public void onFailedToUpdateConsentInfo(String errorDescription) {

                        }
                    });
        } catch (Throwable e) {
            // Any failure while starting the request, even an Error, is only logged, and the
            // activity carries on without ads.
            e.printStackTrace();
        }
    }
    /**
     * Initializes the mobile ads SDK.
     */
    private void initMobileAds() {
        // Initialize the Google Mobile Ads SDK.
        CameraActivity.adView = findViewById(R.id.adView);

        // The ad view is looked up on the main thread first, because loadBannerAd later reads it
        // only through the static field.
        try {
            new CameraActivity.CameraAdInitTask(this).execute("");

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Static and holding a WeakReference, so a pending task does not keep a finished activity
     * reachable.
     */
    static class  CameraAdInitTask extends AsyncTask<String,Void,Void>{
        private final WeakReference<CameraActivity> activityRef;
        CameraAdInitTask(CameraActivity context){
            activityRef =  new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Runs off the main thread; activityRef.get() returns null if the activity has already
            // been collected.
            MobileAds.initialize(activityRef.get(), "ca-app-pub-0000000000000000~0000000000");
            adsSdkInitialized = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            CameraActivity activity = activityRef.get();

            // The banner is loaded only when the activity still exists and is not finishing;
            // loadBannerAd itself uses the static adView, not this reference.
            if(activity != null){
                if(activity.isFinishing()){
                    return;
                }
               loadBannerAd();
            }
        }
    }

    /**
     * Does nothing when adView is null, as it is after onDestroy has cleared it, so a late task
     * cannot load into a destroyed view.
     */
    private static void loadBannerAd() {
        if(adView != null){
            AdRequest.Builder adRequest = new AdRequest.Builder();
            if (nonPersonalizedAds) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }

            AdRequest request = adRequest.build();
            adView.loadAd(request);

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy in the container.
        if (null == savedInstanceState) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, CameraFragment.newInstance())
                    .commit();
        }

        // Consent is requested on every creation, recreation included.
        requestConsentUpdate();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the ad and clearing the static field stops the class from holding a view of a
        // dead activity and turns later loadBannerAd calls into no-ops.
        if(adView != null){
            adView.destroy();
            adView = null;
        }
        // A recreated activity asks for consent again and shows its own dialog.
        if(partnersDialog != null){
            partnersDialog.dismiss();
        }

    }

    @Override
    public void onResume() {
        super.onResume();


    }


}
