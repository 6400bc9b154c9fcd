/*
 * Shows the stored notice messages in a list under the title 系统消息. onCreate sets up the views and
 * the back button, then asks LitePal to load every NoticeMessage row asynchronously. The callback
 * copies the rows into one list that the activity keeps for its lifetime and passes that list to
 * the adapter. The adapter is created on the first load and is only notified after that.
 */
package com.bc.sfpt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bc.sfpt.adapter.NoticeMessageAdapter;
import com.bc.sfpt.model.NoticeMessage;
import com.bc.sfpt.utils.MLog;
import com.becom.xsyk.R;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.FindMultiCallback;

public class NoticeMessageActivity extends BaseActivity {
    public final static String tag = NoticeMessageActivity.class
            .getSimpleName();

    private ListView mListView;
    private NoticeMessageAdapter mAdapter = null;
    /**
     * The adapter is built on this same list object, and the list is refilled in place rather than
     * replaced, so the adapter sees new rows after notifyDataSetChanged.
     */
    private List<NoticeMessage> listInfos = new ArrayList<NoticeMessage>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_msg_layout);
        bindViews();
        bindListeners();
        // Runs last because the load callback calls bindAdapter, which needs the mListView set by
        // bindViews.
        selectDataFromDB();
    }

    private void bindViews() {

        mListView = (ListView) findViewById(R.id.list_view);
        backView = (ImageView) findViewById(R.id.title_back_tv);
        titleTextView = (TextView) findViewById(R.id.title_tv);
        titleTextView.setText("系统消息");

    }

    /**
     * Creates the adapter only once, on the list passed to the first call; later calls ignore the
     * argument and just notify. Callers must therefore pass the same list instance, as
     * selectDataFromDB does.
     */
    private void bindAdapter(List<NoticeMessage> listInfos) {
        if (mAdapter == null) {
            mAdapter = new NoticeMessageAdapter(this, 0, listInfos);
            mListView.setAdapter(mAdapter);
        }

        mAdapter.notifyDataSetChanged();
    }

    private void bindListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void selectDataFromDB() {
        // findAllAsync queries every NoticeMessage row and reports the result through the listener
        // passed to listen.
        DataSupport.findAllAsync(NoticeMessage.class).listen(
                new FindMultiCallback() {
                    @Override
                    public <T> void onFinish(List<T> t) {
                        if (t == null || (!(t.size() >= 0))) {
                            MLog.i(tag, "NO DATA in database...");
                        } else {
                            MLog.i(tag, "HAHA HAS DATA in database");

                            if (listInfos != null) {
                                // Clearing first makes a reload replace the rows instead of
                                // appending copies of them.
                                listInfos.clear();
                            }
                            listInfos.addAll((List<NoticeMessage>) t);
                            bindAdapter(listInfos);
                        }
                    }

                });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs; no result from another screen changes the list.
        MLog.i(tag, "onActivityResult");
    }

}
