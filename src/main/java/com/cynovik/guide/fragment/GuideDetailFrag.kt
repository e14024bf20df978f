/*
 * Shows the detail screen for one catalog guide, a tour or a game, with its image, title,
 * subtitle, sponsor details, language choice, an install/start button and an audio button. The
 * guide is looked up by id from the fragment arguments. The host activity supplies a FragCallback
 * that owns the download manager, reports a GuideStatus and starts, buys or plays the guide.
 * selectLocale subscribes to the item and audio download streams for the chosen locale, and two
 * consumers refresh the buttons through resetInstall and resetAudio on the main thread. A build
 * flag picks between the newer layout (location text, delete button, language dialog, map child
 * fragment) and the older portrait or landscape layouts (flag row, sponsor page).
 */
package com.cynovik.guide.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.afollestad.materialdialogs.AlertDialogWrapper
import com.afollestad.materialdialogs.MaterialDialog
import com.crashlytics.android.Crashlytics
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.SimpleDraweeView
import com.cynovik.guide.BuildConfig
import com.cynovik.guide.Constants
import com.cynovik.guide.R
import com.cynovik.guide.game.Settings
import com.cynovik.guide.manager.EventUtil
import com.cynovik.guide.util.Log
import com.cynovik.guide.view.CircleProgressBarDrawable
import com.cynovik.museum.fragment.FloorPlanFrag
import com.cynovik.sdk.core.LfyMaster
import com.cynovik.sdk.core.model.LfyCatalogItem
import com.pixplicity.htmlcompat.HtmlCompat

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.internal.functions.ObjectHelper

import java.io.IOException
import java.util.Currency
import java.util.HashMap
import java.util.Locale

import org.apache.commons.io.IOUtils
import org.apache.commons.lang3.StringUtils

/**
 * Acts as its own click listener for the install, delete, audio and play buttons, which onClick
 * tells apart by identity. The flag images and the language dialog use separate listeners that
 * both end in selectLocale.
 */
class GuideDetailFrag : Fragment(), View.OnClickListener {

    /**
     * Taken from the host's ActivityCallback in onAttach and cleared in onDetach. The download
     * consumers return early when it is null, so events that arrive after detach change nothing.
     */
    private var mCallback: FragCallback? = null
    /**
     * Null means the id in the arguments matched no catalog guide. It is resolved in newInstance,
     * in onCreate and, if still null, in onAttach, and it is cleared in onDetach.
     */
    var mGuide: LfyCatalogItem? = null
        private set

    private var mBtnSelectLanguage: View? = null
    private var mGuideTitle: TextView? = null
    private var mGuideSubtitle: TextView? = null
    private var mGuideLocation: TextView? = null
    /**
     * Maps each locale code to the flag ImageView that initFlags creates for it; it is filled only
     * with the older layouts.
     */
    private var mFlags: HashMap<String, View>? = null

    private var mBtnInstall: TextView? = null
    private var mBtnDeleteContent: TextView? = null
    private var mProgressInstall: ProgressBar? = null
    private var mBtnAudio: TextView? = null
    private var mBtnPlayAudio: ImageView? = null
    private var mProgressAudio: ProgressBar? = null

    /**
     * Each holds the current subscription to a download stream. It is replaced whenever
     * selectLocale or a download starts, and it is disposed in onDestroyView so no event reaches
     * views that are gone.
     */
    private var mAudioDownloadSubscriber: Disposable? = null
    private var mItemDownloadSubscriber: Disposable? = null

    /**
     * Set only by selectLocale. resetAudio, resetInstall and onClick dereference it with !!, so
     * selectLocale must run before any of them.
     */
    private var mSelectedLocale: LfyCatalogItem.LocaleResource? = null

