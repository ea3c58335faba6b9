/*
 * Serializable bean for one file or folder record, ordered by creation time so that sorting puts
 * the newest first. Most members are plain getters and setters; those with logic parse createTime
 * through DateUtil, substitute a fixed id for game-type entries that have no resourceId, strip a
 * prefix from updateTime for display, and turn the int collect and hidden fields into booleans.
 * bCheck is a purely local flag set through setCheck and read through isCheck.
 */
package com.valvavia.base.entity;

import androidx.annotation.NonNull;

import com.valvavia.base.util.DateUtil;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.StringUtils;

import java.io.Serializable;

/**
 * Json格式的网盘文件数据
 */
public class FileItem implements Serializable, Comparable<FileItem> {
    /**
     * Fixed so serialized instances stay readable while the field set stays compatible; changing
     * it makes previously serialized data fail to load.
     */
    private static final long serialVersionUID = 4259969184199534571L;

    private int collect;
    private String createTime;
    private String fileMd5;
    private int hidden;
    private String name;
    private String parentId;
    private String resourceId;
    private int resourceType;
    private long size;
    private String sort;
    private String src;
    private int type;
    private String updateTime;
    private boolean bCheck;
    private String extName;
    /**
     * Nested Serializable object holding a single string, see ViewURL.
     */
    private ViewURL viewUrl;
    private String resourceUid;
    private long viewOffsetMills;
    private int dirType;
    private String viewTime;
    private int recentViewType = 0;
    /**
     * Values compared against dirType; of these, only DIR_TYPE_GAME changes behaviour in this
     * class, inside getResourceId.
     */
    public final static int DIR_TYPE_USER = 0;
    public final static int DIR_TYPE_SYSTEM = 1;
    public final static int DIR_TYPE_GAME = 10;

    public int getCollect() {
        return collect;
    }

    public void setCollect(int collect) {
        this.collect = collect;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    /**
     * Parses createTime with the pattern year-month-day hour:minute:second; what comes back for a
     * null or malformed value is decided by DateUtil. compareTo calls this twice per side, so one
     * comparison parses up to four strings.
     */
    public long getDate() {
        return DateUtil.parseWithPattern(getCreateTime(), "yyyy-MM-dd HH:mm:ss");
    }

    public int getDirType() {
        return dirType;
    }

    public void setDirType(int dirType) {
        this.dirType = dirType;
    }

    public String getExtName() {
        return extName;
    }

    public void setExtName(String extName) {
        this.extName = extName;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public int getHidden() {
        return hidden;
    }

    public void setHidden(int hidden) {
        this.hidden = hidden;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getRecentViewType() {
        return recentViewType;
    }

    public void setRecentViewType(int recentViewType) {
        this.recentViewType = recentViewType;
    }

    public String getResourceId() {
        // A game-type entry with a null or empty id gets a fixed placeholder id; any other dirType
        // returns the stored value even when it is null. toString goes through this getter, so it
        // shows the placeholder as well.
        if (StringUtils.isNullOrEmpty(resourceId) && dirType == DIR_TYPE_GAME) {
            return "GameCfgGameCfgGameCfgGameCfg";
        }
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceType() {
        return resourceType;
    }

    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }

    public String getResourceUId() {
        return resourceUid;
    }

    public void setResourceUId(String resourceUid) {
        this.resourceUid = resourceUid;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    /**
     * Takes the first five characters of the current timestamp from DateUtil and removes every
     * occurrence of them from updateTime, so when updateTime starts with those same five
     * characters that prefix disappears; an unset or empty updateTime gives an empty string rather
     * than null.
     */
    public String getUpdateTimeShow(){
        if (!StringUtils.isNullOrEmpty(updateTime)) {
            String timestap = DateUtil.getNowTimestamp().substring(0, 5);
            return updateTime.replace(timestap,"");
        }
        return "";
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public long getViewOffsetMills() {
        return viewOffsetMills;
    }

    public void setViewOffsetMills(long viewOffsetMills) {
        this.viewOffsetMills = viewOffsetMills;
    }

    public String getViewTime() {
        return viewTime;
    }

    public void setViewTime(String viewTime) {
        this.viewTime = viewTime;
    }

    public ViewURL getViewUrl() {
        return viewUrl;
    }

    public void setViewUrl(ViewURL viewUrl) {
        this.viewUrl = viewUrl;
    }

    /**
     * Any positive collect value reads as true; 0 and negative values read as false.
     */
    public boolean isCollect() {
        return collect > 0;
    }

    /**
     * True for any positive hidden value, false for 0 or below.
     */
    public boolean isEncrypt() {
        return hidden > 0;
    }

    public boolean isCheck() {
        return bCheck;
    }

    public void setCheck(boolean bCheck) {
        this.bCheck = bCheck;
    }

    @Override
    public String toString() {
        return "FileItem [filename=" + getName() + ",file_id=" + getResourceId() + ", url=" + getSrc() + ", createtime="
                + createTime + "]";
    }

    /**
     * 按照文件创建时间排序
     */
    @Override
    public int compareTo(@NonNull FileItem O) {
        // Logs both creation times on every call, so sorting a list writes one log line per
        // comparison.
        LogUtil.info("FileItem", "this.getCreateTime:" + this.getCreateTime() + " O.getCreateTime:" + O.getCreateTime());
        // Sorting puts the newest items first; equal dates (also two that fail to parse) give 0.
        if (this.getDate() == O.getDate()) {
            return 0;
        }
        // Reached only when the dates differ, so >= behaves like >: a date of 200 against 100
        // gives -1 and the 200 item sorts first.
        if (this.getDate() - O.getDate() >= 0) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * Must be Serializable too, because FileItem holds one and Java serialization needs every
     * non-transient field type to be serializable.
     */
    public static class ViewURL implements Serializable {
        private String beyond;

        public String getBeyond() {
            return beyond;
        }

        public void setBeyond(String beyond) {
            this.beyond = beyond;
        }
    }
}
