// Stand-in for the AppLovin MAX SDK's error type.
package com.applovin.mediation;

public interface MaxError {
}
