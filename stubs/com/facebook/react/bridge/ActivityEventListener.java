// Stand-in for React Native's bridge (com.facebook.react), whose core is native code and cannot run off a
// device: only the members that this app calls, so that the modules run under a plain JVM host.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public interface ActivityEventListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);
}
