/*
 * Holds a user-information response as a tree of plain objects: the outer class wraps one Data,
 * and Data carries account fields, a nested Privilege of flags, counts and limits, and a list of
 * PrivilegeListItem entries. Almost every member is a getter or setter that passes its field
 * through unchanged, so values are only as sound as whatever set them. Two accessors add logic.
 * getPwdFlag falls back to "1" for a null or empty flag, and isPrivilegedUser needs two flags to
 * be true at once.
 */
package com.valvavia.base.entity;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Adds a single Data payload on top of whatever InfoBase carries; data stays null until setData is
 * called, so callers must null-check getData before reading any nested field.
 */
public class UserGetInfo extends InfoBase {
    /**
     * Lower-case member-type strings; equals comparisons against them are case-sensitive, so
     * "SVIP" would not match.
     */
    public static final String MEMBER_TYPE_SVIP = "svip";
    public static final String MEMBER_TYPE_VIP = "vip";

    /**
     * Null for a freshly constructed instance; the getter and setter share this one reference with
     * no copying.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Account payload: string identities and nicknames per sign-in channel, quota figures held as
     * longs, and the privilege objects; apart from pwdFlag, every field starts at the Java default
     * (null, 0 or false).
     */
    public static class Data {

        private String createTime;
        private String faceBookId;
        private String faceBookNickName;
        /**
         * Held as an int, unlike the long quota fields below, and defaults to 0 when never set.
         */
        private int grearUp;
        private String icon;
        private String lineId;
        private String lineNickName;
        private String nickName;
        private String phoneBind;
        private String privacy;
        /**
         * Null until setPrivilege is called; callers reading flags such as isPrivilegedUser
         * through getPrivilege must check for null first.
         */
        private UserGetInfo.Data.Privilege privilege;
        /**
         * The setter stores the caller's list reference and the getter returns that same list, so
         * changes made through either side are visible to both; null when never set.
         */
        private ArrayList<PrivilegeListItem> privilegeList;
        /**
         * Starts as "1", so a new Data reports "1" even before any value is set; setPwdFlag can
         * still store null or an empty string, which getPwdFlag hides.
         */
        private String pwdFlag = "1";
        private String qqNickName;
        private String qqOpenId;
        private String qqUnionId;
        /**
         * Quota fields are plain longs defaulting to 0; no relation between them is enforced here,
         * so a caller subtracting userQuotaUsed 120 from userQuota 100 gets -20.
         */
        private long renewalQuota;
        private String rootDirId;
        private String userId;
        private String userPassport;
        private long userQuota;
        private long userQuotaUsed;
        private long vipQuota;
        private String weiboNickName;
        private String weiboOpenId;
        private String wxNickName;
        private String wxOpenId;
        private String wxUnionId;

        public String getCreateTime() {
            return createTime;
        }

        public String getFaceBookId() {
            return faceBookId;
        }

        public String getFaceBookNickName() {
            return faceBookNickName;
        }

        public int getGrearUp() {
            return grearUp;
        }

        public String getIcon() {
            return icon;
        }

        public String getLineId() {
            return lineId;
        }

        public String getLineNickName() {
            return lineNickName;
        }

        public String getNickName() {
            return nickName;
        }

        public String getPhoneBind() {
            return phoneBind;
        }

        public String getPrivacy() {
            return privacy;
        }

        public Privilege getPrivilege() {
            return privilege;
        }

        public ArrayList<PrivilegeListItem> getPrivilegeList() {
            return privilegeList;
        }

        /**
         * Returns the stored flag unless TextUtils.isEmpty reports it null or zero-length, in
         * which case it yields "1"; e.g. after setPwdFlag("") the getter returns "1", while after
         * setPwdFlag("0") it returns "0". A string of spaces is not empty and comes back
         * unchanged.
         */
        public String getPwdFlag() {
            if (!TextUtils.isEmpty(pwdFlag)) {
                return pwdFlag;
            }
            return "1";
        }

