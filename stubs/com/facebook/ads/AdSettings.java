// Stand-in for the Facebook Audience Network SDK's AdSettings: this build shows no ads, so it only
// keeps the test devices it is given.
package com.facebook.ads;

import java.util.HashSet;
import java.util.Set;

public class AdSettings {
    private static final Set<String> testDevices = new HashSet<>();

    public static void addTestDevice(String deviceIdHash) {
        // Only stores the hash; Facebook's SDK also serves that device test ads.
        testDevices.add(deviceIdHash);
    }
}
