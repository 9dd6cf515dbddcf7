package com.welrorel.branch;

/**
 * The debug build: the same config server, asked for the debug settings.
 */
public class BranchDebug extends Branch {

    @Override
    public String getConfigServerUrl() {
        // Appends a whole query string, so the base URL must not carry one already.
        return super.getConfigServerUrl() + "?debug=1";
    }

    @Override
    public String getEmotionsUrl() {
        return super.getEmotionsUrl() + "?debug=1";
    }
}