        public String getQqNickName() {
            return qqNickName;
        }

        public String getQqOpenId() {
            return qqOpenId;
        }

        public String getQqUnionId() {
            return qqUnionId;
        }

        /**
         * Returned as stored; 0 means either an explicit zero or a value that was never set, and
         * the getter cannot tell these apart.
         */
        public long getRenewalQuota() {
            return renewalQuota;
        }

        public String getRootDirId() {
            return rootDirId;
        }

        public String getUserId() {
            return userId;
        }

        public String getUserPassport() {
            return userPassport;
        }

        /**
         * Read together with getUserQuotaUsed and getVipQuota; each is an independent field, so
         * updating one never adjusts the others.
         */
        public long getUserQuota() {
            return userQuota;
        }

        public long getUserQuotaUsed() {
            return userQuotaUsed;
        }

        public long getVipQuota() {
            return vipQuota;
        }

        public String getWeiboNickName() {
            return weiboNickName;
        }

        public String getWeiboOpenId() {
            return weiboOpenId;
        }

        public String getWxNickName() {
            return wxNickName;
        }

        public String getWxOpenId() {
            return wxOpenId;
        }

        public String getWxUnionId() {
            return wxUnionId;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setFaceBookId(String faceBookId) {
            this.faceBookId = faceBookId;
        }

        public void setFaceBookNickName(String faceBookNickName) {
            this.faceBookNickName = faceBookNickName;
        }

        public void setGrearUp(int grearUp) {
            this.grearUp = grearUp;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setLineId(String lineId) {
            this.lineId = lineId;
        }

        public void setLineNickName(String lineNickName) {
            this.lineNickName = lineNickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public void setPhoneBind(String phoneBind) {
            this.phoneBind = phoneBind;
        }

        public void setPrivacy(String privacy) {
            this.privacy = privacy;
        }

        public void setPrivilege(Privilege privilege) {
            this.privilege = privilege;
        }

        /**
         * Keeps the given reference rather than a copy; passing null makes getPrivilegeList return
         * null, so callers iterating the list must guard against it.
         */
        public void setPrivilegeList(ArrayList<PrivilegeListItem> privilegeList) {
            this.privilegeList = privilegeList;
        }

        /**
         * Stores the value verbatim, including null or empty; the "1" fallback is applied only
         * when reading through getPwdFlag.
         */
        public void setPwdFlag(String pwdFlag) {
            this.pwdFlag = pwdFlag;
        }

        public void setQqNickName(String qqNickName) {
            this.qqNickName = qqNickName;
        }

        public void setQqOpenId(String qqOpenId) {
            this.qqOpenId = qqOpenId;
        }

        public void setQqUnionId(String qqUnionId) {
            this.qqUnionId = qqUnionId;
        }

        public void setRenewalQuota(long renewalQuota) {
            this.renewalQuota = renewalQuota;
        }

        public void setRootDirId(String rootDirId) {
            this.rootDirId = rootDirId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setUserPassport(String userPassport) {
            this.userPassport = userPassport;
        }

        /**
         * Accepts any long, including negatives; no range check is made on write or on read.
         */
        public void setUserQuota(long userQuota) {
            this.userQuota = userQuota;
        }

        public void setUserQuotaUsed(long userQuotaUsed) {
            this.userQuotaUsed = userQuotaUsed;
        }

        public void setVipQuota(long vipQuota) {
            this.vipQuota = vipQuota;
        }

        public void setWeiboNickName(String weiboNickName) {
            this.weiboNickName = weiboNickName;
        }

        public void setWeiboOpenId(String weiboOpenId) {
            this.weiboOpenId = weiboOpenId;
        }

        public void setWxNickName(String wxNickName) {
            this.wxNickName = wxNickName;
        }

        public void setWxOpenId(String wxOpenId) {
            this.wxOpenId = wxOpenId;
        }

        public void setWxUnionId(String wxUnionId) {
            this.wxUnionId = wxUnionId;
        }


        /**
         * One entry of privilegeList: a name, an icon string and an expire value held as a long
         * defaulting to 0; this class imposes no unit, ordering or uniqueness on the entries.
         */
        public static class PrivilegeListItem {
            private long expire;
            private String icon;
            private String name;


            public long getExpire() {
                return expire;
            }

            public String getIcon() {
                return icon;
            }

            public String getName() {
                return name;
            }


            public void setExpire(long expire) {
                this.expire = expire;
            }

            public void setIcon(String icon) {
                this.icon = icon;
            }

            public void setName(String name) {
                this.name = name;
            }
        }

        /**
         * Flags, remaining counts and limits for the user; booleans default to false and longs to
         * 0, so an empty Privilege reports every feature off and every limit as 0.
         */
        public static class Privilege {
            private boolean centuryVip;
            private boolean cloudDocPlay;
            /**
             * Each feature has a boolean flag paired with a remaining count, e.g. cloudDocPlay
             * with cloudDocPlayCountRemain; the two are set independently and never kept in step
             * by this class.
             */
            private long cloudDocPlayCountRemain;
            private boolean cloudDownload;
            private long cloudDownloadCountRemain;
            private boolean cloudVideoBD;
            private boolean cloudVideoPlay;
            private long cloudVideoPlayCountRemain;
            private long maxDownloadSpeed;
            private long maxDownloadTaskCount;
            private long maxUploadFileSize;
            private long maxUploadSpeed;
            private long maxUploadTaskCount;
            private boolean multiplesPlay;
            private String packCode;
            /**
             * Both pack values are longs set and read unchanged; neither is derived from the
             * other.
             */
            private long packExpireMills;
            private long packRemainMills;
            private String privilegedGearName;
            private String privilegedRemark;
            /**
             * Read directly by isPrivilegedType, and also gates isPrivilegedUser.
             */
            private boolean privilegedType;
            /**
             * Has no plain getter; isPrivilegedUser is the only reader, and it combines this field
             * with privilegedType.
             */
            private boolean privilegedUser;
            private long recycleKeepDuration;
            private boolean subtitlesPlay;
            private long vipExpire;


            public long getCloudDocPlayCountRemain() {
                return cloudDocPlayCountRemain;
            }

            public long getCloudDownloadCountRemain() {
                return cloudDownloadCountRemain;
            }

            public long getCloudVideoPlayCountRemain() {
                return cloudVideoPlayCountRemain;
            }

            public long getMaxDownloadSpeed() {
                return maxDownloadSpeed;
            }

            public long getMaxDownloadTaskCount() {
                return maxDownloadTaskCount;
            }

            public long getMaxUploadFileSize() {
                return maxUploadFileSize;
            }

            public long getMaxUploadSpeed() {
                return maxUploadSpeed;
            }

            public long getMaxUploadTaskCount() {
                return maxUploadTaskCount;
            }

            public String getPackCode() {
                return packCode;
            }

            public long getPackExpireMills() {
                return packExpireMills;
            }

            public long getPackRemainMills() {
                return packRemainMills;
            }

            public String getPrivilegedGearName() {
                return privilegedGearName;
            }

            public String getPrivilegedRemark() {
                return privilegedRemark;
            }


            public long getRecycleKeepDuration() {
                return recycleKeepDuration;
            }

            public long getVipExpire() {
                return vipExpire;
            }

            /**
             * The boolean getters return their fields unchanged, except isPrivilegedUser, which
             * combines two fields.
             */
            public boolean isCenturyVip() {
                return centuryVip;
            }

            public boolean isCloudDocPlay() {
                return cloudDocPlay;
            }

            public boolean isCloudDownload() {
                return cloudDownload;
            }

            public boolean isCloudVideoBD() {
                return cloudVideoBD;
            }

            public boolean isCloudVideoPlay() {
                return cloudVideoPlay;
            }

            public boolean isMultiplesPlay() {
                return multiplesPlay;
            }

            public boolean isPrivilegedType() {
                return privilegedType;
            }

            /**
             * True only when both privilegedUser and privilegedType are true; e.g.
             * setPrivilegedUser(true) with privilegedType still at its default false yields false,
             * so setting the user flag alone is not enough.
             */
            public boolean isPrivilegedUser() {
                return privilegedUser && privilegedType;
            }

            public boolean isSubtitlesPlay() {
                return subtitlesPlay;
            }

            /**
             * Every setter in Privilege stores its argument unchanged, with no validation or
             * cross-field updates.
             */
            public void setCenturyVip(boolean centuryVip) {
                this.centuryVip = centuryVip;
            }

            public void setCloudDocPlay(boolean cloudDocPlay) {
                this.cloudDocPlay = cloudDocPlay;
            }

            public void setCloudDocPlayCountRemain(long cloudDocPlayCountRemain) {
                this.cloudDocPlayCountRemain = cloudDocPlayCountRemain;
            }

            public void setCloudDownload(boolean cloudDownload) {
                this.cloudDownload = cloudDownload;
            }

            public void setCloudDownloadCountRemain(long cloudDownloadCountRemain) {
                this.cloudDownloadCountRemain = cloudDownloadCountRemain;
            }

            public void setCloudVideoBD(boolean cloudVideoBD) {
                this.cloudVideoBD = cloudVideoBD;
            }

            public void setCloudVideoPlay(boolean cloudVideoPlay) {
                this.cloudVideoPlay = cloudVideoPlay;
            }

            public void setCloudVideoPlayCountRemain(long cloudVideoPlayCountRemain) {
                this.cloudVideoPlayCountRemain = cloudVideoPlayCountRemain;
            }

            public void setMaxDownloadSpeed(long maxDownloadSpeed) {
                this.maxDownloadSpeed = maxDownloadSpeed;
            }

            public void setMaxDownloadTaskCount(long maxDownloadTaskCount) {
                this.maxDownloadTaskCount = maxDownloadTaskCount;
            }

            public void setMaxUploadFileSize(long maxUploadFileSize) {
                this.maxUploadFileSize = maxUploadFileSize;
            }

            public void setMaxUploadSpeed(long maxUploadSpeed) {
                this.maxUploadSpeed = maxUploadSpeed;
            }

            public void setMaxUploadTaskCount(long maxUploadTaskCount) {
                this.maxUploadTaskCount = maxUploadTaskCount;
            }

            public void setMultiplesPlay(boolean multiplesPlay) {
                this.multiplesPlay = multiplesPlay;
            }

            public void setPackCode(String packCode) {
                this.packCode = packCode;
            }

            public void setPackExpireMills(long packExpireMills) {
                this.packExpireMills = packExpireMills;
            }

            public void setPackRemainMills(long packRemainMills) {
                this.packRemainMills = packRemainMills;
            }

            public void setPrivilegedGearName(String privilegedGearName) {
                this.privilegedGearName = privilegedGearName;
            }

            public void setPrivilegedRemark(String privilegedRemark) {
                this.privilegedRemark = privilegedRemark;
            }

            /**
             * Also changes what isPrivilegedUser reports, since that getter reads this field as
             * well as privilegedUser.
             */
            public void setPrivilegedType(boolean privilegedType) {
                this.privilegedType = privilegedType;
            }

            /**
             * Stores the raw flag; whether isPrivilegedUser then returns true also depends on
             * setPrivilegedType.
             */
            public void setPrivilegedUser(boolean privilegedUser) {
                this.privilegedUser = privilegedUser;
            }

            public void setRecycleKeepDuration(long recycleKeepDuration) {
                this.recycleKeepDuration = recycleKeepDuration;
            }

            public void setSubtitlesPlay(boolean subtitlesPlay) {
                this.subtitlesPlay = subtitlesPlay;
            }

            /**
             * Stored as a long and returned unchanged by getVipExpire; nothing here compares it
             * with the current time.
             */
            public void setVipExpire(long vipExpire) {
                this.vipExpire = vipExpire;
            }


        }
    }
}
