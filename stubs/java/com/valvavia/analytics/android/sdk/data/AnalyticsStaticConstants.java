// Stand-in for the analytics SDK's shared advertising ids.
package com.valvavia.analytics.android.sdk.data;

public class AnalyticsStaticConstants {

    public static String googleAdId;
    public static String adJustAdId;
}
