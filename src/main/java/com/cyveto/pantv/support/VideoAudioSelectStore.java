package com.cyveto.pantv.support;

import android.text.TextUtils;

import c.a.b_2;
import c.a.g.f.e;

import com.cyveto.pantv.entity.VideoAudioSelectInfo;
import com.valvavia.base.util.Logger;

import java.util.List;

import org.xutils.db.sqlite.c_2;
import org.xutils.ex.DbException;

/**
 * Keeps the selected audio track index per video file and user.
 */
public class VideoAudioSelectStore {

    private final static String TAG = "p";

    private b_2 db = null;

    private static VideoAudioSelectStore instance = null;

    private static final String DB_NAME = "valvavia_xutils.db";

    public static final String VIDEO_AUDIO_POSITION_KEY = "video_audio_select_position";

    private VideoAudioSelectStore() {
        initDb();
    }

    /**
     * 删除记录
     *
     * @param file_resource_id
     */
    private void deleteRecord(String file_resource_id, String user_id) {
        // An empty file id removes nothing; rows must match both file id and user id.
        if (TextUtils.isEmpty(file_resource_id)) {
            Logger.error(TAG, "<func : deleteRecordById> file_resource_id is null.");
            return;
        }
        try {
            c_2 whereBuilder = c_2.e("file_resource_id", "=", file_resource_id)
                    .a("user_id", "=", user_id);
            db.i(VideoAudioSelectInfo.class, whereBuilder);
        } catch (DbException e) {
            e.printStackTrace();
            Logger.error(TAG, "<func : query> DbException. e : " + e.getMessage());
        }
    }

    /**
     * Created on the first call, which also opens the database through initDb.
     */
    public static VideoAudioSelectStore getInstance() {
        if (null == instance) {
            instance = new VideoAudioSelectStore();
        }
        return instance;
    }

    private void initDb() {
        b_2.a_2 daoConfig = new b_2.a_2();
        // 设置数据库名
        daoConfig.j(DB_NAME);
        // 设置是否允许事务
        daoConfig.h(true);
        // 设置数据库版本
        daoConfig.m(1);
        daoConfig.n(new b_2.d_2() {
            @Override
            public void a(b_2 db, e<?> table) {
                Logger.info(TAG, "<func : initDB> onTableCreated.  tableName : " + table.f());
            }
        });
        daoConfig.k(new b_2.b_3() {
            @Override
            public void a(b_2 db) {
                // no upgrade steps
            }
        });

        db = c.a.j.b(daoConfig);
    }

    /**
     * 查询音轨选择记录
     *
     * @param file_resource_id 视频id
     * @param user_id          用户id
     * @return List
     */
    public List<VideoAudioSelectInfo> query(String file_resource_id, String user_id) {
        // Returns null, not a list, for an empty file id or after a DbException.
        if (TextUtils.isEmpty(file_resource_id)) {
            Logger.error(TAG, "<func : query> file_resource_id is null.");
            return null;
        }
        try {
            return db.r(VideoAudioSelectInfo.class)
                    .v(c_2.e("file_resource_id", "=", file_resource_id)
                                    .a("user_id", "=", user_id))
                    .e();
        } catch (DbException e) {
            e.printStackTrace();
            Logger.error(TAG, "<func : query> DbException. e : " + e.getMessage());
        }
        return null;
    }

    /**
     * 查询全部音轨选择记录
     *
     * @return List
     */
    public List<VideoAudioSelectInfo> queryAll() {
        try {
            return db.r(VideoAudioSelectInfo.class)
                    .e();
        } catch (DbException e) {
            e.printStackTrace();
            Logger.error(TAG, "<func : query> DbException. e : " + e.getMessage());
        }
        return null;
    }

    /**
     * 保存音轨选择记录
     *
     * @param videoPositionInfo
     */
    public void save(VideoAudioSelectInfo videoPositionInfo) {
        if (null == videoPositionInfo) {
            Logger.error(TAG, "<func : save> videoPositionInfo == null.");
            return;
        }
        try {
            // A null result, from an empty file id or a DbException, leads to the insert branch
            // below.
            List<VideoAudioSelectInfo> l = query(videoPositionInfo.getFile_resource_id(),
                                                 videoPositionInfo.getUser_id());
            if (null != l && l.size() > 0) {
                // Several matches for the same file and user are removed through deleteRecord.
                if (l.size() > 1) {
                    for (int i = 0; i < l.size(); i++) {
                        deleteRecord(l.get(i).getFile_resource_id(), l.get(i).getUser_id());
                    }
                }
                // A single match keeps its row and id; only video_audio_index is rewritten.
                if (l.size() == 1) {
                    org.xutils.common.b.e updateBuilder = new org.xutils.common.b.e("video_audio_index",
                            videoPositionInfo.getVideo_audio_index());
                    c_2 whereBuilder = c_2.e("id", "=", l.get(0)
                            .getId());
                    db.m(VideoAudioSelectInfo.class, whereBuilder, updateBuilder);
                }
            } else {
                db.save(videoPositionInfo);
            }
        } catch (DbException e) {
            e.printStackTrace();
            Logger.error(TAG, "<func : save> DbException. e : " + e.getMessage());
        }
    }
}