    /**
     * The host must implement ActivityCallback; any other context makes the cast throw
     * ClassCastException. The catalog lookup here covers a fragment that newInstance did not
     * preset.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activityCallback = context as ActivityCallback
        mCallback = activityCallback.callback
        if (mGuide == null) {
            mGuide = LfyMaster.getInstance().catalogManager.findGuideById(arguments!!.getString(ARG_GUIDE))
        }
        // The open event is tagged OUTDOOR only for that item type; every other type counts as
        // INDOOR.
        if (mGuide != null)
            EventUtil.logGuideOpened(context, mGuide!!.id, if (mGuide!!.itemType == LfyCatalogItem.ItemType.OUTDOOR) EventUtil.GuideType.OUTDOOR else EventUtil.GuideType.INDOOR)
        mCallback = activityCallback.callback
        // With no guide, onCreateView returns no view, so the host activity is closed instead of
        // showing an empty screen.
        if (mGuide == null && context is Activity)
            context.finish()
    }

    /**
     * Builds the whole screen, or returns null when no guide was found. The layout is the new one
     * when the build flag is set, otherwise portrait when the display is taller than wide, e.g.
     * 1080x1920, and landscape otherwise.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (mGuide == null)
            return null
        val resources = resources
        val view: View
        val metrics = resources.displayMetrics
        if (BuildConfig.USE_NEW_GUIDE_DETAIL) {
            view = inflater.inflate(R.layout.guide_detail_new, container, false)
        } else if (metrics.heightPixels > metrics.widthPixels) {
            Log.d(TAG, "portrait guide detail")
            view = inflater.inflate(R.layout.guide_detail, container, false)
        } else {
            Log.d(TAG, "portrait land short detail")
            view = inflater.inflate(R.layout.guide_detail_land, container, false)
        }
        val isGame = mGuide!!.isGame

        assert(view != null)
        assert(this.mGuide != null)

        val imageView = view.findViewById<View>(R.id.guide_image) as SimpleDraweeView
        val placeholder = if (isGame) R.drawable.placeholder_game else R.drawable.placeholder_tour
        // A drawee that already has a hierarchy, for example from XML attributes, is updated in
        // place. Otherwise a new one is built. Either way the game or tour placeholder also serves
        // as the failure image.
        if (imageView.hierarchy == null) {
            val hierarchy = GenericDraweeHierarchyBuilder(resources)
            hierarchy.setProgressBarImage(CircleProgressBarDrawable(), ScalingUtils.ScaleType.CENTER)
            hierarchy.setPlaceholderImage(placeholder, ScalingUtils.ScaleType.CENTER)
            hierarchy.setFailureImage(placeholder, ScalingUtils.ScaleType.CENTER)
            imageView.hierarchy = hierarchy.build()
        } else {
            imageView.hierarchy.setProgressBarImage(CircleProgressBarDrawable(), ScalingUtils.ScaleType.CENTER)
            imageView.hierarchy.setPlaceholderImage(placeholder, ScalingUtils.ScaleType.CENTER)
            imageView.hierarchy.setFailureImage(placeholder, ScalingUtils.ScaleType.CENTER)
        }
        val width = metrics.widthPixels
        if (BuildConfig.USE_NEW_GUIDE_DETAIL) {
            // Requests the image at full screen width with a 4:3 aspect ratio. For example, a
            // width of 1080 asks for 1080x810.
            imageView.setImageURI(mGuide!!.getImageUrl(width, width * 3 / 4))
            val itemType = view.findViewById<View>(R.id.guide_item_type) as TextView
            itemType.setText(if (isGame) R.string.treasure_hunt else R.string.guide)
        } else {
            val handler = Handler()
            if (metrics.heightPixels > metrics.widthPixels) {

                // The portrait image box takes half the screen width less the horizontal padding
                // of the grandparent view, with height in a 235:175 ratio. For example, width 1080
                // with padding 40+40 gives (1080-80)/2 = 500 and height 500*235/175 = 671.
                val parent = imageView.parent as View
                val params = parent.layoutParams
                params.width = (metrics.widthPixels - (imageView.parent.parent as View).paddingLeft - (imageView.parent.parent as View).paddingRight) / 2
                val imageWidth = params.width
                params.height = imageWidth * 235 / 175

                imageView.setImageURI(mGuide!!.getImageUrl(imageWidth, params.height))
            } else {
                // The listener removes itself on its first call, so the image is requested once.
                // Posting to the handler moves setImageURI out of the layout pass. mGuide?. skips
                // the load if the fragment detached in between.
                imageView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        imageView.removeOnLayoutChangeListener(this)
                        // Load the image once the landscape layout knows its size
                        handler.post {
                            mGuide?.let { imageView.setImageURI(it.getImageUrl(right - left, bottom - top)) }
                        }
                    }
                })
            }
        }
        if (BuildConfig.USE_NEW_GUIDE_DETAIL) {
            val locationNumbers = view.findViewById<View>(R.id.location_numbers) as TextView
            // The icon string is wrapped in <b> and followed by the number of points, then parsed
            // as HTML so the icon part renders bold.
            val stringFormat = String.format("<b>%s</b> %s", getString(R.string.icon_locations), mGuide!!.numberOfPoints)
            locationNumbers.text = HtmlCompat.fromHtml(activity!!, stringFormat, 0)
        }
        // The challenge count view is made visible only for games in the new layout.
        if (isGame && BuildConfig.USE_NEW_GUIDE_DETAIL) {
            view.findViewById<View>(R.id.challenge_numbers).visibility = View.VISIBLE
            val challengeNumbers = view.findViewById<View>(R.id.challenge_numbers) as TextView
            val stringFormat = String.format("<b>%s</b> %s", getString(R.string.icon_challenges), mGuide!!.numberOfChallenges)
            challengeNumbers.text = HtmlCompat.fromHtml(activity!!, stringFormat, 0)
        }
        // In the new layout, each sponsor field fills its view, or hides that view when blank. The
        // old layout instead shows a button that opens SponsorFrag. With no sponsor, all these
        // views are hidden.
        val sponsor = mGuide!!.sponsor
        if (sponsor != null) {
            if (BuildConfig.USE_NEW_GUIDE_DETAIL) {
                if (StringUtils.isNotBlank(sponsor.title)) {
                    val title = view.findViewById<View>(R.id.sponsor_title) as TextView
                    title.text = sponsor.title
                } else {
                    view.findViewById<View>(R.id.sponsor_title).visibility = View.GONE
                }
                if (StringUtils.isNotBlank(sponsor.subtitle)) {
                    val subtitle = view.findViewById<View>(R.id.sponsor_subtitle) as TextView
                    subtitle.text = sponsor.subtitle
                } else {
                    view.findViewById<View>(R.id.sponsor_subtitle).visibility = View.GONE
                }
                if (StringUtils.isNotBlank(sponsor.imageUrl)) {
                    val image = view.findViewById<View>(R.id.sponsor_image) as SimpleDraweeView
                    // The image is loaded from a URL built from the sponsor id; sponsor.imageUrl
                    // only decides whether the view is shown.
                    image.setImageURI(String.format("%s/store/resource/stream/%s/sponsor/%s/", "https://cms.example", "samplestore", sponsor.id))
                } else {
                    view.findViewById<View>(R.id.sponsor_image).visibility = View.GONE
                }
                if (StringUtils.isNotBlank(sponsor.description)) {
                    val description = view.findViewById<View>(R.id.sponsor_description) as TextView
                    description.text = sponsor.description
                } else {
                    view.findViewById<View>(R.id.sponsor_description).visibility = View.GONE
                }
            } else {
                view.findViewById<View>(R.id.btn_sponsor).visibility = View.VISIBLE
                view.findViewById<View>(R.id.btn_sponsor).setOnClickListener {
                    // SponsorFrag goes over the activity's main container when it exists,
                    // otherwise over guide_detail_content. The custom animations are on the back
                    // stack, so Back plays the push-down-out animation.
                    val content = if (activity!!.findViewById<View>(R.id.main) == null) R.id.guide_detail_content else R.id.main
                    val ft = fragmentManager!!.beginTransaction()
                    ft.setCustomAnimations(R.anim.push_down_in, 0, 0, R.anim.push_down_out)
                    ft.add(content, SponsorFrag.newInstance(mGuide!!.id))
                    ft.addToBackStack(null)
                    ft.commit()
                }
            }
        } else {
            if (BuildConfig.USE_NEW_GUIDE_DETAIL) {
                view.findViewById<View>(R.id.sponsor_title).visibility = View.GONE
                view.findViewById<View>(R.id.sponsor_subtitle).visibility = View.GONE
                view.findViewById<View>(R.id.sponsor_image).visibility = View.GONE
                view.findViewById<View>(R.id.sponsor_description).visibility = View.GONE
            } else {
                view.findViewById<View>(R.id.btn_sponsor).visibility = View.GONE
            }
        }

        mGuideTitle = view.findViewById<View>(R.id.guide_title) as TextView
        mGuideSubtitle = view.findViewById<View>(R.id.guide_subtitle) as TextView
        // The subtitle is set from HTML in selectLocale; LinkMovementMethod makes links inside it
        // respond to taps.
        mGuideSubtitle!!.movementMethod = LinkMovementMethod.getInstance()
        mBtnInstall = view.findViewById<View>(R.id.btn_install) as TextView
        mBtnInstall!!.setOnClickListener(this)
        if (BuildConfig.USE_NEW_GUIDE_DETAIL) {
            mGuideLocation = view.findViewById<View>(R.id.guide_location_name) as TextView
            // The delete-content button exists only in the new layout, and resetInstall shows it
            // only when the guide is downloaded.
            mBtnDeleteContent = view.findViewById<View>(R.id.btn_delete_content) as TextView?
            mBtnDeleteContent!!.setOnClickListener(this)
        }
        mProgressInstall = view.findViewById<View>(R.id.progress_install) as ProgressBar
        mBtnAudio = view.findViewById<View>(R.id.btn_audio) as TextView?
        mBtnAudio?.setOnClickListener(this)
        // Some layouts may lack the play icon, so every later use of mBtnPlayAudio goes through
        // ?..
        mBtnPlayAudio = view.findViewById<View>(R.id.btn_play_audio) as ImageView?
        mBtnPlayAudio?.setOnClickListener(this)
        mProgressAudio = view.findViewById<View>(R.id.progress_audio) as ProgressBar
        if (BuildConfig.USE_NEW_GUIDE_DETAIL) {
            mBtnSelectLanguage = view.findViewById(R.id.btn_select_language)
            // Fewer than two locales leaves nothing to choose, so the selector is hidden. The
            // dialog lists the locale names in the iteration order of the locales map. The clicked
            // position indexes the same list, so the matching locale is selected.
            if (mGuide!!.locales.size < 2) {
                mBtnSelectLanguage!!.visibility = View.GONE
            } else {
                mBtnSelectLanguage!!.setOnClickListener {
                    val locales = mGuide!!.locales.values.toList()
                    MaterialDialog.Builder(requireContext())
                            .items(locales.map { it.localeName })
                            .itemsCallback { _, _, position, _ -> selectLocale(locales[position]) }
                            .show()
                }
            }
            // The map box gets a 16:9 height from the screen width, e.g. 1080 gives 607. The map
            // is added as a child fragment built from the guide id.
            val mapFrag = view.findViewById<View>(R.id.guide_map_fragment)
            val params = mapFrag.layoutParams
            params.height = width * 9 / 16
            val fragmentTransaction = childFragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.guide_map_fragment, GuideDetailMapFrag.newInstance(mGuide!!.id))
            fragmentTransaction.commit()
        } else {
            initFlags(view.findViewById<View>(R.id.guide_languages) as LinearLayout)
        }

        // Must run before resetAudio, because selectLocale sets mSelectedLocale, which resetAudio
        // reads with !!.
        selectLocale(mGuide!!.defaultLocale)
        resetAudio()
        return view
    }

    /**
     * Switches the screen to one locale; a null locale is ignored. After the texts are updated,
     * both download subscriptions are disposed and resubscribed for this guide and locale, so
     * progress for the previous locale no longer moves the bars. observeOn keeps the consumers on
     * the main thread because they touch views. resetAudio and resetInstall then redraw the
     * buttons for the new locale.
     */
    fun selectLocale(locale: LfyCatalogItem.LocaleResource?) {
        if (locale == null)
            return
        if (BuildConfig.USE_NEW_GUIDE_DETAIL) {
            // The language selector is a View field and gets the locale name only when it is
            // actually a TextView.
            if (mBtnSelectLanguage is TextView)
                (mBtnSelectLanguage as TextView).text = locale.localeName
            // A blank location name hides the field instead of showing an empty line.
            if (StringUtils.isNotBlank(locale.locationName)) {
                mGuideLocation!!.text = locale.locationName
            } else {
                mGuideLocation!!.visibility = View.GONE
            }
        }

        mGuideTitle!!.text = locale.title
        mGuideSubtitle!!.text = HtmlCompat.fromHtml(activity!!, locale.subtitle, 0)
        mSelectedLocale = locale
        val downloadManager = mCallback!!.downloadManager
        if (mItemDownloadSubscriber != null)
            mItemDownloadSubscriber!!.dispose()

        val itemDownloadObservable = downloadManager.observeItemDownload(mGuide!!, locale)
        if (itemDownloadObservable != null) {
            mItemDownloadSubscriber = itemDownloadObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(mItemDownloadConsumer)
        }

        if (mAudioDownloadSubscriber != null)
            mAudioDownloadSubscriber!!.dispose()

        val audioDownloadObservable = downloadManager.observeAudioDownload(mGuide!!, locale)
        if (audioDownloadObservable != null) {
            mAudioDownloadSubscriber = audioDownloadObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(mAudioDownloadConsumer)
        }
        resetAudio()
        resetInstall()
    }

