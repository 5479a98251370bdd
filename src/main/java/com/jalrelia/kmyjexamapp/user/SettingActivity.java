/*
 * Runs the user settings screen: password change, sign-out or close-app choices, a hidden
 * test-question entry, and an in-app update flow. The update runs as a chain: a version check over
 * OkHttp, a confirm dialog, a storage-permission check, a download on a background thread into
 * external storage, a package-name and signature check, then an install path chosen by Android
 * version and install permission. Network callbacks and the download thread only set fields and
 * post integer codes to the one handler, which shows dialogs and progress on the main thread.
 * Results go back to the caller with code 48; the close-app choice adds an exit_app extra.
 */
package com.jalrelia.kmyjexamapp.user;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.BaseSettingActivity;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.ExamListInfo;
import com.jalrelia.kmyjexamapp.bean.ExamQuesInfo;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.exam.ExamNewActivity;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.MainUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.SPUtil;
import com.jalrelia.kmyjexamapp.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingActivity extends BaseSettingActivity {
	/**
	 * Request code for the unknown-sources settings screen; the same value 11 is also matched as a
	 * permission result in onRequestPermissionsResult.
	 */
	private int INSTALL_PACKAGES_REQUESTCODE = 11;

	private LinearLayout llPwd, llVertion;
	private TextView tvProgress, tvVertion;
	private Button btnTestExam;

	private ProgressBar pbVersion;
	private AlertDialog updateDialog;

	/**
	 * Filled by initData; its versionName is compared with the server version and shown in the
	 * update dialog.
	 */
	private PackageInfo packageInfo;

	/**
	 * Written on the OkHttp callback thread by the version check, then read by the dialog and the
	 * download thread.
	 */
	private String updateVersion;
	private String downloadUrl;
	/**
	 * Set by the download thread and checked again by both install paths before any install
	 * starts.
	 */
	private File apkFile;
	/**
	 * Last posted download percent from 0 to 100. It only rises during a download, and handler
	 * codes 5 and 6 reset it to 0 so the next download reports from zero.
	 */
	private int progress;

	@Override
	protected View getChildView() {
		return View.inflate(context, R.layout.activity_setting, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getResources().getString(R.string.user_name7));

		initViewAndListener();
		initData();
	}

	private void initViewAndListener() {
		llPwd = findViewById(R.id.ll_setting_change_pwd);
		llVertion = findViewById(R.id.ll_setting_vertion_update);
		tvVertion = findViewById(R.id.tv_setting_vertion);
		btnTestExam = findViewById(R.id.btnTestExam);

		// 测试试题入口隐藏
		btnTestExam.setVisibility(View.GONE);

		llPwd.setOnClickListener(this);
		llVertion.setOnClickListener(this);
	}

	public void initData() {
		try {
			// Flag 0 asks for no extra data, because only versionName is needed here and by the
			// update check.
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			tvVertion.setText(String.format("v%s", packageInfo.versionName));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("TAG", e.getMessage());
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		if (v == llPwd) {
			// Request code 7 is matched in onActivityResult, where any returned data also closes
			// this screen.
			startActivityForResult(new Intent(context, ChangePwdActivity.class), 7);
		} else if (v == llVertion) {
			try {
				// Only starts the asynchronous check. The answer arrives later as handler code 1,
				// 2 or 4.
				getUpdateVersionData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back OK from the unknown-sources settings screen goes straight to the
		// FileProvider install, which checks the signature again first.
		if (resultCode == RESULT_OK && requestCode == INSTALL_PACKAGES_REQUESTCODE) {
			installApkFor24();
		} else if (requestCode == 7 && data != null) {
			// After a password change that returned data, this reuses result code 48, the same
			// code the sign-out choices send.
			setResult(48, getIntent());
			finish();
		}

	}

	/**
	 * Asks for question ids and posts them to the exam bank. The parsed list or the failure
	 * reaches the handler as MESSAGE_QUESTION_GET_SUCCEED or MESSAGE_QUESTION_GET_FAILED.
	 */
	public void testExamQuestion(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("输入题号进行测试，可用逗号分割：");

		final EditText etInput = new EditText(this);
		builder.setView(etInput);

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Empty input is refused before any request is made; any other text is sent as
				// typed.
				if (etInput.getText().length() <= 0) {
					ToastUtil.toastShort(SettingActivity.this, "输入有效题号！");
					return;
				}

				String url = String.format("%sKmmcExaminationBank.action", OkHttpUtil.WebRoot);

				FormEncodingBuilder formBuilder = new FormEncodingBuilder();
				// The input is wrapped in brackets as a list, so typing 3,5 sends ids=[3,5].
				formBuilder.add("verb", "list").add("target", "listQuestionByIds").add("ids", "[" + etInput.getText() + "]");

				Request request = new Request.Builder().url(url).post(formBuilder.build()).build();

				OkHttpUtil.getClient(SettingActivity.this).newCall(request).enqueue(new Callback() {
					@Override
					public void onFailure(Request request, IOException e) {
						Log.e("LoginActivity", e.getMessage());
						handler.sendEmptyMessage(MESSAGE_QUESTION_GET_FAILED);
					}

					@Override
					public void onResponse(Response response) throws IOException {
						try {
							String json = response.body().string();
							Result result = GsonUtil.getInstance().fromJson(json, Result.class);
							if (result.isSuccess()) {
								Type type = new TypeToken<List<ExamQuesInfo>>() {
								}.getType();
								// The value under list in params is turned back into text with
								// toString and parsed again into question objects.
								List<ExamQuesInfo> list = GsonUtil.getInstance()
										.fromJson(result.getParams().get("list").toString(), type);

								Message message = new Message();
								message.what = MESSAGE_QUESTION_GET_SUCCEED;
								message.obj = list;
								handler.sendMessage(message);
							} else {
								Message message = new Message();
								message.what = MESSAGE_QUESTION_GET_FAILED;
								// The server's message travels in obj so the handler can show it
								// instead of the general text.
								message.obj = result.getMessage();
								handler.sendMessage(message);
							}
						} catch (Exception e) {
							Log.e("SettingActivity", e.getMessage());
							// Neither this path nor onFailure sets obj, so the handler falls back
							// to its general failure text.
							handler.sendEmptyMessage(MESSAGE_QUESTION_GET_FAILED);
						}
					}
				});
			}
		});
		builder.show();
	}

	/**
	 * Shows three choices in a popup at the bottom. The screen is dimmed to half alpha while the
	 * popup is open and set back to full in the dismiss listener, which runs however the popup
	 * closes.
	 */
	public void logout(View view) {
		View v = View.inflate(this, R.layout.popup_logout, null);
		TextView tvLogoutLogin = v.findViewById(R.id.tv_logout_exit_login);
		TextView tvCloseApp = v.findViewById(R.id.tv_logout_close_app);
		TextView tvLogoutCancel = v.findViewById(R.id.tv_logout_cancel);

		final PopupWindow logoutWindow = new PopupWindow(v, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		logoutWindow.setFocusable(true);
		// A background drawable together with setFocusable lets a touch outside the popup dismiss
		// it.
		logoutWindow.setBackgroundDrawable(new ColorDrawable());
		logoutWindow.setAnimationStyle(R.style.popup_style);
		MainUtil.setBackgroundAlpha(this, 0.5f);
		logoutWindow.showAtLocation(tvVertion, Gravity.BOTTOM, 0, 0);

		logoutWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				MainUtil.setBackgroundAlpha(SettingActivity.this, 1f);
			}
		});

		tvLogoutCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				logoutWindow.dismiss();
			}
		});

		tvLogoutLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				logoutWindow.dismiss();
				// Signing out removes both the stored password and the login flag; the close-app
				// choice below keeps the password.
				SPUtil.getInstance(context).remove("password");
				SPUtil.getInstance(context).remove("isLoginSuccess");
				setResult(48, getIntent());
				finish();
			}
		});

		tvCloseApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				logoutWindow.dismiss();
				SPUtil.getInstance(context).remove("isLoginSuccess");
				Intent intent = getIntent();
				// Uses the same result code 48 as sign-out, so the exit_app extra is the only
				// thing that tells the two apart.
				intent.putExtra("exit_app", true);
				setResult(48, intent);
				finish();
			}
		});
	}

	// ****************************************版本更新******************************************
	private void getUpdateVersionData() throws Exception {
		// A successful reply carries a version param. The handler then gets code 4 for the same
		// version, 2 for a different one, or 1 for any failure.
		Request request = new Request.Builder().url("http://updates.example/app/upload/index.php?target=getversion&license=kmmc&platform=android")
				.build();

		OkHttpUtil.getClient(context).newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Request request, IOException e) {
				handler.sendEmptyMessage(1);
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					String json = response.body().string();
					Result result = GsonUtil.getInstance().fromJson(json, Result.class);
					if (result.isSuccess()) {
						updateVersion = result.getParams().get("version");
						// This is a plain string comparison, so any difference, older or newer,
						// offers an update.
						if (packageInfo.versionName.equals(updateVersion)) {
							handler.sendEmptyMessage(4);
						} else {
							// The link is stored only when an update is offered; the download
							// thread reads it later.
							downloadUrl = result.getParams().get("download");
							handler.sendEmptyMessage(2);
						}
					} else {
						handler.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
			}
		});
	}

	private void showUpdateVersionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("有新版本是否更新？");
		builder.setMessage(String.format("当前版本：v%s\n最新版本：v%s", packageInfo.versionName, updateVersion));
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();

				try {
					downloadApkFile();
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(5);
				}
			}
		});
		builder.create().show();
	}

	private void downloadApkFile() throws Exception {
		// Without storage write permission, the request goes out under code 60 and this returns.
		// onRequestPermissionsResult calls this method again once the permission is granted.
		if (ContextCompat.checkSelfPermission(SettingActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(SettingActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 60);
			return;
		}

		updateDialog = new AlertDialog.Builder(context).create();
		// The dialog can't be cancelled, so it stays up until handler code 5 or 6 dismisses it.
		updateDialog.setCancelable(false);
		updateDialog.show();

		View view = View.inflate(context, R.layout.version_update_dialog, null);
		pbVersion = view.findViewById(R.id.pb_version_update);
		tvProgress = view.findViewById(R.id.tv_version_update_progress);
		// A max of 100 matches the percent computed in the download loop.
		pbVersion.setMax(100);
		updateDialog.getWindow().setContentView(view);
		
		// The request uses a blocking execute, so it has to run off the main thread.
		new Thread() {
			public void run() {
				try {
					Request request = new Request.Builder().url(downloadUrl).build();
					Response response = OkHttpUtil.getClient(context).newCall(request).execute();
					if (!response.isSuccessful()) {
						// A non-2xx response throws into the catch below, which posts code 5.
						throw new Exception();
					}

					String sdcard = Environment.getExternalStorageDirectory().toString();
					String path = String.format("%s/online_exam", sdcard);
					File file = new File(path);
					if (!file.exists()) {
						file.mkdirs();
					}
					// The file name is fixed, so each download overwrites the package from the
					// last one.
					apkFile = new File(file, "kmyj_online_exam.apk");
					InputStream is = response.body().byteStream();
					FileOutputStream fos = new FileOutputStream(apkFile);
					// Both streams are closed on every path, a failed read or write included.
					try {
						long total = response.body().contentLength();
						// An unknown or zero length gives no percent to show, so it is treated as
						// a failed download.
						if (total > 0) {
							long progressTotal = 0;
							byte bytes[] = new byte[500];
							int len = 0;
							while ((len = is.read(bytes)) != -1) {
								fos.write(bytes, 0, len);
								progressTotal += len;
								// Example: total is 2000 and every read fills the 500-byte buffer.
								// After one read currentProgress is 25, and after four it is 100.
								// Multiplying before dividing keeps the long division from
								// rounding to 0.
								int currentProgress = (int) (100 * progressTotal / total);
								// 当进度有更新的时候调用
								if (currentProgress > progress) {
									// Posting only when the percent rises limits a download to
									// about 100 progress messages.
									progress = currentProgress;
									handler.sendEmptyMessage(7);
								}
							}
						} else {
							throw new Exception();
						}
					} finally {
						is.close();
						fos.close();
					}
					// The package must carry this app's package name and signatures. Otherwise it
					// is deleted and the download counts as failed.
					if (!hasMatchingSignature(apkFile)) {
						apkFile.delete();
						throw new Exception();
					}
					// Code 6 dismisses the dialog and hands over to checkIsAndroid to pick the
					// install path.
					handler.sendEmptyMessage(6);
				} catch (Exception e) {
					Log.e("SettingActivity", "更新出错", e);
					handler.sendEmptyMessage(5);
				}
			}
		}.start();
	}

	/**
	 * 通过文件 Uri 安装
	 */
	private void installApkFor21() {
		// The check runs again right before install, because the file sits on shared storage
		// between download and install.
		if (!hasMatchingSignature(apkFile)) {
			MainUtil.showAlertDialog(context, "温馨提示", "版本更新文件下载出错！");
			return;
		}
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		// A file Uri is used only below Android 7.0, which is the only case where checkIsAndroid
		// sends the install here.
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * 通过 FileProvider Uri 安装
	 */
	private void installApkFor24() {
		if (!hasMatchingSignature(apkFile)) {
			MainUtil.showAlertDialog(context, "温馨提示", "版本更新文件下载出错！");
			return;
		}
		// The authority must match a FileProvider declared for this app, or getUriForFile throws.
		Uri apkUri = FileProvider.getUriForFile(this, "com.jalrelia.fileprovider", apkFile);
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Lets the installer read the content Uri.
		install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		install.setDataAndType(apkUri, "application/vnd.android.package-archive");
		startActivity(install);
	}

	/**
	 * 检查安装包是否与当前应用包名及签名一致
	 */
	private boolean hasMatchingSignature(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		PackageManager pm = getPackageManager();
		// Reads the archive's package name and signatures without installing it; a null result
		// means the file is not a readable package.
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the two signature lists element by element and in order. An
			// archive with no signatures is rejected first, so two empty lists can't count as a
			// match.
			return archiveInfo.signatures != null && archiveInfo.signatures.length > 0
					&& installedInfo.signatures != null
					&& Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
		case 60:
			// 用户同意写sd卡才执行下载
			try {
				// Checks the current permission state rather than grantResults, then restarts the
				// download from its own permission check.
				if (ContextCompat.checkSelfPermission(SettingActivity.this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					downloadApkFile();
				} else {
					Toast.makeText(getApplicationContext(), "未获取手机存储器读写权限,无法下载,请授权后重试", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 20:
			// Codes 20 and 21 both re-run the install choice from the start.
			checkIsAndroid();
			break;
		case 21:
			checkIsAndroid();
			break;
		case 11:
			// If code 11 is denied, the unknown-sources settings screen opens under request code
			// 20.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				installApkFor24();
			} else {// 用户手动打开未知应用安装权限
				Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
				startActivityForResult(intent, 20);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 安装前权限检查
	 */
	private void checkIsAndroid() {
		// Before Android 7.0 the file Uri install path is used. canRequestPackageInstalls exists
		// from Android 8.0; before that no per-app install permission is needed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			installApkFor21();
			return;
		}
		// 判断是否有安装权限
		boolean isAllow = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls();
		if (isAllow) {
			installApkFor24();
		} else {
			// If install is not allowed, this opens the settings page. Returning OK from there
			// installs through onActivityResult.
			toInstallPermissionSettingIntent();
		}
	}

	/**
	 * 跳转到设置-允许安装未知来源-页面
	 */
	private void toInstallPermissionSettingIntent() {
		// The package: Uri opens the setting for this app alone.
		Uri packageURI = Uri.parse("package:" + getPackageName());
		Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
		startActivityForResult(intent, INSTALL_PACKAGES_REQUESTCODE);
	}

	/**
	 * Kept apart from the update codes 1, 2, 4, 5, 6 and 7, which are handled in the same switch.
	 */
	private final int MESSAGE_QUESTION_GET_SUCCEED = 99333;
	private final int MESSAGE_QUESTION_GET_FAILED = 99444;

	/**
	 * The handler is created during construction on the main thread, so handleMessage runs there
	 * for both the update codes and the question codes.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MESSAGE_QUESTION_GET_SUCCEED:
				// Only the success path in testExamQuestion sends this code, and it always puts
				// the parsed list in obj.
				List<ExamQuesInfo> list = (List<ExamQuesInfo>) msg.obj;
				if(list.size() > 0) {
					Intent intent = new Intent(SettingActivity.this, ExamNewActivity.class);
					Bundle bundle = new Bundle();
					ExamListInfo examInfo = new ExamListInfo();
					examInfo.setTestExam(true);
					// Sets up a test run: the exam is flagged as a test with an exam time of 1,
					// and the intent carries home_count 10 with the question list.
					examInfo.setExamTime(1);
					bundle.putSerializable("exam_info", examInfo);
					intent.putExtra("home_count", 10);
					intent.putExtras(bundle);
					intent.putParcelableArrayListExtra("ques_list", (ArrayList) list);
					startActivityForResult(intent, 48);
				} else {
					MainUtil.showAlertDialog(context, "错误", "查询测试试题无数量！");
				}

				break;

			case MESSAGE_QUESTION_GET_FAILED:
				// The server's reason, when it sent one, is shown in place of the general text.
				MainUtil.showAlertDialog(context, "错误", TextUtils.isEmpty((String) msg.obj) ? "测试试题下载失败" : (String) msg.obj);
				break;

			case 2: // 有新版本
				showUpdateVersionDialog();
				break;

			case 4: // 已是最新版本
				MainUtil.showAlertDialog(context, "温馨提示", "无新版本可更新！");
				break;

			case 7: // 下载进度更新
				// Shows the latest value of the shared field, which may already be higher than it
				// was when the message was posted.
				pbVersion.setProgress(progress);
				tvProgress.setText(progress + "%");
				break;

			case 6: // 下载完成，准备安装
				// Reset so that the next download's first rise posts progress again.
				progress = 0;
				updateDialog.dismiss();
				checkIsAndroid();
				break;

			case 5: // 下载出错
				progress = 0;
				updateDialog.dismiss();
				MainUtil.showAlertDialog(context, "温馨提示", "版本更新文件下载出错！");
				break;

			case 1: // 请求失败
				MainUtil.showAlertDialog(context, "温馨提示", "检测更新失败！");
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any queued update or question messages so none reaches dialogs or views after the
		// screen is gone.
		handler.removeCallbacksAndMessages(null);
	}
}
