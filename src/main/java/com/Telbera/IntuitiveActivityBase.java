/*
 * Connects a native game engine running inside a NativeActivity to Android and Google Play
 * services through two integer-coded channels. Native code calls javaCommandHandler with a JCMD
 * code, an int and two strings, and that work runs on the UI thread. Java reports back through the
 * native nativeCommandHandler with NCMD codes. Store commands are only recorded by the handler in
 * inAppCmd and buyProduct; a background thread started in onCreate polls those fields and drives
 * Play Billing. onCreate must run first, because every static entry point goes through myActivity
 * and the Play Games calls use the static mSignInClient.
 */
package com.Telbera;

import android.app.NativeActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.input.InputManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the launched activity and also as its own InputDeviceListener, so joystick add and
 * remove events arrive here while the listener is registered between onResume and onPause.
 */
public class IntuitiveActivityBase extends NativeActivity implements InputManager.InputDeviceListener {

    /**
     * JCMD codes travel from native code into javaCommandHandler, and NCMD codes travel back
     * through nativeCommandHandler. The two sets go in opposite directions, so a JCMD and an NCMD
     * may share a value, as JCMD_WIFI_CONNECTED and NCMD_WIFI_CONNECTED both do with 4.
     */
    public static final int JCMD_URL_OPEN = 1;
    public static final int JCMD_EXIT_ENABLE = 2;
    public static final int JCMD_WIFI_CONNECTED = 4;
    public static final int NCMD_WIFI_CONNECTED = 4;
    public static final int NCMD_BACK_BUTTON = 1;
    /**
     * Sent with param 1 when the banner ad finishes loading, 2 when the banner popup is created,
     * and 0 when it is hidden.
     */
    public static final int NCMD_BANNER_VIS = 202;

    // Google Play Games
    public static final int JCMD_GAMES_SIGNED = 10;
    /**
     * Reply to JCMD_GAMES_SIGNED, with param 1 when a client exists and an account is signed in,
     * otherwise 0.
     */
    public static final int NCMD_GAMES_ENABLED = 11;
    public static final int JCMD_GAMES_SIGN_IN = 20;
    public static final int NCMD_GAMES_PNAME = 21;
    public static final int JCMD_LEADERBOARD = 40;
    public static final int JCMD_REPORT_SCORE = 50;
    public static final int JCMD_ACHIEVEMENTS = 60;
    /**
     * param 100 unlocks the achievement; any other value is passed through as its step count.
     */
    public static final int JCMD_REPORT_ACHIEVE = 70;
    public static final int JCMD_SHARE = 90;

    // Joysticks
    public static final int NCMD_JOY_CONN = 5;
    public static final int NCMD_JOY_DISCONN = 6;
    public static final int NCMD_JOY_REMOVE_ALL = 7;

    // Store
    public static final int JCMD_PROD_ADD                       = 100;
    public static final int JCMD_PROD_INFO_REQ                 = 110;
    public static final int NCMD_PROD_TITLE                    = 111;

    public static final int NCMD_PROD_PRICE                    = 113;
    public static final int NCMD_PROD_CURRENCY                 = 114;
    /**
     * Sent once after the title, price and currency messages for every returned product, so native
     * code can treat it as the end of a batch.
     */
    public static final int NCMD_PROD_INFO_RCVD                = 119;

    public static final int JCMD_BUY                           = 120;
    /**
     * param is buyResultOk (1) or buyResultFailed (-1), and sparam1 is the product id.
     */
    public static final int NCMD_BUY_RESULT                    = 121;
    public static final int JCMD_RESTORE                       = 130;
    /**
     * param is 1 when at least one owned purchase was found, and -1 when the list is empty or the
     * query failed.
     */
    public static final int NCMD_RESTORE_RESULT                = 131;
    
    // AdColony
    public static final int JCMD_ADCOLONY_CHECK                = 500;
    public static final int NCMD_ADCOLONY_READY                 = 501;
    public static final int JCMD_ADCOLONY_DISP                 = 502;
    public static final int NCMD_ADCOLONY_VIS                  = 503;

