/* Stand-in for ML Kit's DownloadConditions: the stand-in model manager has no conditions. */
package com.google.mlkit.common.model;

public class DownloadConditions {
    public static class Builder {
        public DownloadConditions build() { return new DownloadConditions(); }
    }
}
