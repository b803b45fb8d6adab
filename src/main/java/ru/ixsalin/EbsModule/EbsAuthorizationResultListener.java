/*
 * Listens for activity results from the React Native host. The constructor registers the object
 * with the React context and captures the current activity. When a result arrives with
 * REQUEST_EBS_AUTHORIZATION, it unregisters itself; results with other request codes are ignored,
 * and Start does no work.
 */
package ru.ixsalin.EbsModule;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

public class EbsAuthorizationResultListener implements ActivityEventListener {

    public static final int REQUEST_EBS_AUTHORIZATION = 12592;

    private ReactApplicationContext context;
    private Promise promise;

	private String requestUrl;
    private String esiaSystemCode;

    private AppCompatActivity currentActivity;

	//Конструктор
    public EbsAuthorizationResultListener(ReactApplicationContext context, String sessionReqUrl, String esiaInfoSystemCode, Promise promise) {
        context.addActivityEventListener(this);
        this.context = context;
        this.promise = promise;
        requestUrl = sessionReqUrl;
        esiaSystemCode = esiaInfoSystemCode;
        // The cast throws ClassCastException when the current activity is not an
        // AppCompatActivity; a null activity is stored as null.
        currentActivity = (AppCompatActivity)context.getCurrentActivity();
    }

   public void Start()
   {
   }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_EBS_AUTHORIZATION) {
            this.Dispose();
        }
    }

    //Отмена регистрации обработчика аутентификации
    public void Dispose()
    { context.removeActivityEventListener(this); }

    @Override
	public void onNewIntent(Intent data){}

}
