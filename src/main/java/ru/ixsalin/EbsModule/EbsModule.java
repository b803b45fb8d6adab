/*
 * Exposes three calls to JavaScript under the name EBSModule: checking through EbsApi whether the
 * biometrics app is installed, asking EbsApi to install it, and starting a session request. Each
 * session request replaces the held EsiaAuthorizationResultListener, which carries the promise
 * until the verification result arrives.
 */
package ru.ixsalin.EbsModule;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import ru.rtlabs.ebs.sdk.adapter.androidx.EbsApi;

public class EbsModule extends ReactContextBaseJavaModule {

    private ReactApplicationContext context;
    private EsiaAuthorizationResultListener requestSessionListener;

    //Конструктор
    public EbsModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    @ReactMethod
    public void isEbsAppInstalled(Promise promise) {
        boolean result = EbsApi.isInstalledApp(context);
        promise.resolve(result);
    }

    @ReactMethod
    public void requestEsiaSession(String sid, String adapter_uri, String dbo_ko_uri, String dbo_ko_public_uri, String esiaSystemCode, Promise promise) {
        // Unregistering the old listener first means only the newest one receives activity and
        // permission results.
        if (requestSessionListener != null)
            requestSessionListener.Dispose();

        requestSessionListener = new EsiaAuthorizationResultListener(context, sid, adapter_uri, dbo_ko_uri, dbo_ko_public_uri, esiaSystemCode, promise);
        requestSessionListener.Start();
    }

    @ReactMethod
    public void openInStore() {
        EbsApi.requestInstallApp(context);
    }

    @Override
    public String getName() {
        return "EBSModule";
    }

}
