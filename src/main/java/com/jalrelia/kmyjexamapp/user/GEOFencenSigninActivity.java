/*
 * Shows a map with the user's position and the allowed sign-in polygons, and lets the user confirm
 * sign-in only after a geofence broadcast reports them inside or staying in a zone. On create it
 * reads a schedule and a sign-in parameter from the launching intent. It then posts the schedule's
 * geofence ids to the server and registers each returned zone both as a fence and as a drawn
 * polygon. Location fixes from the AMap client, which starts when the map activates this location
 * source, are stored in mLocation and displayed through mHandler. Fence broadcasts become handler
 * messages that toggle the button, and a click writes the current coordinates into the sign-in
 * parameter and returns it as the activity result.
 */
package com.jalrelia.kmyjexamapp.user;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.fence.GeoFence;
import com.amap.api.fence.GeoFenceClient;
import com.amap.api.fence.GeoFenceListener;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.DPoint;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.PolygonOptions;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.BaseSettingActivity;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.AMapDumbLngLat;
import com.jalrelia.kmyjexamapp.bean.ClassSignInParam;
import com.jalrelia.kmyjexamapp.bean.KmmcAllowSigninZone;
import com.jalrelia.kmyjexamapp.bean.KmmcClassSchedule;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.ToastUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class GEOFencenSigninActivity extends BaseSettingActivity implements AMapLocationListener, LocationSource,
		GeoFenceListener {
	/**
	 * Counter shown in the location text; it goes up once each time a successful fix is displayed,
	 * starting from 0.
	 */
	private AtomicInteger locationGainCount = new AtomicInteger(0);
	private MapView mMapView;
	private AMap mAmap;
	private KmmcClassSchedule mSchedule;
	/**
	 * 地理围栏处理类
	 */
	private GeoFenceClient fenceClient = null;

	/**
	 * Used both for the fence client's pending intent and for the receiver's filter, so fence
	 * events reach mGeoFenceReceiver only while the two match.
	 */
	private static final String GEOFENCE_BROADCAST_ACTION = "com.jalrelia.kmmc.android.app.lbs.fence.event";
	private Button btnSignin;

	@Override
	protected View getChildView() {
		return View.inflate(this.context, R.layout.activity_geofencen_signin, null);
	}

	/**
	 * Comes from the launch intent; onClick fills its coordinate set and sends it back as the
	 * result.
	 */
	private ClassSignInParam mClassSignInParam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.mTvLngLat = findViewById(R.id.tv_lng_lat);
		this.mMapView = findViewById(R.id.map);
		this.btnSignin = findViewById(R.id.btn_signin);
		this.btnSignin.setOnClickListener(this);
		// MapView needs onCreate with the saved state before getMap; onResume, onPause,
		// onSaveInstanceState and onDestroy forward the other lifecycle calls.
		mMapView.onCreate(savedInstanceState);
		this.mAmap = this.mMapView.getMap();
		this.mAmap.moveCamera(CameraUpdateFactory.zoomBy(6));
		// With this class as the location source, the map calls activate and deactivate, which
		// start and stop the location client.
		this.mAmap.setLocationSource(this);
		this.mAmap.getUiSettings().setMyLocationButtonEnabled(true);

		// Only asks for permission; setup goes on whatever the answer is.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
		}

		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.gps_point));
		// A transparent stroke and fill with zero width hide the accuracy circle, so only the
		// gps_point icon is drawn.
		myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));
		myLocationStyle.strokeWidth(0);
		myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));
		this.mAmap.setMyLocationStyle(myLocationStyle);

		this.mAmap.setMyLocationEnabled(true);
		this.mAmap.setMyLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);

		// loadSignInZones reads geofenceSet from this schedule.
		this.mSchedule = (KmmcClassSchedule) this.getIntent().getSerializableExtra("Schedule");

		mClassSignInParam = (ClassSignInParam) this.getIntent().getSerializableExtra("ClassSignInParam");

		fenceClient = new GeoFenceClient(getApplicationContext());
		// The pending intent is created before the receiver below is registered for the same
		// action.
		fenceClient.createPendingIntent(GEOFENCE_BROADCAST_ACTION);
		fenceClient.setGeoFenceListener(this);
		// The client is set to trigger on entering a fence.
		fenceClient.setActivateAction(GeoFenceClient.GEOFENCE_IN);

		IntentFilter filter = new IntentFilter();
		filter.addAction(GEOFENCE_BROADCAST_ACTION);
		// Registered here and unregistered in onDestroy.
		registerReceiver(mGeoFenceReceiver, filter);

		this.loadSignInZones();

		// The button stays disabled until a fence event reports the user inside or staying in a
		// zone.
		this.updateSigninState(false);
	}

	/**
	 * Enables the button with confirm text when inside a zone; otherwise disables it with a prompt
	 * to enter the zone. It changes views, so callers reach it through mHandler.
	 */
	private void updateSigninState(boolean inSiginZone) {
		if (inSiginZone) {
			this.btnSignin.setEnabled(true);
			this.btnSignin.setText("确定");
		} else {
			this.btnSignin.setEnabled(false);
			this.btnSignin.setText("请进入签到区");
		}
	}

	/**
	 * 加载签到区域
	 */
	private void loadSignInZones() {
		// Posts the schedule's geofenceSet as the ids form field; the callbacks run on OkHttp's
		// worker thread, not the UI thread.
		String url = String.format("%s/KmmcSigninManager.action?verb=list&target=listAllowSigninZones&behavior=queryByIds", OkHttpUtil.WebRoot);
		RequestBody formBody = new FormEncodingBuilder()
				.add("ids", this.mSchedule.geofenceSet).build();
		Request request = new Request.Builder().url(url).post(formBody).build();
		OkHttpUtil.getClient(this).newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				Log.e("GEOFencenSigninActivity", "查询地理围栏信息失败", e);
				ToastUtil.toastLong(GEOFencenSigninActivity.this.context, "查询地理围栏信息失败");
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					String jsonString = response.body().string();
					Log.d("gainZones", jsonString);
					// On success, the "list" entry of the result params holds a JSON array of
					// zones; the TypeToken keeps the List element type for Gson.
					Result result = GsonUtil.getInstance().fromJson(jsonString, Result.class);
					if (result.isSuccess()) {
						Type type = new TypeToken<List<KmmcAllowSigninZone>>() {
						}.getType();
						List<KmmcAllowSigninZone> zones = GsonUtil.getInstance().fromJson(result.getParams().get("list"),
								type);
						printZones(zones);
					} else {
						ToastUtil.toastLong(GEOFencenSigninActivity.this.context, "查询地理围栏信息失败");
					}
				} catch (Exception ex) {
					// Any parse failure is reported to the user through the handler as WHAT_ERROR.
					Log.e("SignIn", "查询地理围栏信息失败", ex);
					Message messsage = new Message();
					messsage.what = WHAT_ERROR;
					messsage.obj = "查询地理围栏信息失败";
					GEOFencenSigninActivity.this.mHandler.sendMessage(messsage);
				}
			}
		});
	}

	/**
	 * 增加地理围栏
	 *
	 * @param zones
	 */
	private void printZones(List<KmmcAllowSigninZone> zones) {
		// Each zone's lngLatSet is a JSON array of points, parsed into two lists: DPoints for the
		// fence client and LatLngs for drawing. A zone with four points thus yields a four-vertex
		// fence and a grey polygon with a red outline.
		Type type = new TypeToken<AMapDumbLngLat[]>() {
		}.getType();
		for (KmmcAllowSigninZone zone : zones) {
			AMapDumbLngLat[] list = GsonUtil.getInstance().fromJson(zone.lngLatSet, type);
			List<DPoint> poins = new ArrayList<DPoint>();
			List<LatLng> latLngs = new ArrayList<LatLng>();
			for (AMapDumbLngLat p : list) {
				// DPoint takes latitude first, then longitude.
				poins.add(new DPoint(p.lat, p.lng));
				latLngs.add(p.toLatLng());
			}
			// The zone name becomes the fence's custom id, which the receiver later shows in its
			// toast.
			fenceClient.addGeoFence(poins, zone.zoneName);

			PolygonOptions mpolygons = new PolygonOptions().addAll(latLngs)
					.fillColor(Color.LTGRAY)
					.strokeColor(Color.RED).strokeWidth(1);
			mAmap.addPolygon(mpolygons);
		}
	}

	/**
	 * 创建一个以中心点为中心，经度方向左右各延伸deltaJd、纬度方向上下各延伸deltaWd的长方形区域
	 *
	 * @param ld 中心点
	 * @param deltaJd  经度方向的延伸量
	 * @param deltaWd  纬度方向的延伸量
	 * @return 表示区域的经纬度
	 */
	private List<LatLng> createRectangle(LatLng ld, double deltaJd, double deltaWd) {
		// Corners go lower-left, lower-right, upper-right, upper-left. For example, centre (25.0,
		// 102.7) with deltaJd 0.01 and deltaWd 0.005 gives (24.995,102.69), (24.995,102.71),
		// (25.005,102.71), (25.005,102.69).
		List<LatLng> list = new ArrayList<>();
		{//左下
			LatLng latLng = new LatLng(ld.latitude - deltaWd, ld.longitude - deltaJd);
			list.add(latLng);
		}
		{//右下
			LatLng latLng = new LatLng(ld.latitude - deltaWd, ld.longitude + deltaJd);
			list.add(latLng);
		}
		{//右上
			LatLng latLng = new LatLng(ld.latitude + deltaWd, ld.longitude + deltaJd);
			list.add(latLng);
		}
		{//左上
			LatLng latLng = new LatLng(ld.latitude + deltaWd, ld.longitude - deltaJd);
			list.add(latLng);
		}
		return list;
	}

	/**
	 * Message codes for mHandler; failure codes are negative.
	 */
	private static final int WHAT_GEO_FENCE_EVENT = 1;
	private static final int WHAT_UPDATE_LOCATION_SUCCEED = 2;
	private static final int WHAT_UPDATE_LOCATION_FAILED = -2;
	private static final int WHAT_ERROR = -1;

	/**
	 * 使用handler方式，保证UI更新的线程安全
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Fence, location and error results from background callbacks all end up here on the
			// handler's thread, where the views are changed.
			switch (msg.what) {
			case WHAT_GEO_FENCE_EVENT:
				// 事件
				ToastUtil.toastLong(context, msg.obj.toString());
				// Only entering or staying enables sign-in; leaving, a location failure or any
				// other status disables it.
				if (msg.arg1 == GeoFence.STATUS_IN || msg.arg1 == GeoFence.STATUS_STAYED) {
					updateSigninState(true);
				} else {
					updateSigninState(false);
				}
				break;
			case WHAT_ERROR:// 错误提示
				ToastUtil.toastLong(context, msg.obj.toString());
				break;
			case WHAT_UPDATE_LOCATION_SUCCEED:
				// getAndAdd returns the value before incrementing, so the first display shows
				// count:0. mLocation is read when the message is handled, so the latest stored fix
				// is shown.
				mTvLngLat.setText(String.format("count:%d,lng:%f, lat:%f",
						locationGainCount.getAndAdd(1),
						mLocation.getLongitude(),
						mLocation.getLatitude()));
				break;
			case WHAT_UPDATE_LOCATION_FAILED:
				mTvLngLat.setText("正在获取GPS信息。。。");
				break;
			default:
				break;
			}

		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.mMapView.onDestroy();
		// unregisterReceiver throws if the receiver is not registered; here that failure is only
		// logged.
		try {
			unregisterReceiver(mGeoFenceReceiver);
		} catch (Throwable e) {
			Log.e("GEOFence", "取消广播监听", e);
		}
		if (this.fenceClient != null) {
			this.fenceClient.removeGeoFence();
		}
		// The client may already be null, because deactivate in onPause releases it and clears the
		// field.
		if (this.mlocationClient != null) {
			this.mlocationClient.onDestroy();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		this.mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.mMapView.onPause();
		// Stops location updates; since deactivate nulls the client, the next activate call builds
		// a new one.
		this.deactivate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		this.mMapView.onSaveInstanceState(outState);
	}

	// mLocation:本次定位信息
	private AMapLocation mLocation = null;
	private OnLocationChangedListener mLocationChanged;
	private AMapLocationClient mlocationClient;
	// 定位属性
	private AMapLocationClientOption mLocationOption = null;
	private TextView mTvLngLat;

	/**
	 * 监听定位信息
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Error code 0 means a valid fix. Errors are only logged and leave mLocation holding the
		// previous fix.
		if (amapLocation.getErrorCode() == 0) {
			// 定位成功回调信息，设置相关消息
			this.updateLocationText(amapLocation);
			if (this.mLocationChanged != null) {
				this.mLocationChanged.onLocationChanged(amapLocation);// 显示系统小蓝点
			}
		} else {
			// 显示错误信息ErrCode是错误码，errInfo是错误信息，详见错误码表。
			Log.e("AmapError",
					"location Error, ErrCode:" + amapLocation.getErrorCode() + ", errInfo:" + amapLocation.getErrorInfo());
		}
	}

	/**
	 * 采用handler方式保证文本更新在主线程
	 * @param amapLocation
	 */
	private void updateLocationText(AMapLocation amapLocation) {
		// A null location clears mLocation and switches the text to the waiting message.
		if (amapLocation != null) {
			this.mLocation = amapLocation;
			Message messsage = Message.obtain();
			messsage.what = WHAT_UPDATE_LOCATION_SUCCEED;
			this.mHandler.sendMessage(messsage);
		} else {
			this.mLocation = amapLocation;
			Message messsage = Message.obtain();
			messsage.what = WHAT_UPDATE_LOCATION_FAILED;
			this.mHandler.sendMessage(messsage);
		}

	}

	/**
	 * Saves the map's listener so each fix also moves the blue dot, and creates a client only when
	 * none exists. The client uses high-accuracy mode and a 2000 ms interval. The last known
	 * location is shown at once, or the waiting text if there is none.
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		// 保存监听器，以便定位数据更新时通知地图sdk
		this.mLocationChanged = listener;
		// 判断定位用的mLocationClient是否存在，不存在就创建新的
		if (this.mlocationClient == null) {
			try {
				this.mlocationClient = new AMapLocationClient(context);
				// 定位参数
				this.mLocationOption = new AMapLocationClientOption();
				// 设置定位回调监听
				this.mlocationClient.setLocationListener(this);
				// 设置为高精度定位模式
				this.mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
				// 设置定位间隔为2000毫秒
				this.mLocationOption.setInterval(2000);
				// 设置配置好的选项
				this.mlocationClient.setLocationOption(this.mLocationOption);
				// 启动定位
				this.mlocationClient.startLocation();
				this.updateLocationText(this.mlocationClient.getLastKnownLocation());
			} catch (Exception e) {
				Log.e("AmapError", "create client error", e);
			}
		}
	}

	// 停止定位
	@Override
	public void deactivate() {
		// 停止定位，将变量置空并释放资源
		this.mLocationChanged = null;
		// Stops updates, releases the client, and nulls the field so activate can rebuild it.
		if (this.mlocationClient != null) {
			this.mlocationClient.stopLocation();
			this.mlocationClient.onDestroy();
		}
		this.mlocationClient = null;
	}

	private BroadcastReceiver mGeoFenceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(GEOFENCE_BROADCAST_ACTION)) {
                /*
                 * 获取围栏行为：
                 * 1 进入 2 离开 3 停留在围栏中 4 定位失败
                 */
				Bundle bundle = intent.getExtras();
				// These ids are absent when the status is a location failure, so customId is only
				// appended for other statuses.
				String customId = bundle.getString(GeoFence.BUNDLE_KEY_CUSTOMID);
				String fenceId = bundle.getString(GeoFence.BUNDLE_KEY_FENCEID);
				int status = bundle.getInt(GeoFence.BUNDLE_KEY_FENCESTATUS);
				StringBuffer statusStr = new StringBuffer();
				switch (status) {
				case GeoFence.STATUS_IN:
					statusStr.append("进入");
					break;
				case GeoFence.STATUS_OUT:
					statusStr.append("离开");
					break;
				case GeoFence.STATUS_STAYED:
					statusStr.append("停留在");
					break;
				case GeoFence.STATUS_LOCFAIL:// 定位失败的情况下，不会返回customId和fenceId两个字段
					statusStr.append("定位失败");
					break;
				default:
					break;
				}
				// For example, entering a fence whose custom id is Lab yields the text 进入 'Lab'.
				if (status != GeoFence.STATUS_LOCFAIL && !TextUtils.isEmpty(customId)) {
					statusStr.append(" '" + customId + "'");
				}
				String result = statusStr.toString();
				Message messsage = Message.obtain();
				messsage.obj = result;
				messsage.what = WHAT_GEO_FENCE_EVENT;
				// arg1 carries the raw status, which the handler uses to decide whether to enable
				// the button.
				messsage.arg1 = status;
				messsage.arg2 = status;
				GEOFencenSigninActivity.this.mHandler.sendMessage(messsage);
			}
		}
	};

	/**
	 * Only logs whether creating a fence succeeded; the UI does not change either way.
	 */
	@Override
	public void onGeoFenceCreateFinished(List<GeoFence> list, int errorCode, String s) {
		Message createGeoFenceMsg = Message.obtain();

		if (errorCode == GeoFence.ADDGEOFENCE_SUCCESS) {// 判断围栏是否创建成功
			Log.d("GEOFence", "围栏已建立：" + s);
		} else {
			Log.e("GEOFence", "围栏创建失败：" + s);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btn_signin) {
			// 围栏可能先于定位报告进入，尚无定位时等待定位
			if (this.mLocation == null) {
				ToastUtil.toastLong(this.context, "正在获取GPS信息。。。");
				return;
			}
			// The launching intent is reused as the result data, so its other extras go back to
			// the caller as well.
			Intent intent = this.getIntent();
			// Longitude comes first, formatted with six decimals, for example
			// "102.712345,25.043210".
			this.mClassSignInParam.setLngLatSet(new String[] { String.format("%f,%f", this.mLocation.getLongitude(),
					this.mLocation.getLatitude()) });
			intent.putExtra("ClassSignInParam", this.mClassSignInParam);
			this.setResult(Activity.RESULT_OK, intent);
			GEOFencenSigninActivity.this.finish();
		}
	}

}
