/*
 * Resizes and reloads a guide image whenever the watched view's size changes. If the image has no
 * fixed width yet (a negative layout width), its width is derived from the view height and an
 * ImageSizeRunnable is posted with this listener. It then requests the guide image URL sized to
 * the final width and height.
 */
package com.cynovik.guide.fragment

import android.net.Uri
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import com.facebook.drawee.view.SimpleDraweeView

internal class ImageLayoutChangeListener(var frag: GuideDetailFrag, private val metrics: DisplayMetrics,
                                        private val image: SimpleDraweeView, private val handler: Handler) : View.OnLayoutChangeListener {

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            val height = bottom - top
            // Heights taller than the screen are skipped entirely, so no image is loaded for them.
            if (height > metrics.heightPixels) {
                return
            }
            // For example, a height of 470 gives a width of 470 * 175 / 235 = 350.
            if (image.layoutParams.width < 0) {
                // Width follows the height at a 175:235 aspect ratio
                image.layoutParams.width = height * 175 / 235
                handler.post(ImageSizeRunnable(this))
            }
            // The URL uses the width just set or the existing positive one.
            image.setImageURI(Uri.parse(frag.mGuide!!.getImageUrl(image.layoutParams.width, height)))
        }
    }

}