    /**
     * Shows one of four audio states, in priority order: downloading (spinner, disabled), playing
     * (image level 1), downloaded (play label), and not downloaded (download label). A locale
     * without an audio URL hides all audio views. It needs mSelectedLocale set and the views
     * bound.
     */
    private fun resetAudio() {
        if (mSelectedLocale!!.audioUrl != null) {
            mBtnAudio!!.visibility = View.VISIBLE
            mBtnPlayAudio?.visibility = View.VISIBLE
            val downloadManager = mCallback!!.downloadManager
            if (downloadManager.isDownloadingAudio(mGuide!!, mSelectedLocale!!)) {
                mProgressAudio!!.visibility = View.VISIBLE
                mBtnAudio!!.setText(R.string.btn_guide_audio)
                mBtnAudio!!.isEnabled = false
                mBtnPlayAudio?.isEnabled = false
                mBtnPlayAudio?.setImageLevel(0)
            } else if (mCallback!!.isAudioPlaying(this, mSelectedLocale)) {
                mProgressAudio!!.visibility = View.GONE
                mBtnAudio!!.setText(R.string.audio_playing)
                mBtnAudio!!.isEnabled = true
                mBtnPlayAudio?.setImageLevel(1)
                mBtnPlayAudio?.isEnabled = true
            } else if (mCallback!!.downloadManager.isDownloadedAudio(mGuide!!, mSelectedLocale!!)) {
                mProgressAudio!!.visibility = View.GONE
                mBtnAudio!!.setText(R.string.audio_play)
                mBtnAudio!!.isEnabled = true
                mBtnPlayAudio?.setImageLevel(0)
                mBtnPlayAudio?.isEnabled = true
            } else {
                mProgressAudio!!.visibility = View.GONE
                mBtnAudio!!.setText(R.string.btn_guide_audio)
                mBtnAudio!!.isEnabled = true
                mBtnPlayAudio?.setImageLevel(0)
                mBtnPlayAudio?.isEnabled = true
            }
        } else {
            mProgressAudio!!.visibility = View.GONE
            mBtnAudio!!.visibility = View.GONE
            mBtnPlayAudio?.visibility = View.GONE
        }
    }

