// Stand-in for React Native's ReactActivity, which extends AppCompatActivity and boots the native
// React instance in onCreate; neither runs on a JVM. Here it is a plain Activity.
package com.facebook.react;

import android.app.Activity;

/**
 * Activity's own result methods run here, unlike React Native, whose ReactActivity passes them to
 * its delegate.
 */
public abstract class ReactActivity extends Activity {
    protected String getMainComponentName() {
        return null;
    }
}
