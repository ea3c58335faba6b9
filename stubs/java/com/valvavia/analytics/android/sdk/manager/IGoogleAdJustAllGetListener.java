// Stand-in for the analytics SDK's listener told once both advertising ids are known.
package com.valvavia.analytics.android.sdk.manager;

public interface IGoogleAdJustAllGetListener {

    void onGoogle_Adjust_All_Get(String gaid, String adjustId);
}
