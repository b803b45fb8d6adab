// Stand-in for the EBS SDK adapter (ru.rtlabs.ebs.sdk.adapter), which no registry serves: it talks to the
// EBS app ("Biometrics", package ru.rtlabs.mobile.ebs.gosuslugi) through Android intents and the PackageManager.
package ru.rtlabs.ebs.sdk.adapter.androidx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import ru.rtlabs.ebs.sdk.adapter.VerificationRequest;
import ru.rtlabs.ebs.sdk.adapter.VerificationRequestMode;
import ru.rtlabs.ebs.sdk.adapter.VerificationResult;
import ru.rtlabs.ebs.sdk.adapter.VerificationState;

public final class EbsApi {
    public static final String EBS_PACKAGE = "ru.rtlabs.mobile.ebs.gosuslugi";
    public static final String ACTION_VERIFICATION = EBS_PACKAGE + ".action.VERIFICATION";
    /** Extras of the EBS app's answer. */
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_SECRET = "secret";
    public static final String EXTRA_ERRORS = "errors";

    private EbsApi() {
    }

    public static boolean isInstalledApp(Context context) {
        try {
            context.getPackageManager().getPackageInfo(EBS_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the EBS app's page in the store. */
    public static void requestInstallApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + EBS_PACKAGE));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void requestVerification(Activity activity, VerificationRequest request, int requestCode, VerificationRequestMode mode) {
        Intent intent = request.toExtras().setAction(ACTION_VERIFICATION).setPackage(EBS_PACKAGE)
                .putExtra("mode", mode.name());
        activity.startActivityForResult(intent, requestCode);
    }

    /** Reads the EBS app's answer; a missing or unknown state reads as FAILURE. */
    public static VerificationResult getVerificationResult(Intent data) {
        VerificationState state = VerificationState.FAILURE;
        if (data == null) {
            return new VerificationResult(state, null, null);
        }
        String name = data.getStringExtra(EXTRA_STATE);
        for (VerificationState s : VerificationState.values()) {
            if (s.name().equals(name)) {
                state = s;
            }
        }
        return new VerificationResult(state, data.getStringExtra(EXTRA_SECRET), data.getStringArrayExtra(EXTRA_ERRORS));
    }
}
