/*
 * Runs one biometric verification through EbsApi and settles a React promise with its outcome. The
 * constructor registers the object for activity results and, through
 * IRequestPermissionListenerCallback on the current activity, for permission results. Start calls
 * doRequest directly when the verification permission is granted; otherwise it asks for the
 * permission, and onRequestPermissionsResult calls doRequest once it is granted. doRequest
 * launches the verification activity. onActivityResult, or a permission refusal, calls Dispose to
 * detach both callbacks before the promise is resolved with the secret or rejected with a code.
 */
package ru.ixsalin.EbsModule;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import ru.rtlabs.ebs.sdk.adapter.VerificationRequest;
import ru.rtlabs.ebs.sdk.adapter.VerificationRequestMode;
import ru.rtlabs.ebs.sdk.adapter.VerificationResult;
import ru.rtlabs.ebs.sdk.adapter.VerificationState;
import ru.rtlabs.ebs.sdk.adapter.androidx.EbsApi;

//Регистрируем обработчик аутентификации
public class EsiaAuthorizationResultListener implements ActivityEventListener, ActivityCompat.OnRequestPermissionsResultCallback  {

    /**
     * These request codes tell this listener's permission prompt and verification activity apart
     * from other results delivered to the same callbacks.
     */
    public static final int PERMISSION_VERIFICATION_REQ_CODE = 12512;
    public static final int REQUEST_ESIA_AUTHORIZATION = 12522;

    private ReactApplicationContext context;
    private Promise promise;

    private String sid;
    private String adapter_uri;
    private String dbo_ko_uri;
    private String dbo_ko_public_uri;
    private String esiaSystemCode;

    private AppCompatActivity currentActivity;

    //Конструктор
    public EsiaAuthorizationResultListener(ReactApplicationContext context, String sid, String adapter_uri, String dbo_ko_uri, String dbo_ko_public_uri, String esiaInfoSystemCode, Promise promise) {
        context.addActivityEventListener(this);
        this.context = context;
        this.promise = promise;
        this.sid = sid;
        this.adapter_uri = adapter_uri;
        this.dbo_ko_uri = dbo_ko_uri;
        this.dbo_ko_public_uri = dbo_ko_public_uri;
        esiaSystemCode = esiaInfoSystemCode;
        // The activity must be an AppCompatActivity that also implements
        // IRequestPermissionListenerCallback; otherwise these casts throw ClassCastException, and
        // the constructor fails after it has already registered for activity results.
        currentActivity = (AppCompatActivity)context.getCurrentActivity();
        ((IRequestPermissionListenerCallback) currentActivity).setRequestPermissionResultCallback(this);
    }

    //Запуск обработчика аутентификации
    public void Start() {
        if (context.checkSelfPermission("ru.rtlabs.mobile.ebs.gosuslugi.permission.VERIFICATION") == PackageManager.PERMISSION_GRANTED) {
            doRequest();
        }
        else
        {
            System.out.println("_MY: no permission");
            // The answer arrives in onRequestPermissionsResult with
            // PERMISSION_VERIFICATION_REQ_CODE, which goes on to doRequest only if the permission
            // was granted.
            ActivityCompat.requestPermissions(currentActivity, new String[]{"ru.rtlabs.mobile.ebs.gosuslugi.permission.VERIFICATION"}, PERMISSION_VERIFICATION_REQ_CODE);
        }
    }

    private void doRequest() {
        System.out.println( "_MY: infoSystem:"+esiaSystemCode+" adapterUri:"+adapter_uri+" sid:"+sid+" dboKoUri:"+dbo_ko_uri+" dboKoPublicUri:"+dbo_ko_public_uri);

        ru.rtlabs.ebs.sdk.adapter.VerificationRequest req = VerificationRequest.builder()
        .infoSystem(esiaSystemCode)
        .adapterUri(adapter_uri)
        .sid(sid)
        .dboKoUri(dbo_ko_uri)
        .dboKoPublicUri(dbo_ko_public_uri)
        .title("Биометрия")
        .build();

        // The result comes back through onActivityResult with REQUEST_ESIA_AUTHORIZATION.
        EbsApi.requestVerification(currentActivity, req, REQUEST_ESIA_AUTHORIZATION, VerificationRequestMode.CUSTOM);

    }

    //Cобытие возврата из активити
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        //Разберем результат
        System.out.println( "_MY onActivityResult result: request code "+requestCode+"! result Code: "+resultCode+"!");


        // While registered, this listener sees every activity result. Any other request code
        // is ignored.
        if (requestCode == REQUEST_ESIA_AUTHORIZATION) {
            // Detaching first means a repeated result with this code cannot settle the promise a
            // second time.
            Dispose();
            ru.rtlabs.ebs.sdk.adapter.VerificationResult result = EbsApi.getVerificationResult(data);

            System.out.println( "_MY ebsGetVerificationResult result: result state "+result.getState());

            // Only SUCCESS resolves, with the secret, and any errors reported alongside success
            // are only printed. Other states reject: CANCEL with code 2, REPEAT with code 99, and
            // anything else with code 3, adding the first error code when errors are present.
            if (result.getState() == VerificationState.SUCCESS) {
                if (result.getErrors() != null)
                System.out.println("_MY ebsGetVerificationResult errors: code "+result.getErrors()[0]);

                promise.resolve(result.getSecret());
            }
            else if (result.getState() == VerificationState.CANCEL) {
                promise.reject("2", "Авторизация отменена");
            }
            else if (result.getState() == VerificationState.REPEAT) {
                promise.reject("99", "Авторизация отменена");
            }
            else {

                if (result.getErrors() != null)
                    promise.reject("3", "Произошла ошибка в процессе верификации в МП Биометрия (code:" + result.getErrors()[0] + ")");
                else
                    promise.reject("3", "Произошла ошибка в процессе верификации в МП Биометрия");
            }
        }
            else
                System.out.println("_MY onActivityResult ignored: " + requestCode + ", " + resultCode);
        }

    @Override
    public void onNewIntent(Intent data){}

    //Отмена регистрации обработчика аутентификации
    public void Dispose()
    {
        // Clears both registrations made by the constructor; the permission callback is reset to
        // null on the activity captured at construction.
        context.removeActivityEventListener(this);
        ((IRequestPermissionListenerCallback) currentActivity).setRequestPermissionResultCallback(null);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // A refusal or an empty result detaches the listener and rejects with code 2, the same
        // code used for a cancelled verification.
        if (requestCode == PERMISSION_VERIFICATION_REQ_CODE) {
            // An interrupted permission request delivers empty results
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doRequest();
            }
            else{
                Dispose();
                promise.reject("2", "Не удалось получить разрешения на биометрическую верификацию");
            }
        }
    }
}
