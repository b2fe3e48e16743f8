/*
 * Tracks the device location as a started service: it requests updates from GPS and network,
 * adding the fused provider on API 31 and above, and broadcasts each fix locally with timing
 * extras. It also arms a 30-second timer that broadcasts TIMEOUT and stops the service if no fix
 * arrives first. startTime is shared by the start path and each fix to measure the gaps between
 * fixes. The nested Receiver turns these broadcasts into callbacks, with timeouts and errors
 * turned into placeholder locations.
 */
package com.taldenex.attendance.service;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 定位服务类
 * 功能：
 * 1. 后台定位跟踪
 * 2. 定位超时处理
 * 3. 定位数据广播
 */
public class LocationService extends Service implements LocationListener {
    // 广播相关常量
    public static final String ACTION_LOCATION = "com.taldenex.location.LOCATION";
    private static final String TAG = "LocationService";
    /**
     * 30 * 1000 = 30000 ms. Only the wait for the first fix is guarded, because the first fix
     * cancels the timer and nothing re-arms it.
     */
    private static final long LOCATION_TIMEOUT = 30 * 1000; // 30秒超时

    // 实例变量
    private LocationManager locationManager;
    /**
     * Bound to the main looper, so the timeout runs on the main thread even when fixes arrive on
     * the executor.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * stopSelf leads to onDestroy, which removes the location listener and shuts down the
     * executor.
     */
    private final Runnable timeoutRunnable = () -> {
        sendTimeoutBroadcast();
        stopSelf();
    };
    private long startTime;
    /**
     * Created lazily and only on API 31+; it stays null on older versions, so onDestroy checks it.
     */
    private ExecutorService executor;

    /**
     * 发送超时广播
     */
    private void sendTimeoutBroadcast() {
        Intent intent = new Intent(ACTION_LOCATION);
        intent.setPackage(getPackageName());
        intent.putExtra("status", "TIMEOUT");
        // Carries only a status and no location, which is why Receiver checks the status before
        // reading a location.
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);
        Log.d(TAG, "Location timeout broadcast sent");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After being killed, a service that returned START_STICKY is restarted with a null
        // intent, so a restart ends here.
        if (intent == null) {
            Log.w(TAG, "Received null intent, stopping service");
            stopSelf();
            return START_NOT_STICKY;
        }

        // 1. 初始化参数
        long minTimeMillis = intent.getLongExtra("minTimeMillis", 5000);
        // Defaults of 5000 ms and 1 m apply when the starting intent has no such extras.
        float minDistance = intent.getFloatExtra("minDistanceMeters", 1);

