package com.bc.sfpt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bc.sfpt.model.NoticeMessage;
import com.becom.xsyk.R;

import java.util.List;

/**
 * 系统消息列表
 */
public class NoticeMessageAdapter extends ArrayAdapter<NoticeMessage> {

    public NoticeMessageAdapter(Context context, int resource, List<NoticeMessage> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.notice_msg_item, parent, false);
        }
        NoticeMessage message = getItem(position);
        ((TextView) convertView.findViewById(R.id.notice_title)).setText(message.getTitle());
        ((TextView) convertView.findViewById(R.id.notice_time)).setText(message.getTime());
        ((TextView) convertView.findViewById(R.id.notice_content)).setText(message.getContent());
        return convertView;
    }
}
