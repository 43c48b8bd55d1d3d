// Stand-in for the AppLovin MAX SDK's configuration: no consent dialog applies here.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    public enum ConsentDialogState {
        APPLIES, DOES_NOT_APPLY
    }

    public ConsentDialogState getConsentDialogState() {
        return ConsentDialogState.DOES_NOT_APPLY;
    }
}
