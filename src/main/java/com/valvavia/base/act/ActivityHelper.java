package com.valvavia.base.act;

/**
 * Activity helper type; BaseActivity only declares a field of it.
 */
public class ActivityHelper {
}
