/*
 * Describes one menu entry and builds it from a JSON object: the secondary constructor passes each
 * field through a private companion parser before the primary constructor stores it. Titles are
 * kept per locale and resolved by getTitle with fallbacks. The icon becomes a base64 PNG data URI,
 * and the size is clamped.
 */
package com.cynovik.sdk.core.model

import android.net.Uri
import com.cynovik.sdk.core.LfyMaster
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

data class MenuItem(
    val id: Int,
    val menuType: MenuItemType,
    val titles: Map<String, String>,
    val icon: Uri?,
    val blogId: Int?,
    val url: String?,
    val menuSize: Float = 1f
) {
    /**
     * optInt returns 0 for missing numeric keys and optString returns an empty string for a
     * missing url, so this path gives a non-null blogId and url.
     */
    constructor(obj: JSONObject) : this(
        obj.optInt("id"),
        parseMenuType(obj.optString("menu_type")),
        parseTitles(obj.optJSONObject("title")),
        parseIcon(obj.optString("icon")),
        obj.optInt("blog_id"),
        obj.optString("url"),
        parseMenuSize(obj.optDouble("menu_size", 1.0))
    )

    fun getTitle(locale: String): String {
        // Tries the requested locale, then the shared default locale, then the first title the map
        // yields.
        return titles[locale] ?: titles[LfyMaster.getInstance().defaultLocale] ?: titles.values.first()
    }

    companion object {
        private fun parseMenuType(s: String?): MenuItemType {
            // Any other value, including an empty one, maps to UNKNOWN.
            return when (s) {
                "TYPE_BLOG" -> MenuItemType.BLOG
                "TYPE_SERVICES" -> MenuItemType.SERVICES
                "TYPE_MAP" -> MenuItemType.MAP
                "TYPE_URL" -> MenuItemType.URL
                "TYPE_REDEEM_CODE" -> MenuItemType.REDEEM
                "TYPE_RATE_APP" -> MenuItemType.RATE_APP
                "TYPE_GUIDES" -> MenuItemType.GUIDES
                "TYPE_LOGOUT" -> MenuItemType.LOGOUT
                "TYPE_DELETE_CONTENT" -> MenuItemType.DELETE_CONTENT
                "TYPE_SCOREBOARD" -> MenuItemType.SCOREBOARD
                else -> MenuItemType.UNKNOWN
            }
        }

        private fun parseTitles(titles: JSONObject): Map<String, String> = buildMap {
            titles.keys().forEach { put(it, titles[it] as String) }
        }

        private fun parseIcon(icon: String?): Uri? {
            // optString gives an empty string for a missing icon
            if (!icon.isNullOrEmpty())
                return Uri.parse("data:image/png;base64,$icon")
            return null
        }

        // Clamps the menu size to the range [0, 1]
        private fun parseMenuSize(size: Double): Float {
            // For example, 1.5 becomes 1 and -0.2 becomes 0.
            return max(0f, min(1f, size.toFloat()))
        }
    }
}
