/*
 * Runs EbsModule under Robolectric inside a real MainActivity and checks how the module settles
 * its promise. The cases are the EBS app install check, the store page, and the ESIA session
 * request with its permission dialog and its result from the EBS app. requestSession starts a
 * request and picks up the intent it launches. answer feeds back a result for a chosen request
 * code through the context, and userAnswers replies to the permission dialog.
 */
package ru.ixsalin.EbsModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.ixsalin.MainActivity;
import ru.ixsalin.SecurityPackage;
import ru.rtlabs.ebs.sdk.adapter.androidx.EbsApi;

@RunWith(RobolectricTestRunner.class)
public class EbsModuleTest {
    private static final String PERMISSION = "ru.rtlabs.mobile.ebs.gosuslugi.permission.VERIFICATION";

    private MainActivity activity;
    private ReactApplicationContext context;
    private EbsModule module;
    private final StringBuilder outcome = new StringBuilder();
    /**
     * Records rather than checks: each call appends resolve:value or reject:code:message, so tests
     * compare the whole string and would see a repeated settlement.
     */
    private final Promise promise = new Promise() {
        @Override
        public void resolve(Object value) {
            outcome.append("resolve:").append(value);
        }

        @Override
        public void reject(String code, String message) {
            outcome.append("reject:").append(code).append(':').append(message);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        context = new ReactApplicationContext(activity);
        // Makes activity the context's current activity, the one getCurrentActivity returns to the
        // module.
        context.onHostResume(activity);
        for (NativeModule m : new SecurityPackage().createNativeModules(context)) {
            if (m.getName().equals("EBSModule")) {
                module = (EbsModule) m;
            }
        }
    }

    private ShadowActivity.IntentForResult requestSession() {
        module.requestEsiaSession("sid-1", "adapter://", "dbo://", "dbo-public://", "SYS", promise);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Delivers a RESULT_OK intent with the given state and the secret secret-1 through
     * context.onActivityResult, which passes it to every registered listener. The request code is
     * a parameter, so a result for another request can be simulated. Returns everything settled so
     * far.
     */
    private String answer(ShadowActivity.IntentForResult request, int requestCode, String state, String... errors) {
        Intent data = new Intent().putExtra(EbsApi.EXTRA_STATE, state).putExtra(EbsApi.EXTRA_SECRET, "secret-1");
        if (errors.length > 0) {
            data.putExtra(EbsApi.EXTRA_ERRORS, errors);
        }
        context.onActivityResult(activity, requestCode, Activity.RESULT_OK, data);
        return outcome.toString();
    }

    /** The user answers the permission dialog that the module opened. */
    private void userAnswers(int result) {
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EsiaAuthorizationResultListener.PERMISSION_VERIFICATION_REQ_CODE, dialog.requestCode);
        // No EBS request may start while the permission answer is still pending.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The extras carry the permission names and their results in the form that the platform's
        // permission-request result uses.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{PERMISSION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // Delivered to the activity itself rather than through context.onActivityResult.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, answer);
    }

    @Test
    public void isEbsAppInstalledAnswersAsThePackageManagerKnowsTheApp() {
        // The first call comes before the package exists, the second after it is installed.
        module.isEbsAppInstalled(promise);
        PackageInfo info = new PackageInfo();
        info.packageName = EbsApi.EBS_PACKAGE;
        shadowOf(activity.getPackageManager()).installPackage(info);
        module.isEbsAppInstalled(promise);
        assertEquals("resolve:falseresolve:true", outcome.toString());
    }

    @Test
    public void openInStoreOpensTheEbsAppStorePage() {
        module.openInStore();
        // Read from the application, where the store intent is started.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=ru.rtlabs.mobile.ebs.gosuslugi", intent.getDataString());
    }

    @Test
    public void requestEsiaSessionWithPermissionResolvesTheSecret() {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
        ShadowActivity.IntentForResult request = requestSession();
        assertEquals(EbsApi.EBS_PACKAGE, request.intent.getPackage());
        assertEquals("sid-1", request.intent.getStringExtra("sid"));
        assertEquals("resolve:secret-1", answer(request, request.requestCode, "SUCCESS"));
    }

    @Test
    public void permissionIsAskedForAndTheRequestWaitsForTheUser() {
        module.requestEsiaSession("sid-1", "adapter://", "dbo://", "dbo-public://", "SYS", promise);
        assertEquals(PERMISSION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        userAnswers(PackageManager.PERMISSION_GRANTED);
        // The EBS request starts only once the grant has arrived.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("resolve:secret-1", answer(request, request.requestCode, "SUCCESS"));
    }

    @Test
    public void deniedPermissionRejectsWithCode2() {
        module.requestEsiaSession("sid-1", "adapter://", "dbo://", "dbo-public://", "SYS", promise);
        userAnswers(PackageManager.PERMISSION_DENIED);
        assertTrue(outcome.toString().startsWith("reject:2:"));
        // A denial must not start the EBS request at all.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void ebsAnswersOtherThanSuccessRejectWithTheirCodes() {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
        ShadowActivity.IntentForResult request = requestSession();
        assertTrue(answer(request, request.requestCode, "CANCEL").startsWith("reject:2:"));
        // Clears outcome, so each round's settlement is checked alone; each round starts a new
        // request because the previous one is settled.
        outcome.setLength(0);
        request = requestSession();
        assertTrue(answer(request, request.requestCode, "REPEAT").startsWith("reject:99:"));
        outcome.setLength(0);
        request = requestSession();
        // With errors E17 and E18, the message ends with (code:E17), so the first error is quoted.
        // With no errors, the message has no parenthesis.
        assertTrue(answer(request, request.requestCode, "FAILURE", "E17", "E18").matches("reject:3:.*\\(code:E17\\)"));
        outcome.setLength(0);
        request = requestSession();
        assertTrue(answer(request, request.requestCode, "FAILURE").matches("reject:3:[^(]*"));
    }

    @Test
    public void anotherRequestsResultLeavesTheVerificationWaitingAndOnlyItsOwnResultSettlesIt() {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
        ShadowActivity.IntentForResult request = requestSession();
        // A result under another request code settles nothing.
        assertEquals("", answer(request, request.requestCode + 1, "SUCCESS"));
        assertEquals("resolve:secret-1", answer(request, request.requestCode, "SUCCESS"));
        // A second result under the right code adds nothing, because the request was already
        // settled.
        assertEquals("resolve:secret-1", answer(request, request.requestCode, "CANCEL"));
    }
}
