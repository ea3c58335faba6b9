/*
 * Process-wide singleton holding session data. Register info and system file type info are kept in
 * memory and mirrored as Gson JSON in CookiePrefs under fixed keys. The public fields are
 * memory-only. Getters load from prefs when their field is null, and setters update the field and
 * write JSON back. Setting register info also logs the user in to the analytics SDK, and
 * clearRegisterInfo drops both the stored JSON and the field.
 */
package com.cyveto.pantv;

import com.telritra.update.entity.PanGetVersion;
import com.cyveto.pantv.entity.GetQRCodeInfo;
import com.cyveto.pantv.entity.RegisterInfo;
import com.google.gson.Gson;
import com.valvavia.analytics.android.sdk.ValvaviaDataAPI;
import com.valvavia.base.entity.FSDirInfo;
import com.valvavia.base.entity.FSGetVideo;
import com.valvavia.base.entity.FileItem;
import com.valvavia.base.entity.ImageGetDetailUrlInfo;
import com.valvavia.base.entity.SystemFileTypeInfo;
import com.valvavia.base.entity.UserGetInfo;
import com.valvavia.base.entity.VideoPlayListInfo;
import com.valvavia.base.util.CookiePrefs;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.StringUtils;

import java.util.ArrayList;

public class SessionCache {
    private static final String TAG = "c";

    public static final String KEY_REGISTER_INFO            = "COOKIE_REGISTER_INFO";
    public static final String KEY_SYSTEM_FILE_TYPE_INFO    = "COOKIE_SYSTEM_FILE_TYPE_INFO";

    /**
     * Created lazily by getInstance without synchronization.
     */
    private static SessionCache instance;
    private RegisterInfo registerInfo;                      //用户信息
    private SystemFileTypeInfo systemFileTypeInfo;          //后台系统文件类型接口返回数据

    /**
     * These public fields are never written to prefs and are lost when the process ends.
     */
    public UserGetInfo userInfo;                            //系统账户信息
    public ArrayList<FileItem> fileItems;                   //文件列表
    public ArrayList<VideoPlayListInfo> videoPlayLists;     //视频播放列表
    public FSGetVideo fsVideo;                              //文件视频接口对象
    public ImageGetDetailUrlInfo imageDetailUrl;            //图片详情
    public GetQRCodeInfo qrCodeInfo;                        //二维码信息
    public PanGetVersion versionInfo;                       //升级接口返回版本信息

    private SessionCache() {
    }

    /**
     * Removes only the stored entry; the in-memory field is cleared by the caller.
     */
    private void clearRegisterInfoCookie() {
        LogUtil.info(TAG, "<clearRegisterInfoCookie> enter");
        CookiePrefs prefs = new CookiePrefs(PanTVApplication.getInstance());
        prefs.remove(KEY_REGISTER_INFO);
    }

    public static SessionCache getInstance() {
        if (instance == null)
            instance = new SessionCache();
        return instance;
    }

    // 加载保存的注册信息
    private void initRegisterInfo() {
        LogUtil.info(TAG, "<initRegisterInfo> enter");
        CookiePrefs prefs = new CookiePrefs(PanTVApplication.getInstance());
        String strRegister = prefs.getString(KEY_REGISTER_INFO);
        // Gson parses only a non-empty string; otherwise registerInfo stays as it was.
        if (!StringUtils.isNullOrEmpty(strRegister)) {
            LogUtil.info(TAG, "<initRegisterInfo> strRegister:" + strRegister);
            Gson gson = new Gson();
            registerInfo = gson.fromJson(strRegister, RegisterInfo.class);
        } else {
            LogUtil.info(TAG, "<initRegisterInfo> strRegister is null");
        }
    }

    // 加载保存的后台系统文件类型数据
    private void initSystemFileTypeInfo() {
        LogUtil.info(TAG, "<initSystemFileTypeInfo> enter");
        CookiePrefs prefs = new CookiePrefs(PanTVApplication.getInstance());
        String strFileTypeInfo = prefs.getString(KEY_SYSTEM_FILE_TYPE_INFO);
        if (!StringUtils.isNullOrEmpty(strFileTypeInfo)) {
            LogUtil.info(TAG, "<initSystemFileTypeInfo> strFileTypeInfo:" + strFileTypeInfo);
            Gson gson = new Gson();
            systemFileTypeInfo = gson.fromJson(strFileTypeInfo, SystemFileTypeInfo.class);
        } else {
            LogUtil.info(TAG, "<initSystemFileTypeInfo> strFileTypeInfo is null");
        }
    }

    //保存注册信息
    private void saveRegisterInfo() {
        LogUtil.info(TAG, "<saveRegisterInfo> enter");
        // A null registerInfo leaves the previously stored JSON in place. So setRegisterInfo(null)
        // keeps the old copy, and a later getRegisterInfo reloads it. clearRegisterInfo removes
        // both.
        if (registerInfo != null) {
            CookiePrefs prefs = new CookiePrefs(PanTVApplication.getInstance());
            Gson gson = new Gson();
            String strRegister = gson.toJson(registerInfo);
            prefs.putString(KEY_REGISTER_INFO, strRegister);
        } else {
            LogUtil.info(TAG, "<saveRegisterInfo> registerInfo is null");
        }
    }

    public void clearRegisterInfo() {
        clearRegisterInfoCookie();
        registerInfo = null;
    }

    /**
     * Returns the id of the first breadcrumb, e.g. crumbs [A, B] give A's dir id. It returns ""
     * when the info or data is null or the list is empty.
     */
    public String getFirstDirId(FSDirInfo fsDirInfo) {
        String firstDirId="";
        if(fsDirInfo!=null){
            FSDirInfo.Data data =fsDirInfo.getData();
            if(data!=null&&data.getCrumbsList().size()>=1){
                firstDirId = data.getCrumbsList().get(0).getDirId();
            }
        }
        return firstDirId;
    }

    //获取注册信息
    public RegisterInfo getRegisterInfo() {
        // While nothing is stored, the field stays null, so every call reads prefs again.
        if (registerInfo == null) {
            LogUtil.info(TAG, "<getRegisterInfo> registerInfo is null");
            initRegisterInfo();
        }
        return registerInfo;
    }

    //获取后台系统文件类型接口返回数据
    public SystemFileTypeInfo getSystemFileTypeInfo() {
        if (systemFileTypeInfo == null) {
            LogUtil.info(TAG, "<getSystemFileTypeInfo> systemFileTypeInfo is null");
            initSystemFileTypeInfo();
        }
        return systemFileTypeInfo;
    }

    //设置注册信息
    public void setRegisterInfo(RegisterInfo registerInfo) {
        if (registerInfo != null && registerInfo.getData() != null) {
            // The analytics login uses the user id converted to a string, and runs before the
            // field is stored.
            ValvaviaDataAPI.sharedInstance().login("" + registerInfo.getData().getUser_id());
        }
        this.registerInfo = registerInfo;
        saveRegisterInfo();
    }

    //设置后台系统文件类型接口返回数据
    public void setSystemFileTypeInfo(SystemFileTypeInfo systemFileTypeInfo) {
        this.systemFileTypeInfo = systemFileTypeInfo;
        // Written without a null check; Gson turns null into the text null, which reads back as
        // null.
        new CookiePrefs(PanTVApplication.getInstance()).putString(KEY_SYSTEM_FILE_TYPE_INFO, new Gson().toJson(systemFileTypeInfo));
    }
}
