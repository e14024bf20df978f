/*
 * Runs the app's main screen: a menu fills the main content area, and a right panel shows either a
 * brand intro or the content picked from the menu. When a tablet is in landscape, the root layout
 * turns horizontal (dual panel) and menu choices replace the right-panel fragment; otherwise each
 * choice starts its own activity. Until catalog and markers are initialized, a download fragment
 * holds the main area, and a catalog-update subscription swaps it for the menu. Each show method
 * records its choice as an extra on the activity intent, so onResume can restore the right panel
 * after a recreation or a new intent. AnnouncementFrag, ContactDialog and MenuFrag are nested
 * fragments that call back into the activity.
 */
package com.cynovik.guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.CircularProgressDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.cynovik.guide.fragment.BrandIntroFrag;
import com.cynovik.guide.fragment.DownloadFrag;
import com.cynovik.guide.fragment.GoogleServiceErrorDialog;
import com.cynovik.guide.fragment.GuideMapFrag;
import com.cynovik.guide.fragment.NetworkErrorDialog;
import com.cynovik.guide.fragment.RedeemFragment;
import com.cynovik.guide.fragment.SimpleWebViewFragment;
import com.cynovik.guide.fragment.TrackableMapFrag;
import com.cynovik.guide.manager.BlogManager;
import com.cynovik.guide.manager.CatalogManager;
import com.cynovik.guide.manager.MarkerManager;
import com.cynovik.guide.util.MenuUrlUtil;
import com.cynovik.guide.view.RootLayout;
import com.cynovik.museum.BlogActivity;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.model.MenuItem;
import com.cynovik.sdk.core.model.MenuItemType;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Fragments hosted here report back through these interfaces. The map fragment calls back to open
 * guide and marker details and to switch the track button icon, and the redeem fragment calls back
 * to open a redeemed guide.
 */
