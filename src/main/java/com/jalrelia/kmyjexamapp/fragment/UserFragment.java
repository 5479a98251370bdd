/*
 * Shows the logged-in student's profile page: name, student number, unread-message badge and a
 * certified photo, plus entries that open other screens. getStudentInfo fetches the profile on a
 * background thread on create and again on every start, then posts HTTP_SUCCESS or HTTP_FAILED to
 * the handler, which fills the views from the shared studentInfo and unreadCount fields. For a
 * certified student, a second request fetches the photo file name, builds FileUrl and loads the
 * photo into headImage on the UI thread. Class sign-in opens only after permission, Bluetooth and
 * GPS checks pass; its result and the settings screen's result come back through onActivityResult.
 */
package com.jalrelia.kmyjexamapp.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;
import com.jalrelia.kmyjexamapp.LoginActivity;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.bean.StudentInfo;
import com.jalrelia.kmyjexamapp.permgranted.PermissionGrantedPattern;
import com.jalrelia.kmyjexamapp.user.AttendanceQueryActivity;
import com.jalrelia.kmyjexamapp.user.AttentionActivity;
import com.jalrelia.kmyjexamapp.user.ClassSignInActivity;
import com.jalrelia.kmyjexamapp.user.GradeQueryActivity;
import com.jalrelia.kmyjexamapp.user.SettingActivity;
import com.jalrelia.kmyjexamapp.util.DataUtil;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.MainUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.SPUtil;
import com.jalrelia.kmyjexamapp.util.ToastUtil;
import com.jalrelia.kmyjexamapp.view.IdentificationActivity;
import com.jalrelia.kmyjexamapp.view.MessagesActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each clickable row and both text views use this fragment as their click listener, so onClick
 * tells them apart by view id.
 */