    // UnityAds
    public static final int JCMD_UNITYADS_CHECK                = 400;
    public static final int NCMD_UNITYADS_READY                 = 401;
    public static final int JCMD_UNITYADS_DISP                 = 402;
    public static final int NCMD_UNITYADS_VIS                  = 403;

    // Interstitial
    public static final int JCMD_INTERST_DISP                  = 300;
    public static final int NCMD_INTERST_READY                 = 301;
    public static final int NCMD_INTERST_VIS                   = 302;

    // ChartBoost
    public static final int JCMD_CHARTB_CHECK                  = 600;
    public static final int NCMD_CHARTB_READY                  = 601;
    public static final int JCMD_CHARTB_DISP                   = 602;
    public static final int NCMD_CHARTB_VIS                    = 603;


    /**
     * Assigned in onCreate. The static entry points dereference it, so calling them before
     * onCreate would throw a NullPointerException.
     */
    static IntuitiveActivityBase myActivity;

    /**
     * Set to this activity in onCreate. The billing client builder and the sign-in lookups use it.
     */
    Context mContext;

    /**
     * Fetched at the end of onCreate. Only onResume, onPause and onInputDeviceAdded use it, and
     * each of those runs after onCreate.
     */
    private InputManager mInputManager;

    /**
     * The interstitial load and the banner AdView read these ids at the time onCreate runs.
     */
    public String mAdMobInterstitialId;
    public String mAdMobBannerId;

    /**
     * Holds the ad only between a successful load and its dismissal or show failure; it is null at
     * all other times.
     */
    static InterstitialAd adMobInterstitialAd;

    ServiceConnection mServiceConn;

    // Public static because it's called from native code.
    public static void javaCommandHandler(final int cmd, final int param, final String sparam1, final String sparam2) {
        // Each command is posted to the UI thread, so this method returns before the command runs.
        // Codes not matched by a case do nothing.
        myActivity.runOnUiThread(new Runnable() { public void run() {

            switch (cmd) {

                // sparam1 is parsed as a URI and given to whatever activity handles ACTION_VIEW
                // for it.
                case JCMD_URL_OPEN: {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(sparam1));
                    myActivity.startActivity(i);
                    break;
                }

                // A nonzero value makes releasing the back key end the process in onKeyUp.
                case JCMD_EXIT_ENABLE: {
                    exitEnable = param;
                    break;
                }

                // If the device reports no Wi-Fi network info at all, no reply is sent, so native
                // code must not wait for one.
                case JCMD_WIFI_CONNECTED: {
                    ConnectivityManager cm = (ConnectivityManager)myActivity.getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (mWifi != null) {
                        if (mWifi.isConnected()) nativeCommandHandler(NCMD_WIFI_CONNECTED, 1, "", "");
                        else                     nativeCommandHandler(NCMD_WIFI_CONNECTED, 0, "", "");
                    }
                    break;

                }

                // Only the cached last signed-in account is checked; nothing is requested from the
                // network here.
                case JCMD_GAMES_SIGNED: {
                    if (mSignInClient != null && GoogleSignIn.getLastSignedInAccount(myActivity.mContext) != null) {
                        nativeCommandHandler(NCMD_GAMES_ENABLED, 1, "", "");
                    } else {
                        nativeCommandHandler(NCMD_GAMES_ENABLED, 0, "", "");
                    }
                    break;
                }

                // The sign-in UI opens only when no account is cached. Its result comes back to
                // onActivityResult under RC_SIGN_IN.
                case JCMD_GAMES_SIGN_IN: {
                    if (mSignInClient != null) {
                        final GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(myActivity.mContext);
                        if (acct != null) {
                            // Already signed in.
                        } else {
                            myActivity.mSignInClicked = true;
                            Intent signInIntent = mSignInClient.getSignInIntent();
                            myActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
                        }
                    }
                    break;
                }

                // sparam1 is the leaderboard id. The intent is fetched asynchronously and started
                // only on success; a failure has no listener and is dropped.
                case JCMD_LEADERBOARD: {
                    if (mSignInClient != null) {
                        final GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(myActivity.mContext);
                        if (acct != null) {
                            PlayGames.getLeaderboardsClient(myActivity)
                                    .getLeaderboardIntent(sparam1)
                                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                        @Override
                                        public void onSuccess(Intent intent) {
                                            myActivity.startActivityForResult(intent, RC_LEADERBOARD_UI);
                                        }
                                    });
                        }
                    }
                    break;
                }

                // sparam1 is the leaderboard id and param is the score. If no one is signed in,
                // the score is skipped without any reply.
                case JCMD_REPORT_SCORE: {
                    if (mSignInClient != null) {
                        final GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(myActivity.mContext);
                        if (acct != null) {
                            PlayGames.getLeaderboardsClient(myActivity)
                                    .submitScore(sparam1, param);
                        }
                    }
                    break;
                }

                case JCMD_ACHIEVEMENTS: {
                    if (mSignInClient != null) {
                        final GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(myActivity.mContext);
                        if (acct != null) {
                            PlayGames.getAchievementsClient(myActivity)
                                    .getAchievementsIntent()
                                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                        @Override
                                        public void onSuccess(Intent intent) {
                                            myActivity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                                        }
                                    });
                        }
                    }
                    break;
                }

