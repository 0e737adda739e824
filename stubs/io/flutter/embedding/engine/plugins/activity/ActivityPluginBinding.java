// Stand-in for Flutter's binding that hands the app's Activity to a plug-in.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * Offers only getActivity; Flutter's binding also registers activity-result and permission-result
 * listeners.
 */
public interface ActivityPluginBinding {
    Activity getActivity();
}