public class UserFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "UserFragment";
	// 未读信息数量
	public String unreadCount;
	// 信息标示
	private LinearLayout messages;
	/**
	 * Badge showing the unread count; it is hidden unless the count parses to a number above zero.
	 */
	private TextView messageQuantity;
	// 头像
	private CircleImageView headImage;
	// 姓名
	private TextView tvName;
	// 学号
	private TextView tvNumber;
	// 班级签到
	private LinearLayout llClassSignIn;
	// 成绩查询
	private LinearLayout llGradeQuery;
	// 考勤查询
	private LinearLayout llAttendanceQuery;
	// 注意事项
	private LinearLayout llAttention;
	// 设置
	private LinearLayout llSetting;
	/**
	 * Built in the instance initializer, so it exists before onCreateView starts the first
	 * request; the network callbacks post to it from OkHttp's background thread.
	 */
	private Handler handler;
	// 学生信息
	private StudentInfo studentInfo;
	// 头像图片地址
	private String FileUrl;
	//用户身份认证
	private LinearLayout llIdentification;

	/********* 申请权限 ********/
	//请求班级考勤功能所需权限
	private final int PERMISSION_REQUEST_TRANSCATION_NO = 60;
	//开启蓝牙
	private int OPEN_BLUETOOTH = 61;
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView call");

		// initView must run before initListener, which dereferences every view it looked up.
		View rootView = inflater.inflate(R.layout.fragment_user, null);
		initView(rootView);
		initListener();
		// onStart also calls getStudentInfo, so a first display sends the request twice.
		initData();
		return rootView;
	}

	private void initView(View view) {
		messages = view.findViewById(R.id.messages);
		llIdentification = view.findViewById(R.id.ll_identification);
		// The row is hidden here, but its listener and click case stay wired.
		llIdentification.setVisibility(View.GONE);
		messageQuantity = view.findViewById(R.id.messageQuantity);
		headImage = view.findViewById(R.id.headImage);
		tvName = view.findViewById(R.id.tv_user_name);
		tvNumber = view.findViewById(R.id.tv_user_student_number);
		llClassSignIn = view.findViewById(R.id.ll_user_class_sign_in);
		llGradeQuery = view.findViewById(R.id.ll_user_grade_query);
		llAttendanceQuery = view.findViewById(R.id.ll_user_attendance_query);
		llAttention = view.findViewById(R.id.ll_user_attention);
		llSetting = view.findViewById(R.id.ll_user_setting);
	}

	private void initListener() {
		messages.setOnClickListener(this);
		llClassSignIn.setOnClickListener(this);
		llGradeQuery.setOnClickListener(this);
		llAttendanceQuery.setOnClickListener(this);
		llAttention.setOnClickListener(this);
		llSetting.setOnClickListener(this);
		tvNumber.setOnClickListener(this);
		tvName.setOnClickListener(this);
		llIdentification.setOnClickListener(this);
	}

	private void initData() {
		getStudentInfo();
	}

	@Override
	public void onStart() {
		super.onStart();
		// 重新加载学生信息
		getStudentInfo();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.messages:
				startActivity(new Intent(getContext(), MessagesActivity.class));
				break;
			case R.id.ll_identification:
				// FileUrl is set only after the certified photo loads; until then the
				// identification screen opens without the backImage type and url extras.
				if(!TextUtils.isEmpty(FileUrl)){
					startActivity(new Intent(getContext(), IdentificationActivity.class)
							.putExtra("type", "backImage").putExtra("url", FileUrl));
				}else{
					startActivity(new Intent(getContext(), IdentificationActivity.class));
				}
				break;
			case R.id.ll_user_class_sign_in:
				List<String> lacksPermissions = new ArrayList<String>();
				// The pattern adds every permission it finds missing to lacksPermissions; only a
				// non-empty list triggers a system request under code 60.
				mPermissionGrantedPattern.checkLackedPermissions(getActivity(),lacksPermissions);
				if(lacksPermissions.size()>0){
					ActivityCompat.requestPermissions(getActivity(), lacksPermissions.toArray(new String[0]), PERMISSION_REQUEST_TRANSCATION_NO);
				}
				StringBuilder missPermissionNames = new StringBuilder();
				// permissionEnough fills missPermissionNames, and that text is toasted when it
				// returns false; Bluetooth is checked before GPS, so with both off only the
				// Bluetooth dialog appears.
				if(mPermissionGrantedPattern.permissionEnough(missPermissionNames)){
					if (MainUtil.getDefaultAdapter(getContext()).isEnabled()){
						if(MainUtil.getGpsIsOPEN(getContext())){
							// Request code 46 pairs with the sign-in branch of onActivityResult,
							// which shows the title and message the activity returns.
							startActivityForResult(new Intent(getContext(), ClassSignInActivity.class),46);
						}else{
							showAlertDialog(getContext(),"GPS功能未打开","必须打开GPS功能才能签到,请打开手机GPS功能开关后重试","GPS").show();
						}
					}else{
						showAlertDialog(getContext(),"蓝牙功能未打开","必须打开蓝牙功能才能签到,请打开手机蓝牙功能开关后重试","蓝牙").show();
					}
				}else{
					ToastUtil.toastLong(getActivity(), missPermissionNames.toString());
				}
					break;
			case R.id.ll_user_grade_query:
				startActivity(new Intent(getContext(), GradeQueryActivity.class));
				break;
			case R.id.ll_user_attendance_query:
				startActivity(new Intent(getContext(), AttendanceQueryActivity.class));
				break;
			case R.id.ll_user_attention:
				startActivity(new Intent(getContext(), AttentionActivity.class));
				break;
			case R.id.ll_user_setting:
				// Request code 48 pairs with the logout branch of onActivityResult.
				startActivityForResult(new Intent(getContext(), SettingActivity.class),48);
				break;
			case R.id.tv_user_student_number:
				// Tapping the number or name retries the fetch, matching the "tap to retry" text
				// the failure branch shows.
				getStudentInfo();
				break;
			case R.id.tv_user_name:
				getStudentInfo();
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		switch (requestCode){
			case PERMISSION_REQUEST_TRANSCATION_NO:
				// Refreshes the pattern's record of granted permissions, so the next sign-in click
				// judges them again.
				mPermissionGrantedPattern.syncGrantedPermissions(getActivity());
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 48){
			// A null intent means the settings screen returned no data, and the app stays open.
			if(data==null){
				return;
			}
			// If the extra is absent, the default false sends the user to LoginActivity with
			// logout set; true skips the login screen, and in both cases the host activity
			// finishes.
			boolean exitApp = data.getBooleanExtra("exit_app",false);
			if(!exitApp){
				Intent intent = new Intent(getContext(), LoginActivity.class);
				intent.putExtra("logout", true);
				startActivity(intent);
			}
			getActivity().finish();
		}else if(requestCode == 46){
			// Without data there is no title or message to show, so no dialog appears.
			if(data==null){
				return;
			}
			String sign_title = data.getStringExtra("sign_title");
			String sign_message = data.getStringExtra("sign_message");
			showClassSignInResultDialog(sign_title,sign_message);
		}

	}
	private void showClassSignInResultDialog(String title,String message){
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.create().show();
	}
	private void getStudentInfo() {
		// The student number is the value stored under the key "acount"; if nothing is stored, the
		// request goes out with an empty studentNo.
		String url = String.format("%sKmmcStudent.action?verb=get&target=getStudentInfoByStudentNo&studentNo=%s", OkHttpUtil.WebRoot, SPUtil.getInstance(getContext()).getString("acount", ""));
		Request request = new Request.Builder().url(url).build();
		Call call = OkHttpUtil.getClient(getContext()).newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				handler.sendEmptyMessage(DataUtil.HTTP_FAILED);
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					String res = response.body().string();
					Log.d(TAG, res);
					Result result = GsonUtil.getInstance().fromJson(res, Result.class);
					// Any parse error, a failed result or a missing studentInfo ends in
					// HTTP_FAILED, which shows the retry text.
					if (result.isSuccess()) {
						studentInfo = GsonUtil.getInstance().fromJson(result.getParams().get("studentInfo"), StudentInfo.class);
						if(studentInfo!=null){
							if(result.getParams().get("unreadCount")!= null){
								unreadCount = result.getParams().get("unreadCount");
								// The photo request is chained only when the reply also carries
								// unreadCount and the student is marked as certified.
								if(studentInfo.certificationPassed){
									getCertificatedSelfShot();
								}
							}
							// Sent once the count is set, so the badge shows this reply's count.
							handler.sendEmptyMessage(DataUtil.HTTP_SUCCESS);
						}else{
							handler.sendEmptyMessage(DataUtil.HTTP_FAILED);
						}
					} else {
						handler.sendEmptyMessage(DataUtil.HTTP_FAILED);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(DataUtil.HTTP_FAILED);
				}
			}
		});
	}

	/**
	 * Fetches the certified photo's file name; a network failure or a reply without filename
	 * leaves FileUrl and the photo as they were.
	 */
	private void getCertificatedSelfShot(){
		String url = String.format("%sKmmcStudent.action?verb=get&target=getCertificatedSelfShot", OkHttpUtil.WebRoot);
		Request request = new Request.Builder().url(url).build();
		Call call = OkHttpUtil.getClient(getContext()).newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {

			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					String res = response.body().string();
					Log.d("图片路径:", res);
					Result result = GsonUtil.getInstance().fromJson(res, Result.class);
					if (result.isSuccess()) {
						Map<String, String> params = result.getParams();
						final String fileName;
						if(result.getParams().get("filename") == null){
							return;
						}else{
							fileName= params.get("filename");
						}
						// OkHttp calls onResponse on a background thread, so the view update and
						// the FileUrl write go to the UI thread.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// FileUrl also serves as the url extra when the identification row
								// is clicked.
								FileUrl = String.format("%sWebDownload.action?verb=download&asAbsolute=yes&fileName=%s", OkHttpUtil.WebRoot, fileName);
								Picasso.with(getContext()).load(FileUrl).into(headImage);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A failure here shows the same retry text on name and number, even if the
					// first request already filled them.
					handler.sendEmptyMessage(DataUtil.HTTP_FAILED);
				}
			}
		});
	}
	/**
	 * 用于更新头像和姓名学号的Handler
	 */
	{
		// This Handler() binds to the looper of the thread that constructs the fragment, and
		// handleMessage runs on that thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == DataUtil.HTTP_FAILED) {
					tvName.setText("姓名:加载失败，点击重试");
					tvNumber.setText("学号:加载失败，点击重试");
				}else if(msg.what == DataUtil.HTTP_SUCCESS){
					try {
						tvName.setText("姓名:" + studentInfo.getName());
						tvNumber.setText("学号:" + studentInfo.getStudentNo());
						// Example: "3" shows the badge with 3 and "0" hides it; a non-numeric
						// string throws in parseInt, which the catch absorbs after name and number
						// are already set, leaving the badge as it was.
						if (unreadCount != null && !TextUtils.isEmpty(unreadCount) && Integer.parseInt(unreadCount) > 0) {
							messageQuantity.setVisibility(View.VISIBLE);
							messageQuantity.setText(unreadCount);
						} else {
							messageQuantity.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes pending success or failure messages, so none reaches the views after the
		// fragment is destroyed.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Lists the four permissions that sign-in needs, each with the message explaining it and the
	 * flag true.
	 */
	private PermissionGrantedPattern mPermissionGrantedPattern = new PermissionGrantedPattern(new PermissionGrantedPattern.PermissionItem[]{
			new PermissionGrantedPattern.PermissionItem(Manifest.permission.CAMERA, "签到功能需要访问设备的摄像头,请打开摄像头访问权限", true),
			new PermissionGrantedPattern.PermissionItem(Manifest.permission.WRITE_EXTERNAL_STORAGE, "签到功能需要记录学生信息,请打开读写手机存储权限", true),
			new PermissionGrantedPattern.PermissionItem(Manifest.permission.READ_PHONE_STATE, "签到功能需要访问设备信息,请打开获取设备信息权限", true),
			new PermissionGrantedPattern.PermissionItem(Manifest.permission.ACCESS_FINE_LOCATION, "签到功能需要访问设备位置信息,请打开GPS位置权限", true),
	});

	/*
	自定义弹出dialog
	*/
	public AlertDialog showAlertDialog(Context context, String title, String message, final String type){
		// The dialog is built and shown here before being returned.
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton("立即打开", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// Only the exact type "蓝牙" opens Bluetooth settings; any other type, such as
				// "GPS", opens location settings.
				if("蓝牙".equals(type)){
					Intent blueintent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
					startActivity(blueintent);
					dialog.dismiss();
				}else{
					Intent GPSintent = new Intent();
					//跳转GPS设置页面
					GPSintent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(GPSintent);
					dialog.dismiss();
				}
			}
		});
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });
		AlertDialog alertDialog = dialog.create();
		alertDialog.show();
		return alertDialog;
	}

}
