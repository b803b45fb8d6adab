// Stand-in for the EBS SDK adapter (ru.rtlabs.ebs.sdk.adapter), which no registry serves: it talks to the
// EBS app ("Biometrics", package ru.rtlabs.mobile.ebs.gosuslugi) through Android intents and the PackageManager.
package ru.rtlabs.ebs.sdk.adapter;

import android.content.Intent;

public class VerificationRequest {
    private final Intent extras = new Intent();

    public static Builder builder() {
        return new Builder();
    }

    /** The request's fields, as the extras of the intent that the EBS app receives. */
    public Intent toExtras() {
        return new Intent(extras);
    }

    public static class Builder {
        private final VerificationRequest request = new VerificationRequest();

        public Builder infoSystem(String value) {
            request.extras.putExtra("infoSystem", value);
            return this;
        }

        public Builder adapterUri(String value) {
            request.extras.putExtra("adapterUri", value);
            return this;
        }

        public Builder sid(String value) {
            request.extras.putExtra("sid", value);
            return this;
        }

        public Builder dboKoUri(String value) {
            request.extras.putExtra("dboKoUri", value);
            return this;
        }

        public Builder dboKoPublicUri(String value) {
            request.extras.putExtra("dboKoPublicUri", value);
            return this;
        }

        public Builder title(String value) {
            request.extras.putExtra("title", value);
            return this;
        }

        public VerificationRequest build() {
            return request;
        }
    }
}
