// Stand-in for the Google consent SDK (not served here): an ad technology provider.
package com.google.ads.consent;

public class AdProvider {

    private final String name;

    public AdProvider(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
