package com.cyveto.pantv.entity;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 保存视频音轨选择值
 */
@Table(name = "video_audio_select_position")
public class VideoAudioSelectInfo {
    public static final String NAME_ID = "id";
    public static final String NAME_AUDIO_INDEX = "video_audio_index";
    public static final String NAME_FILE_RESOURCE_ID = "file_resource_id";
    public static final String NAME_USER_ID = "user_id";

    @Column(name = NAME_ID, property = "NOT NULL", autoGen = true, isId = true)
    private long id;
    @Column(name = NAME_FILE_RESOURCE_ID, property = "NOT NULL")
    private String file_resource_id;
    /**
     * This is the only column without NOT NULL; an unset value stays at the int default 0.
     */
    @Column(name = NAME_AUDIO_INDEX)
    private int video_audio_index;
    @Column(name = NAME_USER_ID, property = "NOT NULL")
    private String user_id;

    public String getFile_resource_id() {
        return file_resource_id;
    }

    public long getId() {
        return id;
    }

    public String getUser_id() {
        return user_id;
    }

    public int getVideo_audio_index() {
        return video_audio_index;
    }

    public void setFile_resource_id(String file_resource_id) {
        this.file_resource_id = file_resource_id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setVideo_audio_index(int video_audio_index) {
        this.video_audio_index = video_audio_index;
    }
}
