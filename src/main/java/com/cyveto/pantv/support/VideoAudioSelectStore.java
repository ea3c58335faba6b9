/*
 * Stores each user's chosen audio track per video file in a local SQLite database through xUtils
 * DbManager. A lazily created singleton opens the database once in its constructor, and every
 * query, delete and save goes through that one db handle. save first looks up rows for the same
 * file and user pair, then inserts a new row, updates the single match, or deletes several matches
 * and inserts in their place. Database errors are logged rather than thrown, and the query methods
 * return null on error or when the file id is empty.
 */
package com.cyveto.pantv.support;

import android.text.TextUtils;

import org.xutils.DbManager;
import org.xutils.db.table.TableEntity;

import com.cyveto.pantv.entity.VideoAudioSelectInfo;
import com.valvavia.base.util.LogUtil;

import java.util.List;

import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class VideoAudioSelectStore {

    private final static String TAG = "p";

    /**
     * Set once by initDb and left null if opening the database throws.
     */
    private DbManager db = null;

    /**
     * Created on the first getInstance call.
     */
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
        // An empty or null file id skips the delete; the user id is not checked and goes into the
        // where clause as it is.
        if (TextUtils.isEmpty(file_resource_id)) {
            LogUtil.error(TAG, "<func : deleteRecordById> file_resource_id is null.");
            return;
        }
        try {
            // Matches only rows where both the file id and the user id are equal.
            WhereBuilder whereBuilder = WhereBuilder.b(VideoAudioSelectInfo.NAME_FILE_RESOURCE_ID, "=", file_resource_id)
                    .and(VideoAudioSelectInfo.NAME_USER_ID, "=", user_id);
            db.delete(VideoAudioSelectInfo.class, whereBuilder);
        } catch (DbException e) {
            e.printStackTrace();
            LogUtil.error(TAG, "<func : query> DbException. e : " + e.getMessage());
        }
    }

    public static VideoAudioSelectStore getInstance() {
        if (null == instance) {
            instance = new VideoAudioSelectStore();
        }
        return instance;
    }

    /**
     * Database version 1 with transactions allowed; the listeners only log table creation and do
     * nothing on open.
     */
    private void initDb() {
        DbManager.DaoConfig daoConfig = new DbManager.DaoConfig();
        // 设置数据库名
        daoConfig.setDbName(DB_NAME);
        // 设置是否允许事务
        daoConfig.setAllowTransaction(true);
        // 设置数据库版本
        daoConfig.setDbVersion(1);
        daoConfig.setTableCreateListener(new DbManager.TableCreateListener() {
            @Override
            public void onTableCreated(DbManager db, TableEntity<?> table) {
                LogUtil.info(TAG, "<func : initDB> onTableCreated.  tableName : " + table.getName());
            }
        });
        daoConfig.setDbOpenListener(new DbManager.DbOpenListener() {
            @Override
            public void onDbOpened(DbManager db) {
                // nothing to do on open
            }
        });

        try {
            db = org.xutils.x.getDb(daoConfig);
        } catch (DbException e) {
            LogUtil.error(TAG, "<func : initDb> DbException. e : " + e.getMessage());
        }
    }

    /**
     * 查询音轨选择记录
     *
     * @param file_resource_id 视频id
     * @param user_id          用户id
     * @return List
     */
    public List<VideoAudioSelectInfo> query(String file_resource_id, String user_id) {
        // Returns null rather than an empty list here and on a DbException, so callers must check
        // for null.
        if (TextUtils.isEmpty(file_resource_id)) {
            LogUtil.error(TAG, "<func : query> file_resource_id is null.");
            return null;
        }
        try {
            return db.selector(VideoAudioSelectInfo.class)
                    .where(WhereBuilder.b(VideoAudioSelectInfo.NAME_FILE_RESOURCE_ID, "=", file_resource_id)
                                    .and(VideoAudioSelectInfo.NAME_USER_ID, "=", user_id))
                    .findAll();
        } catch (DbException e) {
            e.printStackTrace();
            LogUtil.error(TAG, "<func : query> DbException. e : " + e.getMessage());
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
            // Returns rows for every user and file, with no filter.
            return db.selector(VideoAudioSelectInfo.class)
                    .findAll();
        } catch (DbException e) {
            e.printStackTrace();
            LogUtil.error(TAG, "<func : query> DbException. e : " + e.getMessage());
        }
        return null;
    }

    /**
     * 保存音轨选择记录
     *
     * @param selectInfo
     */
    public void save(VideoAudioSelectInfo selectInfo) {
        if (null == selectInfo) {
            LogUtil.error(TAG, "<func : save> selectInfo == null.");
            return;
        }
        try {
            // Looks up rows with the same file and user pair as the new record.
            List<VideoAudioSelectInfo> l = query(selectInfo.getFile_resource_id(),
                                                 selectInfo.getUser_id());
            if (null != l && l.size() > 0) {
                // Several matches for the same file and user are removed through deleteRecord, and
                // the new selection is saved in their place.
                if (l.size() > 1) {
                    for (int i = 0; i < l.size(); i++) {
                        deleteRecord(l.get(i).getFile_resource_id(), l.get(i).getUser_id());
                    }
                    db.save(selectInfo);
                }
                // A single match gets only its audio index column updated, by row id, and the
                // other fields of selectInfo are not written. For example, row 7 holding index 0
                // with a new selection of 2 becomes row 7 with index 2.
                if (l.size() == 1) {
                    org.xutils.common.util.KeyValue updateBuilder = new org.xutils.common.util.KeyValue(VideoAudioSelectInfo.NAME_AUDIO_INDEX,
                            selectInfo.getVideo_audio_index());
                    WhereBuilder whereBuilder = WhereBuilder.b(VideoAudioSelectInfo.NAME_ID, "=", l.get(0)
                            .getId());
                    db.update(VideoAudioSelectInfo.class, whereBuilder, updateBuilder);
                }
            } else {
                // Also reached when query returned null, so a failed lookup leads to an insert.
                db.save(selectInfo);
            }
        } catch (DbException e) {
            e.printStackTrace();
            LogUtil.error(TAG, "<func : save> DbException. e : " + e.getMessage());
        }
    }
}