public class MainActivity extends FragmentActivity implements RedeemFragment.RedeemCallback,
        GuideMapFrag.GuideMapCallback,
        TrackableMapFrag.TrackableMapListener {
    /**
     * Fragments are found by these tags in the support fragment manager. The tag of the fragment
     * currently in the right panel decides what onConfigurationChanged, onBackPressed and the show
     * methods do.
     */
    public static final String FRAG_BRAND_INTRO = "brand_intro_frag";
    public static final String FRAG_ANNOUNCEMENT = "announcement_frag";
    public static final String FRAG_MENUS = "menus_frag";
    public static final String FRAG_MAP = "map_frag";
    public static final String FRAG_ACTIVITIES = "activities_frag";
    public static final String FRAG_SERVICES = "services_frag";
    public static final String FRAG_WEBVIEW = "webview_frag";

    /**
     * The show methods set one of these keys on the activity intent. onResume checks them in the
     * order map, activities, services, blog and restores only the first one present.
     */
    public static final String EXTRA_MAP = "map";
    public static final String EXTRA_ACTIVITIES = "activities";
    public static final String EXTRA_SERVICES = "services";
    public static final String EXTRA_NOTIFICATION = "notification";
    public static final String EXTRA_BLOG = "blog";

    /**
     * Search results come back under REQUEST_CODE_SEARCH and move the map. A result under
     * REQUEST_CODE_GOOGLE_PLAY that is not OK finishes the activity.
     */
    static final int REQUEST_CODE_SEARCH = 172;
    static final int REQUEST_CODE_GOOGLE_PLAY = 12;
    private static final String TAG = "com.cynovik.guide.MainActivity";
    private RootLayout mRootView;
    private TextView mMenuTitle;
    private ImageView mBtnInfo;
    private ImageView mBtnTrack;
    /**
     * Posts the right-panel restore in onResume to the main thread's queue, so it runs after the
     * current lifecycle callback returns.
     */
    private Handler mHandler = new Handler();
    /**
     * The catalog-update subscription made in onCreate; it is disposed in onDestroy.
     */
    private Disposable mListener;
    /**
     * True between onResume and onPause. onConfigurationChanged starts a full-screen activity only
     * while this is true.
     */
    private boolean mResumed;

    /**
     * Phones are locked to portrait and tablets keep free rotation, so only a tablet can reach the
     * horizontal dual-panel layout.
     */
    public static void checkOrientation(Activity activity) {
        if (!GuideApp.sIsTablet) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Returns true only for a tablet in landscape. A phone in landscape still gets false, so it
     * never switches to dual panel.
     */
    public static boolean isHorizontal(Configuration newConfig) {
        return GuideApp.sIsTablet && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The orientation lock is requested before the layout is inflated.
        checkOrientation(this);

        setContentView(R.layout.activity_main);
        mRootView = findViewById(R.id.scene_root);
        mMenuTitle = findViewById(R.id.menu_title);
        if (StringUtils.equalsIgnoreCase("brand_a", "brand_c")) {
            findViewById(R.id.company_banner).setVisibility(View.GONE);
        }

        mBtnInfo = findViewById(R.id.btn_info);

        if (StringUtils.equalsIgnoreCase("brand_a", "brand_a") || StringUtils.equalsIgnoreCase("brand_a", "brand_b")) {
            mBtnInfo.setVisibility(View.GONE);
        } else {
            // Opening the asset only checks that it exists. An IOException hides the info button.
            try {
                getResources().getAssets().open("about_company.html");
            } catch (IOException e) {
                mBtnInfo.setVisibility(View.GONE);
            }
        }

        // The info button serves two purposes. While the map fragment is shown, it opens search
        // with the map's current location, and onActivityResult handles the result under
        // REQUEST_CODE_SEARCH. Otherwise it opens the about screen and passes this class name as
        // the parent.
        mBtnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GuideMapFrag frag = (GuideMapFrag) getSupportFragmentManager().findFragmentByTag(FRAG_MAP);
                if (frag != null) {
                    startActivityForResult(SearchActivity.getSearchIntent(MainActivity.this, frag.getMap().getMyLocation(), true, true, null), REQUEST_CODE_SEARCH);
                } else {
                    startActivity(new Intent(MainActivity.this, AboutActivity.class)
                            .putExtra("extra_parent_activity_class", MainActivity.class.getName()));
                }
            }
        });

        // The track button is visible only after showMap makes it so. It forwards the click to the
        // map fragment, whose listener calls onTrackStarted and onTrackStopped to swap the icon.
        mBtnTrack = findViewById(R.id.btn_track_me);
        mBtnTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackableMapFrag frag = (GuideMapFrag) getSupportFragmentManager().findFragmentByTag(FRAG_MAP);
                if (frag != null) {
                    frag.onLocateMeClick();
                }
            }

        });

        // The initial layout follows the current configuration; setOrientation also resets the
        // header buttons.
        setOrientation(isHorizontal(getResources().getConfiguration()) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        LfyMaster.LfyCatalogManager catalogManager = LfyMaster.getInstance().getCatalogManager();
        LfyMaster.LfyMarkerManager markerManager = LfyMaster.getInstance().getMarkerManager();

        // The menu needs both catalog and markers. Without them, the download fragment holds the
        // main area until observeDownloading replaces it.
        boolean initialized = catalogManager.isInitialized() && markerManager.isInitialized();

        // Subscribes on every creation, including a recreation, because onDestroy releases the
        // subscription.
        observeDownloading();

        // Fragments are added only on first creation. After a recreation the fragment manager
        // restores them itself, and adding them again would duplicate them.
        if (null == savedInstanceState) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            if (initialized) {
                try {
                    // The menu fragment class comes from BuildConfig.MENU_CLASS and is built
                    // reflectively through its no-argument constructor. If that fails, the stack
                    // trace is printed and no menu is added in this transaction.
                    Fragment fragment = (Fragment) BuildConfig.MENU_CLASS.newInstance();
                    trans.add(R.id.main_content, fragment, FRAG_MENUS);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            } else {
                trans.add(R.id.main_content, new DownloadFrag(), "download");
            }

            // In dual panel the right side gets AnnouncementFrag, which nests the brand intro
            // itself; in single panel it gets BrandIntroFrag directly.
            if (isDualPanel()) {
                trans.add(R.id.right_panel, new AnnouncementFrag(), FRAG_ANNOUNCEMENT);
            } else {
                trans.add(R.id.right_panel, BrandIntroFrag.newInstance(isDualPanel()), FRAG_BRAND_INTRO);
            }
            trans.commit();

            // The Google Play Services check also runs only on first creation.
            checkGoogleService();

        }

        // The catalog update is requested on every creation. Marker and blog updates start here
        // only if everything is already initialized; otherwise observeDownloading starts them once
        // the catalog update is handled.
        catalogManager.checkUpdate();

        if (initialized) {
            markerManager.checkUpdate();
            BlogManager.getInstance().checkUpdate();

        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs when the activity is kept across a configuration change, and switches between the two
     * layouts without recreating the activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FragmentManager fm = getSupportFragmentManager();
        // Going horizontal when the layout is already dual panel changes nothing. Example: a
        // tablet turned from portrait to landscape gets the horizontal root, and AnnouncementFrag
        // replaces BrandIntroFrag on the right.
        if (isHorizontal(newConfig)) {
            if (isDualPanel()) {
                return;
            }
            setOrientation(LinearLayout.HORIZONTAL);
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.right_panel, new AnnouncementFrag(), MainActivity.FRAG_ANNOUNCEMENT);
            // Allows state loss, so the switch still commits if the change arrives after the state
            // was saved.
            trans.commitAllowingStateLoss();
        } else {
            // Going vertical from dual panel re-opens the current right-panel content as its own
            // activity. The fragment is matched by tag in the order activities, services, map; a
            // web view or announcement panel leaves intent null.
            if (!isDualPanel()) {
                return;
            }
            setOrientation(LinearLayout.VERTICAL);
            Intent intent = null;
            Fragment fragment = fm.findFragmentByTag(FRAG_ACTIVITIES);
            if (fragment != null) {
                intent = IconListActivity.getIntent(this, PersonalActivities.class);
            } else {
                fragment = fm.findFragmentByTag(FRAG_SERVICES);
                if (fragment != null) {
                    intent = IconListActivity.getIntent(this, ServicesList.class);
                } else {
                    fragment = fm.findFragmentByTag(FRAG_MAP);
                    if (fragment != null) {
                        intent = new Intent(this, MapActivity.class);
                    }
                }
            }

            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            // setOrientation has just made the root vertical, so isDualPanel() is false here and
            // the intro is built for single panel.
            trans.replace(R.id.right_panel, BrandIntroFrag.newInstance(isDualPanel()), FRAG_BRAND_INTRO);
            trans.commitAllowingStateLoss();
            // Only starts the activity while resumed; a change delivered in the background just
            // resets the panel.
            if (mResumed && intent != null) {
                startActivity(intent);
            }
        }
    }

    /**
     * Takes LinearLayout.HORIZONTAL or VERTICAL. Resets the info icon
     * and hides the track button; the show methods set them again for their own content.
     */
    private void setOrientation(int orientation) {
        mRootView.setOrientation(orientation);
        // The menu title shows only in dual panel, where it labels the content in the right panel.
        mMenuTitle.setVisibility(orientation == LinearLayout.HORIZONTAL ? View.VISIBLE : View.GONE);
        mBtnInfo.setImageResource(R.drawable.icon_info_small);
        mBtnTrack.setVisibility(View.GONE);
    }

    /**
     * A blank locale, or one equal to the current default ignoring case, is ignored, so no
     * needless recreate happens. Otherwise the locale is stored in both LfyMaster and the locale
     * manager, and recreate lets attachBaseContext apply it.
     */
    public void setNewLocale(String newLocale) {
        if (StringUtils.isBlank(newLocale) ||
                StringUtils.equalsIgnoreCase(newLocale, LfyMaster.getInstance().getDefaultLocale())) {
            return;
        }
        LfyMaster.getInstance().setDefaultLocale(newLocale);
        GuideApp.localeManager.setNewLocale(this, newLocale);
        recreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        if (isDualPanel()) {
            // This runs only in dual panel, because in single panel the show methods would start
            // the activities again. The extra left by the last show call or by onNewIntent picks
            // the content to restore.
            mHandler.post(() -> {
                if (getIntent().hasExtra(EXTRA_MAP)) {
                    showMap();
                } else if (getIntent().hasExtra(EXTRA_ACTIVITIES)) {
                    showActivities();
                } else if (getIntent().hasExtra(EXTRA_SERVICES)) {
                    showServices();
                } else if (getIntent().hasExtra(EXTRA_BLOG)) {
                    showBlog();
                }
            });
        }

        // Pending deep-link state lives in static fields of GuideApp. A guide id found in the
        // catalog opens that guide's detail; otherwise a pending invitation opens the redeem
        // dialog. Each field is cleared after use so the next resume does not repeat it. An id not
        // found in the catalog stays set and is tried again on a later resume.
        if (StringUtils.isNotBlank(GuideApp.sBranchOpenGuideId) &&
                LfyMaster.getInstance().getCatalogManager().findGuideById(GuideApp.sBranchOpenGuideId) != null) {
            openRedeemGuide(LfyMaster.getInstance().getCatalogManager().findGuideById(GuideApp.sBranchOpenGuideId));
            GuideApp.sBranchOpenGuideId = null;
        } else if (StringUtils.isNotBlank(GuideApp.sBranchInvitation)) {
            redeemCode(GuideApp.sBranchInvitation);
            GuideApp.sBranchInvitation = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent lets the following onResume read its extras to restore the right
        // panel.
        setIntent(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the chosen locale, so resources resolve in it; setNewLocale
        // relies on this through recreate.
        super.attachBaseContext(GuideApp.localeManager.setLocale(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A Play Services resolution that did not end in RESULT_OK finishes the activity.
        if (requestCode == REQUEST_CODE_GOOGLE_PLAY) {
            if (resultCode != RESULT_OK) {
                finish();
                return;
            }
        } else if (requestCode == REQUEST_CODE_SEARCH) {
            GuideMapFrag frag = (GuideMapFrag) getSupportFragmentManager().findFragmentByTag(FRAG_MAP);
            if (frag != null) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    SearchActivity.SearchResultType type = SearchActivity.getResultType(data);
                    int index = SearchActivity.getResultIndex(data);
                    switch (type) {
                        case MARKER:
                            MapMarker marker = LfyMaster.getInstance().getMarkerManager().getMapMarkers().get(index);
                            frag.animateToMarker(marker, BuildConfig.ENABLE_ROUTING);
                            break;
                        case GUIDE:
                            List<LfyCatalogItem> items = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
                            if (items != null && index >= 0 && index < items.size()) {
                                frag.highlightGuide(items.get(index), BuildConfig.ENABLE_ROUTING, true);
                            }
                            break;
                    }
                }
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mListener) {
            mListener.dispose();
            mListener = null;
        }
    }

    /**
     * While the download fragment is shown, Back moves the task to the background instead of
     * finishing. In dual panel, a web view with history steps back one page first; only then does
     * the default Back handling run.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("download") != null) {
            moveTaskToBack(true);
            return;
        } else if (isDualPanel()) {
            SimpleWebViewFragment webViewFragment = (SimpleWebViewFragment) fm.findFragmentByTag(MainActivity.FRAG_WEBVIEW);
            if (webViewFragment != null && webViewFragment.canGoBack()) {
                webViewFragment.goBack();
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Returns true only when Play Services is available. A user-resolvable error shows a
     * non-cancelable dialog, whose result returns under REQUEST_CODE_GOOGLE_PLAY. An
     * IllegalStateException from showing the dialog after the state was saved is swallowed. Any
     * other error shows a toast and finishes the activity.
     */
    private boolean checkGoogleService() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int code = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (code != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(code)) {
                DialogFragment errorDialog = GoogleServiceErrorDialog.getInstance(code, REQUEST_CODE_GOOGLE_PLAY);
                errorDialog.setCancelable(false);
                try {
                    errorDialog.show(getSupportFragmentManager(), "google_play_dialog");
                } catch (IllegalStateException ex) {

                }
                return false;
            }
            Toast.makeText(this, "Google Service Not Available", Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }
        return true;
    }

    /**
     * Each catalog update is handled on the main thread. If the catalog is still not initialized,
     * a network error dialog is added. If it is initialized and the download fragment is showing,
     * the menu replaces it and the marker update starts. The blog update check runs on every
     * update either way.
     */
    private void observeDownloading() {
        final LfyMaster.LfyCatalogManager catalogManager = LfyMaster.getInstance().getCatalogManager();
        mListener = catalogManager.observeUpdates().
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Consumer<LfyMaster.LfyCatalogManager>() {
                    @Override
                    public void accept(LfyMaster.LfyCatalogManager lfyCatalogManager) throws Exception {
                        if (!catalogManager.isInitialized()) {
                            // Allowing state loss, as the menu below: the update can end while the
                            // app is in the background, after the state was saved.
                            getSupportFragmentManager().beginTransaction().add(NetworkErrorDialog.newInstance(true), "error_dialog").commitAllowingStateLoss();
                        } else if (null != getSupportFragmentManager().findFragmentByTag("download")) {
                            try {
                                Fragment fragment = (Fragment) BuildConfig.MENU_CLASS.newInstance();
                                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                                trans.replace(R.id.main_content, fragment, MainActivity.FRAG_MENUS);
                                trans.commitAllowingStateLoss();
                            } catch (InstantiationException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                            LfyMaster.getInstance().getMarkerManager().checkUpdate();
                        }
                        BlogManager.getInstance().checkUpdate();
                    }
                });

    }

    /**
     * Opens the guide detail flagged as coming from a redeem.
     */
    @Override
    public void openRedeemGuide(LfyCatalogItem guide) {

        startActivity(new Intent(this, GuideDetailActivity.class)
                .putExtra("com.cynovik.guide.id", guide.getId())
                .putExtra("from_redeem", true));
    }


    /**
     * The dual-panel state is read from the root layout's orientation, not from the configuration,
     * so it follows whatever setOrientation last applied.
     */
    public boolean isDualPanel() {
        return mRootView.getOrientation() == LinearLayout.HORIZONTAL;
    }

    /**
     * In single panel, BlogActivity opens only when a blog is available. In dual panel, the choice
     * is recorded as EXTRA_BLOG and AnnouncementFrag is put on the right unless it is already
     * there.
     */
    void showBlog() {
        if (!isDualPanel()) {
            if (BlogManager.getInstance().isBlogAvailable()) {
                startActivity(new Intent(this, BlogActivity.class));
            }
        } else {
            setIntent(new Intent(this, MainActivity.class).putExtra(EXTRA_BLOG, true));
            mMenuTitle.setText(R.string.menu_information);
            mBtnInfo.setImageResource(R.drawable.icon_info_small);
            mBtnTrack.setVisibility(View.GONE);
            FragmentManager fm = getSupportFragmentManager();
            if (null == fm.findFragmentByTag(FRAG_ANNOUNCEMENT)) {
                FragmentTransaction trans = fm.beginTransaction();
                trans.replace(R.id.right_panel, new AnnouncementFrag(), FRAG_ANNOUNCEMENT);
                trans.commitAllowingStateLoss();
            }
        }
    }


    /**
     * Does nothing until the catalog is initialized. It records EXTRA_MAP and sets the title in
     * both layouts. In dual panel the info icon becomes a search icon, with a white variant for a
     * dark nav bar, and the track button appears only when ENABLE_TRACK is set. The map fragment
     * is created once, and its trackable listener is set so tracking changes reach onTrackStarted
     * and onTrackStopped.
     */
    void showMap() {
        if (!CatalogManager.getInstance().isCatalogInitialized()) {
            return;
        }
        setIntent(new Intent(this, MainActivity.class).putExtra(EXTRA_MAP, true));
        mMenuTitle.setText(R.string.map);
        if (!isDualPanel()) {
            startActivity(new Intent(this, MapActivity.class));
        } else {
            mBtnInfo.setImageResource(GuideApp.sIsDarkNavBar ? R.drawable.btn_search_white : R.drawable.btn_search);
            if (BuildConfig.ENABLE_TRACK) {
                mBtnTrack.setVisibility(View.VISIBLE);
                mBtnTrack.setImageResource(GuideApp.sIsDarkNavBar ? R.drawable.track_me_white : R.drawable.track_me);
            }
            if (null == getSupportFragmentManager().findFragmentByTag(FRAG_MAP)) {
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                TrackableMapFrag fragment = new GuideMapFrag();
                fragment.setTrackableListener(this);
                trans.replace(R.id.right_panel, fragment, FRAG_MAP);
                trans.commit();
            }
        }
    }

    /**
     * Map callbacks open the detail screens with a from_map flag; the marker itself travels as an
     * extra.
     */
    @Override
    public void openGuide(LfyCatalogItem guide, GuideMapFrag fragment) {
        startActivity(new Intent(this, GuideDetailActivity.class)
                .putExtra("com.cynovik.guide.id", guide.getId())
                .putExtra("from_map", true));
    }

    @Override
    public void openMarker(MapMarker marker, GuideMapFrag fragment) {
        startActivity(new Intent(this, MarkerDetailActivity.class)
                .putExtra("com.cynovik.guide.extra.marker", marker)
                .putExtra("from_map", true));
    }

    /**
     * Adds the redeem fragment over the whole content view and puts it on a named back-stack
     * entry, so Back removes it.
     */
    @Override
    public void redeemCode(String data) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        RedeemFragment dialog = RedeemFragment.newInstance(data);
        ft.add(android.R.id.content, dialog, "redeem_dialog");
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack("redeem_dialog");
        ft.commit();
    }

    @Override
    public void onRedeemDetach() {

    }

    /**
     * Picks the menu label from the kinds of catalog items. Examples: a null list gives
     * menu_activities; one tour gives menu_tour; two tours give menu_tours; two games give
     * menu_treasure_hunts; a mix gives menu_activities. An empty list sets neither flag, so it
     * also gives menu_activities.
     */
    static int getActivityMenuText() {
        List<LfyCatalogItem> items = LfyMaster.getInstance().getCatalogManager().getCatalogItems();

        if (items == null) {
            return R.string.menu_activities;
        }
        boolean tour = false;
        boolean game = false;
        for (LfyCatalogItem cat : items) {
            if (cat.isGame()) {
                game = true;
            } else {
                tour = true;
            }
        }

        if (tour && game == false) {
            return items.size() == 1 ? R.string.menu_tour : R.string.menu_tours;
        } else if (game && tour == false) {
            return items.size() == 1 ? R.string.menu_treasure_hunt : R.string.menu_treasure_hunts;
        }
        return R.string.menu_activities;
    }

    /**
     * Does nothing until the catalog is initialized. In dual panel the list fragment is added only
     * if it is not already present, so a repeated tap keeps its state.
     */
    void showActivities() {
        if (!CatalogManager.getInstance().isCatalogInitialized()) {
            return;
        }
        setIntent(new Intent(this, MainActivity.class).putExtra(EXTRA_ACTIVITIES, true));
        mMenuTitle.setText(getActivityMenuText());
        mBtnInfo.setImageResource(R.drawable.icon_info_small);
        mBtnTrack.setVisibility(View.GONE);

        if (!isDualPanel()) {
            startActivity(IconListActivity.getIntent(this, PersonalActivities.class));
        } else if (getSupportFragmentManager().findFragmentByTag(FRAG_ACTIVITIES) == null) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.right_panel, new PersonalActivities(), FRAG_ACTIVITIES);
            trans.commit();
        }
    }

    /**
     * Does nothing while the marker list is null; otherwise it follows the same pattern as
     * showActivities.
     */
    void showServices() {
        if (LfyMaster.getInstance().getMarkerManager().getMapMarkers() == null) {
            return;
        }
        setIntent(new Intent(this, MainActivity.class).putExtra(EXTRA_SERVICES, true));
        mMenuTitle.setText(R.string.menu_services);
        mBtnInfo.setImageResource(R.drawable.icon_info_small);
        mBtnTrack.setVisibility(View.GONE);
        if (!isDualPanel()) {
            startActivity(IconListActivity.getIntent(this, ServicesList.class));
        } else if (getSupportFragmentManager().findFragmentByTag(FRAG_SERVICES) == null) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.right_panel, new ServicesList(), FRAG_SERVICES);
            trans.commit();
        }
    }

    /**
     * Acts only in dual panel, because callers handle single panel themselves. It always replaces
     * the right panel, even when a web view is already showing there.
     */
    private void showWebView(String title, SimpleWebViewFragment fragment) {
        if (isDualPanel()) {
            mMenuTitle.setText(title);
            mBtnInfo.setImageResource(R.drawable.icon_info_small);
            mBtnTrack.setVisibility(View.GONE);
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.right_panel, fragment, FRAG_WEBVIEW);
            trans.commit();
        }
    }

    /**
     * In single panel the URL opens in WebViewActivity instead of a fragment.
     */
    public void showWebViewWithUrl(String title, String url, boolean addGuideNavigator) {
        if (isDualPanel()) {
            SimpleWebViewFragment fragment = SimpleWebViewFragment.newInstance(url, addGuideNavigator, 0);
            showWebView(title, fragment);
        } else {
            startActivity(WebViewActivity.createWithTitleAndUrl(this, title, url, addGuideNavigator, false));
        }

    }

    public void showWebViewWithData(String title, String content) {
        if (isDualPanel()) {
            SimpleWebViewFragment fragment = SimpleWebViewFragment.newInstanceWithData(content, false);
            showWebView(title, fragment);
        } else {
            startActivity(WebViewActivity.createWithTitleAndData(this, title, content, false, false));
        }
    }

    /**
     * Switches to the active track icon, with a white variant for a dark nav bar; onTrackStopped
     * restores the normal icon.
     */
    @Override
    public void onTrackStarted() {
        if (mBtnTrack != null) {
            mBtnTrack.setImageResource(GuideApp.sIsDarkNavBar ? R.drawable.track_me_active_white : R.drawable.track_me_active);
        }
    }

    @Override
    public void onTrackStopped() {
        if (mBtnTrack != null) {
            mBtnTrack.setImageResource(GuideApp.sIsDarkNavBar ? R.drawable.track_me_white : R.drawable.track_me);
        }
    }

    /**
     * Provides a vertical scrolling container with id fragment_container. It holds the nested
     * brand intro, and BlogManager adds blog content below it through the child fragment manager.
     */
    public static class AnnouncementFrag extends Fragment {
        private Disposable mListener;


        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ScrollView scrollView =  new ScrollView(getActivity());
            scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setId(R.id.fragment_container);
            scrollView.addView(linearLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return scrollView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            FragmentTransaction trans = getChildFragmentManager().beginTransaction();
            // After a recreation the child fragment manager has restored the intro already.
            if (getChildFragmentManager().findFragmentByTag(FRAG_BRAND_INTRO) == null) {
                trans.add(R.id.fragment_container, BrandIntroFrag.newInstance(true), FRAG_BRAND_INTRO);
            }
            // The open transaction is passed in, so BlogManager's additions commit together with
            // the intro.
            BlogManager.getInstance().showBlog(getChildFragmentManager(), trans, R.id.fragment_container, false);
            trans.commit();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Blog content is refreshed on each resume and again on each announcement update; the
            // subscription lasts only while resumed.
            BlogManager.getInstance().showBlog(getChildFragmentManager(), R.id.fragment_container, false);
            mListener = LfyMaster.getInstance().getAnnouncementManager().observeUpdates().
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new Consumer<LfyMaster.LfyAnnouncementManager>() {
                        @Override
                        public void accept(LfyMaster.LfyAnnouncementManager lfyAnnouncementManager) throws Exception {
                            BlogManager.getInstance().showBlog(getChildFragmentManager(), R.id.fragment_container, false);
                        }
                    });
        }


        @Override
        public void onPause() {
            super.onPause();
            if (null != mListener) {
                mListener.dispose();
                mListener = null;
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only FullscreenVideo results are forwarded, to the nested brand intro found by tag;
            // all other results are dropped.
            if (requestCode == FullscreenVideo.REQUEST_CODE) {
                Fragment fragment = getChildFragmentManager().findFragmentByTag(MainActivity.FRAG_BRAND_INTRO);
                if (null != fragment) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * A dialog with Call and Email buttons. Call dials the contact number. Email goes through
     * MainActivityPermissionsDispatcher, and the denial handlers below then send the email without
     * a location.
     */
    public static class ContactDialog extends DialogFragment implements MaterialDialog.SingleButtonCallback {

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.title(R.string.menu_contact);
            builder.positiveText(R.string.call);
            builder.negativeText(R.string.button_email);
            builder.onPositive(this);
            builder.onNegative(this);

            return builder.build();
        }

        @Override
        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
            // getActivity() returning null or a different host fails this check, so clicks after
            // detach do nothing.
            if (!(getActivity() instanceof MainActivity)) {
                return;
            }
            switch (which) {
                case POSITIVE:
                    ((MainActivity) getActivity()).callContactPhone();
                    break;
                case NEGATIVE:
                    MainActivityPermissionsDispatcher.contactEmailWithPermissionCheck((MainActivity) getActivity());
                    break;
            }
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in. If no dialer app exists, the
     * exception is printed.
     */
    void callContactPhone() {
        try {
            startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + BuildConfig.CONTACT_PHONE)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    void onLocationPermissionDenied() {
        contactByEmailInternal(null);
    }

    void onLocationPermissionNeverAskAgain() {
        contactByEmailInternal(null);
    }

    /**
     * The lint check is suppressed because this method is reached through the permission
     * dispatcher. The better of the last GPS and network fixes is chosen by
     * TourGuideActivity.isBetterLocation; either fix may be null.
     */
    @SuppressLint("MissingPermission")
    void contactEmail() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location loc = TourGuideActivity.isBetterLocation(gpsLocation, networkLocation) ? gpsLocation : networkLocation;
        contactByEmailInternal(loc);
    }

    final void contactByEmailInternal(Location loc) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // Locale.US keeps a period as the decimal separator on every device, with six decimals per
        // coordinate. A null location adds nothing to the body. Subject and body are URI-encoded
        // so spaces and newlines survive in the mailto URI, and the chooser lets the user pick a
        // mail app.
        String msg = loc != null ? String.format(Locale.US, "\n\nMy location, https://maps.google.com/maps?q=%3.6f,%3.6f", loc.getLatitude(), loc.getLongitude()) : "";
        intent.setData(Uri.parse(String.format("mailto:%s?subject=%s&body=%s",
                "help@brand-a.example",
                Uri.encode(getResources().getString(R.string.app_name)),
                Uri.encode(msg))));
        startActivity(Intent.createChooser(intent, "Send Email"));
    }


    /**
     * Shows the menu items as a list. Subclasses may override getMenus and getView. Adapter items
     * are simply their positions, and clicks are dispatched by menu type.
     */
    public static class MenuFrag extends Fragment implements AdapterView.OnItemClickListener {
        protected List<MenuItem> mMenus;
        protected BaseAdapter mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return null != mMenus ? mMenus.size() : 0;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates from the locale-wrapped context, so item layouts use the locale chosen
                // in the app.
                LayoutInflater inflater = LayoutInflater.from(GuideApp.localeManager.setLocale(parent.getContext()));
                return MenuFrag.this.getView(inflater, position, convertView, parent);
            }
        };

        private CircularProgressDrawable mDrawable;
        private Disposable mListener;
        private Disposable mObserver;


        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Menus are loaded once the activity exists and reloaded on every catalog update; this
            // subscription lasts until onDestroy.
            mMenus = getMenus();
            mObserver = LfyMaster.getInstance().getCatalogManager().
                    observeUpdates().
                    subscribe(lfyCatalogManager -> {
                                mMenus = getMenus();
                                mAdapter.notifyDataSetChanged();
                            }
                    );

        }

        protected List<MenuItem> getMenus() {
            return LfyMaster.getInstance().getCatalogManager().getMenus();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (null != mObserver) {
                mObserver.dispose();
                mObserver = null;
            }
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A spinner shown next to the services row while markers download. Its bounds are half
            // the icon size, and its radius is 15 dp in pixels; for example, density 2 gives 30
            // px.
            mDrawable = new CircularProgressDrawable(inflater.getContext());
            int size = getResources().getDimensionPixelSize(R.dimen.dimen_menu_icon_size);
            mDrawable.setBounds(0, 0, size / 2, size / 2);
            mDrawable.setColorSchemeColors(ResourcesCompat.getColor(getResources(), R.color.color_downloading_services, null));
            mDrawable.setCenterRadius(15 * getResources().getDisplayMetrics().density);
            View root = inflater.inflate(R.layout.fragment_menu, container, false);
            ListView menuList = root.findViewById(R.id.menu_list);
            // Single choice mode in dual panel lets the list mark the entry whose content is on
            // the right.
            menuList.setChoiceMode(isHorizontal(getResources().getConfiguration()) ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
            menuList.setAdapter(mAdapter);
            menuList.setOnItemClickListener(this);
            return root;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (null != mDrawable) {
                mDrawable.stop();
                mDrawable = null;
            }
        }


        @Override
        public void onResume() {
            super.onResume();
            // Refreshes on resume, because updates while paused were not observed. While resumed,
            // any catalog, marker or announcement update refreshes the rows, such as the services
            // spinner.
            mAdapter.notifyDataSetChanged();
            mListener = Observable.
                    merge(LfyMaster.getInstance().getCatalogManager().observeUpdates(),
                            LfyMaster.getInstance().getMarkerManager().observeUpdates(),
                            LfyMaster.getInstance().getAnnouncementManager().observeUpdates()).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(o -> mAdapter.notifyDataSetChanged());
        }

        @Override
        public void onPause() {
            super.onPause();
            if (null != mListener) {
                mListener.dispose();
                mListener = null;
            }
        }

        protected View getView(LayoutInflater inflater, int position, View convertView, ViewGroup parent) {
            FrameLayout item = (FrameLayout) convertView;
            if (item == null) {
                item = (FrameLayout) inflater.inflate(R.layout.frag_menu_item, parent, false);
            }
            MenuItem menu = mMenus.get(position);
            item.setId(menu.getId());
            SimpleDraweeView iconView = item.findViewById(R.id.icon);
            iconView.setImageURI(menu.getIcon() != null ? menu.getIcon() :
                    Uri.parse("res://" + LfyMaster.getInstance().getPackageName() + "/" + R.drawable.icon_event));
            TextView titleView = item.findViewById(R.id.title);
            titleView.setText(menu.getTitle(LfyMaster.getInstance().getDefaultLocale()));
            if (menu.getMenuType() == MenuItemType.SERVICES && MarkerManager.getInstance().isDownloading()) {
                mDrawable.start();
                titleView.setCompoundDrawables(null, null, mDrawable, null);
            } else {
                titleView.setCompoundDrawables(null, null, null, null);
            }
            return item;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            View view = getView();
            // A configuration change can reach the fragment before or after it has a view.
            if (view == null) return;
            ListView list = view.findViewById(R.id.menu_list);
            if (null != list) {
                list.setChoiceMode(isHorizontal(newConfig) ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MenuItem menu = mMenus.get(position);
            // GUIDES goes to the activities list when there are POIs. Without POIs, a catalog of
            // exactly one item opens that guide's detail directly, flagged as from a redeem, and
            // any other catalog opens the list. REDEEM opens an empty redeem dialog on an unnamed
            // back-stack entry.
            switch (menu.getMenuType()) {
                case MAP:
                    ((MainActivity) requireActivity()).showMap();
                    break;
                case GUIDES:
                    if (MarkerManager.getInstance().hasPOIs()) {
                        ((MainActivity) requireActivity()).showActivities();
                    } else {
                        List<LfyCatalogItem> items = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
                        if (null != items && items.size() == 1) {
                            startActivity(new Intent(getActivity(), GuideDetailActivity.class)
                                    .putExtra("com.cynovik.guide.id", items.get(0).getId())
                                    .putExtra("from_redeem", true));
                        } else {
                            ((MainActivity) requireActivity()).showActivities();
                        }
                    }
                    break;
                case SERVICES:
                    ((MainActivity) requireActivity()).showServices();
                    break;
                case REDEEM: {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    RedeemFragment dialog = new RedeemFragment();
                    ft.add(android.R.id.content, dialog, "redeem_dialog");
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.addToBackStack(null);
                    ft.commit();
                }
                break;
                case BLOG:
                    // Opens the downloaded announcement file for this blog id as a file URI, and
                    // only once that blog is initialized.
                    if (LfyMaster.getInstance().getAnnouncementManager().isInitialized(menu.getBlogId())) {
                        ((MainActivity) requireActivity()).showWebViewWithUrl(menu.getTitle(LfyMaster.getInstance().getDefaultLocale()),
                                Uri.fromFile(LfyMaster.getInstance().getAnnouncementManager().getAnnouncementFile(menu.getBlogId())).toString(), false);
                    }
                    break;
                case URL:
                    // The app's own cynovik:// links, WhatsApp links and other schemes are handled
                    // by MenuUrlUtil; plain http(s) links open in the web view
                    if (StringUtils.isNotBlank(menu.getUrl()) && !MenuUrlUtil.INSTANCE.handleUrl(requireActivity(), menu.getUrl())) {
                        ((MainActivity) requireActivity()).showWebViewWithUrl(menu.getTitle(LfyMaster.getInstance().getDefaultLocale()),
                                menu.getUrl(), true);
                    }
                    break;
                case RATE_APP:
                    MenuUrlUtil.INSTANCE.rateApp(requireActivity());
                    break;
                case SCOREBOARD:
                    MenuUrlUtil.INSTANCE.openScoreboard(requireActivity(), true);
                    break;
                case LOGOUT:
                    MenuUrlUtil.INSTANCE.loginOrOut(requireActivity());
                    break;
                case DELETE_CONTENT:
                    MenuUrlUtil.INSTANCE.showDeleteContent(requireActivity());
                    break;
            }
        }
    }

}
