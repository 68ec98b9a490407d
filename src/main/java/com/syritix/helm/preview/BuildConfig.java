package com.syritix.helm.preview;

final class BuildConfig {
    static final String UPDATE_SOURCE = "https://updates.example/helm/updates/android.json";
    static final String UPDATE_KEY = "IC5EfiKppjetDWY/i686ZRIDTZOmL3IeGDybGJt5RZ0=";
}
