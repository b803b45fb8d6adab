/*
 * Implemented by the host activity so that EsiaAuthorizationResultListener can set its
 * permission-result callback, or reset it with null.
 */
package ru.ixsalin.EbsModule;

import androidx.core.app.ActivityCompat;

public interface IRequestPermissionListenerCallback {

    void setRequestPermissionResultCallback(ActivityCompat.OnRequestPermissionsResultCallback listener);

}
