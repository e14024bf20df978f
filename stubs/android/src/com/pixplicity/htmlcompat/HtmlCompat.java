// Stand-in for com.pixplicity.htmlcompat.HtmlCompat: hands on to the support library's HtmlCompat.
package com.pixplicity.htmlcompat;

import android.content.Context;
import android.text.Spanned;

public final class HtmlCompat {
    private HtmlCompat() {
    }

    public static Spanned fromHtml(Context context, String source, int flags) {
        return android.support.v4.text.HtmlCompat.fromHtml(source, flags);
    }
}
