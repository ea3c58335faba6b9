/*
 * Holds upgrade details and persists them in CookiePrefs under fixed keys: version name, title,
 * description lines, download URL and force flag. The description list is stored as one string
 * joined with "%" and split on "%" when read back, so a line containing "%" returns as several
 * lines. read fills this object from prefs. saveConfig writes the fields of the config passed in,
 * not of this object.
 */
package com.telritra.update.entity;

import com.valvavia.base.util.CookiePrefs;
import com.valvavia.base.util.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 升级配置类
 */

public class UpgradeConfig implements Serializable {
    private static final String TAG = "UpgradeConfig";
    private static final String KEY_UPGRADE_VERSION_NAME = "upgrade_version_name";
    private static final String KEY_UPGRADE_VERSION_TITLE = "upgrade_version_title";
    private static final String KEY_UPGRADE_VERSION_DESC = "upgrade_version_desc";
    private static final String KEY_UPGRADE_DOWNLOAD_URL = "upgrade_download_url";
    private static final String KEY_UPGRADE_FORCE_UPDATE = "upgrade_force_update";
    /**
     * Fallback version name used by read when no version name is stored.
     */
    private static final String VERSION_ZERO = "0.0.0.0";

    public String versionName = VERSION_ZERO;
    public String title = "";
    public List<String> descList = new ArrayList<>();
    public String downloadUrl = "";
    public boolean forceUpdate;

    public UpgradeConfig() {
    }

    /**
     * Splits strDesc on "%" into descList, replacing its old entries, and returns that same list.
     * A null strDesc leaves the list as it was.
     */
    public List<String> getListDesc(String strDesc) {
        if (strDesc == null) {
            LogUtil.error(TAG, "<func: getListDesc> desc is null.");
            return descList;
        }

        // split drops trailing empty pieces, e.g. "a%b%" gives [a, b], while "" gives a single
        // empty entry.
        String[] descArr = strDesc.split("%");//升级描述以%拼接
        if (descArr == null) {
            LogUtil.error(TAG, "<func: getListDesc> descArr is null.");
            return descList;
        }

        descList.clear();
        for (int i = 0; i < descArr.length; i++)
            descList.add(descArr[i]);

        return descList;
    }

    /**
     * Joins descList with "%" between entries, e.g. [a, b, c] gives "a%b%c" and an empty list
     * gives "".
     */
    public String getStringDesc() {

        StringBuilder sbDesc = new StringBuilder();
        for (int i = 0; i < descList.size(); i++) {
            if (i == 0)
                sbDesc.append(descList.get(i));
            else
                sbDesc.append("%" + descList.get(i));
        }
        return sbDesc.toString();
    }

    public void read(CookiePrefs prefs) {
        String strValue = prefs.getString(KEY_UPGRADE_VERSION_NAME);
        this.versionName = strValue == null ? VERSION_ZERO : strValue;

        // Unlike versionName, title and downloadUrl take whatever getString returns, with no
        // fallback.
        this.title = prefs.getString(KEY_UPGRADE_VERSION_TITLE);

        strValue = prefs.getString(KEY_UPGRADE_VERSION_DESC);
        // Fills descList in place; a missing value leaves the entries already in the list.
        getListDesc(strValue);
        this.downloadUrl = prefs.getString(KEY_UPGRADE_DOWNLOAD_URL);
        this.forceUpdate = prefs.getBoolean(KEY_UPGRADE_FORCE_UPDATE, false);
    }

    public void saveConfig(CookiePrefs prefs, UpgradeConfig config) {
        prefs.putString(KEY_UPGRADE_VERSION_NAME, config.versionName);
        prefs.putString(KEY_UPGRADE_VERSION_TITLE, config.title);
        String strDesc = getStringDesc(config.descList);
        prefs.putString(KEY_UPGRADE_VERSION_DESC, strDesc);
        prefs.putString(KEY_UPGRADE_DOWNLOAD_URL, config.downloadUrl);
        prefs.putBoolean(KEY_UPGRADE_FORCE_UPDATE, config.forceUpdate);
    }

    /**
     * The same join as getStringDesc(), applied to the given list instead of this object's list.
     */
    public String getStringDesc(List<String> descList) {

        StringBuilder sbDesc = new StringBuilder();
        for (int i = 0; i < descList.size(); i++) {
            if (i == 0)
                sbDesc.append(descList.get(i));
            else
                sbDesc.append("%" + descList.get(i));
        }
        return sbDesc.toString();
    }
}