    /**
     * Formats the selected locale's download size with integer division. Above 1 MiB it shows
     * whole megabytes, e.g. 5,500,000 bytes gives 5 MB. Otherwise a positive size shows kilobytes,
     * e.g. 1,048,576 gives 1024 KB. Zero or less gives an empty string. The old layout starts with
     * a newline so the size sits on its own line in the button.
     */
    fun getDownloadSize(): String {
        val size = mSelectedLocale!!.downloadSize
        return if (size > 1024 * 1024) {
            String.format(Locale.US, if (BuildConfig.USE_NEW_GUIDE_DETAIL) " %s MB" else "\n%s MB", size / 1024 / 1024)
        } else if (size > 0) {
            String.format(Locale.US, if (BuildConfig.USE_NEW_GUIDE_DETAIL) " %s KB" else "\n%s KB", size / 1024)
        } else {
            ""
        }
    }

    /**
     * Redraws the install button from the status the callback reports. A null status leaves text
     * and state as they were. The delete button's visibility comes from the shared download
     * manager on LfyMaster, not the one on the callback.
     */
    fun resetInstall() {
        if (BuildConfig.USE_NEW_GUIDE_DETAIL) {
            mBtnDeleteContent!!.visibility = if (LfyMaster.getInstance().downloadManager.isDownloadedItem(mGuide!!)) View.VISIBLE else View.GONE
        }
        val oldText = mBtnInstall!!.text
        val status = mCallback!!.getGuideStatus(this, mSelectedLocale)
        if (status != null) {
            when (status) {
                GuideDetailFrag.GuideStatus.DOWNLOADED -> {
                    // Outdoor games say start when playable offline and join otherwise. Other
                    // items say start game or start tour.
                    if (mGuide!!.isOutdoorGame) {
                        mBtnInstall!!.setText(if (mGuide!!.isOffline) R.string.btn_start_game else R.string.btn_join_game)
                    } else
                        mBtnInstall!!.setText(if (mGuide!!.isGame) R.string.btn_start_game else R.string.btn_start_tour)
                    mBtnInstall!!.isEnabled = true
                    mProgressInstall!!.visibility = View.GONE
                }
                GuideDetailFrag.GuideStatus.UPGRADE_AVAILABLE -> {
                    if (mGuide!!.isOutdoorGame) {
                        mBtnInstall!!.setText(if (mGuide!!.isOffline) R.string.btn_start_game else R.string.btn_join_game)
                    } else
                        mBtnInstall!!.setText(if (mGuide!!.isGame) R.string.btn_start_game else R.string.btn_start_tour)
                    mBtnInstall!!.isEnabled = true
                    mProgressInstall!!.visibility = View.GONE
                }
                // The button stays enabled while a download starts, so a tap can open the cancel
                // dialog.
                GuideDetailFrag.GuideStatus.STARTING_DOWNLOAD -> {
                    mBtnInstall!!.setText(R.string.dialog_download_starting)
                    mBtnInstall!!.isEnabled = true
                    mProgressInstall!!.visibility = View.VISIBLE
                    mProgressInstall!!.progress = 0
                }
                GuideDetailFrag.GuideStatus.DOWNLOADING -> {
                    mBtnInstall!!.setText(R.string.dialog_downloading_tour)
                    mBtnInstall!!.isEnabled = true
                    mProgressInstall!!.visibility = View.VISIBLE
                    val progress = mCallback!!.downloadManager.getItemDownloadProgress(mGuide!!, mSelectedLocale!!)
                    // Download progress fills only the first 90 percent of the bar, and unzipping
                    // holds it at 90. For example, 50 percent downloaded shows 45.
                    mProgressInstall!!.progress = (progress * .9).toInt()
                }
                GuideDetailFrag.GuideStatus.UNZIPPING -> {
                    mBtnInstall!!.setText(R.string.dialog_downloading_tour)
                    // Disabled while unzipping, so no cancel dialog can be opened during that
                    // stage.
                    mBtnInstall!!.isEnabled = false
                    mProgressInstall!!.visibility = View.VISIBLE
                    mProgressInstall!!.progress = 90
                }
                GuideDetailFrag.GuideStatus.AVAILABLE -> {
                    mBtnInstall!!.text = getString(R.string.btn_install, getDownloadSize())
                    mBtnInstall!!.isEnabled = true
                    mProgressInstall!!.visibility = View.GONE
                }
                GuideDetailFrag.GuideStatus.START_GAME -> {
                    if (mGuide!!.isOutdoorGame) {
                        if (!mGuide!!.isOffline)
                            mBtnInstall!!.setText(R.string.btn_join_game)
                        else
                            mBtnInstall!!.setText(R.string.btn_start_game)
                    } else {
                        mBtnInstall!!.setText(R.string.btn_start_tour)
                    }
                    mBtnInstall!!.isEnabled = true
                    mProgressInstall!!.visibility = View.GONE
                }
                GuideDetailFrag.GuideStatus.BUY -> {
                    val paymentManager = LfyMaster.getInstance().paymentManager
                    // Shows the currency symbol and price from the payment manager.
                    // Currency.getInstance throws IllegalArgumentException for a code that is not
                    // ISO 4217.
                    mBtnInstall!!.text = String.format("%s %s",
                            Currency.getInstance(paymentManager.getCurrency(mGuide)).symbol,
                            paymentManager.getPrice(mGuide))
                    mBtnInstall!!.isEnabled = true
                    mProgressInstall!!.visibility = View.GONE
                }
            }
        }
        // Announces for accessibility only when the label actually changed, ignoring case, so
        // repeated progress refreshes stay silent.
        if (!StringUtils.equalsIgnoreCase(oldText, mBtnInstall!!.text))
            mBtnInstall!!.announceForAccessibility(mBtnInstall!!.text)
    }

