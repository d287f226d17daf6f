/*
 * Shows a weather radar map in a WebView for one location, with a title bar, an overlay-type drop
 * menu, a progress overlay and a banner ad. onCreate reads the saved overlay type and the intent
 * coordinates, lets RadarPresenter push the address, and then builds the first page URL. Later
 * changes of overlay or position do not load a new page; they run JavaScript inside the loaded
 * page through changeLayer, changeMetric and reloadAt. A WebViewClient shows the progress overlay
 * until the first load finishes and restarts a timeout on each load. If the timeout runs out,
 * loading stops and the overlay is hidden.
 */
package com.jaldafen.weather.live.forecast.activities.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jaldafen.weather.live.forecast.AppConfig;
import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.activities.radar.view.RadarDropMenuView;
import com.jaldafen.weather.live.forecast.base.BaseActivity;
import com.jaldafen.weather.live.forecast.util.AdHelper;
import com.jaldafen.weather.live.forecast.utils.radar.RadarUtils;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.models.AppSettings;
import com.jaldafen.weather.live.forecast.models.radar.RadarType;
import com.jaldafen.weather.live.forecast.weather.AdsManager;
import com.google.android.gms.ads.AdListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarActivity extends BaseActivity implements RadarView {

    @BindView(R.id.btn_back_radar)
    LinearLayout btnBackRadar;

    @BindView(R.id.tv_address_radar)
    TextView tvAddressRadar;

    @BindView(R.id.tv_type_radar)
    TextView tvTypeRadar;

    @BindView(R.id.iv_drop_menu)
    ImageView ivDropMenu;

    @BindView(R.id.iv_close_radar)
    ImageView ivCloseRadar;

    @BindView(R.id.btn_drop_menu_radar)
    LinearLayout btnDropMenuRadar;

    @BindView(R.id.view_title_radar)
    LinearLayout viewTitleRadar;

    @BindView(R.id.web_view_radar)
    WebView webViewRadar;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    @BindView(R.id.tv_progress)
    TextView tvProgress;

    @BindView(R.id.rl_progress)
    RelativeLayout rlProgress;

    @BindView(R.id.btn_radar_reload)
    ImageView btnRadarReload;

    @BindView(R.id.btn_radar_gift)
    ImageView btnRadarGift;

    @BindView(R.id.fr_drop_menu_radar)
    FrameLayout frDropMenuRadar;

    @BindView(R.id.rl_content_radar)
    RelativeLayout rlContentRadar;

    @BindView(R.id.ll_ads_radar)
    LinearLayout llAdsRadar;

    /**
     * True while the overlay-type drop menu is shown; toggleDropMenu flips it, and
     * onRadarTypeSelected clears it so that the next click opens the menu again.
     */
    private boolean menuOpen = false;
    /**
     * Set by the first finished page load and never cleared, so only the loads before it hide the
     * page behind the progress overlay.
     */
    private boolean pageLoaded = false;
    private RadarDropMenuView menuView;
    private RadarPresenter presenter;
    private Context context;
    /**
     * These stay 0 when the intent carries no address; reloadAt overwrites them, so onReload
     * centres the map on the last position passed to reloadAt.
     */
    private double latitude = 0, longitude = 0;
    private String addressName;
    /**
     * onCreate overwrites this with the saved preference, and each menu selection overwrites it
     * again; it feeds the first URL and is applied again by reloadAt.
     */
    private String overlayType = RadarUtils.DEFAULT_TYPE;
    /**
     * Created lazily by startTimeout or onPageFinished; the no-argument Handler binds to the
     * calling thread's looper, so the timeout and the reveal run on that thread.
     */
    private Handler timeoutHandler;
    // Stops a page load that has not finished before the timeout.
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Order matters: the saved type and the intent extras must be read before setUpWebView,
     * because the first URL uses overlayType, latitude and longitude.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        ButterKnife.bind(this);
        context = this;


        String radarType = PreferenceHelper.getRadarType(context);
        overlayType = radarType;

        readIntentExtras();
        presenter = new RadarPresenter(context, addressName, latitude, longitude);

        presenter.attachView(this);
        presenter.start();

        loadAd();

        setUpWebView();

        tvTypeRadar.setText(RadarUtils.getTypeTitle(context, radarType));
    }

    /**
     * Coordinates are read only when "ADDRESS_NAME" is present. Without it the address stays null
     * and both coordinates stay 0. The address is handed back to MainActivity (request 888).
     */
    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("ADDRESS_NAME")) {
            addressName = getIntent().getStringExtra("ADDRESS_NAME");
            latitude = getIntent().getDoubleExtra("ADDRESS_LAT", 0);
            longitude = getIntent().getDoubleExtra("ADDRESS_LNG", 0);
            // Because the result is set here, a caller that started this screen for a result gets
            // the same address back whenever the activity finishes.
            setResult(RESULT_OK, new Intent().putExtra("ADDRESS_NAME", addressName));
        }
    }

    /**
     * Opening needs a network connection; closing does not. Example: with the menu closed and no
     * network, a toast appears and menuOpen stays false; with the menu open and no network, the
     * menu still closes.
     */
    private void toggleDropMenu() {
        if (!menuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        menuOpen = !menuOpen;

        if (menuOpen) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);

        if (frDropMenuRadar != null) {
            // A new RadarDropMenuView is built each time the menu opens and is given this activity
            // as its listener; hideDropMenu removes it with removeAllViews, so views do not pile
            // up across openings.
            menuView = new RadarDropMenuView(getActivityContext(), this);
            frDropMenuRadar.addView(menuView);
        }

    }

    private void hideDropMenu() {
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    /**
     * RadarActivity_ViewBinding decides which view calls which of these methods: the back button
     * calls onBack, the drop-menu and close icons both call onShowMenuRadarOverlayType, the reload
     * button calls onReload and the gift button calls onShowGift.
     */
    @OnClick
    void onBack() {
        onBackPressed();
    }

    @OnClick
    void onReload() {
        // Centres the already loaded map on the stored coordinates through JavaScript instead of
        // reloading the page.
        reloadAt(latitude, longitude);
    }

    @OnClick
    void onShowGift() {

    }

    @OnClick
    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    /**
     * Called with the chosen type: closes the menu, updates the title and the stored overlayType,
     * and then switches the overlay inside the page.
     */
    @Override
    public void onRadarTypeSelected(RadarType type) {
        menuOpen = false;
        tvTypeRadar.setText(type.title);
        hideDropMenu();
        overlayType = type.type;
        changeLayer(type.type);
    }

    /**
     * Sends a javascript: URL, so it depends on JavaScript being enabled in setUpWebView and on a
     * loaded page that defines W. RadarUtils.getOverlay maps the layer key to the page's overlay
     * name, and the metric for the same key is applied afterwards.
     */
    void changeLayer(String layer) {
        String script = "W.store.set('overlay', '" + RadarUtils.getOverlay(layer) + "')";
        webViewRadar.loadUrl("javascript:" + script);
        DebugLog.loge("changeLayer\n" + script);
        changeMetric(layer);
    }

    void changeMetric(String layer) {
        String metric = RadarUtils.getMetric(getActivityContext(), layer);

        // When the metric is empty, no setMetric call is sent and only the overlay change reaches
        // the page.
        if (metric.isEmpty()) return;

        String script = "W.overlays." + RadarUtils.getOverlay(layer) + ".setMetric('" + metric + "')";
        webViewRadar.loadUrl("javascript:" + script);
        DebugLog.loge("changeMetric:\n" + script);
    }

    @Override
    public void showAddress(String address) {
        tvAddressRadar.setText(address);
        // The type title comes from the saved preference, not from overlayType.
        String radarType = PreferenceHelper.getRadarType(context);
        tvTypeRadar.setText(RadarUtils.getTypeTitle(context, radarType));
    }

    /**
     * Pans the page's map with W.maps.setView and applies the current overlay again. The
     * coordinates are stored first, so a later onReload reuses them. Example: (21.0, 105.8) sends
     * W.maps.setView([21.0,105.8]). Any exception is printed and swallowed.
     */
    public void reloadAt(double latitude, double longitude) {
        try {
            this.latitude = latitude;
            this.longitude = longitude;
            webViewRadar.loadUrl("javascript:" + "W.maps.setView([" + latitude + "," + longitude + "])");
            changeLayer(this.overlayType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the WebView and starts the first page load.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setUpWebView() {
        // Java's double-to-string conversion produces the query values, so with no intent extras
        // the URL carries lat=0.0&lng=0.0; the metric part is appended exactly as
        // RadarUtils.getMetricParam returns it.
        String url = "https://radar.weather-app.example/en/radar-mobile?lat=" + latitude + "&lng=" + longitude + "&overlay=" + RadarUtils.getOverlay(this.overlayType) + RadarUtils.getMetricParam(getActivityContext(), this.overlayType);
        // JavaScript must be on both for the radar page itself and for the javascript: calls made
        // by changeLayer, changeMetric and reloadAt.
        webViewRadar.getSettings().setJavaScriptEnabled(true);

        webViewRadar.loadUrl(url);
        webViewRadar.setBackgroundColor(Color.TRANSPARENT);
        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);

        try {
            // Resumes the web view's processing; if this fails, the error is printed and setup
            // continues.
            webViewRadar.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }

        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // Shows the load percentage, for example 45 becomes 45% because %% prints a
                    // literal percent sign.
                    tvProgress.setText(String.format("%d%%", newProgress));
                } catch (Exception ignored) {
                }
            }
        });

        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Until the first load has finished, a load hides the page behind the progress
                // overlay; every load restarts the 90-second timeout.
                if (!pageLoaded) {
                    webViewRadar.setVisibility(View.INVISIBLE);
                    rlProgress.setVisibility(View.VISIBLE);
                }
                startTimeout();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    // The handler may not exist yet, and it must exist before the postDelayed call
                    // below, which sits outside this try.
                    if (timeoutHandler == null) {
                        timeoutHandler = new Handler();
                    }
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                } catch (Exception ignored) {
                }

                if (!pageLoaded) {
                    pageLoaded = true;

                    // Even with a zero delay, the reveal is queued on the handler's looper and
                    // runs after this callback returns; it hides the overlay and shows the web
                    // view that onPageStarted made invisible.
                    timeoutHandler.postDelayed(() -> {
                        if (rlProgress != null) {
                            rlProgress.setVisibility(View.GONE);
                            webViewRadar.setVisibility(View.VISIBLE);
                        }
                    }, 0);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }
        });
    }

    /**
     * Removing first means at most one timeout is pending at any time.
     */
    private void startTimeout() {
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, 90000);
    }

    @Override
    public void onSettingsChanged(AppSettings settings) {

    }

    /**
     * The gift button is hidden in every case. A banner is built only when ads are enabled and a
     * network is present. It is kept in the static AdsManager.bannerAdView: the listener shows it
     * on load, hides it on failure, and onDestroy clears it.
     */
    public void loadAd() {
        btnRadarGift.setVisibility(View.GONE);
        if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(context)) {
            AdsManager.bannerAdView = AdHelper.createBanner(getActivityContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int loadAdError) {
                    super.onAdFailedToLoad(loadAdError);

                    if (AdsManager.bannerAdView != null) {
                        AdsManager.bannerAdView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    if (AdsManager.bannerAdView != null) {
                        AdsManager.bannerAdView.setVisibility(View.VISIBLE);
                    }
                }
            });

            AdHelper.showAd(llAdsRadar, AdsManager.bannerAdView);
        }
    }

    /**
     * Stops loading, detaches the presenter, drops the pending timeout, destroys the web view and
     * lets go of the banner before super.onDestroy. Errors are ignored so super.onDestroy still
     * runs.
     */
    @Override
    protected void onDestroy() {
        try {
            webViewRadar.stopLoading();
            this.presenter.detachView();
            if (timeoutHandler != null) timeoutHandler.removeCallbacks(timeoutRunnable);
            webViewRadar.destroy();
        } catch (Exception ignored) {
        }
        AdsManager.bannerAdView = null;
        super.onDestroy();
    }
}
