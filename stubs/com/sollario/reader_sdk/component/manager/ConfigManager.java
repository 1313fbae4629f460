// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): holds the current config and the default item state.
package com.sollario.reader_sdk.component.manager;

import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;

public class ConfigManager {

    private PSConfig mConfig;
    private PSConfigItemState mDefaultState = new PSConfigItemState();

    public PSConfig getConfig() {
        return mConfig;
    }

    public void setConfig(PSConfig config) {
        mConfig = config;
    }

    public PSConfigItemState getDefaultConfigItemState() {
        return mDefaultState;
    }

    public void setDefaultConfigItemState(PSConfigItemState state) {
        mDefaultState = state;
    }
}
