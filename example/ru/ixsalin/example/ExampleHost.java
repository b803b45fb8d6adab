/*
 * Runs the app's native modules inside a Robolectric test as a scripted session. It starts
 * MainActivity, wraps it in a ReactApplicationContext, and registers every module from
 * SecurityPackage under its getName(). Each script line then either changes the simulated device,
 * user or EBS app, or invokes a @ReactMethod by reflection. After each line, showWhatTheAppStarted
 * drains the activities the app launched and records the permission-dialog intent and the
 * verification request code. Later "user" and "ebs-answer" lines reuse those values, so in the
 * script they must follow the request that produced them.
 */
package ru.ixsalin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ru.ixsalin.MainActivity;
import ru.ixsalin.SecurityPackage;
import ru.rtlabs.ebs.sdk.adapter.androidx.EbsApi;

/**
 * Plays the host's part: React Native's JavaScript side (calls module methods and prints what their
 * callbacks and promises receive), the user answering the permission dialog, and the EBS app answering
 * a verification request. It reads its lines from the file named by -Dcalls (example/calls.txt):
 * <pre>
 *   Module.method arg...               call a module method; [a,b] is an array, "-" an empty string
 *   ebs-app installed|absent           the EBS app is or isn't on the device
 *   permission granted|denied          the VERIFICATION permission before a request
 *   user allow|deny                    the user's answer to the permission dialog
 *   ebs-answer STATE [secret] [E1,E2]  the EBS app's answer to the last verification request
 *   ebs-answer-code N STATE ...        the same, delivered under request code N
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * The permission that "permission" lines set directly, and that "user" lines report in the
     * simulated dialog result.
     */
    private static final String PERMISSION = "ru.rtlabs.mobile.ebs.gosuslugi.permission.VERIFICATION";

    private MainActivity activity;
    private ReactApplicationContext context;
    /**
     * The intent of the app's latest permission request, captured by showWhatTheAppStarted; it
     * stays null until such a request is seen, and a "user" line replies to it.
     */
    private Intent permissionDialog;
    /**
     * Request code of the latest verification request; it stays 0 until one is seen, and plain
     * "ebs-answer" lines deliver under it.
     */
    private int verificationRequestCode;

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it is live before any
        // module runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        context = new ReactApplicationContext(activity);
        // Makes the activity the context's current activity, which modules need in order to start
        // activities or get results.
        context.onHostResume(activity);
        Map<String, NativeModule> modules = new HashMap<>();
        // Keyed by getName() so that the part before the dot in a script line selects the module.
        for (NativeModule module : new SecurityPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
        // The path comes from the "calls" system property and is resolved against the working
        // directory when relative.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without being echoed.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Words are split on runs of whitespace, so no single argument can contain a space.
            String[] words = line.split("\\s+");
            switch (words[0]) {
                case "ebs-app":
                    ebsApp(words[1].equals("installed"));
                    break;
                case "permission":
                    if (words[1].equals("granted")) {
                        // Sets the permission state without going through any dialog, before the
                        // app asks.
                        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
                    } else {
                        shadowOf(activity.getApplication()).denyPermissions(PERMISSION);
                    }
                    break;
                case "user":
                    boolean allow = words[1].equals("allow");
                    // Grants before delivering the result, so a module that re-checks the
                    // permission on the result sees it granted; a deny leaves any earlier grant in
                    // place.
                    if (allow) {
                        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
                    }
                    // Builds the dialog result as parallel arrays: the permission names and, at
                    // the same index, the granted or denied value.
                    Intent answer = new Intent()
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{PERMISSION})
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                                    new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
                    shadowOf(activity).receiveResult(permissionDialog, Activity.RESULT_OK, answer);
                    break;
                case "ebs-answer":
                    // Answers the most recent verification request, e.g. "ebs-answer OK s" yields
                    // state OK and secret s.
                    ebsAnswer(verificationRequestCode, words, 1);
                    break;
                case "ebs-answer-code":
                    // The code comes from the script instead, e.g. "ebs-answer-code 7 OK" delivers
                    // state OK under request code 7; the state then sits at index 2.
                    ebsAnswer(Integer.parseInt(words[1]), words, 2);
                    break;
                default:
                    // "Module.method a b" splits into the module key and the method name; the
                    // remaining words become the arguments.
                    String[] name = words[0].split("\\.");
                    call(modules.get(name[0]), name[1], Arrays.copyOfRange(words, 1, words.length));
            }
            // Runs after every line, including state lines, because a delivered answer can make
            // the app start another activity.
            showWhatTheAppStarted();
        }
    }

    /**
     * Installing a PackageInfo that carries only the package name is enough for the package
     * manager to report the EBS app as present.
     */
    private void ebsApp(boolean installed) {
        if (installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = EbsApi.EBS_PACKAGE;
            shadowOf(activity.getPackageManager()).installPackage(info);
        } else {
            shadowOf(activity.getPackageManager()).deletePackage(EbsApi.EBS_PACKAGE);
        }
    }

    /**
     * Reads the state at words[at], an optional secret at at+1 and optional comma-separated errors
     * at at+2. For example, "ebs-answer OK s E1,E2" with at=1 yields state OK, secret s and errors
     * [E1, E2]. The result is always RESULT_OK and goes through the context, so listeners
     * registered by modules receive it as if it came from the activity.
     */
    private void ebsAnswer(int requestCode, String[] words, int at) {
        Intent data = new Intent().putExtra(EbsApi.EXTRA_STATE, words[at]);
        if (words.length > at + 1) {
            data.putExtra(EbsApi.EXTRA_SECRET, words[at + 1]);
        }
        if (words.length > at + 2) {
            data.putExtra(EbsApi.EXTRA_ERRORS, words[at + 2].split(","));
        }
        context.onActivityResult(activity, requestCode, Activity.RESULT_OK, data);
    }

    private void call(NativeModule module, String methodName, String[] args) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0, a = 0; i < types.length; i++) {
                if (types[i] == Callback.class) {
                    values[i] = (Callback) result -> System.out.println("  callback" + Arrays.deepToString(result));
                } else if (types[i] == Promise.class) {
                    values[i] = new PrintingPromise();
                } else if (types[i] == ReadableArray.class) {
                    WritableArray array = Arguments.createArray();
                    // Strips one leading "[" and one trailing "]" and splits the rest on commas;
                    // "[]" therefore yields one empty-string item, because splitting "" returns
                    // [""].
                    for (String item : args[a++].replaceAll("^\\[|\\]$", "").split(",")) {
                        array.pushString(item);
                    }
                    values[i] = array;
                } else {
                    // "-" stands for the empty string, which whitespace splitting cannot express.
                    values[i] = args[a].equals("-") ? "" : args[a];
                    a++;
                }
            }
            method.invoke(module, values);
            return;
        }
        // Reached only when no annotated method has the name.
        throw new IllegalArgumentException("no method " + methodName + " in " + module.getName());
    }

    /**
     * Empties both queues so that each launched intent is reported once; plain starts are reported
     * before starts that expect a result.
     */
    private void showWhatTheAppStarted() {
        Intent started;
        while ((started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            // Only VIEW intents are printed; other plain starts are consumed silently.
            if (Intent.ACTION_VIEW.equals(started.getAction())) {
                System.out.println("  app opens " + started.getDataString());
            }
        }
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (EbsApi.ACTION_VERIFICATION.equals(forResult.intent.getAction())) {
                // Remembered so that a later plain "ebs-answer" line replies under the same code.
                verificationRequestCode = forResult.requestCode;
                System.out.println("  app asks the EBS app to verify: sid=" + forResult.intent.getStringExtra("sid")
                        + " infoSystem=" + forResult.intent.getStringExtra("infoSystem"));
            } else if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(forResult.intent.getAction())) {
                // Remembered so that a later "user" line can return its answer to this request.
                permissionDialog = forResult.intent;
                System.out.println("  app asks the user for " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
            }
        }
    }

    /**
     * Prints each resolve or reject call in place of the JavaScript side.
     */
    private static class PrintingPromise implements Promise {
        @Override
        public void resolve(Object value) {
            System.out.println("  promise resolved: " + value);
        }

        @Override
        public void reject(String code, String message) {
            System.out.println("  promise rejected: code " + code + ", " + message);
        }
    }
}
