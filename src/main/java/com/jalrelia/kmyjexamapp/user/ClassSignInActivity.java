/*
 * Runs a class sign-in screen with two modes, chosen by whether the caller passed a
 * "KmmcClassSchedule" extra. In course mode, a scanned QR code is parsed into a ClassSignInToken
 * and sent to the server by querySignInfo. In exam mode, the passed schedule is used directly and
 * the screen returns to the caller with any captured iBeacon token. In both modes the schedule
 * reaches mHandler as WHAT_QUERY_SIGN_INFO_SUCCEED, which decides whether to sign in at once, wait
 * for the teacher's beacon, or open a geofence screen whose result comes back through
 * onActivityResult. While the screen is started, BeaconManager ranges every beacon in range; the
 * range notifier, running off the main thread, posts progress and a found event to mHandler once a
 * beacon's major matches the teacherId stored in classSignInParam. Eight checkboxes mirror
 * permissions and device state, and onCheckedChanged enables the sign-in button only while all of
 * them are checked.
 */
package com.jalrelia.kmyjexamapp.user;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.result.ParsedResult;
import com.mylhyl.zxing.scanner.OnScannerCompletionListener;
import com.mylhyl.zxing.scanner.ScannerOptions;
import com.mylhyl.zxing.scanner.ScannerView;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.BaseSettingActivity;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.ClassSignInParam;
import com.jalrelia.kmyjexamapp.bean.ClassSignInToken;
import com.jalrelia.kmyjexamapp.bean.ExamListInfo;
import com.jalrelia.kmyjexamapp.bean.KmmcClassSchedule;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.MainUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.SPUtil;
import com.jalrelia.kmyjexamapp.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * 课程签到,扫码签到
 */