    /**
     * Creates one flag per locale. Each flag is inserted at index 0, so the row shows them in
     * reverse of the map's iteration order.
     */
    private fun initFlags(layout: LinearLayout) {
        val locales = mGuide!!.locales
        mFlags = HashMap(locales.size)
        val values = locales.values
        for (locale in values) {
            mFlags!![locale.localeCode] = getFlag(layout, locale)
        }
    }

    /**
     * A locale code with no entry in FLAG_IMAGES logs an error and falls back to the en drawable.
     * The locale is stored as the view tag for mFlagListener, and the right margin is 10 raw
     * pixels.
     */
    private fun getFlag(layout: LinearLayout, locale: LfyCatalogItem.LocaleResource): View {
        val imageView = ImageView(layout.context)
        if (Constants.FLAG_IMAGES.containsKey(locale.localeCode)) {
            imageView.setImageResource(Constants.FLAG_IMAGES[locale.localeCode]!!)
        } else {
            Log.e(TAG, "Cannot get flag for: " + locale.localeCode)
            imageView.setImageResource(R.drawable.en)
        }
        imageView.contentDescription = locale.localeName
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        imageView.adjustViewBounds = true
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        lp.rightMargin = 10
        layout.addView(imageView, 0, lp)
        imageView.tag = locale
        imageView.setOnClickListener(mFlagListener)
        return imageView
    }

