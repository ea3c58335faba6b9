package com.telritra.update;

/**
 * description : 接口列表
 */

public interface UpdateListener {

    /**
     * 无需更新
     */
    void onNoUpdate();

    /**
     * 小版本更新
     */
    void onSmallUpdate();

    /**
     * 强制更新
     */
    void onForceUpdate();

    /**
     * 存在更新
     */
    void onBigUpdate();

    /**
     * 下载的状态
     */
    void onStateChanged(int state);


    /**
     * 下载等待中
     */
    int STATUS_PENDING = 1 << 0;
    /**
     * 下载正在进行
     */
    int STATUS_ACTIVE = 1 << 1;

}
