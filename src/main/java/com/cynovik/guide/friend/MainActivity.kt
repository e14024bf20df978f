/*
 * Builds the app's main menu screen entirely in code: a banner on top, then rows of tappable tiles
 * in a ConstraintLayout, inside a ScrollView, inside a CoordinatorLayout. onCreate either shows a
 * download progress view or draws the tiles at once, and observeDownloading redraws them each time
 * the catalog manager reports an update. While resumed, the activity registers for location
 * updates through a broadcast PendingIntent, listens on the event bus for notification changes and
 * shows the newest notification as a snackbar, and consumes a Branch guide id or invitation stored
 * on GuideApp. Every tile tap goes through one listener that switches on the MenuItem kept in the
 * tile's tag.
 */
package com.cynovik.guide.friend

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.ViewCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

import com.afollestad.materialdialogs.MaterialDialog
import com.crashlytics.android.Crashlytics
import com.facebook.drawee.drawable.RoundedColorDrawable
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.cynovik.guide.GuideApp
import com.cynovik.guide.GuideDetailActivity
import com.cynovik.guide.IconListActivity
import com.cynovik.guide.LocationUpdatesBroadcastReceiver
import com.cynovik.guide.MapActivity
import com.cynovik.guide.PersonalActivities
import com.cynovik.guide.ServicesList
import com.cynovik.guide.WebViewActivity
import com.cynovik.guide.fragment.NetworkErrorDialog
import com.cynovik.guide.fragment.RedeemFragment
import com.cynovik.guide.manager.BlogManager
import com.cynovik.guide.manager.CatalogManager
import com.cynovik.guide.managers.FcmManager
import com.cynovik.guide.managers.NotificationCenter
import com.cynovik.guide.util.EventBus
import com.cynovik.sdk.core.LfyMaster
import com.cynovik.sdk.core.model.LfyCatalogItem
import com.cynovik.sdk.core.model.MenuItem
import com.cynovik.sdk.core.model.MenuItemType

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import com.cynovik.guide.util.MenuUrlUtil

import kotlin.math.roundToInt

import org.apache.commons.lang3.StringUtils

class MainActivity : AppCompatActivity(), RedeemFragment.RedeemCallback {

