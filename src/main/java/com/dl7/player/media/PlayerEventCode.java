/*
 * Declares seven public int constants, each named after and equal to its own value from 330 to
 * 336; the class holds nothing else.
 */
package com.dl7.player.media;

/**
 * 事件码定义
 */

public class PlayerEventCode {
    // ######## 事件码定义 ########
    public static final int EVENT_CODE_330 = 330;
    public static final int EVENT_CODE_331 = 331;
    public static final int EVENT_CODE_332 = 332;
    public static final int EVENT_CODE_333 = 333;
    public static final int EVENT_CODE_334 = 334;
    public static final int EVENT_CODE_335 = 335;
    public static final int EVENT_CODE_336 = 336;
}