        // 2. 获取定位服务
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // At least one of GPS or network must be on. The fused provider is not checked here.
        if (locationManager == null || (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            Log.e(TAG, "No available location providers");
            stopSelf();
            return START_NOT_STICKY;
        }

        // 3. 启动超时定时器
        timeoutHandler.postDelayed(timeoutRunnable, LOCATION_TIMEOUT);

        // 4. 启动定位更新
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Set just before requesting updates, so the first fix's elapsed time is the time to
            // first fix.
            startTime = System.currentTimeMillis();
            // API 31+ path. The three providers share one single-thread executor, so fixes arrive
            // off the main thread one at a time.
            if (Build.VERSION.SDK_INT >= 31) {
                // Kept across repeated start commands, so every provider and every start share one
                // thread.
                if (executor == null) executor = Executors.newSingleThreadExecutor();
                // The builder argument is the update interval in milliseconds.
                LocationRequest locationRequest = new LocationRequest.Builder(minTimeMillis)
                        .setMinUpdateDistanceMeters(minDistance)
                        .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
                        .build();
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationRequest, executor, this);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locationRequest, executor, this);
                locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, locationRequest, executor, this);
            } else {
                // These overloads deliver fixes on the calling thread's looper, which is the main
                // thread inside onStartCommand.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMillis, minDistance, this);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMillis, minDistance, this);
            }
            
            Log.d(TAG, "Location tracking started at: " + startTime);
            // Each further start posts the timeout again; removeCallbacks in handleLocationUpdate
            // clears every pending copy at once.
            return START_STICKY;
        } else {
            // Both fine and coarse permission are required. The timeout already posted is cleared
            // by onDestroy after stopSelf.
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    /**
     * 处理位置更新
     */
    private void handleLocationUpdate(Location location) {
        // 1. 取消超时定时器
        timeoutHandler.removeCallbacks(timeoutRunnable);

        // 2. 记录时间
        long currentTime = System.currentTimeMillis();
        // This is the interval since the previous fix, or since tracking started for the first
        // fix. startTime advances to now once it is stored, so each fix measures its own gap.
        long elapsedTime = currentTime - startTime;
        Log.d(TAG, "onLocationChanged: " + location.getLatitude() + ", " + location.getLongitude() + "\nProvider: " + location.getProvider()
                + "\nAccuracy: " + location.getAccuracy() + ", " + location.getTime() + ", " + location.getElapsedRealtimeNanos());
        Log.d(TAG, "Location tracking ended at: " + currentTime + ", elapsed time: " + elapsedTime + " ms");

        // 3. 创建并发送广播
        Intent intent = new Intent(ACTION_LOCATION);
        intent.setPackage(getPackageName()); // 设置包名，确保只有本应用能接收到广播
        
        // 添加附加数据
        Bundle extras = location.getExtras();
        // Providers may supply a location with no extras, so a fresh Bundle holds the timing
        // values.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putLong("endTime", currentTime);
        extras.putLong("startTime", startTime);
        extras.putLong("elapsedTime", elapsedTime);
        startTime = currentTime;
        // This status goes into the location's extras, not onto the intent, so Receiver finds no
        // intent status and takes the location path.
        extras.putString("status", "SERVICE_RUNNING");
        // The timing extras are written into the provider's own Location object before it is
        // parcelled.
        location.setExtras(extras);
        
        intent.putExtra("location", location);
        // Uses the same local channel as the timeout broadcast, so one Receiver registered with
        // LocalBroadcastManager gets both.
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Runs on the executor thread on API 31+ and on the main thread below that.
        handleLocationUpdate(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(TAG, "onStatusChanged: " + provider + ", status: " + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(TAG, "onProviderEnabled: " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(TAG, "onProviderDisabled: " + provider);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 1. 清理资源
        timeoutHandler.removeCallbacksAndMessages(null);

        // 2. 发送服务停止广播
        Intent intent = new Intent(ACTION_LOCATION);
        intent.putExtra("status", "SERVICE_STOPPED");
        // This stop notice goes through Context.sendBroadcast rather than LocalBroadcastManager
        // and carries no package restriction.
        sendBroadcast(intent);

        // 3. 移除定位监听
        if (locationManager != null) {
            // One call detaches this listener from every provider it was registered with.
            locationManager.removeUpdates(this);
            locationManager = null;
        }
        // shutdown accepts no new tasks but lets fixes already queued finish.
        if (executor != null) executor.shutdown();
    }

    /**
     * 定位广播接收器基类
     * 子类需要实现onLocationChanged方法来处理定位结果
     */
    public static abstract class Receiver extends BroadcastReceiver {
        /**
         * 定位结果回调方法
         * 
         * @param location 定位结果
         */
        public abstract void onLocationChanged(Location location);
        /**
         * 定位错误回调方法
         *
         * @param location 带错误信息的定位结果
         */
        public abstract void onLocationError(Location location);
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // 超时广播不携带位置，需先判断状态
                String status = intent.getStringExtra("status");
                // Checked first because a timeout broadcast carries no location.
                if ("TIMEOUT".equals(status)) {
                    handleTimeout();
                    return;
                }

                Location location = intent.getParcelableExtra("location");
                // Any broadcast without a TIMEOUT status and without a location, for example a
                // stop notice, ends up as an error placeholder.
                if (location == null) {
                    handleError("Location is null");
                    return;
                }

                onLocationChanged(location);
            } catch (Exception e) {
                // Failures while reading the intent, such as unparcelling errors, are reported as
                // a placeholder instead of being thrown.
                Log.e("LocationReceiver", "Data parsing error:\n " + e.getMessage());
                handleError("Data parsing error:\n " + e.getMessage());
            }
        }
        
        private void handleTimeout() {
            Log.e("LocationReceiver", "Location request timed out");
            // Timeouts and errors both reach subclasses through onLocationChanged; the error extra
            // is what tells a placeholder from a real fix.
            onLocationChanged(createTimeoutLocation());
        }
        
        private void handleError(String message) {
            Log.e("LocationReceiver", message);
            onLocationChanged(createErrorLocation(message));
        }
        
        /**
         * The placeholder is at latitude 0, longitude 0 with accuracy 0, and its only extra is
         * error.
         */
        private Location createTimeoutLocation() {
            Location location = new Location("");
            location.setLatitude(0);
            location.setLongitude(0);
            location.setAccuracy(0);
            Bundle extras = new Bundle();
            extras.putString("error", "Location timeout");
            location.setExtras(extras);
            return location;
        }
        
        private Location createErrorLocation(String message) {
            Location location = new Location("");
            location.setLatitude(0);
            location.setLongitude(0);
            location.setAccuracy(0);
            Bundle extras = new Bundle();
            extras.putString("error", message);
            location.setExtras(extras);
            return location;
        }
    }
}