    /**
     * Disposing both subscriptions stops download events from reaching views that are about to be
     * released. The view fields are nulled so the destroyed hierarchy is not kept alive.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (mItemDownloadSubscriber != null)
            mItemDownloadSubscriber!!.dispose()
        mItemDownloadSubscriber = null
        if (mAudioDownloadSubscriber != null)
            mAudioDownloadSubscriber!!.dispose()
        mAudioDownloadSubscriber = null
        mGuideTitle = null
        mGuideSubtitle = null
        mGuideLocation = null
        mFlags = null

        mBtnSelectLanguage = null
        mBtnInstall = null
        mBtnDeleteContent = null
        mProgressInstall = null
        mBtnAudio = null
        mBtnPlayAudio = null
        mProgressAudio = null
    }

    /**
     * Looks the guide up again on every creation and overwrites any guide preset by newInstance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mGuide = LfyMaster.getInstance().catalogManager.findGuideById(arguments!!.getString(ARG_GUIDE))
    }

    /**
     * Download or playback state can change while the screen is paused, so both buttons are
     * redrawn on return.
     */
    override fun onResume() {
        super.onResume()
        resetAudio()
        resetInstall()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * After this, the consumers see a null callback and ignore events, and the guide getter
     * throws.
     */
    override fun onDetach() {
        super.onDetach()
        mGuide = null
        mCallback = null
    }

    /**
     * Three buttons are handled here. The audio button toggles pause and play, or starts an audio
     * download when none is stored. The install button acts on the current GuideStatus, and the
     * delete button clears the downloaded content after confirmation.
     */
    @SuppressLint("ApplySharedPref")
    override fun onClick(v: View) {
        if (v === mBtnAudio || v == mBtnPlayAudio) {
            if (mCallback!!.isAudioPlaying(this, mSelectedLocale)) {
                mBtnAudio!!.setText(R.string.audio_play)
                mBtnPlayAudio?.setImageLevel(0)
                mCallback!!.pauseAudio(this, mSelectedLocale)
            } else if (mCallback!!.downloadManager.isDownloadedAudio(mGuide!!, mSelectedLocale!!)) {
                mBtnAudio!!.setText(R.string.audio_playing)
                mBtnPlayAudio?.setImageLevel(1)
                mCallback!!.playAudio(this, mSelectedLocale)
            } else {
                mProgressAudio!!.visibility = View.VISIBLE
                mBtnAudio!!.setText(R.string.btn_guide_audio)
                mBtnPlayAudio?.setImageLevel(0)
                mAudioDownloadSubscriber = mCallback!!.downloadManager
                        .downloadAudio(mGuide!!, mSelectedLocale!!)!!
                        .subscribe(mAudioDownloadConsumer)
            }
        } else if (v === mBtnInstall) {
            // A null status makes the click do nothing.
            val status = mCallback!!.getGuideStatus(this, mSelectedLocale) ?: return
            when (status) {
                GuideDetailFrag.GuideStatus.AVAILABLE -> downloadGuide()
                // The cancel dialog is shown through childFragmentManager because its OK handler
                // reaches this fragment through parentFragment.
                GuideDetailFrag.GuideStatus.DOWNLOADING, GuideDetailFrag.GuideStatus.STARTING_DOWNLOAD -> {
                    val cancelDownloadFrag = CancelDownloadFrag()
                    cancelDownloadFrag.show(childFragmentManager, "dialog_cancel_download")

                }
                // In the upgrade dialog, upgrade downloads again, skip starts the copy already
                // stored, and cancel only closes the dialog.
                GuideDetailFrag.GuideStatus.UPGRADE_AVAILABLE -> {
                    val builder = MaterialDialog.Builder(activity!!)
                            .title(R.string.dialog_title_upgrade_available)
                            .positiveText(R.string.upgrade)
                            .onPositive { _, _ -> downloadGuide() }
                            .negativeText(R.string.cancel)
                            .neutralText(R.string.skip)
                            .onNeutral { _, _ ->
                                //skip download
                                mCallback!!.startGuide(this, mSelectedLocale)
                            }
                    builder.show()
                }
                GuideDetailFrag.GuideStatus.DOWNLOADED -> {
                    mCallback!!.startGuide(this, mSelectedLocale)
                }
                // The button stays disabled until resetInstall runs again, for example from
                // gameStarted or gameLocked.
                GuideDetailFrag.GuideStatus.START_GAME -> {
                    if (mGuide!!.isOutdoorGame)
                        mBtnInstall!!.setText(R.string.title_starting_game)
                    mBtnInstall!!.isEnabled = false
                    mCallback!!.startGame(this)
                }
                GuideDetailFrag.GuideStatus.BUY -> {
                    mCallback!!.buyGuide(this)
                }
                else -> {
                }
            }
        } else if (v === mBtnDeleteContent) {
            // The dialog shows the cached size in megabytes as a float (bytes / 1024f / 1024f).
            // Confirming it removes the cache and the game info. For every locale it sets the stop
            // point to 0 and removes the pin-usage entry, then redraws the button. Keys have the
            // form guideId_localeCode_StopPoint, e.g. g1_en_StopPoint.
            val downloadManager = LfyMaster.getInstance().downloadManager
            val builder = MaterialDialog.Builder(requireContext())
                    .title(R.string.dialog_title_delete_content)
                    .content(getString(R.string.dialog_message_delete_content, downloadManager.getCachedGuideSize(mGuide) / 1024f / 1024f))
                    .negativeText(R.string.cancel)
                    .positiveText(R.string.ok)
                    .onPositive { _, _ ->
                        downloadManager.removeCacheForGuide(mGuide)
                        mGuide!!.clearGameInfo()
                        val sharedPreferences = requireContext().getSharedPreferences("LocaleTourStopPoint", Context.MODE_PRIVATE)
                        val editor = sharedPreferences.edit()
                        for (locale in mGuide!!.locales.values) {
                            editor.putInt(mGuide!!.id + "_" + locale.localeCode + "_" + "StopPoint", 0)
                                    .remove(mGuide!!.id + "_" + locale.localeCode + "_" + "pin_usage")
                        }
                        editor.apply()
                        resetInstall()
                    }
            builder.show()
        }
    }

    /**
     * Shows the starting state at once, before the first download event. The stored payment
     * receipt for the product is sent with the download request. The old item subscription is
     * disposed only when a new stream is returned.
     */
    private fun downloadGuide() {
        mBtnInstall!!.setText(R.string.dialog_download_starting)
        mProgressInstall!!.visibility = View.VISIBLE
        mProgressInstall!!.progress = 0
        val paymentId = LfyMaster.getInstance().paymentManager.getReceiptForProduct(mGuide)
        StringUtils.startsWith(paymentId, "PAY-")
        val downloadManager = mCallback!!.downloadManager
        val observable = downloadManager.downloadItem(mGuide!!, mSelectedLocale!!, "paypal_cynovik_live", paymentId)
        if (observable != null) {
            mItemDownloadSubscriber?.dispose()
            mItemDownloadSubscriber = observable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(mItemDownloadConsumer)
        }
    }

    /**
     * Non-null view of mGuide; it throws when the guide is missing or after onDetach.
     */
    val guide: LfyCatalogItem
        get() = mGuide!!

    /**
     * The host activity must implement this; onAttach reads callback from it.
     */
    interface ActivityCallback {
        val callback: GuideDetailCallback
        val currentFrag: GuideDetailFrag
        fun getGuide(position: Int): LfyCatalogItem
        fun indexOfGuide(guide: LfyCatalogItem): Int
    }

    /**
     * The actions the fragment hands to its host, plus the download manager it watches.
     */
    interface FragCallback : NicknameDialog.NicknameCallback {
        val downloadManager: LfyMaster.LfyDownloadManager

        /**
         * A null status means the state is unknown: resetInstall keeps the button as it is and
         * onClick ignores the tap.
         */
        fun getGuideStatus(frag: GuideDetailFrag, locale: LfyCatalogItem.LocaleResource?): GuideStatus?

        fun startGuide(frag: GuideDetailFrag, locale: LfyCatalogItem.LocaleResource?)

        fun startGame(frag: GuideDetailFrag)

        fun buyGuide(frag: GuideDetailFrag?)

        fun playAudio(frag: GuideDetailFrag, locale: LfyCatalogItem.LocaleResource?): Boolean

        fun pauseAudio(frag: GuideDetailFrag, locale: LfyCatalogItem.LocaleResource?): Boolean

        fun isAudioPlaying(frag: GuideDetailFrag, locale: LfyCatalogItem.LocaleResource?): Boolean
    }

    /**
     * Receives the sizes that ImageFrame forwards from onSizeChanged.
     */
    interface OnSizeChangedListener {
        fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int)
    }

