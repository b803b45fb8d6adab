/*
 * Keeps a single listener, set through the permission-listener callback interface, and forwards
 * each permission result to it after the activity's own handling. Setting a new listener replaces
 * the earlier one.
 */
package ru.ixsalin;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import ru.ixsalin.EbsModule.IRequestPermissionListenerCallback;

/** The app's activity: hands permission results on to the listener that asked for them. */
public class MainActivity extends AppCompatActivity implements IRequestPermissionListenerCallback {

    private ActivityCompat.OnRequestPermissionsResultCallback requestPermissionResultCallback;

    @Override
    public void setRequestPermissionResultCallback(ActivityCompat.OnRequestPermissionsResultCallback listener) {
        requestPermissionResultCallback = listener;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The base class handles the result first; if no listener has been set, the result goes no
        // further.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestPermissionResultCallback != null) {
            requestPermissionResultCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
