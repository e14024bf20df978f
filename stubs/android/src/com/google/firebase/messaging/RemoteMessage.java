// Stand-in for Firebase's RemoteMessage: a message's fields in a Bundle, as FCM delivers them
// ("collapse_key", ...).
package com.google.firebase.messaging;

import android.os.Bundle;

public final class RemoteMessage {
    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public String getCollapseKey() {
        return mBundle.getString("collapse_key");
    }
}