    /**
     * Confirms cancelling the running download. It must be shown from a GuideDetailFrag's child
     * fragment manager, because OK casts parentFragment. OK stops the download for the selected
     * locale and redraws the install button.
     */
    class CancelDownloadFrag : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialogWrapper.Builder(activity!!)
            builder.setTitle(R.string.dialog_title_cancel_download)
            builder.setMessage(R.string.dialog_message_cancel_download)
            builder.setNegativeButton(R.string.cancel, null)
            builder.setPositiveButton(R.string.ok) { _, _ ->
                val parentFrag = (parentFragment as GuideDetailFrag?)!!
                parentFrag.mCallback!!.downloadManager.stopItemDownload(parentFrag.guide, parentFrag.mSelectedLocale!!)
                parentFrag.resetInstall()
            }
            return builder.create()
        }
    }

    /**
     * Builds an HTML page in a WebView: sponsor title, subtitle, image and description, each
     * HTML-encoded and each skipped when empty. Then comes the bundled about_company.html asset. A
     * missing asset only prints a stack trace, and the page is shown without it. A guide without a
     * sponsor throws from requireNonNull with the given message.
     */
    class SponsorFrag : Fragment() {
        private var mGuide: LfyCatalogItem? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(R.layout.sponsor_view, container, false)
            val tourTitle = view.findViewById<View>(R.id.tour_title) as TextView
            tourTitle.text = mGuide!!.defaultLocale.title
            val sponsor = ObjectHelper.requireNonNull(mGuide!!.sponsor, "Get null sponsor in sponsor fragment")
            val sb = StringBuilder(300)
            if (StringUtils.isNotEmpty(sponsor.title))
                sb.append("<p><center><strong>").append(TextUtils.htmlEncode(sponsor.title)).append("</strong></center></p>")
            if (StringUtils.isNotEmpty(sponsor.subtitle))
                sb.append("<p><center>").append(TextUtils.htmlEncode(sponsor.subtitle)).append("</center></p>")
            if (StringUtils.isNotEmpty(sponsor.imageUrl))
                // Unlike the newer layout, this page uses sponsor.imageUrl itself as the image
                // source.
                sb.append("<center><img src=\"").append(TextUtils.htmlEncode(sponsor.imageUrl))
                        .append("\" alt=\"\" border=\"0\" width=\"90%\" height=\"\"></center><br>")
            if (StringUtils.isNotEmpty(sponsor.description))
                sb.append("<p><center>").append(TextUtils.htmlEncode(sponsor.description)).append("</center></p>")
            sb.append("<hr />")
            try {
                sb.append(IOUtils.toString(activity!!.assets.open("about_company.html"), "UTF-8"))
                        .append("<hr />")
            } catch (e: IOException) {
                e.printStackTrace()
            }

            val webview = view.findViewById<View>(R.id.webview) as WebView
            // The asset folder is the base URL, so relative references in the asset HTML resolve
            // against bundled files.
            webview.loadDataWithBaseURL("file:///android_asset/", sb.toString(), "text/html", "UTF-8", null)
            return view
        }

        /**
         * onAttach runs before onCreateView, so mGuide is resolved by the time the page is built.
         */
        override fun onAttach(context: Context) {
            super.onAttach(context)
            mGuide = LfyMaster.getInstance().catalogManager.findGuideById(arguments!!.getString(ARG_GUIDE))
        }

        companion object {

            /**
             * The id is stored as a Serializable, and onAttach reads it back with getString; this
             * works because the value is a String.
             */
            fun newInstance(guideId: String): SponsorFrag {
                val arguments = Bundle()
                arguments.putSerializable(ARG_GUIDE, guideId)
                val fragment = SponsorFrag()
                fragment.arguments = arguments
                return fragment
            }
        }
    }

    /**
     * Produced by FragCallback.getGuideStatus. resetInstall maps each value to a button label and
     * progress state, and onClick maps it to an action.
     */
    enum class GuideStatus {
        DOWNLOADED, UPGRADE_AVAILABLE, STARTING_DOWNLOAD, DOWNLOADING, UNZIPPING, AVAILABLE, BUY, START_GAME
    }

    /**
     * A FrameLayout that passes each size change to the listener it was given, if any.
     */
    class ImageFrame : FrameLayout {
        private var mSizeChangedListener: OnSizeChangedListener? = null

        constructor(context: Context) : super(context)

        constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

        constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            if (mSizeChangedListener != null)
                mSizeChangedListener!!.onSizeChanged(w, h, oldw, oldh)
        }

        fun setOnSizeChangedListener(mSizeChangedListener: OnSizeChangedListener?) {
            this.mSizeChangedListener = mSizeChangedListener
        }
    }

    /**
     * Handles item download events. Errors open a dialog, and a finished indoor guide clears the
     * floor plan progress for the activity. Progress moves the bar, and after every event
     * resetInstall redraws the button from the current status. Nothing happens once the fragment
     * has detached.
     */
    private val mItemDownloadConsumer = Consumer<LfyMaster.DownloadEvent> { lfyDownloadEvent ->
        if (mCallback == null)
            return@Consumer
        when {
            lfyDownloadEvent is LfyMaster.DownloadEventError -> guideDownloadError(lfyDownloadEvent)
            lfyDownloadEvent is LfyMaster.DownloadEventFinish -> {
                if (mGuide!!.itemType == LfyCatalogItem.ItemType.INDOOR)
                    FloorPlanFrag.clearProgress(activity)
            }
            lfyDownloadEvent is LfyMaster.DownloadEventProgress -> {
                val progress = lfyDownloadEvent.progress
                // The progress is taken as a percent and truncated to Int; for example, 80.6
                // becomes 80 and then shows 72 on the bar.
                guideDownloadProgress(progress.toInt())
            }
        }
        resetInstall()
    }

    /**
     * Only finish and error events matter for audio; progress events are ignored, since resetAudio
     * shows just an indeterminate spinner.
     */
    private val mAudioDownloadConsumer = Consumer<LfyMaster.DownloadEvent> { lfyDownloadEvent ->
        when (lfyDownloadEvent) {
            is LfyMaster.DownloadEventFinish -> audioDownloaded()
            is LfyMaster.DownloadEventError -> audioDownloadFail()
        }
    }

    /**
     * Starts playback as soon as the audio finishes downloading, provided a host is still
     * attached. resetAudio then shows the playing state.
     */
    private fun audioDownloaded() {
        if (mCallback != null)
            mCallback!!.playAudio(this, mSelectedLocale)
        resetAudio()
    }

    /**
     * showing a dialog can throw IllegalStateException, for example after the activity saved its
     * state, so the error is swallowed and the screen stays as resetAudio left it.
     */
    fun audioDownloadFail() {
        resetAudio()
        try {
            NetworkErrorDialog().show(fragmentManager, "error_dialog")
        } catch (ignored: IllegalStateException) {
        }
    }

    /**
     * Called when playback changes. The locale is not used; the audio button is simply redrawn
     * from the callback's state.
     */
    fun audioPlayed(locale: LfyCatalogItem.LocaleResource?) {
        resetAudio()
    }

    /**
     * Uses the same 90 percent scale as resetInstall, so 100 percent shows 90 until unzipping
     * ends.
     */
    fun guideDownloadProgress(percent: Int) {
        if (mProgressInstall != null)
            mProgressInstall!!.progress = (percent * .9).toInt()
    }

    /**
     * Only unzip errors that carry a cause go to the crash reporter. Unzip errors show the
     * storage-full dialog and all others the network dialog; IllegalStateException from showing it
     * is ignored.
     */
    fun guideDownloadError(event: LfyMaster.DownloadEventError) {
        // The unzip error code (-2) stands for storage full
        if (event.errorCode == LfyMaster.DownloadEventError.ERROR_CODE_UNZIP && event.error != null)
            Crashlytics.logException(event.error)
        try {
            if (event.errorCode == LfyMaster.DownloadEventError.ERROR_CODE_UNZIP)
                StorageFullDialog().show(fragmentManager, "error_dialog")
            else
                NetworkErrorDialog().show(fragmentManager, "error_dialog")
        } catch (ignored: IllegalStateException) {
        }

    }

    /**
     * Redraws the button first so its status reflects the started game. On success, or always for
     * indoor guides, it saves the game's invitation code and clicks install, which runs the action
     * for the new status. Otherwise it shows the general no-network message.
     */
    fun gameStarted(succeeded: Boolean) {
        resetInstall()
        if (succeeded || mGuide!!.itemType == LfyCatalogItem.ItemType.INDOOR) {
            if (mGuide!!.isGame) {
                if (mGuide!!.gameInfo != null) {
                    Settings.getInstance().saveInvitationCode(mGuide!!.gameInfo!!.invitationCode)
                }
            }
            mBtnInstall!!.performClick()
        } else {
            try {
                NetworkErrorDialog().setNoNetworkErrorMessage(R.string.dialog_no_network_general_error_message).show(fragmentManager, "error_dialog")
            } catch (ignored: IllegalStateException) {
            }

        }
    }

    /**
     * Indoor guides redraw and click install again. Other guides open RedeemFragment over the
     * activity content. commitAllowingStateLoss lets this run even after the activity saved its
     * state.
     */
    fun gameLocked() {
        if (mGuide!!.itemType == LfyCatalogItem.ItemType.INDOOR) {
            resetInstall()
            mBtnInstall!!.performClick()
        } else {
            resetInstall()
            val ft = fragmentManager!!.beginTransaction()
            ft.add(android.R.id.content, RedeemFragment(), "redeem_fragment")
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            ft.commitAllowingStateLoss()
        }
    }

    /**
     * Each flag's tag holds its LocaleResource, set in getFlag.
     */
    private val mFlagListener = View.OnClickListener { view ->
        selectLocale(view.tag as LfyCatalogItem.LocaleResource)
    }

    companion object {

        private val TAG = GuideDetailFrag::class.java.name
        const val ARG_GUIDE = "guide"

        /**
         * Presets mGuide directly and also stores the id in the arguments, so the guide can be
         * looked up again after recreation.
         */
        @JvmStatic
        fun newInstance(id: String): GuideDetailFrag {
            val arguments = Bundle()
            arguments.putSerializable(ARG_GUIDE, id)
            val fragment = GuideDetailFrag()
            fragment.mGuide = LfyMaster.getInstance().catalogManager.findGuideById(id)
            fragment.arguments = arguments
            return fragment
        }
    }
}
