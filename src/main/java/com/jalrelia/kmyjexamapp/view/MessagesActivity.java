/*
 * Shows a list of messages loaded from the server in pages of 50. The user can mark a message
 * read, delete one message, or check several and delete them together. Every server call is queued
 * on the shared OkHttp client, so replies arrive off the UI thread, and list changes and redraws
 * are posted back with runOnUiThread. The activity and MessagesAdapter share one ArrayList: the
 * activity sets each row's isClick, visible and read fields and calls notifyDataSetChanged, and
 * the adapter draws from those fields and reports per-row taps back through ClickListener. After
 * any delete the list is reloaded with a non-null argument, which replaces the rows.
 */
package com.jalrelia.kmyjexamapp.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.MessagesEntity;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class MessagesActivity extends AppCompatActivity implements MessagesAdapter.ClickListener {

    private TextView messageEdit;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView messagesListView;
    /**
     * Page counter put into the list URL; it starts at 0, grows by one on each pull-to-refresh and
     * is never reset.
     */
    private int index = 0;
    /**
     * The rows themselves; the adapter holds this same list, so changes made here show after
     * notifyDataSetChanged.
     */
    private ArrayList<MessagesEntity> mMessagesEntityArrayList = new ArrayList<>();
    private MessagesAdapter adapter;
    /**
     * Bottom bar for batch actions; its visibility is what the tap handlers and the reload use to
     * tell that edit mode is on.
     */
    private LinearLayout allClick;
    private TextView allDEL;
    private TextView allClickTV;
    /**
     * Last action of the select-all button: true after it checked every row. Single-row taps do
     * not change it.
     */
    boolean clickAlll = false;
    private LinearLayout activity_messages;
    private ImageView null_messages;
    private ImageView messagesBack;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        bandingViews();
    }

    /**
     * Looks up each view, wires its listeners, builds the adapter over the shared list and ends by
     * starting the first load. The edit and select-all listeners use allClick and adapter, which
     * are assigned further down; this works because clicks only come after this method returns.
     */
    private void bandingViews() {

        // 底部全部删除
        allDEL = findViewById(R.id.allDEl);
        allDEL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FormEncodingBuilder builder = new FormEncodingBuilder();

                // Collects the ids of every checked row. Ids arrive as strings and are parsed, so
                // a non-numeric id throws NumberFormatException. With rows 3 and 7 checked the
                // form field is the JSON array [3,7]; with none checked it is [].
                ArrayList<Integer> ids = new ArrayList<>();
                for (int i = 0; i < mMessagesEntityArrayList.size(); i++) {
                    if (mMessagesEntityArrayList.get(i).isClick) {
                        ids.add(Integer.parseInt(mMessagesEntityArrayList.get(i).id));
                    }
                }
                builder.add("messageIds", GsonUtil.getInstance().toJson(ids));
                Log.e("批量删除以下ID", GsonUtil.getInstance().toJson(ids));
                // The behavior=delete parameter makes this a delete; the same target without it
                // marks messages read, as the item tap does.
                String targetUrl = String.format("%sKmmcStudent.action?verb=put&target=updateSitesMessage&behavior=delete", OkHttpUtil.WebRoot);
                Request request = new Request.Builder()
                        .url(targetUrl)
                        .post(builder.build())
                        .build();
                OkHttpUtil.getClient(MessagesActivity.this.getApplicationContext()).newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        Log.e("删除失败", request.body().toString());
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        Log.e("删除情况", response.body().string());
                        // Reloads with a non-null argument, so the server's list replaces the
                        // current rows and the deleted ones drop out.
                        requestData("");
                    }
                });
            }
        });
        // 底部。全部选上
        allClickTV = findViewById(R.id.allClickTV);
        allClickTV.setOnClickListener(new View.OnClickListener() {// 全部选
            @Override
            public void onClick(View v) {
                // With no rows the flag stays as it is, but the redraw still runs.
                if (mMessagesEntityArrayList.size() > 0) {
                    if (clickAlll) {
                        for (int i = 0; i < mMessagesEntityArrayList.size(); i++) {
                            mMessagesEntityArrayList.get(i).isClick = false;
                        }
                        clickAlll = false;
                    } else {
                        // Example: with three rows, the first tap checks all three and sets the
                        // flag, and the second tap unchecks all three.
                        for (int i = 0; i < mMessagesEntityArrayList.size(); i++) {
                            mMessagesEntityArrayList.get(i).isClick = true;
                        }
                        clickAlll = true;
                    }
                }

                adapter.notifyDataSetChanged();
            }
        });
        // 编辑
        messageEdit = findViewById(R.id.messageEdit);
        messageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving edit mode: hide the bar and set visible on every row, which makes the
                // adapter show each row's delete button instead of its checkbox.
                if (allClick.getVisibility() == View.VISIBLE) {
                    allClick.setVisibility(View.GONE);
                    for (int i = 0; i < mMessagesEntityArrayList.size(); i++) {
                        mMessagesEntityArrayList.get(i).visible = true;
                    }
                } else {
                    // Entering edit mode: visible false makes every row show its checkbox; check
                    // marks already set are kept.
                    if (mMessagesEntityArrayList.size() > 0)
                        for (int i = 0; i < mMessagesEntityArrayList.size(); i++) {
                            mMessagesEntityArrayList.get(i).visible = false;
                        }
                    allClick.setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();
            }
        });
        allClick = findViewById(R.id.allClick);
        activity_messages = findViewById(R.id.activity_messages);
        mSwipeRefreshLayout = findViewById(R.id.myMessagesSwipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Moves to the next page number before the reload; the non-null argument makes the
                // reply replace the rows rather than add to them.
                index = index + 1;
                requestData("");
            }
        });
        messagesListView = findViewById(R.id.messagesListView);
        // Passes the activity as ClickListener, so a row's delete button and checkbox call
        // onDelete and onChecked.
        adapter = new MessagesAdapter(MessagesActivity.this, mMessagesEntityArrayList, this);
        messagesListView.setAdapter(adapter);
        messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                // In edit mode a tap only toggles the row's check; outside edit mode the tap marks
                // the message read on the server.
                if (allClick.getVisibility() == View.VISIBLE) {
                    if (!mMessagesEntityArrayList.get(position).isClick) {
                        mMessagesEntityArrayList.get(position).isClick = true;
                    } else {
                        mMessagesEntityArrayList.get(position).isClick = false;
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    FormEncodingBuilder builder = new FormEncodingBuilder();

                    ArrayList<Integer> ids = new ArrayList<>();
                    // The tapped message itself is kept, since a reload may change the rows
                    // before the reply.
                    final MessagesEntity entity = mMessagesEntityArrayList.get(position);
                    ids.add(Integer.parseInt(entity.id));
                    builder.add("messageIds", GsonUtil.getInstance().toJson(ids));
                    // Without behavior=delete this same target marks the message read.
                    String targetUrl = String.format("%sKmmcStudent.action?verb=put&target=updateSitesMessage", OkHttpUtil.WebRoot);
                    Request request = new Request.Builder()
                            .url(targetUrl)
                            .post(builder.build())
                            .build();
                    OkHttpUtil.getClient(MessagesActivity.this.getApplicationContext()).newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {

                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            // The body is only closed, not read, which releases the response.
                            response.body().close();
                            // Setting read to 1 is what hides the badge once the adapter redraws;
                            // both run on the UI thread.
                            MessagesActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    entity.read = 1;
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });


                }
            }
        });
        messagesBack = findViewById(R.id.messagesBack);
        messagesBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // First load: null keeps the rows as they are and only appends, starting from the empty
        // list.
        requestData(null);
    }


    /**
     * Loads one page and appends it. Only null versus non-null matters for deletes: non-null
     * replaces the rows with the reply; the text itself is never read.
     */
    private void requestData(final String deletes) {
        // With index 2, the query ends in listStudentMessages&2&size=50; size asks for 50 rows per
        // page.
        String targetUrl = String.format("%sKmmcStudent.action?verb=list&target=listStudentMessages&" + index + "&size=50", OkHttpUtil.WebRoot);
        Request request = new Request.Builder()
                .url(targetUrl)
                .build();
        // Queued on the shared client; both callbacks run off the UI thread, so every change to
        // views or rows below is posted back with runOnUiThread.
        OkHttpUtil.getClient(getApplicationContext()).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                MessagesActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String jsonStr = response.body().string();
                // The reply is first read as a generic Result; rows are taken from its params only
                // when it reports success.
                Result result = GsonUtil.getInstance().fromJson(jsonStr, Result.class);
                Log.e("jsonStr", jsonStr);
                if (result.isSuccess()) {
                    Type mType = new TypeToken<ArrayList<MessagesEntity>>() {
                    }.getType();
                    Gson gson = new Gson();
                    // The "list" param holds JSON text, so it is parsed a second time into
                    // entities.
                    final ArrayList<MessagesEntity> list = gson.fromJson(result.getParams().get("list"), mType);

                    // Every path ends by stopping the refresh spinner on the UI thread, so it
                    // never keeps spinning after a reply or failure. The rows change there too,
                    // together with the redraw.
                    MessagesActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Emptied here, with the reply, so a reply that comes first is not wiped.
                            if (deletes != null) {
                                mMessagesEntityArrayList.clear();
                            }
                            // An empty page adds nothing; rows from earlier loads stay unless
                            // deletes cleared them above.
                            if (list.size() > 0) {
                                for (MessagesEntity messagesEntity : list) {
                                    mMessagesEntityArrayList.add(messagesEntity);
                                }
                            } else {
                                if (mMessagesEntityArrayList.size() <= 0) {
                                    mMessagesEntityArrayList.clear();
                                }
                            }
                            // A reload during edit mode unchecks every row and shows checkboxes on
                            // all of them, new rows included, so after a reload no row starts
                            // checked.
                            if (mMessagesEntityArrayList.size() > 0 && allClick.getVisibility() == View.VISIBLE) {
                                for (int i = 0; i < mMessagesEntityArrayList.size(); i++) {
                                    mMessagesEntityArrayList.get(i).isClick = false;
                                    mMessagesEntityArrayList.get(i).visible = false;
                                }
                            }
                            adapter.notifyDataSetChanged();
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                } else {
                    MessagesActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        });

    }

    /**
     * 删除该条消息
     */
    @Override
    public void onDelete(View view, final int position) {
        // Only asks for confirmation; the delete runs in sendDataToAPI if the user confirms.
        showDialogNow(position);

    }

    /**
     * Flips the flag and redraws, so the checkbox image shows it at once.
     */
    @Override
    public void onChecked(View view, int position) {
        if (!mMessagesEntityArrayList.get(position).isClick) {
            mMessagesEntityArrayList.get(position).isClick = true;
        } else {
            mMessagesEntityArrayList.get(position).isClick = false;
        }
        adapter.notifyDataSetChanged();
    }

    private void showDialogNow(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MessagesActivity.this);
        builder.setMessage("您是否确认删除该消息");

        // Not cancelable, so only the two buttons close it; back presses and taps outside do
        // nothing.
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The position was captured when the row's button was tapped; the list is read at
                // that position only now.
                sendDataToAPI(position);
                dialog.dismiss();//关闭对话窗口
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Posts the one row's id, parsed to int and sent as a JSON array like [12], to the delete
     * call, then reloads with a non-null argument so the list comes back without it. Nothing is
     * done on failure.
     */
    private void sendDataToAPI(final int position) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(Integer.parseInt(mMessagesEntityArrayList.get(position).id));
        builder.add("messageIds", GsonUtil.getInstance().toJson(ids));
        Log.e("删除以下ID", GsonUtil.getInstance().toJson(ids));
        String targetUrl = String.format("%sKmmcStudent.action?verb=put&target=updateSitesMessage&behavior=delete", OkHttpUtil.WebRoot);
        Request request = new Request.Builder()
                .url(targetUrl)
                .post(builder.build())
                .build();
        OkHttpUtil.getClient(MessagesActivity.this.getApplicationContext()).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(Response response) throws IOException {
                response.body().close();
                requestData("");
            }
        });

    }
}