                case JCMD_REPORT_ACHIEVE: {
                    if (mSignInClient != null) {
                        final GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(myActivity.mContext);
                        if (acct != null) {
                            // For example, param 40 sets the achievement's step count to 40, while
                            // param 100 unlocks it outright.
                            if (param == 100) {

                                PlayGames.getAchievementsClient(myActivity)
                                        .unlock(sparam1);
                            } else {

                                PlayGames.getAchievementsClient(myActivity)
                                        .setSteps(sparam1, param);
                            }
                        }
                    }
                    break;
                }

                // sparam1 is the plain text to share. The chooser lets the user pick an app, and a
                // toast appears when no app can receive text.
                case JCMD_SHARE: {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, sparam1);
                    sendIntent.setType("text/plain");
                    try {
                        myActivity.startActivity(Intent.createChooser(sendIntent, "Share"));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(myActivity.getApplicationContext(), "No Sharing Client Installed", Toast.LENGTH_SHORT).show();
                    }

                    break;
                }

                case JCMD_PROD_ADD: {
                    // The list is created on first use and never deduplicated, so adding the same
                    // id twice stores two entries.
                    if (myActivity.skuList == null) myActivity.skuList = new ArrayList<>();
                    myActivity.skuList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sparam1).setProductType(BillingClient.ProductType.INAPP).build());
                    break;
                }

                case JCMD_PROD_INFO_REQ: {
                    // Only flags the request. The polling thread sees it on its next pass, at most
                    // about 16 ms later.
                    myActivity.inAppCmd = JCMD_PROD_INFO_REQ;
                    break;
                }

                case JCMD_BUY: {
                    // buyProduct is written before inAppCmd because the polling thread reads
                    // buyProduct as soon as it sees JCMD_BUY.
                    myActivity.buyProduct = sparam1;
                    myActivity.inAppCmd = JCMD_BUY;
                    break;
                }

                case JCMD_RESTORE: {
                    myActivity.inAppCmd = JCMD_RESTORE;
                    break;
                }

                case JCMD_INTERST_DISP: {
                    // Showing the ad triggers the FullScreenContentCallback installed in
                    // requestNewInterstitial, which later clears this field.
                    if (adMobInterstitialAd != null) {
                        adMobInterstitialAd.show(myActivity);
                    }
                    break;
                }
            }
        }});
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {

        // Only devices whose sources include the joystick class are reported. Other input devices
        // are ignored.
        InputDevice dev = mInputManager.getInputDevice(deviceId);
        if (dev != null) {
            if ((dev.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {

                nativeCommandHandler(NCMD_JOY_CONN, deviceId,"","");

            }
        }


    }

    @Override
    public void onInputDeviceChanged(int deviceId) {

    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {

        // Removal is reported for every device id, joystick or not, so native code has to ignore
        // ids it never saw connect.
        nativeCommandHandler(NCMD_JOY_DISCONN, deviceId,"","");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null Handler delivers the callbacks on the calling thread's looper, which here is the
        // main thread.
        mInputManager.registerInputDeviceListener(this, null);

        // Report joysticks that are already connected.
        int[] deviceIds = mInputManager.getInputDeviceIds();
        for (int i = 0; i < deviceIds.length; i++) {
            InputDevice dev = mInputManager.getInputDevice(deviceIds[i]);
            if (dev != null && (dev.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                nativeCommandHandler(NCMD_JOY_CONN, deviceIds[i], "", "");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mInputManager.unregisterInputDeviceListener(this);
        // Listening stops first; then native code is told to drop all joysticks, because removals
        // during the pause will not be seen.
        nativeCommandHandler(NCMD_JOY_REMOVE_ALL, 0, "", "");
    }

    @Override
    public void onDestroy() {
        // The banner view is destroyed before the activity itself is torn down.
        if (adView != null) adView.destroy();

        super.onDestroy();
    }


    private class AdmobListener extends AdListener {
        /**
         * Only a finished banner load is reported to native code; opening and closing pass
         * straight to the base listener.
         */
        @Override
        public void onAdLoaded(){
            super.onAdLoaded();
            nativeCommandHandler(NCMD_BANNER_VIS,1,"","");
        }
        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }
        @Override
        public void onAdClosed() {
            super.onAdClosed();
        }
    }

    // Request code for the sign-in intent.
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_ACHIEVEMENT_UI = 9003;
    private static final int RC_LEADERBOARD_UI = 9004;
    /**
     * Created in onCreate. The handler cases treat a null client as not signed in and skip their
     * work.
     */
    static GoogleSignInClient mSignInClient;

    private boolean mResolvingConnectionFailure = false;
    // Has the user clicked the sign-in button?
    private boolean mSignInClicked = false;
    private boolean mAutoStartSignInFlow = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The sign-in client is built first. Play Games commands that arrive later check this
        // field before doing anything.
        mSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build());

        mContext = this;
        // The static reference and mContext are set before the billing thread starts, because that
        // thread reaches both of them through the billing calls.
        myActivity = this;
        popUp = null;

        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Immersive mode
        hideSystemUi();

        // The polling loop never returns, so this thread lasts for the life of the process.
        new Thread(new Runnable() {
            public void run() {
                inAppPurchaseAsync();
            }
        }).start();

        requestNewInterstitial();

        // The banner view is configured here but loads no ad until createAdPopup runs.
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(mAdMobBannerId);
        adView.setAdListener(new AdmobListener());

        mInputManager = (InputManager)getSystemService(INPUT_SERVICE);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the immersive flags every time the window regains focus.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    private void hideSystemUi() {
        // Immersive sticky, fullscreen, hidden navigation with stable layout
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Created only by inAppPurchaseProductInfoRequestAsync. The buy path and the retry logic use
     * this client, so a product info request has to happen before a purchase.
     */
    private BillingClient billingClient;
    String buyProduct;
    /**
     * Reports exactly one NCMD_BUY_RESULT per update. The result is ok only when some PURCHASED
     * item lists buyProduct, and each such item is acknowledged. A cancelled flow, an error code
     * or a PENDING purchase all report buyResultFailed with buyProduct.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        boolean purchased = false;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && purchase.getProducts().contains(buyProduct)) {
                    purchased = true;
                    acknowledgePurchase(billingClient, purchase);
                }
            }
        }
        if (purchased) {
            nativeCommandHandler(NCMD_BUY_RESULT, this.buyResultOk, buyProduct, "");
        }
        else {
            nativeCommandHandler(NCMD_BUY_RESULT, this.buyResultFailed, buyProduct, "");
        }
    };

    private static void acknowledgePurchase(BillingClient client, Purchase purchase) {
        // Returns early when no client is given or the purchase is already acknowledged. The
        // callback ignores the acknowledgement result.
        if (client == null || purchase.isAcknowledged()) return;
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        client.acknowledgePurchase(params, result -> { });
    }

    /**
     * Filled by JCMD_PROD_ADD on the UI thread and read by the billing setup callback when product
     * details are queried.
     */
    ArrayList<QueryProductDetailsParams.Product> skuList;

    /**
     * Each call builds a fresh client with the purchase listener attached, connects, and then
     * queries every product in skuList. If setup does not return OK, no product messages and no
     * NCMD_PROD_INFO_RCVD are sent.
     */
    private void inAppPurchaseProductInfoRequestAsync() {
        billingClient = BillingClient.newBuilder(mContext).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(skuList)
                                    .build();

                    billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                            new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {

                                    for (int i = 0; i < productDetailsList.size(); i++)
                                    {
                                        ProductDetails productDetails = productDetailsList.get(i);

                                        ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
                                        // Converts micros to units; for example, 1990000 micros ×
                                        // 0.000001 gives 1.99, formatted as "1.99". String.format
                                        // uses the default locale, so some locales produce a comma
                                        // as the decimal separator.
                                        String price = String.format("%.2f", ((offer.getPriceAmountMicros()) * 0.000001f));

                                        String id = productDetails.getProductId();
                                        // Each product sends three messages keyed by its id in
                                        // sparam1: title, price text and currency code, in that
                                        // order.
                                        nativeCommandHandler(NCMD_PROD_TITLE, 1, id, productDetails.getTitle());
                                        nativeCommandHandler(NCMD_PROD_PRICE, 1, id, price);
                                        nativeCommandHandler(NCMD_PROD_CURRENCY, 1, id, offer.getPriceCurrencyCode());
                                    }

                                    nativeCommandHandler(NCMD_PROD_INFO_RCVD, 1, "", "");
                                }
                            });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection hands control to the retry routine, which reconnects the
                // same billingClient.
                retryBillingServiceConnection();
            }
        });
    }

    /**
     * These fields are shared by every retry. tries starts at 1 and advances only when a setup
     * callback arrives or startConnection throws; the loop ends once tries passes maxTries (3) or
     * an OK setup sets isConnectionEstablished.
     */
    int tries = 1;
    int maxTries = 3;
    boolean isConnectionEstablished = false;
    private void retryBillingServiceConnection() {
        do {
            try {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        retryBillingServiceConnection();
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        tries = tries + 1;
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            isConnectionEstablished = true;
                        }
                    }
                });
            } catch (Exception e) {
                tries = tries + 1;
            }
        } while (tries <= maxTries && !isConnectionEstablished);
    }

    /**
     * Queries only the product in buyProduct and launches the purchase flow with the first
     * returned details. The outcome arrives later in purchasesUpdatedListener on billingClient.
     */
    private void inAppPurchaseProductBuyAsync() {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder().setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(buyProduct)
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()))
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

                        // Process the result.
                        productDetailsParamsList.add(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetailsList.get(0))
                                        .build());

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();

                        billingClient.launchBillingFlow(myActivity, billingFlowParams);
                    }
                });
    }

    /**
     * Written by the UI thread through javaCommandHandler and read by the polling thread, which
     * sets it back to 0 after it dispatches a command.
     */
    int inAppCmd = 0;

    /**
     * Both stay 0 until the polling thread starts and sets them to 1 and -1.
     */
    int buyResultOk = 0;
    int buyResultFailed = 0;



    /**
     * Uses its own short-lived client with an empty purchase listener, because owned purchases are
     * read with queryPurchasesAsync rather than delivered as updates. If setup does not return OK,
     * native code receives no restore result.
     */
    private void inAppPurchaseRestoreAsync() {
        final BillingClient restoreClient = BillingClient.newBuilder(this)
                .enablePendingPurchases().setListener((billingResult, list) -> {
                }).build();

        restoreClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    restoreClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (purchasesResult, list) -> {
                        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (list.size() > 0) {
                                Log.d("TAG", "IN APP SUCCESS RESTORE: " + list.size());
                                // For example, one owned purchase covering two product ids
                                // produces two NCMD_BUY_RESULT messages followed by a single
                                // NCMD_RESTORE_RESULT with 1.
                                for (int i = 0; i < list.size(); i++) {
                                    Purchase purchase = list.get(i);
                                    // Pending purchases are neither acknowledged nor reported,
                                    // though they still count toward the non-empty list that
                                    // yields result 1.
                                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                                    acknowledgePurchase(restoreClient, purchase);
                                    List<String> products = purchase.getProducts();
                                    if (products.size() > 0) {
                                        for (int j = 0; j < products.size(); j++) {
                                            final String product = products.get(j);

                                            nativeCommandHandler(NCMD_BUY_RESULT, buyResultOk, product, "");
                                        }
                                    }
                                }

                                nativeCommandHandler(NCMD_RESTORE_RESULT, 1, "", "");

                            }
                            else {
                                nativeCommandHandler(NCMD_RESTORE_RESULT, -1, "", "");
                            }
                        }
                        else {
                            nativeCommandHandler(NCMD_RESTORE_RESULT, -1, "", "");
                        }
                    });
                }
            }

        });
    }

    // Runs on its own thread and polls for store commands set by javaCommandHandler.
    private void inAppPurchaseAsync() {
        // Sets the codes that native code compares buy results against before any command is
        // handled.
        buyResultOk = 1;
        buyResultFailed = -1;

        while (true) {

            // Handles at most one command per pass. Each branch only starts asynchronous billing
            // work, so the loop never blocks on the store.
            if (inAppCmd == JCMD_PROD_INFO_REQ) {
                inAppPurchaseProductInfoRequestAsync();
                inAppCmd = 0;
            }
            else if (inAppCmd == JCMD_BUY) {
                inAppPurchaseProductBuyAsync();
                inAppCmd = 0;
            }
            else if (inAppCmd == JCMD_RESTORE) {
                inAppPurchaseRestoreAsync();
                inAppCmd = 0;
            }

            try{
                // The sleep bounds the delay between a command being set and being dispatched to
                // roughly 16 ms.
                Thread.sleep(16);
            }
            catch (Exception ignored) { }

        }
    }

    /**
     * Loads one interstitial. On success it stores the ad, reports it ready and installs
     * callbacks. A dismissal or show failure clears the ad, reports it not ready and not visible,
     * and loads the next one, so one ad stays queued. A load failure only clears the field and
     * does not retry.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,mAdMobInterstitialId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        adMobInterstitialAd = interstitialAd;
                        nativeCommandHandler(NCMD_INTERST_READY,1,"","");
                        adMobInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdClicked() {
                                // Called when a click is recorded for an ad.
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                adMobInterstitialAd = null;
                                nativeCommandHandler(NCMD_INTERST_READY,0,"","");
                                nativeCommandHandler(NCMD_INTERST_VIS,0,"","");
                                requestNewInterstitial();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when ad fails to show.
                                adMobInterstitialAd = null;
                                nativeCommandHandler(NCMD_INTERST_READY,0,"","");
                                nativeCommandHandler(NCMD_INTERST_VIS,0,"","");
                                requestNewInterstitial();
                            }

                            @Override
                            public void onAdImpression() {
                                // Called when an impression is recorded for an ad.
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                nativeCommandHandler(NCMD_INTERST_VIS,1,"","");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // No message is sent here, so native code keeps the last ready state it
                        // received, which is 0 after a previous dismissal.
                        adMobInterstitialAd = null;
                    }
                });


    }

    /**
     * Created in onCreate and placed inside the popup by createAdPopup.
     */
    private AdView adView;

    private LinearLayout layout;
    private PopupWindow popUp;
    private LinearLayout mainLayout;

    /**
     * True while the banner popup is meant to be shown. It gates _showAdPopup and _hideAdPopup.
     */
    boolean adsinited = false;

    /**
     * Must run on the UI thread. The first call builds a 328×58 dp popup holding the banner and
     * loads an ad; later calls reshow the existing popup. At density 2.0 the size comes to 656×116
     * px, and Math.ceil rounds fractional results up, so 58 × 1.33 = 77.14 gives 78.
     */
    public void createAdPopup() {

        this.adsinited = true;

        if (this.popUp != null) {
            this.popUp.showAtLocation(this.mainLayout, Gravity.TOP, 0, 0);
            this.popUp.update();
            return;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float scale = displayMetrics.density;

        int layoutWidth = (int) Math.ceil(328 * scale);
        int layoutHeight = (int) Math.ceil(58 * scale);

        this.popUp = new PopupWindow(myActivity);
        this.popUp.setWidth(layoutWidth);
        this.popUp.setHeight(layoutHeight);
        // Disabling clipping lets the popup sit at the very top edge, even over areas the window
        // would normally keep it out of.
        this.popUp.setClippingEnabled(false);

        ViewGroup.MarginLayoutParams marginLayoutParams =new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        marginLayoutParams.setMargins(0, 0, 0, 0);


        this.layout = new LinearLayout(myActivity);
        layout.setPadding(0, 0, 0, 0);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(adView, marginLayoutParams);

        this.popUp.setContentView(this.layout);

        // An empty layout becomes the activity's content view so the popup has an attached view to
        // anchor to in showAtLocation.
        mainLayout  = new LinearLayout(myActivity);
        myActivity.setContentView(mainLayout, marginLayoutParams);

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        myActivity.adView.loadAd(adRequest);

        this.popUp.showAtLocation(this.mainLayout, Gravity.TOP, 0, 0);
        this.popUp.update();

    }


    /**
     * Ignores the call while the banner is already marked as shown. Creating the popup and
     * reporting NCMD_BANNER_VIS 2 happen together on the UI thread.
     */
    public void _showAdPopup() {

        if (adsinited) return;

        if (adView != null)
        {
            myActivity.runOnUiThread(new Runnable() {public void run() {

                createAdPopup();
                nativeCommandHandler(NCMD_BANNER_VIS,2,"","");

            }});
        }
    }


    /**
     * Static entry for native code; it relies on myActivity being set.
     */
    public static void showAdPopup() {

        myActivity._showAdPopup();
    }

    /**
     * adsinited is cleared at once on the calling thread, while the dismissal and the
     * NCMD_BANNER_VIS 0 report run later on the UI thread. The popup is kept so a later show can
     * reuse it.
     */
    public void _hideAdPopup() {

        if (!adsinited) return;

        if (adView != null) {
            myActivity.runOnUiThread(new Runnable() {public void run() {
                if (popUp != null) {
                    if (popUp.isShowing()) popUp.dismiss();
                }

                nativeCommandHandler(NCMD_BANNER_VIS, 0, "", "");
            }});
        }

        adsinited = false;

    }

    /**
     * Static entry for native code; it relies on myActivity being set.
     */
    public static void hideAdPopup() {

        myActivity._hideAdPopup();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() { }

    /**
     * Set through JCMD_EXIT_ENABLE. Any nonzero value lets a back key release end the process.
     */
    static int exitEnable = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event is forwarded, not auto-repeats. Returning true consumes the
        // key so the framework takes no default back action.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            event.startTracking();
            nativeCommandHandler(NCMD_BACK_BUTTON, 1,"","");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The release is always forwarded first, so native code sees a 1 then 0 pair even when
            // the process exits right after.
            nativeCommandHandler(NCMD_BACK_BUTTON, 0,"","");
            if (exitEnable != 0) {
                // The task goes to the background before the process is killed.
                super.moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Clears the sign-in flag and reads the account from the result. Later sign-in checks go
        // through GoogleSignIn.getLastSignedInAccount, not this local value.
        if (requestCode == RC_SIGN_IN) {
            Log.d("IntuitiveActivity", "onActivityResult with requestCode == RC_SIGN_IN, resultCode="
                    + resultCode + ", intent=" + intent);

            mSignInClicked = false;
            // The Task returned from this call is always completed, no need to attach a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            if (task.isSuccessful()) {
                GoogleSignInAccount account = task.getResult();
            }
        }
        else if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
            // Nothing to do when a reconnect is required.
        }
        else {
            // Results from the leaderboard and achievement screens reach this branch unless they
            // carry RESULT_RECONNECT_REQUIRED.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Implemented in the native library. Every NCMD message to the engine goes through it, from
     * the UI thread, the billing threads and the ad callbacks alike.
     */
    public static native void nativeCommandHandler(int cmd, int param, String sparam1, String sparam2);

}