    /**
     * Holds the banner as child 0 and every tile or progress view after it; refreshViews relies on
     * that order when it clears old tiles.
     */
    private lateinit var mainLayout: ConstraintLayout
    /**
     * Catalog-update subscription from observeDownloading; it is disposed only in onDestroy, so it
     * stays active across pause and resume.
     */
    private var disposable: CompositeDisposable? = null
    /**
     * Pixel margins read once in onCreate; refreshViews uses both for tile widths and the gaps
     * between tiles.
     */
    private var horizontalMargin: Int = 0
    private var verticalMargin: Int = 0
    /**
     * Asks for updates about every 30 s, no faster than every 10 s, batched for up to 60 s, at
     * low-power priority.
     */
    private var locationRequest = LocationRequest.create().setInterval(30_000).setFastestInterval(10_000).setMaxWaitTime(60_000).setPriority(LocationRequest.PRIORITY_LOW_POWER)
    /**
     * Set in onCreate; requestLocationUpdates dereferences it with !!, so it must not run before
     * onCreate.
     */
    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Root view and the anchor that refreshNotifications passes to Snackbar.make.
     */
    private lateinit var coordinatorLayout: CoordinatorLayout
    /**
     * Created in onResume and disposed in onPause, so notification events only refresh the screen
     * while it is in the foreground.
     */
    private var notificationDisposable: Disposable? = null
    /**
     * Newest notification from the last refresh; comparing against it keeps the same snackbar from
     * reappearing on every event.
     */
    private var lastShownNotification: NotificationCenter.Notification? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FCM registration happens on every creation of this screen, before any layout is built.
        FcmManager.initInstance(this).registerFcm(this)
        window.setBackgroundDrawableResource(R.drawable.fmenu_background)
        // Phones are locked to portrait; tablets can rotate, and in landscape refreshViews
        // switches to two columns.
        if (!GuideApp.sIsTablet) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        supportActionBar?.setDisplayShowTitleEnabled(true)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        val density = resources.displayMetrics.density
        horizontalMargin = resources.getDimensionPixelSize(R.dimen.friend_main_horizontal_margin)
        verticalMargin = resources.getDimensionPixelSize(R.dimen.friend_main_vertical_margin)
        mainLayout = ConstraintLayout(this).also {
            it.setPadding(0, 0, 0, verticalMargin)
        }
        AppCompatImageView(this).also {
            it.setImageResource(R.drawable.company_banner)
            it.scaleType = ImageView.ScaleType.CENTER_INSIDE
            it.adjustViewBounds = true
            // The banner padding of 30 dp by 15 dp is converted to pixels; at density 2 that is 60
            // px and 30 px.
            val paddingH = (30 * density).roundToInt()
            val paddingV = (15 * density).roundToInt()
            it.setPadding(paddingH, paddingV, paddingH, paddingV)
            // The first row of tiles constrains its top to this id, so it must be set before
            // refreshViews runs.
            it.id = R.id.company_banner
            // A width of 0 with both sides bound to the parent fills the width, up to
            // matchConstraintMaxWidth below.
            val layoutParams = ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT)
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            // Screens at least 600 dp wide cap the banner at 450 dp, others at 360 dp; a 1080 px
            // screen at density 2 is 540 dp, so it gets 720 px.
            if (resources.displayMetrics.widthPixels >= 600 * density) {
                layoutParams.matchConstraintMaxWidth = (450 * density).roundToInt()
            } else {
                layoutParams.matchConstraintMaxWidth = (360 * density).roundToInt()
            }
            mainLayout.addView(it, layoutParams)
        }
        coordinatorLayout = CoordinatorLayout(this)
        // The CoordinatorLayout is the root so snackbars can attach to it; mainLayout scrolls when
        // the tiles are taller than the screen.
        setContentView(coordinatorLayout.also {
            it.addView(ScrollView(this).also {
                it.overScrollMode = ScrollView.OVER_SCROLL_NEVER
                it.addView(mainLayout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        val catalogManager = LfyMaster.getInstance().catalogManager
        val markerManager = LfyMaster.getInstance().markerManager
        // Read before any update is started, so the choice below reflects whether menus existed
        // when the screen was created.
        val menusExist = catalogManager.isInitialized
        // The subscription is in place before catalogManager.checkUpdate starts an update below.
        observeDownloading()
        if (!menusExist) {
            val inflater = LayoutInflater.from(this)
            // The progress view becomes mainLayout's second child; refreshViews removes it with
            // the other children after the banner, and observeDownloading looks up its id to tell
            // that a first download just ended.
            inflater.inflate(R.layout.download_progress, mainLayout, true)
        } else {
            NotificationCenter.getInstance().refreshNotificationsInBg(this)
            refreshNotifications()
            refreshViews()
        }
        // The catalog is checked every time; marker and blog checks start here only if menus
        // already exist, otherwise observeDownloading starts them once the catalog is ready.
        catalogManager.checkUpdate()
        if (menusExist) {
            markerManager.checkUpdate()
            BlogManager.getInstance().checkUpdate()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // The tiles are rebuilt because column count, row height and tile width all depend on the
        // current orientation.
        refreshViews()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume; requestLocationUpdates first removes the earlier registration for
        // the same PendingIntent.
        requestLocationUpdates()
        notificationDisposable = EventBus.getInstance().subscribeFor(NotificationCenter::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { refreshNotifications() }
        // A Branch link stored by the splash is consumed once, as on the generic main screen: its
        // guide opens, or else its code is redeemed.
        val branchGuide = GuideApp.sBranchOpenGuideId?.let { LfyMaster.getInstance().catalogManager.findGuideById(it) }
        // The guide id is cleared only when its guide is found; an id with no matching guide stays
        // stored, and the invitation branch is tried instead.
        if (branchGuide != null) {
            openRedeemGuide(branchGuide)
            GuideApp.sBranchOpenGuideId = null
        } else if (StringUtils.isNotBlank(GuideApp.sBranchInvitation)) {
            // Added over the content view with a back-stack entry, so Back closes the redeem
            // screen.
            supportFragmentManager.beginTransaction().add(android.R.id.content, RedeemFragment.newInstance(GuideApp.sBranchInvitation), "redeem_dialog")
                    .addToBackStack("redeem_dialog").commit()
            GuideApp.sBranchInvitation = null
        }
    }

    override fun onPause() {
        super.onPause()
        // Only the notification subscription stops here; location updates stay registered while
        // paused.
        notificationDisposable?.dispose()
        notificationDisposable = null
    }

    /**
     * Does nothing without fine-location permission and never asks for it. The same request code
     * and FLAG_UPDATE_CURRENT give an equal PendingIntent on every call, so the remove call clears
     * the previous registration before the new one. Each call logs and swallows its own exception,
     * so a failed remove still lets the request run.
     */
    private fun requestLocationUpdates() {
        val permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        Log.i("MainActivity", "requestLocationUpdates: $permissionState")
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(this, LocationUpdatesBroadcastReceiver::class.java)
            intent.action = LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES
            val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            try {
                fusedLocationClient!!.removeLocationUpdates(pendingIntent)
            } catch (e: Exception) {
                e.printStackTrace()
                Crashlytics.logException(e)
            }
            try {
                fusedLocationClient!!.requestLocationUpdates(locationRequest, pendingIntent)
            } catch (e: Exception) {
                e.printStackTrace()
                Crashlytics.logException(e)
            }
        }
    }

    /**
     * Removes every child after the banner, including the progress view, then packs the menus into
     * rows and adds one tile per item. If menus is null it returns after clearing, leaving only
     * the banner.
     */
    private fun refreshViews() {
        if (mainLayout.childCount > 1) {
            mainLayout.removeViews(1, mainLayout.childCount - 1)
        }
        val catalogManager = LfyMaster.getInstance().catalogManager
        val menus = catalogManager.menus ?: return
        if (menus.isNotEmpty()) {
            // Rows start with one empty row that the first menu item fills.
            val rows = mutableListOf<MutableList<MenuItem>>().also {
                it.add(mutableListOf())
            }
            val metrics = resources.displayMetrics
            // Landscape uses two columns and portrait one; a menuSize counts how many columns an
            // item takes.
            val columnCount = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 2 else 1
            var itemsCountInRow = 0f
            for (menuItem in menus) {
                // Greedy packing: an item starts a new row when it would overflow the columns. In
                // portrait, sizes 0.5, 0.5, 1 give rows [0.5, 0.5] and [1], because 1 + 1 > 1.
                if (itemsCountInRow + menuItem.menuSize > columnCount) {
                    rows.add(mutableListOf())
                    itemsCountInRow = 0f
                }
                itemsCountInRow += menuItem.menuSize
                val itemsList = rows.last()
                itemsList.add(menuItem)
            }
            // Each row is placed below the previous row's last tile; the first row hangs below the
            // banner.
            var previousId = R.id.company_banner
            rows.forEach { menuItems ->
                val estimatedWidth = metrics.widthPixels - (horizontalMargin * 2) * (menuItems.size + 1) / columnCount
                // Full rows get the fixed row height. Other rows are sized from the width: two 0.5
                // items with 960 px estimated give 960 * 0.5 / 1 = 480 px, so the tiles come out
                // square.
                val height = if (menuItems.size == columnCount) {
                    resources.getDimensionPixelSize(R.dimen.friend_main_row_height)
                } else {
                    (estimatedWidth * menuItems.maxBy { it.menuSize }!!.menuSize / columnCount).roundToInt()
                }
                var previousLayout: View? = null
                menuItems.forEach {
                    val layout = LinearLayout(this)
                    // The tag carries the MenuItem that menuClickListener reads on tap.
                    layout.tag = it
                    // The pressed state is added first because StateListDrawable uses the first
                    // state that matches, and a pressed view is also enabled; pressed uses alpha
                    // 0xaa, idle 0x66.
                    layout.background = StateListDrawable().also {
                        it.addState(intArrayOf(android.R.attr.state_pressed), RoundedColorDrawable(10 * metrics.density, 0xaa188013.toInt()))
                        it.addState(intArrayOf(android.R.attr.state_enabled), RoundedColorDrawable(10 * metrics.density, 0x66188013))
                    }
                    // Generated ids let the next tile in the row constrain leftToRight to this
                    // tile and the next row constrain topToBottom.
                    layout.id = ViewCompat.generateViewId()
                    layout.setOnClickListener(menuClickListener)
                    // Full rows lay out icon and title side by side at 35% and 65%; partial rows
                    // stack the icon above the title.
                    if (menuItems.size == columnCount) {
                        layout.orientation = LinearLayout.HORIZONTAL
                        layout.gravity = Gravity.CENTER_VERTICAL
                        val padding = (25 * metrics.density).roundToInt()
                        layout.setPadding(padding, 0, padding, 0)
                        val draweeView = SimpleDraweeView(this)
                        draweeView.setImageURI(it.icon)
                        draweeView.hierarchy.actualImageScaleType = ScalingUtils.ScaleType.FIT_CENTER
                        draweeView.adjustViewBounds = true

                        layout.addView(draweeView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT).also {
                            it.weight = 0.35f
                        })
                        val appCompatTextView = AppCompatTextView(this)
                        appCompatTextView.text = it.getTitle(LfyMaster.getInstance().defaultLocale)
                        appCompatTextView.setTextColor(Color.WHITE)
                        appCompatTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                        appCompatTextView.setLines(2)
                        appCompatTextView.gravity = Gravity.CENTER_VERTICAL
                        appCompatTextView.typeface = ResourcesCompat.getFont(this, R.font.proxima_nova)
                        layout.addView(appCompatTextView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT).also {
                            it.weight = 0.65f
                            it.leftMargin = padding
                        })
                    } else {
                        layout.orientation = LinearLayout.VERTICAL
                        layout.gravity = Gravity.CENTER_HORIZONTAL
                        val padding = (15 * metrics.density).roundToInt()
                        layout.setPadding(padding, padding, padding, padding)
                        val draweeView = SimpleDraweeView(this)
                        draweeView.setImageURI(it.icon)
                        draweeView.hierarchy.actualImageScaleType = ScalingUtils.ScaleType.FIT_CENTER
                        draweeView.adjustViewBounds = true

                        // A height of 0 with weight 1 gives the icon all the tile height that the
                        // title and padding do not use.
                        layout.addView(draweeView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0).also {
                            it.weight = 1f
                        })
                        val appCompatTextView = AppCompatTextView(this)
                        appCompatTextView.text = it.getTitle(LfyMaster.getInstance().defaultLocale)
                        appCompatTextView.setTextColor(Color.WHITE)
                        appCompatTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                        appCompatTextView.setLines(2)
                        appCompatTextView.gravity = Gravity.CENTER
                        appCompatTextView.typeface = ResourcesCompat.getFont(this, R.font.proxima_nova)
                        layout.addView(appCompatTextView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).also {
                            it.topMargin = padding / 2
                        })
                    }

                    // Tile width is its share of the estimated width; in the 960 px example each
                    // 0.5 item gets 480 px.
                    val layoutParams = ConstraintLayout.LayoutParams((estimatedWidth * it.menuSize / columnCount).roundToInt(), height)
                    layoutParams.topToBottom = previousId
                    // Landscape rows are separated by four times the vertical margin, portrait
                    // rows by one.
                    layoutParams.topMargin = verticalMargin * (if (columnCount == 2) 4 else 1)
                    // With a 20 px margin, the left margin is 40 px in portrait and 20 px in
                    // landscape.
                    layoutParams.leftMargin = (horizontalMargin * 2) / columnCount
                    if (previousLayout != null) {
                        layoutParams.leftToRight = previousLayout!!.id
                    } else {
                        layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                    }
                    mainLayout.addView(layout, layoutParams)
                    previousLayout = layout
                }
                // The next row attaches below the last tile added in this row.
                previousId = previousLayout!!.id
            }
        }
    }

    override fun onBackPressed() {
        // While a fragment tagged "download" is present, Back moves the task to the background
        // instead of leaving this screen.
        if (supportFragmentManager.findFragmentByTag("download") != null) {
            moveTaskToBack(true)
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the catalog-update subscription started in onCreate.
        disposable?.dispose()
        disposable = null
    }

    /**
     * Each catalog update is handled on the main thread. If the catalog is still not initialized,
     * a NetworkErrorDialog is shown. Otherwise, when the progress view is still on screen, the
     * marker update that onCreate skipped is started; then the tiles are redrawn, which removes
     * the progress view, and a blog update is started.
     */
    private fun observeDownloading() {
        val catalogManager = LfyMaster.getInstance().catalogManager
        disposable = CompositeDisposable(catalogManager.observeUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (!catalogManager.isInitialized) {
                        // Allowing state loss: the update can end while the app is in the
                        // background, after the state was saved.
                        supportFragmentManager.beginTransaction().add(NetworkErrorDialog.newInstance(true), "error_dialog").commitAllowingStateLoss()
                    } else {
                        if (findViewById<View>(R.id.download_progress) != null) {
                            LfyMaster.getInstance().markerManager.checkUpdate()
                        }
                        refreshViews()
                        BlogManager.getInstance().checkUpdate()
                    }
                })
    }

    /**
     * Each branch opens the screen for its type, and several do nothing until their data is ready:
     * guides need an initialized catalog, services need loaded map markers, and a blog needs its
     * announcement initialized. Types not listed are ignored. The tag cast assumes the view is a
     * tile built by refreshViews.
     */
    private val menuClickListener = View.OnClickListener {
        val menuItem = it.tag as MenuItem
        when (menuItem.menuType) {
            MenuItemType.MAP -> startActivity(Intent(this, MapActivity::class.java))
            MenuItemType.GUIDES -> {
                if (CatalogManager.getInstance().isCatalogInitialized) {
                    startActivity(IconListActivity.getIntent(this, PersonalActivities::class.java))
                }
            }
            MenuItemType.SERVICES -> {
                if (LfyMaster.getInstance().markerManager.mapMarkers != null)
                    startActivity(IconListActivity.getIntent(this, ServicesList::class.java))
            }
            MenuItemType.BLOG -> {
                val announcementManager = LfyMaster.getInstance().announcementManager
                // The blog opens from its local announcement file, passed to the web view as a
                // file URI.
                if (announcementManager.isInitialized(menuItem.blogId!!)) {
                    startActivity(WebViewActivity.createWithTitleAndUrl(this, menuItem.getTitle(LfyMaster.getInstance().defaultLocale),
                            Uri.fromFile(LfyMaster.getInstance().announcementManager.getAnnouncementFile(menuItem.blogId!!)).toString(), false, false))
                }
            }
            MenuItemType.REDEEM -> {
                supportFragmentManager.beginTransaction().also {
                    // A null back-stack name still records the transaction, so Back removes the
                    // fragment.
                    it.add(android.R.id.content, RedeemFragment(), "redeem_dialog")
                    it.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    it.addToBackStack(null)
                    it.commit()
                }
            }
            MenuItemType.URL -> {
                // The app's own cynovik:// links, WhatsApp links and other schemes are handled by
                // MenuUrlUtil; plain http(s) links open in the in-app web view.
                if (StringUtils.isNotBlank(menuItem.url) && !MenuUrlUtil.handleUrl(this, menuItem.url)) {
                    startActivity(WebViewActivity.createWithTitleAndUrl(this, menuItem.getTitle(LfyMaster.getInstance().defaultLocale), menuItem.url, true, false))
                }
            }
            MenuItemType.RATE_APP -> MenuUrlUtil.rateApp(this)
            MenuItemType.SCOREBOARD -> MenuUrlUtil.openScoreboard(this, true)
            MenuItemType.LOGOUT -> MenuUrlUtil.loginOrOut(this)
            MenuItemType.DELETE_CONTENT -> MenuUrlUtil.showDeleteContent(this)
            else -> {}
        }
    }

    /**
     * No action is needed when the redeem fragment detaches.
     */
    override fun onRedeemDetach() {
    }

    /**
     * The guide id is passed under the extra key "com.cynovik.guide.id".
     */
    override fun openRedeemGuide(item: LfyCatalogItem) {
        startActivity(Intent(this, GuideDetailActivity::class.java).putExtra("com.cynovik.guide.id", item.id))
    }

    /**
     * Picks the notification with the largest sentAt; on a tie the strict comparison keeps the one
     * earlier in the list. A snackbar appears only when that notification is not equal to the last
     * one shown. A null list leaves the state untouched.
     */
    private fun refreshNotifications() {
        val notifications = NotificationCenter.getInstance().getNotifications(this)
        if (notifications != null) {
            var firstToShow: NotificationCenter.Notification? = null
            notifications.forEach {
                if (firstToShow == null || firstToShow!!.sentAt < it.sentAt) {
                    firstToShow = it
                }
            }
            // Inequality uses equals, so a notification that is equal to the last one shown is not
            // shown again.
            if (firstToShow != null && firstToShow != lastShownNotification) {
                val snackbar = Snackbar.make(coordinatorLayout, firstToShow!!.title, Snackbar.LENGTH_INDEFINITE)
                // The action opens a dialog with the full message; its "More" button opens the
                // notification's URL with ACTION_VIEW.
                snackbar.setAction(R.string.open) {
                    MaterialDialog.Builder(this).also {
                        it.backgroundColor(0xfffff6c4.toInt())
                        it.title(firstToShow!!.title)
                        it.titleColor(0xff000000.toInt())
                        it.content(firstToShow!!.message)
                        it.contentColor(0xff000000.toInt())
                        it.autoDismiss(true)
                        it.positiveText("More")
                        it.positiveColor(0xffffa955.toInt())
                        it.onPositive { dialog, which ->
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(firstToShow!!.url)))
                            dialog.dismiss()
                        }
                        it.negativeColor(0xffffa955.toInt())
                        it.negativeText(R.string.blog_close)
                    }.show()
                }
                snackbar.show()
            }
            // Recorded even when nothing is shown; an empty list resets it to null, so that
            // notification can appear again later.
            lastShownNotification = firstToShow
        }
    }
}
