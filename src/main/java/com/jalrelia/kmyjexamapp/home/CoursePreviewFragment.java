/*
 * Preview tab for one chapter. Each time its view is created, it fetches the chapter's preview
 * entry, renders its HTML in a JavaScript-enabled WebView and enables a button. The button's label
 * depends on how many times the preview has been done. The button opens the preview activity with
 * the entry's ids, and the fragment refetches when that activity returns. Network work posts codes
 * to handler: 2 for loaded, 0 for no content, 1 for failure. handler ignores them once the host
 * activity is gone.
 */
package com.jalrelia.kmyjexamapp.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.CoursePreviewInfo;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.SPUtil;
import com.jalrelia.kmyjexamapp.util.ToastUtil;

import java.io.IOException;

/**
 * @Title: CoursePreviewFragment
 * @Description: 课前预习Fragment
 */
public class CoursePreviewFragment extends Fragment {

    private WebView webView;
    private Button btnPreview;
    private CoursePreviewInfo previewInfo;
    /**
     * Read from the arguments on every fetch.
     */
    private int chapterId, courseId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout contentView = (RelativeLayout) inflater.inflate(R.layout.fragment_course_preview, null);
        initView(contentView);
        initListener();
        //请求本章预习内容
        getPreviewByChapter();
        return contentView;
    }

    private void initView(View contentView) {
        webView = contentView.findViewById(R.id.webview_course_preview);
        btnPreview = contentView.findViewById(R.id.btn_start_preview);
        webView.getSettings().setJavaScriptEnabled(true);
        // The button stays disabled until a preview entry has loaded.
        btnPreview.setEnabled(false);
    }

    private void initListener() {
        btnPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (previewInfo != null) {
                    Intent intent = new Intent(getContext(), CoursePreviewNewActivity.class);
                    intent.putExtra("chapter_id", previewInfo.getChapter());
                    intent.putExtra("course_id", previewInfo.getCourseId());
                    intent.putExtra("material_id", previewInfo.getId());
                    // Request code 48 is passed, but onActivityResult refetches for any code and
                    // result.
                    startActivityForResult(intent, 48);
                } else {
                    ToastUtil.toastLong(getContext(), "练习题设置有误，请联系管理员。");
                }
            }
        });
    }

    private void getPreviewByChapter() {
        chapterId = getArguments().getInt("chapter_id");
        courseId = getArguments().getInt("course_id");
        String url = String.format("%sKmmcKnowledge.action?verb=get&target=getPreviewByChapter&chapter=%s&studentNo=%s"
                , OkHttpUtil.WebRoot, chapterId, SPUtil.getInstance(getContext()).getString("acount", ""));
        Request request = new Request.Builder().url(url).build();
        OkHttpUtil.getClient(getContext()).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Code 1 means the request or parsing failed; code 0 is kept for a successful
                // reply with no entity.
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String json = response.body().string();
                    Log.d("KMMC", json);
                    Result result = GsonUtil.getInstance().fromJson(json, Result.class);
                    if (result.isSuccess()) {
                        // A reply with no "entity" gives a null previewInfo, which shows as "no
                        // preview content" rather than as an error.
                        previewInfo = GsonUtil.getInstance().fromJson(
                                result.getParams().get("entity"), CoursePreviewInfo.class);
                        if (previewInfo != null) {
                            handler.sendEmptyMessage(2);
                        } else {
                            handler.sendEmptyMessage(0);
                        }
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("TAG", String.valueOf(e.getMessage()));
                    handler.sendEmptyMessage(1);
                }
            }
        });
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // The callback can answer after the fragment's activity has closed; touching views or
            // toasting then is skipped.
            if (getActivity() == null || getActivity().isDestroyed()) {
                return;
            }
            if (message.what == 2) {
                // WebRoot is used as the base URL, so relative links and images in the HTML
                // resolve against the server.
                webView.loadDataWithBaseURL(OkHttpUtil.WebRoot, previewInfo.getContent(), "text/html", "utf-8", null);
                // 0 means start, 1 means redo and 2 means view. Any other count keeps the button's
                // previous text but still enables it.
                if (previewInfo.getPreviewCount() == 0) {
                    btnPreview.setText("开始答题");
                } else if (previewInfo.getPreviewCount() == 1) {
                    btnPreview.setText("重做习题");
                } else if (previewInfo.getPreviewCount() == 2) {
                    btnPreview.setText("查看习题");
                }
                btnPreview.setEnabled(true);
            } else if (message.what == 0) {
                btnPreview.setEnabled(false);
                ToastUtil.toastShort(getContext(), "本章暂无预习内容!");
            } else if (message.what == 1) {
                btnPreview.setEnabled(false);
                ToastUtil.toastShort(getContext(), "预习内容加载失败!");
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes the entry, and with it the button label, after the preview activity closes.
        getPreviewByChapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears queued messages, so none is handled after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
