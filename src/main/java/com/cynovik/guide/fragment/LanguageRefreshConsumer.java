/*
 * Rebuilds the language button of BrandIntroFrag on each catalog update. It removes the child with
 * id menu_language if one exists, then calls initLanguageButton again, which adds nothing when
 * fewer than two languages remain.
 */
package com.cynovik.guide.fragment;

import android.content.Context;
import android.widget.FrameLayout;

import com.cynovik.guide.R;
import com.cynovik.sdk.core.LfyMaster;

import io.reactivex.functions.Consumer;

class LanguageRefreshConsumer implements Consumer<LfyMaster.LfyCatalogManager> {

    final BrandIntroFrag fragment;
    final FrameLayout view;
    final Context context;

    LanguageRefreshConsumer(BrandIntroFrag fragment, FrameLayout view, Context context) {
        this.fragment = fragment;
        this.view = view;
        this.context = context;
    }

    @Override
    public void accept(LfyMaster.LfyCatalogManager manager) throws Exception {
        // Removing first keeps two language buttons from being stacked in the same corner.
        if (view.findViewById(R.id.menu_language) != null) {
            view.removeView(view.findViewById(R.id.menu_language));
        }
        fragment.initLanguageButton(context, view);
    }
}
