/*
 * Lists AudioTrackItem entries in an adapter-view list. Each row is labelled with the track's
 * language, or with a numbered fallback, and its selected state marks the current track. A view
 * passed in is reused, and a new one is inflated only when none is given.
 */
package com.dl7.player.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dl7.player.R;
import com.dl7.player.model.AudioTrackItem;
import com.dl7.player.media.MediaBaseAdapter;

import java.util.List;

public class MediaQualityAdapter extends MediaBaseAdapter<AudioTrackItem> {

    public MediaQualityAdapter(Context context) {
        super(context);
    }

    public MediaQualityAdapter(Context context, List<AudioTrackItem> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null){
            view = LayoutInflater.from(context).inflate(R.layout.adapter_media_quality,viewGroup,false);
        }

        TextView tv = view.findViewById(R.id.tv_media_quality_name);
        TextView tvMember = view.findViewById(R.id.tv_member);

        // An empty language or "und" falls back to a label with a number counting from 1, so
        // position 2 shows the prefix followed by 3.
        if (TextUtils.isEmpty(items.get(position).getLanguage()) || items.get(position).getLanguage().equalsIgnoreCase("und"))
            tv.setText("音轨"+(position+1));
        else
            tv.setText(items.get(position).getLanguage());

        // The member badge is hidden on every audio track row.
        tvMember.setVisibility(View.GONE);
        // The selection is shown through the view's selected state and not through text.
        tv.setSelected(items.get(position).isSelected());

        return view;
    }
}
