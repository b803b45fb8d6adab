// Stand-in for the EBS SDK adapter (ru.rtlabs.ebs.sdk.adapter), which no registry serves: it talks to the
// EBS app ("Biometrics", package ru.rtlabs.mobile.ebs.gosuslugi) through Android intents and the PackageManager.
package ru.rtlabs.ebs.sdk.adapter;

public enum VerificationRequestMode {
    CUSTOM
}