public class ClassSignInActivity extends BaseSettingActivity implements View.OnClickListener, OnScannerCompletionListener, BeaconConsumer, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "ClassSignInActivity";

    private ScannerView mScannerView;

    private LinearLayout llTextInfo;
    /**
     * Each of these boxes is set from a permission check, a device feature or a beacon or geofence
     * outcome, and onCheckedChanged requires all eight to be checked before it enables btnSignIn.
     */
    private CheckBox chkOpenBluetooth, chkCamera, chkLocation, chkBluetooth, chkReadPhone, chkBeaconFound, chkGeofenceStill, chkBluetoothEL;

    /**
     * 用来判断当前蓝牙是否打开
     */
    private boolean OpenBluetooth = false;
    /**
     * 是否找到考试设备,IBeacon设备
     */
    private boolean beaconFound = false;

    /**
     * Cleared when the device lacks Bluetooth LE or a permission is refused, and set again by a
     * non-empty geofence result or a schedule that needs no beacon; WHAT_BEACON_FOUND reads it to
     * choose between restyling the button and showing a warning toast.
     */
    private boolean canSingIn = true;
    private TextView tvBeaconInfo;
    private ScrollView scrollview;

    /**
     * 签到参数
     */
    private ClassSignInParam classSignInParam = new ClassSignInParam();

    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;// 定位权限

    private BluetoothAdapter bluetoothAdapter;

    /**
     * AltBeacon layout: bytes 2-3 must equal 0215, the three identifiers come from bytes 4-19,
     * 20-21 and 22-23 (uuid, major, minor), and byte 24 is the power value used for the distance
     * estimate.
     */
    private static final String IBEACON_FORMAT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    /**
     * The range notifier ignores beacons whose first identifier differs from this value, comparing
     * without regard to letter case.
     */
    public static final String FILTER_UUID = "fda50693-a4e2-4fb1-afcf-c6eb07647825";//通过这个uuid过滤beacons设备

    // 这个Region对象定义了我们感兴趣的beacon的标识信息，关注所有范围内的beacon，identifiers都传null值
    private static final Region kmmcRegion = new Region("KMMC-Region", null, null, null);

    private BeaconManager beaconManager;
    /**
     * Kept in a field so onDestroy can remove the same notifier that onBeaconServiceConnect
     * registered.
     */
    private RangeNotifier rangeNotifier;

    private Vibrator mVibrate;// 震动效果

    private Button btnSignIn; // 签到按钮

    /**
     * Message codes shared by the beacon thread, the OkHttp callbacks and onCreate; mHandler
     * switches on them.
     */
    private static final int WHAT_BEACON_FOUND = 1099;
    private static final int WHAT_UPDATE_BEACON_INFO = 1109;
    /**
     * 查询签到信息的返回标识
     */
    private static final int WHAT_QUERY_SIGN_INFO_SUCCEED = 1119;

    /**
     * Both 500 ms, so each foreground cycle scans for 500 ms and then waits 500 ms before the next
     * scan.
     */
    private static final long DEFAULT_FOREGROUND_SCAN_PERIOD = 500;
    private static final long DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD = 500;

    /**
     * 如果考试签到,返回码为704
     */
    public static final int REQUEST_CODE_RESULT_OK = 704;

    /**
     * 需要启用Beacon扫描服务
     */
    public static final int REQUEST_CODE_BEACON_NEEDED = 407;

    /**
     * Passed to startActivityForResult for the geofence screen and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_LOCATION_RESULT = 9123;

    private boolean examSignInMode;// 是考试签到模式
    private ExamListInfo examListInfo = null;
    /**
     * Stays null until the teacher's beacon is matched, then holds a small JSON text with uuid,
     * major, minor and the distance estimate; exam mode returns it to the caller and studentSignIn
     * sends it to the server.
     */
    private String IBeaconToken;

    /**
     * bind makes the library call onBeaconServiceConnect once its service is connected, and the
     * range notifier is registered only there, so no beacon results arrive before that callback.
     */
    private void initBeacon() {
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // 前台状态下以特定的间隔扫描信号的时间(milliseconds)
        beaconManager.setForegroundBetweenScanPeriod(DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD);
        // 前台状态下扫描的时间长度(milliseconds)
        beaconManager.setForegroundScanPeriod(DEFAULT_FOREGROUND_SCAN_PERIOD);
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_FORMAT));
        beaconManager.bind(this);
    }

    /**
     * 1 while range progress lines are still appended to tvBeaconInfo; WHAT_UPDATE_BEACON_INFO
     * sets it to 0 once the teacher's device is found, freezing the text.
     */
    private int appendProgressLines = 1;

    @Override
    protected void onStart() {
        // Reset on each start so progress lines are shown again after the screen returns to the
        // foreground.
        appendProgressLines = 1;
        initBeacon();

        try {
            // Ranging is also started in onBeaconServiceConnect; a RemoteException here is only
            // printed.
            beaconManager.startRangingBeaconsInRegion(kmmcRegion);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        super.onStart();
        // bluetoothAdapter is assigned in onCreate, which runs before onStart. OpenBluetooth gates
        // both the progress messages in the range callback and the WHAT_BEACON_FOUND UI update.
        if (bluetoothAdapter.isEnabled()) {
            OpenBluetooth = true;
            chkOpenBluetooth.setChecked(true);
        } else {
            chkOpenBluetooth.setChecked(false);
        }
    }

    @Override
    protected void onStop() {
        try {
            // Ranging stops while the screen is not visible and is started again by the next
            // onStart.
            beaconManager.stopRangingBeaconsInRegion(kmmcRegion);
        } catch (RemoteException e) {
            Log.e("KMMC", "停止beacon失败", e);
        }

        super.onStop();
    }

    @Override
    protected View getChildView() {
        return View.inflate(context, R.layout.activity_class_sign_in, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the user waits for a QR scan or a beacon match.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 获得标题的名称
        setTitle(getResources().getString(R.string.user_name3));

        llTextInfo = findViewById(R.id.TextInfo);
        // 是否打开蓝牙
        chkOpenBluetooth = findViewById(R.id.ifOpenBluetooth);
        // Camera
        chkCamera = findViewById(R.id.chkCamera);
        // Location
        chkLocation = findViewById(R.id.chkLocation);
        // 蓝牙
        chkBluetooth = findViewById(R.id.chkBluetooth);
        // 手机识别码
        chkReadPhone = findViewById(R.id.readPhone);
        // beacon_found
        chkBeaconFound = findViewById(R.id.beaconFound);
        // geofence still
        chkGeofenceStill = findViewById(R.id.geofenceStill);
        // 蓝牙4.0
        chkBluetoothEL = findViewById(R.id.BluetoothLE);

        scrollview = findViewById(R.id.scrollview);
        tvBeaconInfo = findViewById(R.id.tv_beacon_info);
        // Posted so the scroll runs after layout, when getBottom returns the real position of the
        // text.
        scrollview.post(new Runnable() {
            @Override
            public void run() {
                scrollview.smoothScrollTo(0, tvBeaconInfo.getBottom());
            }
        });
        btnSignIn = findViewById(R.id.btn_sign_in);

        mScannerView = findViewById(R.id.scanner_view);
        mScannerView.setOnScannerCompletionListener(this);// 扫码结果回调
        // Sets checkbox states before their listeners are attached below, so these first changes
        // do not reach onCheckedChanged.
        grantPermissions(); // 申请权限

        ScannerOptions.Builder scannerOptionsBuilder = new ScannerOptions.Builder();
        // Only QR codes are decoded; OnScannerCompletion then filters by the parsed result type.
        scannerOptionsBuilder.setScanMode("QR_CODE");// 只扫二维码
        // 扫码框的提示文字
        scannerOptionsBuilder.setTipText("将二维码放入框内");
        // 提示文字移到扫码框上方
        scannerOptionsBuilder.setTipTextToFrameTop(true);
        // 扫码框的提示文字颜色
        scannerOptionsBuilder.setTipTextColor(Color.RED);
        ScannerOptions options = scannerOptionsBuilder.build();
        mScannerView.setScannerOptions(options);

        // 初始化蓝牙适配器
        bluetoothAdapter = MainUtil.getDefaultAdapter(getApplicationContext());

        // 隐藏签到信息
        llTextInfo.setVisibility(View.GONE);
        // In exam mode the click returns to the caller; in course mode studentSignIn throws when
        // no beacon has been found, and that message is shown as a toast.
        btnSignIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (examSignInMode) {
                        // 返回到ExamInfo页面返回解析数据
                        int ResultCode = -1;//未取得IBeacon数据
                        // The caller receives 704 when a token was captured and -1, the same value
                        // as Activity.RESULT_OK, when none was.
                        if (IBeaconToken != null && IBeaconToken.length() > 0)
                            ResultCode = REQUEST_CODE_RESULT_OK;//已取得IBeacon数据
                        examSignIn(ResultCode);
                    } else {
                        studentSignIn();
                    }
                } catch (Exception ex) {
                    ToastUtil.toastLong(ClassSignInActivity.this, ex.getMessage());
                }
            }
        });

        // Every checkbox shares one listener, so any change recomputes the enabled state of the
        // sign-in button.
        chkOpenBluetooth.setOnCheckedChangeListener(this);
        chkCamera.setOnCheckedChangeListener(this);
        chkLocation.setOnCheckedChangeListener(this);
        chkBluetooth.setOnCheckedChangeListener(this);
        chkReadPhone.setOnCheckedChangeListener(this);
        chkBeaconFound.setOnCheckedChangeListener(this);
        chkGeofenceStill.setOnCheckedChangeListener(this);
        chkBluetoothEL.setOnCheckedChangeListener(this);
        // 获取考试是否签到模式
        KmmcClassSchedule schedule = (KmmcClassSchedule) getIntent().getSerializableExtra("KmmcClassSchedule");
        // 获取传递过来的考试记录
        examListInfo = (ExamListInfo) getIntent().getSerializableExtra("examListInfo");

        // The presence of the schedule extra alone selects exam mode; examListInfo may still be
        // null and is returned as it is.
        examSignInMode = schedule != null;
        if (examSignInMode) {
            mScannerView.setVisibility(View.INVISIBLE);

            // The schedule is sent through mHandler so that exam mode takes the same path as a
            // schedule returned by the server, handled after onCreate returns.
            Message msg = new Message();
            msg.what = WHAT_QUERY_SIGN_INFO_SUCCEED;
            msg.obj = schedule;

            // 从课程安排获取教师ID
            classSignInParam.setTeacherId(String.valueOf(schedule.teacherId));
            mHandler.sendMessage(msg);
        } else {
            // The scanner is resumed and paused here; the activity's onResume resumes it again
            // when the screen becomes active.
            mScannerView.onResume();
            mScannerView.onPause();
        }
    }

    /**
     * 权限申请
     */
    private void grantPermissions() {
        try {
            // Without Bluetooth LE the beacon search cannot succeed, so canSingIn is cleared and
            // the matching box stays unchecked.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                chkBluetoothEL.setChecked(true);
                canSingIn = true;
            } else {
                chkBluetoothEL.setChecked(false);
                canSingIn = false;
            }
            // 缺少的权限一次申请，同时只能有一个权限申请
            List<String> missing = new ArrayList<String>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {// 没有手机识别码权限
                missing.add(Manifest.permission.READ_PHONE_STATE);// 申请手机识别码权限
            } else {
                chkReadPhone.setChecked(true);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {// 没有定位权限
                missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);// 申请定位权限
            } else {
                chkLocation.setChecked(true);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {// 没有摄像头权限
                missing.add(Manifest.permission.CAMERA);// 申请摄像头
            } else {
                chkCamera.setChecked(true);
            }
            // BLUETOOTH and BLUETOOTH_ADMIN both drive chkBluetooth, so the box reflects the two
            // permissions together.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {// 没有蓝牙权限
                missing.add(Manifest.permission.BLUETOOTH);// 申请蓝牙权限
            } else {
                chkBluetooth.setChecked(true);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {// 没有蓝牙管理权限
                missing.add(Manifest.permission.BLUETOOTH_ADMIN);// 申请蓝牙管理权限
            } else {
                chkBluetooth.setChecked(true);
            }
            if (!missing.isEmpty())
                ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 60);
        } catch (Exception ex) {
            Log.e(TAG, "获取权限失败", ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is ignored and every permission is rechecked. The first block sets
        // canSingIn, the others only clear it, so it ends false if any permission is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {// 没有手机识别码权限
            chkReadPhone.setChecked(false);
            canSingIn = false;
        } else {
            chkReadPhone.setChecked(true);
            canSingIn = true;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {// 没有摄像头权限
            chkCamera.setChecked(false);
            canSingIn = false;
        } else {
            chkCamera.setChecked(true);
        }

        // Coarse location also drives the geofence box, so refusing it unchecks both boxes.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {// 没有定位权限
            chkLocation.setChecked(false);
            chkGeofenceStill.setChecked(false);
            canSingIn = false;
        } else {
            chkLocation.setChecked(true);
            chkGeofenceStill.setChecked(true);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {// 没有蓝牙权限
            chkBluetooth.setChecked(false);
            canSingIn = false;
        } else {
            chkBluetooth.setChecked(true);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {// 没有蓝牙管理权限
            chkBluetooth.setChecked(false);
            canSingIn = false;
        } else {
            chkBluetooth.setChecked(true);
        }
    }

    /**
     * Copies the token and teacher id from the scanned code into classSignInParam, adds the stored
     * device token and posts a "querySchedule" request. On success the returned schedule goes to
     * mHandler; any failure ends the screen through returnClassSignInResult. The OkHttp callbacks
     * run off the main thread, which is why the schedule is handed to the handler.
     */
    private void querySignInfo(ClassSignInToken signInToken) throws Exception {
        final AlertDialog waitingDialog = MainUtil.showLoadingAlertDialog(this, "查询数据...");

        // 拼接URL
        String url = String.format("%sKmmcTeachingMngr.action", OkHttpUtil.WebRoot);
        // 创建表单
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        classSignInParam.setToken(signInToken.getToken());
        // Replaces any teacher id set earlier, so beacon matching now uses the id carried in the
        // QR code.
        classSignInParam.setTeacherId(signInToken.getTeacherId());
        // An empty string is sent when no device token has been stored under "device.token".
        classSignInParam.deviceToken = SPUtil.getInstance(this).getString("device.token", "");

        formEncodingBuilder.add("verb", "put").add("target", "studentSign").add("behavior", "querySchedule").add("vo", GsonUtil.getInstance().toJson(classSignInParam));
        // 创建表单
        RequestBody body = formEncodingBuilder.build();
        Request request = new Request.Builder().url(url).post(body).build();
        Call call = OkHttpUtil.getClient(ClassSignInActivity.this).newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Skipped when the activity is already finishing, so the dialog is not dismissed
                // on a closing screen.
                if (!isFinishing())
                    waitingDialog.dismiss();

                returnClassSignInResult("签到失败", "手机没有连接到网络");
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                if (!isFinishing())
                    waitingDialog.dismiss();

                try {
                    final String str_json = response.body().string();
                    Result result = GsonUtil.getInstance().fromJson(str_json, Result.class);

                    if (result.isSuccess()) {
                        // The "schedule" parameter holds JSON text, which is parsed a second time
                        // into KmmcClassSchedule.
                        KmmcClassSchedule schedule = GsonUtil.getInstance().fromJson(result.getParams().get("schedule"), KmmcClassSchedule.class);
                        Message msg = new Message();
                        msg.what = WHAT_QUERY_SIGN_INFO_SUCCEED;
                        msg.obj = schedule;
                        mHandler.sendMessage(msg);
                    } else {
                        returnClassSignInResult("获取签到信息失败", result.getMessage());
                    }
                } catch (Exception ex) {
                    Log.e("SignIn", "获取签到信息失败", ex);
                    returnClassSignInResult("签到失败", "签到程序出错了");
                }
            }
        });
    }

    /**
     * 返回ExamInfo页面返回解析数据
     *
     * @param ResultCode
     */
    private void examSignIn(int ResultCode) {
        // beaconToken is null when no teacher beacon was matched; the result code set by the click
        // handler tells the caller which case applies.
        Intent intent = new Intent();
        intent.putExtra("beaconToken", IBeaconToken);
        intent.putExtra("examListInfo", examListInfo);
        this.setResult(ResultCode, intent);
        finish();
    }

    /**
     * 课程签到
     *
     * @throws Exception
     */
    private void studentSignIn() throws Exception {
        // chkBeaconFound is checked either by WHAT_BEACON_FOUND or by a schedule that needs no
        // beacon, so this check covers both paths. The exception message reaches the user as a
        // toast.
        if (!chkBeaconFound.isChecked())
            throw new Exception("未能找到近场设备，无法扫码签到！");
        // 构造IBeacon数据Token
        classSignInParam.ibeaconToken = IBeaconToken;
        classSignInParam.deviceToken = SPUtil.getInstance(this).getString("device.token", "");

        // 加载条提示
        final AlertDialog waitingDialog = MainUtil.showLoadingAlertDialog(this, "请求签到...");

        // 拼接URL
        String url = String.format("%sKmmcTeachingMngr.action", OkHttpUtil.WebRoot);
        // 创建表单
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();

        // Same endpoint as the query, but without the "behavior" field.
        formEncodingBuilder.add("verb", "put").add("target", "studentSign").add("vo", GsonUtil.getInstance().toJson(classSignInParam));
        // 创建表单
        RequestBody body = formEncodingBuilder.build();
        Request request = new Request.Builder().url(url).post(body).build();
        Call call = OkHttpUtil.getClient(ClassSignInActivity.this).newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (!isFinishing())
                    waitingDialog.dismiss();

                returnClassSignInResult("签到失败", "手机没有连接到网络");
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                if (!isFinishing())
                    waitingDialog.dismiss();

                try {
                    final String str_json = response.body().string();
                    Result result = GsonUtil.getInstance().fromJson(str_json, Result.class);

                    if (result.isSuccess()) {
                        returnClassSignInResult("签到成功", result.getMessage());
                    } else {
                        returnClassSignInResult("签到失败", result.getMessage());
                    }
                } catch (Exception ex) {
                    Log.e("SignIn", "签到失败", ex);
                    returnClassSignInResult("签到失败", "签到程序出错了");
                }
            }
        });
    }

    /**
     * 返回签到结果数据
     *
     * @param title
     * @param message
     */
    private void returnClassSignInResult(String title, String message) {
        // Puts the title and message on the launching intent and always returns result code 46,
        // whether sign-in succeeded or failed; finish closes the screen.
        Intent intent = getIntent();
        intent.putExtra("sign_title", title);
        intent.putExtra("sign_message", message);
        this.setResult(46, intent);
        finish();
    }

    /**
     * 震动效果
     */
    private void startVibrate() {
        if (mVibrate == null)
            mVibrate = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);

        // 控制震动的时长(即从开始震动至停止所持续的时长,long[]参数:offset:开始震动所要等待的时间;pattern[0],pattern[1]...震动时间的大小值)
        mVibrate.vibrate(new long[]{200, 800}, -1);
    }

    /**
     * 扫描二维码的返回数据
     */
    @Override
    public void OnScannerCompletion(com.google.zxing.Result rawResult, ParsedResult parsedResult, Bitmap barcode) {
        // Only text, address-book and URI results are handled; any other type leaves the screen
        // unchanged.
        switch (parsedResult.getType()) {
            case TEXT:
            case ADDRESSBOOK:
            case URI:
                try {
                    // 震动
                    startVibrate();
                    // The raw text must be JSON for ClassSignInToken; a parse error or a failure
                    // inside querySignInfo ends the screen with a failure result.
                    ClassSignInToken signInToken = GsonUtil.getInstance().fromJson(rawResult.getText(), ClassSignInToken.class);

                    querySignInfo(signInToken);
                } catch (Exception ex) {
                    Log.e(TAG, "签到二维码有误", ex);

                    returnClassSignInResult("签到失败", "签到二维码有误！");
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        // 重新启动二维码
        mScannerView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // 关闭二维码
        mScannerView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 解除近场服务绑定
        beaconManager.removeRangeNotifier(rangeNotifier);
        beaconManager.unbind(this);
    }

    /**
     * 取地理位置结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful geofence result is handled; other request codes and cancelled results
        // are ignored.
        if (requestCode == REQUEST_CODE_LOCATION_RESULT && resultCode == Activity.RESULT_OK) {
            ClassSignInParam classSignInParamNew = (ClassSignInParam) data.getSerializableExtra("ClassSignInParam");
            // A non-empty coordinate set counts as a geofence pass: the button is shown and
            // restyled, and the coordinates are copied into classSignInParam for studentSignIn.
            if (classSignInParamNew.getLngLatSet() != null && classSignInParamNew.getLngLatSet().length > 0) {
                canSingIn = true;
                btnSignIn.setVisibility(View.VISIBLE);
                btnSignIn.setBackgroundColor(getResources().getColor(R.color.home_text_title));
                btnSignIn.setText("可签到");
                btnSignIn.setTextColor(getResources().getColor(R.color.base_bg));
                chkGeofenceStill.setChecked(true);
                classSignInParam.setLngLatSet(classSignInParamNew.getLngLatSet());
            } else {
                ToastUtil.toastLong(context, "返回数据有误，请与管理员联系！");
            }
        }
    }

    /**
     * Created on the main thread as part of the activity, so the beacon and OkHttp threads can
     * safely post UI work to it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_BEACON_FOUND:
                    // The found state is recorded here, but the checkbox and button change only
                    // while OpenBluetooth is true.
                    beaconFound = true;
                    if (OpenBluetooth) {
                        try {
                            chkBeaconFound.setChecked(true);

                            // Checking chkBeaconFound above also triggers onCheckedChanged, which
                            // decides whether the button is enabled.
                            if (canSingIn) {
                                btnSignIn.setBackgroundColor(getResources().getColor(R.color.home_text_title));
                                btnSignIn.setText("可签到");
                                btnSignIn.setTextColor(getResources().getColor(R.color.base_bg));
                            } else {
                                Toast.makeText(getBaseContext(), "请检查未被勾选的权限或功能开关是否设置有误后重试", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "停止近场服务失败", ex);
                        }
                    }
                    break;
                case WHAT_UPDATE_BEACON_INFO:
                    // This compares by exact text with the string the ranging callback sends when
                    // the teacher's beacon matches, so the two texts must change together. Once it
                    // arrives, appendProgressLines becomes 0 and later progress lines are no longer
                    // appended, so the found text stays on screen.
                    if ("发现课程教师设备,准备签到".equals(msg.obj)) {
                        appendProgressLines = 0;
                        tvBeaconInfo.setText("发现课程教师设备,准备签到");
                        tvBeaconInfo.setTextColor(getResources().getColor(R.color.home_text_title));
                    } else {
                        // Each progress line is appended, and the view is scrolled to its bottom
                        // after layout so the newest line stays visible.
                        if (appendProgressLines != 0) {
                            tvBeaconInfo.append("\n");
                            tvBeaconInfo.append((String) msg.obj);
                            tvBeaconInfo.setMovementMethod(ScrollingMovementMethod.getInstance());//设置文本支持滑动
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.smoothScrollTo(0, tvBeaconInfo.getBottom());
                                }
                            });
                        }
                    }

                    break;
                // The schedule's two flags pick the flow. With neither flag set, sign-in is sent
                // at once. With beaconState set, the button waits for the teacher's beacon. With
                // geofenceState set, the geofence screen opens and the button stays hidden until
                // its result. For example, beaconState true and geofenceState false shows the
                // button and an unchecked beacon box, while the geofence box is checked and
                // hidden.
                case WHAT_QUERY_SIGN_INFO_SUCCEED:
                    // 界面隐藏、显示相关控件，更改签到按钮风格
                    llTextInfo.setVisibility(View.VISIBLE);
                    // 停止扫码
                    mScannerView.onPause();
                    KmmcClassSchedule schedule = (KmmcClassSchedule) msg.obj;

                    if (!schedule.geofenceState && !schedule.beaconState) {
                        // 直接可签到
                        canSingIn = true;
                        // Checked first so that the check at the start of studentSignIn passes.
                        chkBeaconFound.setChecked(true);
                        try {
                            studentSignIn();
                        } catch (Exception ex) {
                            ToastUtil.toastLong(ClassSignInActivity.this, ex.getMessage());
                        }
                    }

                    if (schedule.beaconState) {
                        btnSignIn.setVisibility(View.VISIBLE);
                        chkBeaconFound.setVisibility(View.VISIBLE);

                    } else {
                        btnSignIn.setVisibility(View.VISIBLE);
                        canSingIn = true;
                        btnSignIn.setBackgroundColor(getResources().getColor(R.color.home_text_title));
                        btnSignIn.setText("可签到");
                        btnSignIn.setTextColor(getResources().getColor(R.color.base_bg));

                        tvBeaconInfo.setVisibility(View.GONE);
                        chkBeaconFound.setVisibility(View.GONE);
                        // Checked while hidden so onCheckedChanged does not keep the button
                        // disabled for a beacon this schedule does not need.
                        chkBeaconFound.setChecked(true);
                    }

                    if (schedule.geofenceState) {
                        // 跳转到地理围栏签到页面
                        Intent intent = new Intent(context, GEOFencenSigninActivity.class);
                        intent.putExtra("ClassSignInParam", classSignInParam);
                        intent.putExtra("Schedule", schedule);
                        // 需要返回位置数据
                        startActivityForResult(intent, REQUEST_CODE_LOCATION_RESULT);

                        Log.d("geofencen", schedule.beginDate);

                        chkGeofenceStill.setVisibility(View.VISIBLE);
                        // Left unchecked until onActivityResult receives coordinates, which keeps
                        // the button disabled through onCheckedChanged.
                        chkGeofenceStill.setChecked(false);

                        btnSignIn.setVisibility(View.GONE);
                    } else {
                        btnSignIn.setVisibility(View.VISIBLE);
                        chkGeofenceStill.setChecked(true);

                        chkGeofenceStill.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    @Override
    public void onBeaconServiceConnect() {
        // Called by the beacon library for each ranging cycle, off the main thread; all UI work is
        // posted to mHandler. A progress line with the beacon count is posted only while
        // OpenBluetooth is true.
        beaconManager.addRangeNotifier(rangeNotifier = new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
                Message msg = new Message();
                if (OpenBluetooth) {
                    msg.what = WHAT_UPDATE_BEACON_INFO;
                    msg.obj = "正在查找设备，近场名：" + region.getUniqueId() + ",设备数量：" + collection.size();
                    mHandler.sendMessage(msg);
                }

                Log.i(TAG, "didRangeBeaconsInRegion: 调用了这个方法:找到设备数量:" + collection.size() + "," + region.getUniqueId());
                if (collection.size() > 0) {
                    for (Beacon beacon : collection) {
                        // Beacons with another uuid are counted in the progress line but otherwise
                        // skipped.
                        if (beacon.getId1().toString().equalsIgnoreCase(FILTER_UUID)) {
                            Message msg2 = new Message();
                            msg2.what = WHAT_UPDATE_BEACON_INFO;
                            msg2.obj = String.format("发现近场设备，距离你大约%.2f米", beacon.getDistance());
                            mHandler.sendMessage(msg2);
                            Log.i(TAG, String.format("发现近场设备，距离你大约%.2f米", beacon.getDistance()) + "," + region.getUniqueId());

                            // 比对教师工号
                            if (classSignInParam.getTeacherId() != null && classSignInParam.getTeacherId().equals(beacon.getId2().toString())) {
                                // 近场服务扫描到课程教师的IBeacon设备，记录IBeacon数据
                                IBeaconToken = String.format("{\"uuid\":\"%s\",\"major\":\"%s\",\"minor\":\"%s\",\"rssi\":%.2f}", beacon.getId1(), beacon.getId2(), beacon.getId3(), beacon.getDistance());
                                // The exact text of this message is compared in
                                // WHAT_UPDATE_BEACON_INFO, and WHAT_BEACON_FOUND follows it in the
                                // same queue order.
                                msg2 = new Message();
                                msg2.what = WHAT_UPDATE_BEACON_INFO;
                                msg2.obj = "发现课程教师设备,准备签到";
                                mHandler.sendMessage(msg2);
                                msg2 = new Message();
                                msg2.what = WHAT_BEACON_FOUND;
                                mHandler.sendMessage(msg2);
                                // Stops at the first matching beacon, so the token reflects that
                                // beacon only.
                                break;
                            }
                        }
                    }
                }
            }
        });

        try {
            beaconManager.startRangingBeaconsInRegion(kmmcRegion);
            Message msg = new Message();
            // The status shown depends on OpenBluetooth at the moment the service connects.
            if (OpenBluetooth) {
                msg.what = WHAT_UPDATE_BEACON_INFO;
                msg.obj = "近场设备服务已启动";
                mHandler.sendMessage(msg);
            } else {
                msg.what = WHAT_UPDATE_BEACON_INFO;
                msg.obj = "请打开手机蓝牙功能后重试";
                mHandler.sendMessage(msg);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "启动近场服务失败", e);

            Message msg = new Message();
            msg.what = WHAT_UPDATE_BEACON_INFO;
            msg.obj = "近场设备服务启动失败！";
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // 在UI线程上更新签到按钮状态
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnSignIn.setEnabled(chkOpenBluetooth.isChecked() && chkCamera.isChecked() && chkLocation.isChecked() && chkBluetooth.isChecked() && chkReadPhone.isChecked() && chkBeaconFound.isChecked() && chkGeofenceStill.isChecked() && chkBluetoothEL.isChecked());
            }
        });
    }
}
