// Stand-in for the EBS SDK adapter (ru.rtlabs.ebs.sdk.adapter), which no registry serves: it talks to the
// EBS app ("Biometrics", package ru.rtlabs.mobile.ebs.gosuslugi) through Android intents and the PackageManager.
package ru.rtlabs.ebs.sdk.adapter;

public class VerificationResult {
    private final VerificationState state;
    private final String secret;
    private final String[] errors;

    public VerificationResult(VerificationState state, String secret, String[] errors) {
        this.state = state;
        this.secret = secret;
        this.errors = errors;
    }

    public VerificationState getState() {
        return state;
    }

    public String getSecret() {
        return secret;
    }

    /** The EBS app's error codes, or null when it gave none. */
    public String[] getErrors() {
        return errors;
    }
}
