package com.cynovik.guide.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog
import com.afollestad.materialdialogs.MaterialDialog
import com.cynovik.guide.BuildConfig
import com.cynovik.guide.LoginActivity
import com.cynovik.guide.R
import com.cynovik.guide.WebViewActivity
import com.cynovik.guide.game.Settings
import com.cynovik.sdk.core.LfyMaster
import org.apache.commons.lang3.StringUtils

object MenuUrlUtil {
    @JvmField
    var LEADERBOARD_SERVER = "https://cms.example"

    fun canHandleUrl(url: String?): Boolean {
        if (url != null && StringUtils.isNotBlank(url) && url.startsWith("cynovik://")) {
            val migiUrl = Uri.parse(url)
            var host: String? = null
            val supportedFunctions = arrayOf("rate_app", "feedback", "scoreboard", "delete_content", "logout")
            if (migiUrl.host != null) {
                host = migiUrl.host.lowercase()
            }
            return host != null && supportedFunctions.contains(host)
        }
        return true
    }

    fun rateApp(context: Context) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(
                    "market://details?id=com.cynovik.guide.friend")))
        } catch (anfe: ActivityNotFoundException) {
            anfe.printStackTrace()
        }
    }

    fun openScoreboard(context: Context, disableNavUp: Boolean) {
        // The query comes after the # fragment, so it is part of the fragment the page reads. An
        // example is LEADERBOARD_SERVER/index.html#/leaderboard/<appId>/<locale>?user_id=<userId>.
        val url = String.format("%s/index.html#/leaderboard/%s/%s?user_id=%s", LEADERBOARD_SERVER,
                LfyMaster.getInstance().appId, LfyMaster.getInstance().defaultLocale,
                Settings.getInstance().userId)
        context.startActivity(WebViewActivity.createWithTitleAndUrl(context, context.getString(R.string.app_name), url, false, true)
                .putExtra("extra_disable_nav_up", disableNavUp))
    }

    fun showDeleteContent(context: Context) {
        val downloadManager = LfyMaster.getInstance().downloadManager
        if (downloadManager.hasCachedAnyGuide()) {
            val builder = MaterialDialog.Builder(context)
            builder.title(R.string.dialog_title_delete_content)
            // The cached size is divided by 1024 twice, so 5,242,880 becomes 5.0 for the message.
            builder.content(context.getString(R.string.dialog_message_delete_content, downloadManager.allCachedGuideSize / 1024.0f / 1024.0f))
            builder.negativeText(R.string.cancel)
            builder.positiveText(R.string.ok)
            // Only the positive button removes the cached guides; cancel just dismisses the
            // dialog.
            builder.onPositive { _, _ -> downloadManager.removeAllCachedGuides() }
            builder.show()
        } else {
            // With nothing cached, an alert with only an OK button is shown.
            val alertDialog = AlertDialog.Builder(context)
            alertDialog.setTitle(R.string.dialog_title_no_content_downloaded)
            alertDialog.setPositiveButton(R.string.ok, null)
            alertDialog.show()
        }
    }

    fun loginOrOut(context: Context) {
        // A blank user id counts as logged out, so the login screen opens directly.
        if (StringUtils.isBlank(Settings.getInstance().userId)) {
            context.startActivity(Intent(context, LoginActivity::class.java))
        } else {
            val builder = MaterialDialog.Builder(context)
            builder.title(context.getString(R.string.dialog_title_logout, Settings.getInstance().nickName))
            // The button roles are swapped: positive is labelled cancel, and logout runs on the
            // negative button labelled yes.
            builder.positiveText(R.string.cancel)
            builder.negativeText(R.string.yes)
            builder.onNegative { _, _ ->
                Settings.getInstance().userId = null
                context.startActivity(Intent(context, LoginActivity::class.java))
            }
            builder.build().show()
        }
    }

    fun handleUrl(context: Context, url: String?): Boolean {
        if (url != null && StringUtils.isNotBlank(url)) {
            if (url.startsWith("cynovik://")) {
                val migiUrl = Uri.parse(url)
                val host = if (migiUrl.host != null) migiUrl.host.lowercase() else null
                when (host) {
                    "rate_app" -> {
                        rateApp(context)
                    }
                    "scoreboard" -> {
                        openScoreboard(context, true)
                    }
                    "feedback" -> {
                        val email = migiUrl.getQueryParameter("mail")
                        val phone = migiUrl.getQueryParameter("phone")
                        // A mail parameter takes precedence over a phone parameter.
                        if (StringUtils.isNotBlank(email)) {
                            val email_intent = Intent(Intent.ACTION_SENDTO)
                            email_intent.data = Uri.parse("mailto:" + email + "?subject=" + Uri.encode(context.resources.getString(R.string.app_name)))
                            context.startActivity(Intent.createChooser(email_intent, "Send Email"))
                        } else if (StringUtils.isNotBlank(phone)) {
                            try {
                                // The phone parameter only decides whether a dial happens; the
                                // number dialled is BuildConfig.CONTACT_PHONE.
                                context.startActivity(Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + BuildConfig.CONTACT_PHONE)))
                            } catch (anfe: ActivityNotFoundException) {
                                anfe.printStackTrace()
                            }

                        }
                    }
                    "delete_content" -> {
                        showDeleteContent(context)
                    }
                    "logout" -> {
                        loginOrOut(context)
                    }
                }
            } else if (url.startsWith("https://api.whatsapp.com")) {
                // This prefix is checked before the generic web branch, so WhatsApp links open
                // externally instead of returning false.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                return false
            } else {
                // Other schemes are handed to the system, and if no app can open them the
                // exception is printed.
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (anfe: ActivityNotFoundException) {
                    anfe.printStackTrace()
                }
            }
        }
        return true
    }
}
