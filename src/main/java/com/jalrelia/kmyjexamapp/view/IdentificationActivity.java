/*
 * Shows one picture loaded from the starting intent inside the frame of BaseDetailActivity, whose
 * content view comes from getChildView. Picasso loads the picture only when the "type" extra
 * equals "backImage" and the "url" extra is not empty; every other case shows the hint text
 * instead.
 */
package com.jalrelia.kmyjexamapp.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrelia.kmyjexamapp.BaseDetailActivity;
import com.jalrelia.kmyjexamapp.R;
import com.squareup.picasso.Picasso;

/**
 * 身份认证: shows the certified self-shot given by the "url" extra (with "type"="backImage"),
 * or a hint that there is none.
 */
public class IdentificationActivity extends BaseDetailActivity {

    private ImageView ivImage;
    private TextView tvHint;

    @Override
    protected View getChildView() {
        return View.inflate(context, R.layout.activity_identification, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("身份认证");
        ivImage = findViewById(R.id.iv_identification);
        tvHint = findViewById(R.id.tv_identification_no_image);

        String url = getIntent().getStringExtra("url");
        // With the literal first, a missing "type" extra (null) does not throw. A null or empty
        // url also falls through to the hint.
        if ("backImage".equals(getIntent().getStringExtra("type")) && !TextUtils.isEmpty(url)) {
            Picasso.with(context).load(url).into(ivImage);
        } else {
            // 没有认证照片
            tvHint.setVisibility(View.VISIBLE);
        }
    }
}
