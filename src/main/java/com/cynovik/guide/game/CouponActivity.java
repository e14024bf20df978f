/*
 * Shows the coupon passed in the launching intent: its title, an optional subtitle, and its image
 * sized to the screen. Leaving through up navigation offers to save the image to the gallery,
 * unless there is no image or it was saved before. The save goes through
 * CouponActivityPermissionsDispatcher, which calls saveCouponImage directly or requests storage
 * permission and calls it from onRequestPermissionsResult. A saved coupon is recorded in Settings
 * by id, so the prompt does not appear again for it.
 */
package com.cynovik.guide.game;

import android.Manifest;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imageutils.BitmapUtil;
import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.R;
import com.cynovik.guide.manager.SaveToGalleryService;
import com.cynovik.sdk.core.model.game.Coupon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class CouponActivity extends BaseNavUpActivity {
    public static final String EXTRA_COUPON = "extra_coupon";

    private Coupon mCoupon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra ends the activity before any layout is set.
        mCoupon = ((Coupon) getIntent().getSerializableExtra(EXTRA_COUPON));
        if (mCoupon == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_coupon);

        if (mCoupon.getImage() != null) {
            // setupCouponImage skips the sizing when getImageFile returns null.
            setupCouponImage(mCoupon.getImageFile());
        }

        setTitle(mCoupon.getTitle());
        // The title view is null-checked; the subtitle view below is used without a check.
        TextView title = findViewById(R.id.coupon_title);
        if (title != null) {
            title.setText(mCoupon.getTitle());
        }

        TextView subtitle = findViewById(R.id.coupon_subtitle);
        String subtitleStr = mCoupon.getSubtitle();
        if (StringUtils.isNotEmpty(subtitleStr)) {
            subtitle.setText(subtitleStr);
        } else {
            // Hidden rather than left blank when the subtitle is null or empty.
            subtitle.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets a granted storage permission continue into saveCouponImage.
        CouponActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Repeats the navUpInternal checks because it is also reached from a permission result. After
     * handing the file to SaveToGalleryService it records the id and closes the screen.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void saveCouponImage() {
        if (mCoupon == null || mCoupon.getImage() == null || Settings.getInstance().isCouponSaved(mCoupon.getId())) {
            return;
        }
        SaveToGalleryService.saveToGallery(this, mCoupon.getImageFile().getAbsolutePath(), mCoupon.getTitle(), mCoupon.getSubtitle());
        Settings.getInstance().setCouponSaved(mCoupon.getId());
        finish();
    }

    @Override
    protected void navUpInternal() {
        // Nothing to save, or already saved: leave without asking.
        if (mCoupon == null || mCoupon.getImage() == null || Settings.getInstance().isCouponSaved(mCoupon.getId())) {
            finish();
            return;
        }

        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
        dialogBuilder.title(R.string.dialog_title_save_to_gallery);
        dialogBuilder.positiveText(R.string.save);
        // The dispatcher checks or requests storage permission first. If permission is denied, no
        // save runs and the activity stays open.
        dialogBuilder.onPositive((dialog, which) -> CouponActivityPermissionsDispatcher.saveCouponImageWithPermissionCheck(CouponActivity.this));
        dialogBuilder.negativeText(R.string.no);
        dialogBuilder.onNegative((dialog, which) -> finish());
        dialogBuilder.show();
    }

    private void setupCouponImage(File imageFile) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        SimpleDraweeView couponImage = findViewById(R.id.coupon_image);
        if (imageFile != null) {
            FileInputStream inputStream = null;
            try {
                inputStream = FileUtils.openInputStream(imageFile);
                // decodeDimensions returns the image's width as first and its height as second,
                // without building the full bitmap.
                Pair<Integer, Integer> imageSize = BitmapUtil.decodeDimensions(inputStream);
                if (imageSize != null) {
                    // Fitting to the shorter screen side keeps the square base within the screen
                    // in either orientation.
                    int couponSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
                    ViewGroup.LayoutParams layoutParams = couponImage.getLayoutParams();
                    int topMargin = 0;
                    int bottomMargin = 0;
                    int leftMargin = 0;
                    int rightMargin = 0;
                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        topMargin = ((ViewGroup.MarginLayoutParams) layoutParams).topMargin;
                        bottomMargin = ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
                        leftMargin = ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin;
                        rightMargin = ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin;
                    }
                    layoutParams.width = couponSize - leftMargin - rightMargin;
                    // Height keeps the image's aspect ratio over the full couponSize before the
                    // margins come off. Example: a 1080x1920 screen, an 800x600 image and 16px
                    // margins give width 1080-32=1048 and height 1080*600/800-32=778.
                    layoutParams.height = (couponSize * imageSize.second / imageSize.first) - topMargin - bottomMargin;
                    couponImage.setImageURI(Uri.fromFile(imageFile));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the stream whether decoding succeeded or threw.
                IOUtils.closeQuietly(inputStream);
            }
        }
    }
}
