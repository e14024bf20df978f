/*
 * Shows a dialog listing the guide's locale names and, when one is tapped, passes the locale at
 * that position to frag.selectLocale.
 */
package com.cynovik.guide.fragment

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

internal class LocaleButtonClickListener(var frag: GuideDetailFrag) : View.OnClickListener {
    override fun onClick(v: View?) {
        val builder = MaterialDialog.Builder(v!!.context)
        builder.items(*frag.mGuide!!.localeNames)
        builder.itemsCallback { _, _, position, _ ->
                    frag.selectLocale(frag.mGuide!!.getLocaleAtIndex(position))
                }
        builder.build().show()
    }

}
