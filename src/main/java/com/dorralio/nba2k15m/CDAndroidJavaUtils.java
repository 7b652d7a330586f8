package com.dorralio.nba2k15m;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextPaint;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.ConnectionClosedException;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

/**
 * Activity the native engine calls into for device queries, HTTP transfers, text rendering,
 * alarms, dialogs and the accelerometer. This instance is itself the sensor listener. Methods that
 * touch windows, dialogs or activities post their work with runOnUiThread.
 */
public class CDAndroidJavaUtils extends Activity implements SensorEventListener{
    private static final String TAG = "CDAndroidJavaUtils";
    private static final boolean DEBUG = false;

    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };


    protected Activity mCachedActivity = null;

    private String uniqueID = null;
    /**
     * Reloaded from preferences before each use, so it is only a working copy of the persisted
     * list.
     */
    private ArrayList<Integer> mNotificationIDs = null;

    private X509TrustManager mOrigTrustManager = null;
    private boolean mLastTrustManagerWasIgnorer = false;
    private SSLSocketFactory mPreviousSocketFactory = null;
    private SSLSocketFactory mIgnoringSocketFactory = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * Progress bumps that arrived while no dialog existed; the next bump after the dialog is up
     * replays them.
     */
    private int mMissedProgressBumps = 0;
    /**
     * Created on first use; setUpTextPaint defines the key layout.
     */
    private HashMap <Integer, Typeface> mFontMap = null;


    //Keyboard-related variables.
    private final SoftKeyboardResult mKeyboardResultRecv = new SoftKeyboardResult();



    /**
     * Selectors for getSystemInt. Each getter has its own numbering starting at 1, so the same
     * number means different things in each getSystem* method. The values must match what the
     * native side passes in.
     */
    public final int ANDROID_INT_ROTATION = 1;
    public final int ANDROID_INT_STATUS_BAR_TOP = 2;
    public final int ANDROID_INT_TITLE_BAR_TOP = 3;
    public final int ANDROID_INT_PADDING_TOP = 4;
    public final int ANDROID_INT_DISPLAY_WIDTH = 5;
    public final int ANDROID_INT_DISPLAY_HEIGHT = 6;
    public final int ANDROID_INT_NUM_CPU_CORES = 7;
    public final int ANDROID_INT_RAM_AVAILABLE = 8;
    public final int ANDROID_INT_VERSION_CODE = 9;
    public final int ANDROID_INT_SDK_VERSION = 10;

    /**
     * The only selector for getSystemLong; any other value returns -1.
     */
    public final int ANDROID_LONG_DOWNLOAD_CACHE_SIZE = 1;

    /**
     * Selectors for getSystemString; unknown values return "".
     */
    public final int ANDROID_STR_INTERNAL_PATH = 1;
    public final int ANDROID_STR_EXTERNAL_PATH = 2;
    public final int ANDROID_STR_MODEL = 3;
    public final int ANDROID_STR_PRODUCT = 4;
    public final int ANDROID_STR_MANUFACTURER = 5;
    public final int ANDROID_STR_ANDROID_ID = 6;
    public final int ANDROID_STR_LANGAUGE = 7;
    public final int ANDROID_STR_COUNTRY = 8;
    public final int ANDROID_STR_APP_VERSION = 9;
    public final int ANDROID_STR_DOWNLOADS_DIR = 10;
    public final int ANDROID_STR_RANDOM_UUID = 11;
    public final int ANDROID_STR_PACKAGE_NAME = 12;
    public final int ANDROID_STR_APK_KEY_HASH = 13;
    public final int ANDROID_STR_OS_VERSION = 14;
    public final int ANDROID_STR_OS_CODENAME = 15;
    public final int ANDROID_STR_BRAND = 16;
    public final int ANDROID_STR_CPU_ABI = 17;
    public final int ANDROID_STR_CPU_ABI2 = 18;
    public final int ANDROID_STR_DISPLAY = 19;
    public final int ANDROID_STR_KEYBOARD = 20;
    public final int ANDROID_STR_INSTALLER = 21;

    /**
     * SharedPreferences file and key for the first-run marker. Only whether the key exists is
     * checked, never its stored value.
     */
    private final String PREF_PRIVATE_ID = "CD_PRIVATE_PREFS";
    private final String PREF_FIRST_RUN = "FIRST_RUN";

    /**
     * Selectors for getSystemBool; unknown values return false.
     */
    public final int ANDROID_BOOL_EXT_STORAGE_AVAIL = 1;
    public final int ANDROID_BOOL_EXT_STORAGE_WRITABLE = 2;
    public final int ANDROID_BOOL_NETWORK_AVAIL = 3;
    public final int ANDROID_BOOL_IS_FINISHING = 4;
    public final int ANDROID_BOOL_IS_DEBUGGABLE = 5;
    public final int ANDROID_BOOL_IS_FIRST_RUN = 6;

    /**
     * Selectors for getSystemFloat; unknown values return 0.
     */
    public final int ANDROID_FLOAT_XDPI = 1;
    public final int ANDROID_FLOAT_YDPI = 2;

    /**
     * Used both as the SharedPreferences file name and as the key inside it that holds the alarm
     * notification ID list.
     */
    private final String PREF_ALARM_NOTIFICATIONS = "CD_ALARMS";


    //Accelerometer stuff
    private SensorManager mSensorManager = null;
    private Sensor mAccelerometer = null;
    /**
     * Keeps the listener from being registered twice, or unregistered when it is not registered.
     */
    private boolean mAccelerometerEnabled = false;







    private void DumpHex(byte[] pData, int dataSize) {
    }



    private void SetUpIgnoringSocketFactory() {
        TrustManagerFactory tmf = null;

        try {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore)null);
        } catch (Exception e) {
            Log.e(TAG, "Error in SetUpIgnoringSocketFactory");
            Log.e(TAG, "Error: " + e.toString());
            Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
        }

        TrustManager [] wrappedTrustManagers = null;

        if (tmf != null) {
            TrustManager tms[] = tmf.getTrustManagers();
            mOrigTrustManager = (X509TrustManager)tms[0];     // just one

            mPreviousSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();


            wrappedTrustManagers = new TrustManager[]{ new X509TrustManager () {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return mOrigTrustManager.getAcceptedIssuers();
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    mOrigTrustManager.checkClientTrusted(certs, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    try {
                        mOrigTrustManager.checkServerTrusted(certs, authType);
                    }
                    catch (CertificateExpiredException e) {
                        // Expired certificates are accepted by this factory.
                    }
                    catch (CertificateException e) {
                        // An expiry found on the certificate path is accepted too; every other failure stands.
                        Throwable cause = e.getCause();
                        while (cause != null && !(cause instanceof CertificateExpiredException)) cause = cause.getCause();
                        if (cause == null) throw e;
                    }
                }
            }};
        }

        SSLContext sc = null;

        try {
            sc = SSLContext.getInstance("TLS");
            sc.init(null, wrappedTrustManagers, null);
        } catch (Exception e) {
            Log.e(TAG, "Error in SetUpIgnoringSocketFactory");
            Log.e(TAG, "Error: " + e.toString());
            Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
        }

        if (sc != null) {
            mIgnoringSocketFactory = sc.getSocketFactory();
        }
    }





    /**
     * postHTTPContent:
     *  Performs an HTTP post operation, delivering results back via native call to client code.
     */
    public void postHTTPContent(final long userPtr, String strURL, String fileName, int port, boolean useSecure, byte[] data,
                                String headers, String requestMethod, long options) {
        // Any failure while building the URL is only logged, and the caller then gets no result
        // callback.
        try {
            String protocol;
            URL url;
            if (useSecure) {
                protocol = "https";
            } else {
                protocol = "http";
            }

            // A missing leading slash is added, so "x/y" becomes "/x/y"; an empty fileName stays
            // empty.
            if ((fileName.length() > 0) && (fileName.charAt(0) != '/')) {
                fileName = "/" + fileName;
            }
            // Port 0 means the protocol's default port, so no port goes into the URL.
            if (port == 0) {
                url = new URL(protocol, strURL, fileName);
            } else {
                url = new URL(protocol, strURL, port, fileName);
            }

            final HTTPParameters params = new HTTPParameters(url, headers, requestMethod, options);
            final long cdUserPtr = userPtr;
            final boolean bSecure = useSecure;
            final byte cdData[] = data;

            // The task is created and executed on the UI thread, where AsyncTask then runs
            // onPostExecute. An exception here is only logged, and no result is delivered.
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        new ProcessHTTPPostTask(cdUserPtr, bSecure, cdData).execute(params);
                    } catch(Exception e) {
                        // Catch and log all errors, keep the UI running!
                        Log.e(TAG, "Error attempting ProcessHTTPPostTask()" + e.toString());
                        Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                    }
                }
            };

            runOnUiThread(runnable);
        } catch (Exception e) {
            // Catch and log all errors, keep the UI running!
            Log.e(TAG, "Error in postHTTPContent()" + e.toString());
            Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
        }
    }

    /**
     * getHTTPContent:
     *  Get  an arbitrary URL and stream the contents to the caller.
     */
    public void getHTTPContent(final long userPtr, String strURL, String fileName, int port, boolean useSecure,
                               String headers, String requestMethod, long options) {
        try {
            String protocol;
            URL url;
            if (useSecure) {
                protocol = "https";
            } else {
                protocol = "http";
            }

            if ((fileName.length() > 0) && (fileName.charAt(0) != '/')) {
                fileName = "/" + fileName;
            }
            if (port == 0) {
                url = new URL(protocol, strURL, fileName);
            } else {
                url = new URL(protocol, strURL, port, fileName);
            }

            final HTTPParameters params = new HTTPParameters(url, headers, requestMethod, options);
            final long cdUserPtr = userPtr;
            final boolean bSecure = useSecure;

            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        ProcessHTTPGetTask pageTask = new ProcessHTTPGetTask(cdUserPtr, bSecure);
                        // Registered before execute so that cancelHTTPProcess can be handed this
                        // task. It is cleared again in onPostExecute, or when the read loop sees a
                        // cancel.
                        CDAndroidNativeCalls.setHTTPProcessInstance(cdUserPtr, pageTask);
                        pageTask.execute(params);
                    } catch(Exception e) {
                        // Catch and log all errors, keep the UI running!
                        Log.e(TAG, "Error attempting ProcessHTTPGetTask()" + e.toString());
                        Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                    }
                }
            };

            runOnUiThread(runnable);
        } catch (Exception e) {
            // Catch and log all errors, keep the UI running!
            Log.e(TAG, "Error in postHTTPContent()" + e.toString());
            Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
        }
    }

    /**
     * process must be a ProcessHTTPGetTask as registered by getHTTPContent; null is ignored.
     * Cancelling sets the flag the read loop checks between chunks, and mayInterrupt also
     * interrupts the worker thread.
     */
    public void cancelHTTPProcess(Object process, boolean mayInterrupt) {
        if (process != null) {
            ProcessHTTPGetTask task = (ProcessHTTPGetTask)process;
            task.cancel(mayInterrupt);
        }
    }


    /**
     * getSystemInt:
     *  retrieves the specified system integer (see native code for enums)
     *
     * @param idx = which value to retrieve
     *
     * @return - The retrieved value, or -1 if inapplicable.
     */
    public int getSystemInt(int idx) {
        // -1 is returned for unknown selectors and stays in place when a lookup fails.
        int ret = -1;

        switch(idx) {
        case ANDROID_INT_ROTATION:
        {
            WindowManager windowMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            ret = windowMgr.getDefaultDisplay().getRotation();
            break;
        }

        case ANDROID_INT_STATUS_BAR_TOP:
        {
            // Top of the visible display frame, which is pushed down by a visible status bar.
            Rect r = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            ret = r.top;
            break;
        }

        case ANDROID_INT_TITLE_BAR_TOP:
        {
            // Top of the content view inside the window, below any title bar.
            ret = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
            break;
        }


        case ANDROID_INT_PADDING_TOP:
        {
            View v = getWindow().getDecorView();
            ret = v.getPaddingTop();
            break;
        }


        case ANDROID_INT_DISPLAY_WIDTH:
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            ret = metrics.widthPixels;
            break;
        }


        case ANDROID_INT_DISPLAY_HEIGHT:
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            ret = metrics.heightPixels;
            break;
        }

        case ANDROID_INT_NUM_CPU_CORES:
        {
            // Falls back to 1. If the directory cannot be listed, listFiles returns null, and the
            // exception from reading its length leaves 1 in place.
            ret = 1;

            try {
                File dir = new File("/sys/devices/system/cpu/");
                class CpuFilter implements FileFilter {
                    @Override
                    public boolean accept(File pathname) {
                        // Check if filename is "cpu", followed by a single digit number
                        if(Pattern.matches("cpu[0-9]", pathname.getName())) {
                            return true;
                        }
                        return false;
                    }
                }

                // Filter to only list the devices we care about
                File[] files = dir.listFiles(new CpuFilter());

                //TODO:  need to detect if hyper-threaded!

                // Return the number of cores
                ret = files.length;


            } catch(Exception e) {
            }

            break;
        }

        case ANDROID_INT_RAM_AVAILABLE:
        {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // Bytes are converted to whole megabytes, truncated: 1,610,612,736 bytes gives 1536.
            ret = (int)(mi.availMem / 1048576L);

            break;
        }

        case ANDROID_INT_VERSION_CODE:
        {
            try {
                PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                ret = pinfo.versionCode;
            } catch (Exception e) {
                Log.e(TAG, "Error in getSystemInt():" + e.toString());
                Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
            }

            break;
        }

        case ANDROID_INT_SDK_VERSION:
            ret = Build.VERSION.SDK_INT;
            break;

        default:
            //Unsupported!
            break;
        }

        return ret;
    }



    /**
     * getSystemLong:
     *  retrieves the specified system long (see native code for enums)
     *
     * @param idx = which value to retrieve
     *
     * @return - The retrieved value, or -1 if inapplicable.
     */
    public long getSystemLong(int idx) {
        long ret = -1L;

        switch(idx) {
        case ANDROID_LONG_DOWNLOAD_CACHE_SIZE:
        {
            File base = Environment.getDownloadCacheDirectory();
            StatFs stat = new StatFs(base.getPath());

            //Keep a small reserve of blocks out of the reported space.
            long availableBlocks = stat.getAvailableBlocks() - 4L;

            // Both factors are long, so large volumes do not overflow. For example, 1000 available
            // blocks of 4096 bytes gives (1000 - 4) * 4096 = 4,079,616 bytes.
            ret = stat.getBlockSize()*availableBlocks;

            break;
        }

        default:
            //Unsupported!
            break;
        }

        return ret;
    }

    /**
     * getSystemString:
     *  retrieves the specified system string (see native code for enums)
     *
     * @param idx = which value to retrieve
     *
     * @return - The retrieved value, or empty string if inapplicable.
     */
    public String getSystemString(int idx) {
        String ret = "";

        switch(idx) {
        case ANDROID_STR_INTERNAL_PATH:
        {
            File path = getApplicationContext().getFilesDir();
            ret = path.getAbsolutePath();
            break;
        }

        case ANDROID_STR_EXTERNAL_PATH:
        {
            File path = getApplicationContext().getExternalFilesDir(null);
            ret = path.getAbsolutePath();
            break;
        }

        case ANDROID_STR_MODEL:
            ret = Build.MODEL;
            break;

        case ANDROID_STR_PRODUCT:
            ret = Build.PRODUCT;
            break;

        case ANDROID_STR_MANUFACTURER:
            ret = Build.MANUFACTURER;
            break;

        case ANDROID_STR_ANDROID_ID:
            ret = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            break;

        case ANDROID_STR_LANGAUGE:
            ret = Locale.getDefault().getLanguage();
            break;

        case ANDROID_STR_COUNTRY:
            ret = Locale.getDefault().getCountry();
            break;

        case ANDROID_STR_APP_VERSION:
            try {
                PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                ret = pinfo.versionName;
            } catch (Exception e) {
                Log.e(TAG, "Error in getSystemString():" + e.toString());
                Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
            }
            break;

        case ANDROID_STR_DOWNLOADS_DIR:
        {
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // mkdirs creates the public Downloads directory if it is missing. Its result is not
            // checked, so the path is returned either way.
            path.mkdirs();
            ret = path.getAbsolutePath();
            break;
        }

        case ANDROID_STR_RANDOM_UUID:
        {
            // A fresh value on each call; it is not stored anywhere.
            ret = UUID.randomUUID().toString();
            break;
        }

        case ANDROID_STR_PACKAGE_NAME:
        {
            ret = getApplicationContext().getPackageName();
            break;
        }


        case ANDROID_STR_APK_KEY_HASH:
        {
            try {
                PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(
                        getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
                // One entry per signing certificate: the SHA-1 digest of the certificate bytes in
                // Base64, with entries joined by commas. trim removes the line break that
                // Base64.DEFAULT appends.
                for (Signature signature : info.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());

                    if (ret.length() > 0) {
                        ret += ",";
                    }

                    ret += Base64.encodeToString(md.digest(), Base64.DEFAULT);
                    ret = ret.trim();
                }

            } catch (PackageManager.NameNotFoundException e) {
                // On failure the exception name replaces any hashes, so callers cannot read this
                // value as a hash.
                ret = "NameNotFoundException";
            } catch (NoSuchAlgorithmException e) {
                ret = "NoSuchAlgorithmException";
            }
            break;
        }

        case ANDROID_STR_OS_VERSION:
        {
            ret = Build.VERSION.RELEASE;
            break;
        }

        case ANDROID_STR_OS_CODENAME:
        {
            ret = Build.VERSION.CODENAME;
            break;
        }

        case ANDROID_STR_BRAND:
        {
            ret = Build.BRAND;
            break;
        }

        case ANDROID_STR_CPU_ABI:
        {
            ret = Build.CPU_ABI;
            break;
        }

        case ANDROID_STR_CPU_ABI2:
        {
            ret = Build.CPU_ABI2;
            break;
        }

        case ANDROID_STR_DISPLAY:
        {
            ret = Build.DISPLAY;
            break;
        }

        case ANDROID_STR_KEYBOARD:
        {
            ret = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            break;
        }

        case ANDROID_STR_INSTALLER:
        {
            // May be null when no installer package is recorded for this app.
            ret = getApplicationContext().getPackageManager().getInstallerPackageName(getApplicationContext().getPackageName());
            break;
        }


        default:
            //Unsupported!
            break;
        }

        return ret;
    }

    /**
     * getActivityInfo:
     *  determines if the specified package is installed.
     *
     * @param className = Name of the package to check for.
     *
     * @return - True if installed, False otherwise.
     */
    public boolean getActivityInfo(String className)
    {
        // Reports whether a package with the given name is installed; the activities in it are not
        // inspected.
        boolean ret = false;
        try {
            PackageManager pm = getApplicationContext().getPackageManager();
            PackageInfo info = pm.getPackageInfo(className, PackageManager.GET_ACTIVITIES);
            if (info != null) {
                ret = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            ret = false;
        }

        return ret;
    }



    /**
     * isNetworkAvailable:
     *  Determines whether network connectivity is present
     *
     * @return - True if connected, False otherwise.
     */
    public boolean isNetworkAvailable() {
        boolean ret = false;

        //Make sure we have permission to query the connection manager.  If we don't,
        // just return true and let the OS fail and rollback as best it can.
        int hasPermission = getApplicationContext().getPackageManager().checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, "com.dorralio.nba2k15m");
        if (hasPermission == PackageManager.PERMISSION_GRANTED) {

            ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // if no network is available networkInfo will be null, otherwise check if we are connected
            if (networkInfo == null) {
                // check for wifi and mobile not being null, then if connected.
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (wifi != null && wifi.isConnected()) {
                    ret = true;
                }
                if (mobile != null && mobile.isConnected()) {
                    ret = true;
                }
            } else if (networkInfo.isConnected()) {
                ret = true;
            }

        } else {
            Log.e(TAG, "isNetworkAvailable(): ACCESS_NETWORK_STATE permission NOT granted!");
            ret = true;
        }

        return ret;
    }


    /**
     * isUsingWiFi:
     *  Returns whether or not the network connection is present over a non-mobile network.
     *  Geared toward being able to allow expensive operations during important fetches.
     *
     *  @return - True if connected, False otherwise.
     */
    public boolean isUsingWiFi() {
        boolean ret = false;

        int hasPermission = getApplicationContext().getPackageManager().checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, "com.dorralio.nba2k15m");
        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                int netType = networkInfo.getType();
                switch (netType) {
                // Every mobile subtype counts as not WiFi. With the permission granted but no
                // connected network, the result is false.
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                    ret = false;
                    break;

                default:
                    //Every non-mobile connection type counts, Bluetooth included.
                    ret = true;
                    break;
                }
            }
        } else {
            Log.e(TAG, "isUsingWiFi(): ACCESS_NETWORK_STATE permission NOT granted!");
            ret = true;
        }
        return ret;
    }

    /**
     * getSystemBool:
     *  retrieves the specified system boolean (see native code for enums)
     *
     * @param idx = which value to retrieve
     *
     * @return - The retrieved value.
     */
    public boolean getSystemBool(int idx) {
        boolean ret = false;
        String state;

        switch(idx) {
        case ANDROID_BOOL_EXT_STORAGE_AVAIL:
            state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                ret = true;
            }
            else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                ret = true;
            }
            break;

        case ANDROID_BOOL_EXT_STORAGE_WRITABLE:
            state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                ret = true;
            }
            break;

        case ANDROID_BOOL_NETWORK_AVAIL:
            ret = isNetworkAvailable();
            break;


        case ANDROID_BOOL_IS_FINISHING:

            ret = isFinishing();
            break;


        case ANDROID_BOOL_IS_DEBUGGABLE:
            ret = ((getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            break;


        case ANDROID_BOOL_IS_FIRST_RUN:
        {
            // True only on the first call for this app's data. That call writes the marker and
            // commits synchronously, so every later call returns false, even after a restart.
            SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(PREF_PRIVATE_ID, Context.MODE_PRIVATE);
            if (!sharedPrefs.contains(PREF_FIRST_RUN)) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean(PREF_FIRST_RUN, false);
                editor.commit();

                ret = true;
            }
            break;
        }

        default:
            //Unsupported!
            break;
        }

        return ret;
    }



    /**
     * getSystemFloat:
     *  retrieves the specified system float (see native code for enums)
     *
     * @param idx = which value to retrieve
     *
     * @return - The retrieved value, or 0 if inapplicable.
     */
    public float getSystemFloat(int idx) {
        float ret = 0.0f;

        switch(idx) {
        case ANDROID_FLOAT_XDPI:
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            ret = metrics.xdpi;
            break;
        }

        case ANDROID_FLOAT_YDPI:
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            ret = metrics.ydpi;
            break;
        }

        default:
            //Unsupported!
            break;
        }

        return ret;
    }


    /* Checks if external storage is available for at least reading */
    public static boolean isExternalStorageAvailable() {
        boolean ret = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            ret = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            ret = true;
        }

        return ret;
    }


    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        boolean ret = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            ret = true;
        }

        return ret;
    }


    /**
     * getInternalPath:
     *  determines the root path for internally-stored app data.  Note that
     *  this may be different between devices.
     *
     * @return - The internally-stored app data root path.
     */
    public String getInternalPath() {
        File path = getApplicationContext().getFilesDir();
        String pathString = path.getAbsolutePath();
        return pathString;
    }


    /**
     * getExternalPath:
     *  determines the root path for external-stored app data.  Note that
     *  this may be different between devices.  Also, the external storage
     *  may not be available.
     *
     * @return - The external-stored app data root path.
     */
    public String getExternalPath() {
        File path = getApplicationContext().getExternalFilesDir(null);
        String pathString = path.getAbsolutePath();
        return pathString;
    }


    /**
     * displayFatalError:
     *  Displays the specified message to the user; closing it reports a bad install to the engine.
     *
     * @param messageArg - Error message to display to the user.
     */
    public void displayFatalError(final String messageArg) {
        final String fMessage = messageArg;
        final CDAndroidJavaUtils utils = this;

        Runnable runnable = new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(utils);
                builder.setMessage(fMessage);
                // Back presses and outside touches cannot close it, so the button is the only way
                // out.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.bad_install_close, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                         //Tell the engine there's a bad install so it can
                         //avoid various clean up operations.
                         CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_EXIT_GAME, true);
                     }
                 });

                AlertDialog alert = builder.create();
                alert.show();
            }
        };

        runOnUiThread(runnable);
    }


   /**
    * triggerFinish:
    *  Calls finish() on the corresponding activity instance.  Note that we can only call
    *  the finish method on the UI thread, so we do this via this helper method.
    */
    public void triggerFinish() {
        final CDAndroidJavaUtils utils = this;

        Runnable runnable = new Runnable() {
            public void run() {
                utils.finish();
            }
        };

        runOnUiThread(runnable);
    }


    /**
     * openWebBrowser:
     *  Opens a web browser intent for the specified URL.  Note that we can only call
     *  the function on the UI thread, so we do this via this helper method.
     *
     *  @return - always true.
     */
    public boolean openWebBrowser(String strURL, boolean bEmbedded) {
        final String finalURL = strURL;
        final Uri finalUri = Uri.parse(strURL);
        final boolean finalEmbedded = bEmbedded;
        final CDAndroidJavaUtils utils = this;

        Runnable runnable = new Runnable() {
            public void run() {
                // Embedded mode opens CDWebViewActivity and passes the URL both as the intent data
                // and as the "param_url" extra.
                if (finalEmbedded) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, finalUri, utils, CDWebViewActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("param_url", finalURL);
                        intent.putExtras(bundle);

                        utils.startActivity(intent);
                    } catch(Exception e) {
                        Log.e(TAG, "openWebBrowser(" + finalURL + ") failed!");
                    }
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, finalUri);
                        utils.startActivity(intent);
                    } catch(Exception e) {
                        Log.e(TAG, "openWebBrowser(" + finalURL + ") failed!");
                    }
                }
            }
        };

        runOnUiThread(runnable);

        //NOTE:
        //We currently return true no matter what here.  Ideally, the open call would be
        //a synchronous call so that one could check for intent support on the device.
        return true;
    }


    /**
     * hasBrowserIntent:
     *  Determines whether a Browser application is present on the device.
     */
    public boolean hasBrowserIntent(String strURL) {
        final PackageManager pm = getApplicationContext().getPackageManager();
        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        final Uri uri = Uri.parse(strURL);
        intent.setData(uri);

        // MATCH_DEFAULT_ONLY limits the check to activities that startActivity could pick for this
        // implicit intent.
        final List<ResolveInfo> list = pm.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);

        return list.size() > 0;
    }


    /**
     * isMailClientPresent:
     *  Determines whether a Email application is present on the device.
     */
    public boolean isMailClientPresent() {
        // Uses the same action and type as sendEmail, so this tells whether that intent can be
        // resolved.
        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        PackageManager pm = getApplicationContext().getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        return (list.size() != 0);
    }



    /**
     * allowDeviceToSleep:
     *  Prevents or allows the device's screen from turning off
     */
    public void allowDeviceToSleep(boolean bAllow) {
        final boolean finalAllow = bAllow;
        final CDAndroidJavaUtils utils = this;

        Runnable runnable = new Runnable() {
            public void run() {
                Window wnd = utils.getWindow();
                if (wnd != null) {
                    // true lets the screen turn off by clearing FLAG_KEEP_SCREEN_ON; false keeps
                    // the screen on.
                    if (finalAllow) {
                        wnd.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        wnd.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            }
        };

        runOnUiThread(runnable);
    }


    /**
     * controlSoftKeyboard:
     *  Requests a SoftKeyboard be shown or hidden.
     */
    public void controlSoftKeyboard(boolean show, int flags) {
        final boolean fShow = show;
        final int fFlags = flags;
        final CDAndroidJavaUtils utils = this;

        Runnable runnable = new Runnable() {
            public void run() {
                InputMethodManager inputMgr = (InputMethodManager)utils.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The view is looked up when the Runnable runs. With no view or input manager, the
                // request is only logged and no result reaches the native side.
                View view = CDAndroidBoot.getGameInstance().getCurrentView();
                if (view != null && inputMgr != null) {
                    if (fShow == true) {
                        inputMgr.showSoftInput(view, fFlags, mKeyboardResultRecv);
                    }
                    else {
                        IBinder binder = view.getWindowToken();
                        inputMgr.hideSoftInputFromWindow(binder, fFlags, mKeyboardResultRecv);
                    }
                }
                else {
                    Log.i(TAG, "CDAndroidJavaUtils::controlSoftKeyboard() view == null || inputMgr == null!");
                }
            }
        };

        runOnUiThread(runnable);
    }

    /**
     * sendEmail:
     *  Sends the specified e-mail via an email intent to the specified target.
     */
    public void sendEmail(String subject, String body, String destination, String additionalInfo) {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        emailIntent.setType("message/rfc822");
        // EXTRA_EMAIL takes an array of addresses, hence the one-element array.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { destination });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body.subSequence(0, body.length()));



        if (additionalInfo != null) {
            try {
                //Append additional info via an attached text file...
                File tmpFile = File.createTempFile("cdemail", ".txt", getApplicationContext().getExternalFilesDir(null));
                FileWriter fw = new FileWriter(tmpFile);
                fw.write(additionalInfo);
                fw.close();
                tmpFile.deleteOnExit();

                final ArrayList<Uri> uris = new ArrayList<Uri>();
                uris.add(Uri.fromFile(tmpFile));

                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } catch (IOException e1) {
                // Just ignore this, I guess...
            }
        }

        final Intent fEmailIntent = emailIntent;
        final CDAndroidJavaUtils utils = this;

        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    startActivity(Intent.createChooser(fEmailIntent, "Sending e-mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(utils, "There are no e-mail clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        };

        runOnUiThread(runnable);
    }




    private TextPaint setUpTextPaint(int pixelHeight, int fontFamily, boolean boldFont, boolean italicFont) {
        Typeface desiredFont;

        DisplayMetrics metrics = new DisplayMetrics();
        int fontStyle = ((boldFont) ? Typeface.BOLD : Typeface.NORMAL) | ((italicFont) ? Typeface.ITALIC : Typeface.NORMAL);

        if (mFontMap == null) {
            mFontMap = new HashMap<Integer, Typeface>();
        }

        //Cache the fonts, keyed by family+bold+italic...
        int fontHashID = (fontFamily & 0x3);
        // The cache key packs the family into bits 0-1, bold into 0x4 and italic into 0x8. Serif
        // (2) with bold and italic gives 2 | 4 | 8 = 14.
        if (boldFont) {
            fontHashID |= 0x4;
        }

        if (italicFont) {
            fontHashID |= 0x8;
        }


        if (mFontMap.containsKey(fontHashID)) {
            desiredFont = mFontMap.get(fontHashID);
        }
        else {
            // Family 1 is monospace, 2 serif and 3 sans serif; any other value uses the default
            // typeface.
            switch (fontFamily) {
                case 1:
                    desiredFont = Typeface.create(Typeface.MONOSPACE, fontStyle);
                    break;

                case 2:
                    desiredFont = Typeface.create(Typeface.SERIF, fontStyle);
                    break;

                case 3:
                    desiredFont = Typeface.create(Typeface.SANS_SERIF, fontStyle);
                    break;

                default:
                    desiredFont = Typeface.create(Typeface.DEFAULT, fontStyle);
                    break;
            }

            mFontMap.put(fontHashID, desiredFont);
        }


        //Scale the text appropriately for the device
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // pixelHeight scaled by density is only the starting size: 20 at density 2.0 starts at 40,
        // and the loop below shrinks it.
        float textSize = pixelHeight * metrics.density;

        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(desiredFont);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);

        //Shrink the text size until the line height fits into pixelHeight.
        float height;
        // The size is decremented after each measure, so the paint keeps the last size set. That
        // is the first size whose descent - ascent is at most pixelHeight. The loop always runs at
        // least once.
        do {
            paint.setTextSize(textSize);
            height = paint.descent() - paint.ascent();
            textSize--;
        } while (height > pixelHeight);

        return paint;
    }



    /**
     * textAsBitmap:
     *  Creates a bitmap object given a text range and formatting inputs.
     *
     * @return - Integer array representing the ARGB color buffer for the entire bitmap.  The first two elements of
     *           the return array are the width and height of the bitmap.
     */
    public int[] textAsBitmap(String text, int pixelHeight, int colorAlpha, int colorRed, int colorGreen, int colorBlue,
                              int fontFamily, boolean boldFont, boolean italicFont,
                              int bitmapWidth, int bitmapHeight, int offsetX, int offsetY) {

        int textColor = Color.argb(colorAlpha, colorRed, colorGreen, colorBlue);
        float textY;

        TextPaint paint = setUpTextPaint(pixelHeight, fontFamily, boldFont, italicFont);
        paint.setColor(textColor);


        // create bitmap and canvas to draw to
        Bitmap image = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        // ascent is negative, so the baseline sits below offsetY and the tallest glyphs start at
        // offsetY. For example, offsetY 0 with ascent -12 draws on baseline 12.
        textY = offsetY - paint.ascent();
        canvas.drawText(text, offsetX, textY, paint);


        // create a buffer
        int imagePixels[] = new int[(bitmapWidth * bitmapHeight) + 2];
        // Two header ints come first, then pixels row by row with stride bitmapWidth from index 2.
        // A 4 x 3 bitmap gives 2 + 12 = 14 ints.
        imagePixels[0] = bitmapWidth;
        imagePixels[1] = bitmapHeight;

        // copy pixels to buffer
        image.getPixels(imagePixels, 2, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        // The pixels are already in the array, so the bitmap is released before returning.
        image.recycle();

        return imagePixels;
    }



    /**
     * textAsGreyBitmap:
     *  Creates a grey (alpha-only) bitmap object given a text range and formatting inputs,
     *  for use over GL.
     *
     * @return - Byte array representing the grey color buffer for the entire bitmap.
     */
    public byte [] textAsGreyBitmap(String text, int pixelHeight, int colorAlpha, int colorRed, int colorGreen, int colorBlue,
                             int fontFamily, boolean boldFont, boolean italicFont,
                             int bitmapWidth, int bitmapHeight, int offsetX, int offsetY) {
        int textColor = Color.argb(colorAlpha, colorRed, colorGreen, colorBlue);


        TextPaint paint = setUpTextPaint(pixelHeight, fontFamily, boldFont, italicFont);
        paint.setColor(textColor);


        // create bitmap and canvas to draw to
        Bitmap image = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ALPHA_8);
        // ALPHA_8 keeps only an alpha byte per pixel. The red, green and blue arguments therefore
        // do not reach the output; only the alpha of the text color does.
        Canvas canvas = new Canvas(image);

        float textY = offsetY - paint.ascent();
        canvas.drawText(text, offsetX, textY, paint);


        // Sized at one byte per pixel, so 100 x 20 gives 2000 bytes.
        ByteBuffer buff = ByteBuffer.allocate(bitmapWidth * bitmapHeight);
        image.copyPixelsToBuffer(buff);
        byte [] buffArray = buff.array();


        image.recycle();        //Need to make sure this really frees something...

        return buffArray;
    }


    /**
     * textAsBitmapDimensions:
     *  Measures the dimensions of the defined text string using the corresponding format info.
     *
     * @return - Float array representing the [0]-width and [1]-height of the bitmap buffer that would be required
     *           to draw the full text range, followed by [2]-ascent and [3]-descent.
     */
    public float[] textAsBitmapDimensions(String text, int pixelHeight, int fontFamily, boolean boldFont, boolean italicFont, int NumChars, boolean bEndingWS, boolean bIncludeCSpacing) {

        String textToUse = text;

        // -1 means the whole text, and a count beyond the text length also keeps the whole text.
        // Otherwise the first NumChars chars are used, with trailing whitespace dropped unless
        // bEndingWS is set: "ab  " with NumChars 4 measures "ab".
        if (NumChars != -1) {
            if (NumChars <= text.length()) {
                int oneAfterEndIdx = NumChars;

                if (!bEndingWS) {
                    while ((oneAfterEndIdx > 0) && Character.isWhitespace(text.charAt(oneAfterEndIdx - 1))) {
                        oneAfterEndIdx--;
                    }
                }

                textToUse = text.substring(0, oneAfterEndIdx);
            }
        }

        TextPaint paint = setUpTextPaint(pixelHeight, fontFamily, boldFont, italicFont);
        // Height comes from the font metrics, not the text, so it is the same for an empty string,
        // whose width is 0.
        float height = paint.descent() - paint.ascent();
        float width = (textToUse.length() == 0) ? 0 : paint.measureText(textToUse);

        float [] imageDimensions = {width, height, paint.ascent(), paint.descent()};
        return imageDimensions;
    }



    /**
     * calculateWrapLength:
     *  Determines the # of chars required to fill up the desired width if rendered.  Takes into account current
     *  wrapping modes and such.
     *
     * @param inText the bulk of the text that one wants to limit the rendering of
     * @param numChars the # of chars to use of the input text, or -1 to use all of it
     *
     * @return The length of text required to fill up to the specified width or the total # of chars in
     *         the string if it doesn't meet the specified width.
     */
    public int calculateWrapLength(String inText, int numChars, int pixelHeight, int fontFamily, boolean boldFont, boolean italicFont, float inWidth, boolean bBreakOnSpace, boolean bIncludeEndingWS, boolean bHardBreak, boolean bIncludeCSpacing) {

        String text = inText;
        // -1 uses all of inText. Any other value must be between 0 and the length of inText.
        if (numChars != -1) {
            text = inText.substring(0, numChars);
        }


        TextPaint paint = setUpTextPaint(pixelHeight, fontFamily, boldFont, italicFont);

        float width = 0;
        // oneAfterEndIdx is the length of the prefix measured next. The loop stops at the first
        // prefix whose width reaches inWidth, or after the whole text.
        int oneAfterEndIdx = 1;
        boolean inWord = (text.length() > 0 && !Character.isWhitespace(text.charAt(0))) ? true : false;
        int lastKnownGoodBreak = -1;


        while ((oneAfterEndIdx <= text.length()) && (width < inWidth)) {
            boolean isSpace = Character.isWhitespace(text.charAt(oneAfterEndIdx - 1));
            String textToUse = text;

            if (inWord) {
                if (isSpace) {
                    //A word just ended, so this is a break candidate.
                    inWord = false;
                    // lastKnownGoodBreak is the length of a prefix ending in the first whitespace
                    // after a word. It is overwritten at every word end, so it holds the last word
                    // end reached before the loop stopped.
                    lastKnownGoodBreak = oneAfterEndIdx;
                }
            }
            else if (!isSpace) {
                inWord = true;
            }

            textToUse = text.substring(0, oneAfterEndIdx);

            width = paint.measureText(textToUse);

            oneAfterEndIdx++;
        }

        // The loop ends one index past the last prefix it measured, so ret is the length of the
        // prefix that reached inWidth. If even the whole text stayed narrower, every char is
        // taken. Empty text never enters the loop, so it gives 0 for any positive inWidth.
        int ret = oneAfterEndIdx - 1;

        //Choose the desired return value.  Remember that we're doing this one char late.
        if (width < inWidth) {
            //Need to take whole string in this scenario!!
            ret = text.length();
        }
        else if (bBreakOnSpace && (lastKnownGoodBreak != -1)) {
            // Worked example with bBreakOnSpace for "ab cd", where only "ab c" reaches inWidth.
            // The prefixes "a", "ab" and "ab " set lastKnownGoodBreak to 3. "ab c" stops the loop
            // with ret 4. The break gives 3 - 1 = 2 ("ab"), and bIncludeEndingWS then moves ret
            // past the space to 3. Without bBreakOnSpace the result is 4, which includes the char
            // whose width overflowed.
            ret = lastKnownGoodBreak - 1;
        }

        if (bIncludeEndingWS) {
            // Extends the count over any whitespace that directly follows the chosen end.
            while ((ret<text.length()) && (Character.isWhitespace(text.charAt(ret)))) {
                ret++;
            }
        }

        return ret;
    }


   /**
    * performGarbageCollection:
    *  Forces the Java heap to be cleaned up.  Explicitly called from the engine in cases when
    *  a large chunk of memory was just freed and it's a good idea to clean out the heap.
    *  This will likely only affect the Java side's resources since the engine logic is
    *  implemented in C++, but we'll give it a shot...
    */
    public void performGarbageCollection() {
        // The second gc collects objects whose finalizers ran during runFinalization.
        System.gc();
        System.runFinalization();
        System.gc();
    }




   /**
    * parseAlarmNotificationIDs:
    *  Reloads the list of notification IDs from the shared preferences.
    */
    private void parseAlarmNotificationIDs() {
        System.gc();
        System.runFinalization();
        System.gc();

        // The list is rebuilt from scratch each time, so IDs added to the old list but not
        // committed are dropped.
        mNotificationIDs = new ArrayList<Integer>();

        Context context = getApplicationContext();
        // Reads here and writes in commitAlarmNotificationIDs lock the same game instance.
        synchronized (CDAndroidBoot.getGameInstance()) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_ALARM_NOTIFICATIONS, Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                String prefsNotificationIDs = sharedPrefs.getString(PREF_ALARM_NOTIFICATIONS, "");
                if (prefsNotificationIDs != null) {
                    // The list is stored as lowercase hex joined with commas, e.g. "1,a,ff" for 1,
                    // 10, 255. The -1 limit keeps empty pieces, and those are skipped, so ""
                    // yields an empty list. A piece that is not hex throws NumberFormatException
                    // out of this method.
                    String intArrayUnserialized [] = prefsNotificationIDs.toString().split(",", -1);
                    for (String entry : intArrayUnserialized) {
                        if (entry.length() > 0) {
                            mNotificationIDs.add(Integer.valueOf(entry, 16));
                        }
                    }
                }
            }
        }
    }

   /**
    * commitAlarmNotificationIDs:
    *  Flushes the contents of the notification ID list to disk.  This will allow
    *  us to persistently track which notifications the app wants to remove.
    */
    private void commitAlarmNotificationIDs() {
        // The capacity allows 9 chars per ID: up to 8 hex digits plus a comma.
        StringBuilder intArraySerialized = new StringBuilder(mNotificationIDs.size() * 9);
        boolean bAfterFirst = false;

        for (int entry : mNotificationIDs) {
            if (bAfterFirst) {
                intArraySerialized.append(",");
            }

            // Written in hex to match the radix-16 parse. A negative ID is written with a minus
            // sign, e.g. "-1", and parses back the same way.
            intArraySerialized.append(Integer.toString(entry, 16));
            bAfterFirst = true;
        }

        Context context = getApplicationContext();
        synchronized (CDAndroidBoot.getGameInstance()) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_ALARM_NOTIFICATIONS, Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_ALARM_NOTIFICATIONS, intArraySerialized.toString());
                editor.commit();
            }
        }
    }


   /**
    * localNotificationRegister:
    *  Creates a notification schedule for the specified time length.
    */
    public boolean localNotificationRegister(String message, String strAction, int iDaysFromNow, int iHoursFromNow, int iMinutesFromNow, int iSecondsFromNow, boolean bRecurring) {

        //TODO:  get this to pass in the correct title string from the client side notification!

        //TODO:  make sure GUID / app qualifier is applied so we can uniquely identify if needed!

        //TODO:  set this up so that it can work with a variable set of notifications.  For example, if it runs
        //multiple schedules it needs to be able to object the appropriate entries

        //TODO:  make this also work if the game is killed and you register a 2nd time around!


        Context context = getApplicationContext();
        int notifyID = 1;

        //Find the current maximum and generate a unique identifier
        parseAlarmNotificationIDs();
        {
            // The new ID is one more than the largest stored ID. An empty list gives 1, and an ID
            // is never handed out twice while it is still listed.
            int curMax = 0;
            for (int entry : mNotificationIDs) {
                if (curMax < entry) {
                    curMax = entry;
                }
            }

            notifyID = curMax + 1;
        }


        //Integrate the registered ID into the list that's persisted
        mNotificationIDs.add(notifyID);

        long msFromNow = 0;
        // Each term is widened to long before multiplying, since 25 days is 2,160,000,000 ms, more
        // than Integer.MAX_VALUE (2,147,483,647). For example, 1 day and 2 hours give 86,400,000 +
        // 7,200,000 = 93,600,000 ms.
        msFromNow += iDaysFromNow * 24l * 60l * 60l * 1000l;
        msFromNow += iHoursFromNow * 60l * 60l * 1000l;
        msFromNow += iMinutesFromNow * 60l * 1000l;
        msFromNow += iSecondsFromNow * 1000l;

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, CDAlarmReceiver.class);
        intent.putExtra("message", message);
        intent.putExtra("id", notifyID);

        // notifyID doubles as the request code, which keeps each alarm's PendingIntent distinct.
        // localNotificationRemoveAll rebuilds an intent for the same receiver with the same
        // request code to cancel it, and extras play no part in that match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyID, intent, 0);
        if (bRecurring) {
            // For recurring alarms the same offset is both the delay to the first alarm and the
            // repeat interval.
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + msFromNow, msFromNow, pendingIntent);
        }
        else {
            // RTC_WAKEUP counts in wall-clock time and wakes the device when the alarm fires.
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + msFromNow, pendingIntent);
        }

        //Make sure to save the distributed notification ID for future reference.
        commitAlarmNotificationIDs();

        // Always true; scheduling failures are not reported back.
        return true;
    }

   /**
    * localNotificationRemoveAll:
    *  Unregisters / cancels all outstanding notifications.  Used when data changes and the old chain of
    *  notifications are stale...
    */
    public boolean localNotificationRemoveAll() {
        Context context = getApplicationContext();

        try
        {
            parseAlarmNotificationIDs();

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // No extras are needed here: PendingIntent matching compares action, data, component
            // and request code, so each loop pass finds the alarm registered with that ID.
            Intent intent = new Intent(context, CDAlarmReceiver.class);

            //Cancel / reset each of the outstanding notification entries
            for (int entry : mNotificationIDs) {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, entry, intent, 0);
                alarmManager.cancel(pendingIntent);
            }

            //Clean out the tray icons as well as they may not be valid anymore.
            NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes every notification this app has posted, not only the ones tracked
            // in the list.
            notifyMgr.cancelAll();


            //Reset the list of active IDs to empty and flush out to disk.
            mNotificationIDs = new ArrayList<Integer>();
            commitAlarmNotificationIDs();

        }
        catch (Exception e) {
            Log.e(TAG, "Error in localNotificationRemoveAll");
            Log.e(TAG, "Error: " + e.toString());
            Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
        }



        // Always true, even when the catch above ran and the stored list was left unchanged.
        return true;
    }


   /**
    * showProgressDialog:
    *  Launches a simple progress dialog with the message and max progress window defined.
    */
    public void showProgressDialog(final String message, final int max, final boolean horizontalStyle) {
        // Reset before the Runnable is posted, so bumps that arrive before the dialog exists count
        // toward this dialog only.
        mMissedProgressBumps = 0;

        Runnable runnable = new Runnable() {
            public void run() {
                mProgressDialog = new ProgressDialog(CDAndroidJavaUtils.this);
                // An empty message leaves the dialog without a message.
                if (message.length() > 0) {
                    mProgressDialog.setMessage(message);
                }
                mProgressDialog.setProgressStyle( (horizontalStyle) ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
                // Progress and max are only set for a positive max; otherwise the dialog keeps its
                // defaults.
                if (max > 0) {
                    mProgressDialog.setProgress(0);
                    mProgressDialog.setMax(max);
                }
                mProgressDialog.show();
            }
        };

        runOnUiThread(runnable);
    }


   /**
    * bumpProgressDialog:
    *  Increments the progress bar in the dialog.  Very simple incremental counting semantics.
    */
    public void bumpProgressDialog(int howMuch) {
        //...keep track of the # of bumps that have come in since the dialog
        //wasn't actually up.  Catch up when the dialog comes up for now...

        if (mProgressDialog != null) {
            if (mMissedProgressBumps > 0) {
                mProgressDialog.incrementProgressBy(mMissedProgressBumps);
                mMissedProgressBumps = 0;
            }
            mProgressDialog.incrementProgressBy(howMuch);
        }
        else {
            // Bumps accumulate until a dialog exists. If none is ever shown, the next
            // showProgressDialog clears the count.
            mMissedProgressBumps += howMuch;
        }
    }


   /**
    * setProgressDialogMessage:
    *  Changes the text string shown above the progress bar.
    */
    public void setProgressDialogMessage(String message) {
        // Dropped when no dialog exists; unlike bumps, messages are not replayed later.
        if (mProgressDialog != null) {
            mProgressDialog.setMessage(message);
        }
    }

   /**
    * hideProgressDialog:
    *  If the progress dialog is up, dismisses it.  Otherwise, does nothing.
    */
    public void hideProgressDialog() {
        // On the UI thread, after a show that is still on its way there.
        runOnUiThread(new Runnable() {
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    // Nulled so that later bumps are counted as missed and later messages are
                    // dropped.
                    mProgressDialog = null;
                }
            }
        });
    }

   /**
    * createAccelerometerInstance:
    *  Creates an instance of the accelerometer.
    */
    public void createAccelerometerInstance() {
        //Initialize both the manager and the instance of the sensor
        //if we ever haven't...
        if (mSensorManager == null && mAccelerometer == null) {
            // Runs only once; later calls do nothing. If the device has no accelerometer,
            // getDefaultSensor returns null and enableAccelerometer then does nothing.
            mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            //Reset state and make sure it's enabled...
            enableAccelerometer();
        }
    }

   /**
    * enableAccelerometer:
    *  Enables the accelerometer.
    */
    public void enableAccelerometer() {
        if (!mAccelerometerEnabled && mSensorManager != null && mAccelerometer != null) {
            // SENSOR_DELAY_GAME sets the delivery rate. The flag keeps the listener from being
            // registered twice.
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
            mAccelerometerEnabled = true;
        }
    }

   /**
    * disableAccelerometer:
    *  Disables the accelerometer.
    */
    public void disableAccelerometer() {
        if (mAccelerometerEnabled && mSensorManager != null) {
            // Unregisters this listener from every sensor it was registered for.
            mSensorManager.unregisterListener(this);
            mAccelerometerEnabled = false;
        }
    }

   /**
    * onAccuracyChanged:
    *  Accuracy callback... do nothing...
    */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

   /**
    * onSensorChanged:
    *  Main sensor callback for the game.  Passes all info up to the engine for
    *  processing.
    */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Only accelerometer events are forwarded, with the event timestamp in nanoseconds and
            // the x, y, z values.
            CDAndroidNativeCalls.onSensorChanged(1, event.timestamp,
                                                 event.values[0], event.values[1], event.values[2]);
        }
    }



    /**
     * ProcessHTTPPostTask: Asynchronous task which sends a request body and delivers the whole response
     */
    private class ProcessHTTPPostTask extends
            AsyncTask<HTTPParameters, Integer, byte[]> {

        /**
         * Fields written in doInBackground are read in onPostExecute, which AsyncTask runs after
         * the background work, on the UI thread.
         */
        private String responseHeader = null;
        private int responseCode;
        private String responseMessage;
        private String contentType;
        private long cdUserPtr;
        private boolean useSecure;
        private byte cdBody[];

        private ProcessHTTPPostTask() {
            // require parameters
        }

        public ProcessHTTPPostTask(long userPtr, boolean bSecure, byte[] body) {
            cdUserPtr = userPtr;
            useSecure = bSecure;
            cdBody = body;
        }

        private static final String charset = "UTF-8";
                @Override
                protected byte[] doInBackground(
                    HTTPParameters... parameters) {
                DataOutputStream output = null;

                HttpURLConnection connection = null;
                byte [] returnBuffer = null;
                    try {
                        // 1000 marks that no code has been set yet. The catch replaces it with
                        // 1001 when nothing more specific applies.
                        responseCode = 1000;
                        responseMessage = "";
                        contentType = null;

                        if (useSecure) {
                            if (mOrigTrustManager == null) {
                                SetUpIgnoringSocketFactory();
                            }

                            if (!mLastTrustManagerWasIgnorer && ((parameters[0].getOptions() & HTTPParameters.IGNORE_INVALID_CERT) != 0x0)) {
                                mLastTrustManagerWasIgnorer = true;
                            }
                            else if (mLastTrustManagerWasIgnorer && ((parameters[0].getOptions() & HTTPParameters.IGNORE_INVALID_CERT) == 0x0)) {
                                mLastTrustManagerWasIgnorer = false;
                            }

                            connection = (HttpsURLConnection) parameters[0].getURL().openConnection();
                            if (mLastTrustManagerWasIgnorer) {
                                ((HttpsURLConnection)connection).setSSLSocketFactory(mIgnoringSocketFactory);
                                ((HttpsURLConnection)connection).setHostnameVerifier(DO_NOT_VERIFY);
                            }
                        }
                        else {
                            connection = (HttpURLConnection) parameters[0].getURL().openConnection();
                        }

                        connection.setInstanceFollowRedirects(true);            //NOTE:  you will never redirect HTTPS to HTTP!
                        // Allows 30 s to connect and 30 s between reads. Either limit expiring
                        // ends up as response code 599.
                        connection.setConnectTimeout(30000);
                        connection.setReadTimeout(30000);
                        connection.setUseCaches(false);
                        connection.setDoOutput(true);

                        //TODO:  look into setChunkedStreamingMode!


                        connection.setRequestMethod(parameters[0].getRequestMethod());

                        // Connection init phase
                        connection.setFixedLengthStreamingMode(cdBody.length);

                        //Set our custom headers
                        HashMap<String, String> allHeaders = parameters[0].parseHeaders();
                        for (Map.Entry<String, String> entry : allHeaders.entrySet()) {
                            connection.setRequestProperty(entry.getKey(), entry.getValue());
                        }


                        //Send the body
                        OutputStream tempOutputStream = connection.getOutputStream();

                        // The fixed length given to the connection must equal the bytes written
                        // here, cdBody.length.
                        output = new DataOutputStream(tempOutputStream);
                        output.write(cdBody, 0, cdBody.length);
                        output.flush();
                        output.close();

                        byte[] buffer = new byte[2048];
                        InputStream is;
                        // Only 200 reads the input stream. Every other code reads the error
                        // stream, which may be null.
                        responseCode = connection.getResponseCode();
                        responseMessage = connection.getResponseMessage();
                        if (responseCode == HttpURLConnection.HTTP_OK)
                        {
                            //Normal (200) return code
                            is = connection.getInputStream();
                        }
                        else
                        {
                            //3xx-5xx codes
                            is = connection.getErrorStream();
                        }

                        if (is != null) {
                            InputStream responseData = new BufferedInputStream(is);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                                int bytesRead;
                                // read returns -1 at end of stream, which ends the loop.
                                while (0 < (bytesRead = responseData.read(buffer)))
                                {
                                    baos.write(buffer, 0, bytesRead);
                                }
                                baos.close();


                                // return Result
                                returnBuffer = baos.toByteArray();
                        } else {
                            // With no stream the result stays null, but the status and headers are
                            // still delivered.
                            Log.e(TAG, "Error in ProcessHTTPPostTask.doInBackground(): InputStream == null");
                        }

                        contentType = connection.getHeaderField("Content-type");



                        //Copy out the appropriate response headers.
                        Map<String, List<String>> map = connection.getHeaderFields();
                        // Headers are flattened to "Name:v1,v2" entries joined by "\r\n".
                        // HttpURLConnection also lists the status line under a null key, which is
                        // written as "null:" followed by that line.
                        if (map != null) {
                            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                                if (responseHeader == null) {
                                    responseHeader = entry.getKey() + ":";
                                }
                                else {
                                    responseHeader += "\r\n" + entry.getKey() + ":";
                                }

                                boolean firstValue = true;
                                for (String value : entry.getValue()) {
                                    if (!firstValue) {
                                        responseHeader += ",";
                                    }
                                    responseHeader += value;
                                    firstValue = false;
                                }
                            }
                        }


                    } catch (Exception e) {
                        // InterruptedIOException covers connect and read timeouts
                        // (SocketTimeoutException), which are reported as 599.
                        if (e instanceof InterruptedIOException) {
                            //Standard Time Out Error
                            responseCode = 599;
                            Log.e(TAG, "ProcessHTTPPostTask timed out accessing: " + parameters[0].getURL());
                        }
                        else if (e instanceof FileNotFoundException) {
                            responseCode = 1002;
                            Log.e(TAG, "ProcessHTTPPostTask URL not found accessing: " + parameters[0].getURL());
                        }
                        else {
                            Log.e(TAG, "Error in ProcessHTTPPostTask accessing: " + parameters[0].getURL());


                            // These checks run in order, and a later match overwrites an earlier
                            // one. A subclass placed after its parent therefore wins:
                            // SSLHandshakeException gives 1010 rather than 1009, and
                            // ConnectException gives 1016 rather than 1014. New checks must go
                            // below their parent types to keep that.
                            if ((e instanceof HttpResponseException)) {
                                responseCode = 2000 + ((HttpResponseException)e).getStatusCode();
                            }
                            if ((e instanceof ClientProtocolException)) {
                                responseCode = 1003;
                            }
                            if (e instanceof ConnectionClosedException) {
                                responseCode = 1004;
                            }
                            if (e instanceof HttpRetryException) {
                                responseCode = 1005;
                            }
                            if (e instanceof MalformedURLException) {
                                responseCode = 1006;
                            }
                            if (e instanceof NoHttpResponseException) {
                                responseCode = 1007;
                            }
                            if (e instanceof ProtocolException) {
                                responseCode = 1008;
                            }
                            if (e instanceof SSLException) {
                                responseCode = 1009;
                            }
                            if (e instanceof SSLHandshakeException) {
                                responseCode = 1010;
                            }
                            if (e instanceof SSLKeyException) {
                                responseCode = 1011;
                            }
                            if (e instanceof SSLPeerUnverifiedException) {
                                responseCode = 1012;
                            }
                            if (e instanceof SSLProtocolException) {
                                responseCode = 1013;
                            }
                            if (e instanceof SocketException) {
                                responseCode = 1014;
                            }
                            if (e instanceof BindException) {
                                responseCode = 1015;
                            }
                            if (e instanceof ConnectException) {
                                responseCode = 1016;
                            }
                            if (e instanceof NoRouteToHostException) {
                                responseCode = 1017;
                            }
                            if (e instanceof PortUnreachableException) {
                                responseCode = 1018;
                            }
                            if (e instanceof UnknownHostException) {
                                responseCode = 1019;
                            }
                            if (e instanceof UnknownServiceException) {
                                responseCode = 1020;
                            }
                            if (e instanceof ZipException) {
                                responseCode = 1021;
                            }
                            // Any exception not matched above reports 1001, so 1000 never reaches
                            // the native side from this path.
                            if (responseCode == 1000) {
                                responseCode = 1001;
                            }

                            Log.e(TAG, "Error: " + e.toString() + " responseCode = " + responseCode + " responseMessage = \"" + responseMessage + "\"");
                            Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));

                            //TODO:  remove both this and the network triple-check.  Should be covered already by
                            //...this type of error being invalid cert
                            if (connection != null) {
                                try {
                                    //DIAGNOSTIC CODE!
                                     Map<String, List<String>> map = connection.getHeaderFields();
                                     if (map != null) {
                                         Log.e(TAG, "  Response header fields:");
                                         for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                                             Log.e(TAG, "    " + entry.toString());
                                         }
                                     }
                                } catch (Exception headersException) {
                                    Log.e(TAG, "  Headers unknown");
                                }
                            }
                        }
                    } finally {
                        if (connection != null) {
                            // Runs on every path, including after an exception.
                            connection.disconnect();
                        }
                    }

                return returnBuffer;
            }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Incremental result processing
        }

        @Override
        protected void onPostExecute(byte [] result) {

            // result is null when no body was read or any exception occurred. responseHeader is
            // null when the headers were never reached.
            CDAndroidNativeCalls.deliverHTTPResults(cdUserPtr, result, responseCode, responseMessage, responseHeader, contentType);
        }
    }



    /**
     * ProcessHTTPGetTask: Asynchronous task which performs an HTTP request and streams the response to the caller
     */
    private class ProcessHTTPGetTask extends
            AsyncTask<HTTPParameters, Integer, Boolean> {

        /**
         * Streams the body to the native side in chunks of up to 2048 bytes with code 199.
         * onPostExecute then makes one final call with a null body and the real status and
         * headers.
         */
        private String responseHeader = null;
        private int responseCode;
        private String responseMessage;
        private String contentType;
        private long cdUserPtr;
        private boolean useSecure;
        private boolean successfulRequest;

        private ProcessHTTPGetTask() {
            // require parameters
        }

        public ProcessHTTPGetTask(long userPtr, boolean bSecure) {
            cdUserPtr = userPtr;
            useSecure = bSecure;
            successfulRequest = false;
        }

        @Override
        protected Boolean doInBackground(
                HTTPParameters... parameters) {
                    HttpURLConnection connection = null;
                    // Same sentinel as the POST task: 1000 until a status or an error code
                    // replaces it.
                    responseCode = 1000;
                    contentType = null;

                    try {
                        if (useSecure) {
                            if (mOrigTrustManager == null) {
                                SetUpIgnoringSocketFactory();
                            }

                            if (!mLastTrustManagerWasIgnorer && ((parameters[0].getOptions() & HTTPParameters.IGNORE_INVALID_CERT) != 0x0)) {
                                mLastTrustManagerWasIgnorer = true;
                            }
                            else if (mLastTrustManagerWasIgnorer && ((parameters[0].getOptions() & HTTPParameters.IGNORE_INVALID_CERT) == 0x0)) {
                                mLastTrustManagerWasIgnorer = false;
                            }

                            connection = (HttpsURLConnection) parameters[0].getURL().openConnection();
                            if (mLastTrustManagerWasIgnorer) {
                                ((HttpsURLConnection)connection).setSSLSocketFactory(mIgnoringSocketFactory);
                                ((HttpsURLConnection)connection).setHostnameVerifier(DO_NOT_VERIFY);
                            }
                        }
                        else {
                            connection = (HttpURLConnection) parameters[0].getURL().openConnection();
                        }

                        connection.setInstanceFollowRedirects(true);            //NOTE:  you will never redirect HTTPS to HTTP!
                        connection.setConnectTimeout(30000);
                        connection.setReadTimeout(30000);
                        connection.setRequestMethod(parameters[0].getRequestMethod());

                        //Set our custom headers
                        HashMap<String, String> allHeaders = parameters[0].parseHeaders();
                        for (Map.Entry<String, String> entry : allHeaders.entrySet()) {
                            connection.setRequestProperty(entry.getKey(), entry.getValue());
                        }


                        byte[] buffer = new byte[2048];


                        // Codes below 400 read the input stream, and 400 and above read the error
                        // stream. This first getResponseCode call performs the request, so the
                        // header reads that follow use the response already received.
                        InputStream responseData = new BufferedInputStream((connection.getResponseCode() < 400) ? connection.getInputStream() : connection.getErrorStream());



                        //Copy out the appropriate response headers.
                        responseCode = connection.getResponseCode();
                        responseMessage = connection.getResponseMessage();
                        Map<String, List<String>> map = connection.getHeaderFields();
                        if (map != null) {
                            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                                if (responseHeader == null) {
                                    responseHeader = entry.getKey() + ":";
                                }
                                else {
                                    responseHeader += "\r\n" + entry.getKey() + ":";
                                }

                                boolean firstValue = true;
                                for (String value : entry.getValue()) {
                                    if (!firstValue) {
                                        responseHeader += ",";
                                    }
                                    responseHeader += value;
                                    firstValue = false;
                                }
                            }
                        }

                        contentType = connection.getHeaderField("Content-type");


                        //Wait until the end when we're sure the headers are "final" until
                        //choosing to read the data.  Just an optimization for ignore-on-fail.
                        if (!parameters[0].getRequestMethod().equalsIgnoreCase("HEAD")) {
                            int bytesRead = 0;
                            while (0 < (bytesRead = responseData.read(buffer)))
                            {
                                //Test for cancel and dump data to caller if requested.
                                if (isCancelled()) {
                                    responseCode = 400;
                                    CDAndroidNativeCalls.setHTTPProcessInstance(cdUserPtr, null);
                                    break;
                                }

                                // Each chunk is copied into its own array of exactly bytesRead
                                // bytes before delivery, so buffer can be reused by the next read.
                                // 199 marks a partial delivery, and these calls pass no header.
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                baos.write(buffer, 0, bytesRead);
                                baos.close();

                                // return Result
                                byte[] returnBuffer = baos.toByteArray();

                                //...at this point we don't have all the data yet...
                                CDAndroidNativeCalls.deliverHTTPResults(cdUserPtr, returnBuffer, 199, responseMessage, null, contentType);
                            }
                        }

                        // Reached only when no exception was thrown, including after the loop
                        // breaks on a cancel.
                        successfulRequest = true;

                    } catch (Exception e) {
                        if (e instanceof InterruptedIOException) {
                            //Standard Time Out Error
                            responseCode = 599;
                            Log.e(TAG, "ProcessHTTPGetTask timed out accessing: " + parameters[0].getURL());
                        }
                        else if (e instanceof FileNotFoundException) {
                            responseCode = 1002;
                            Log.e(TAG, "ProcessHTTPGetTask URL not found accessing: " + parameters[0].getURL());
                        }
                        else {
                            Log.e(TAG, "Error in ProcessHTTPGetTask accessing: " + parameters[0].getURL());


                            // Same ordering rule as the POST task: a later, more specific match
                            // overwrites an earlier one.
                            if ((e instanceof HttpResponseException)) {
                                responseCode = 2000 + ((HttpResponseException)e).getStatusCode();
                            }
                            if ((e instanceof ClientProtocolException)) {
                                responseCode = 1003;
                            }
                            if (e instanceof ConnectionClosedException) {
                                responseCode = 1004;
                            }
                            if (e instanceof HttpRetryException) {
                                responseCode = 1005;
                            }
                            if (e instanceof MalformedURLException) {
                                responseCode = 1006;
                            }
                            if (e instanceof NoHttpResponseException) {
                                responseCode = 1007;
                            }
                            if (e instanceof ProtocolException) {
                                responseCode = 1008;
                            }
                            if (e instanceof SSLException) {
                                responseCode = 1009;
                            }
                            if (e instanceof SSLHandshakeException) {
                                responseCode = 1010;
                            }
                            if (e instanceof SSLKeyException) {
                                responseCode = 1011;
                            }
                            if (e instanceof SSLPeerUnverifiedException) {
                                responseCode = 1012;
                            }
                            if (e instanceof SSLProtocolException) {
                                responseCode = 1013;
                            }
                            if (e instanceof SocketException) {
                                responseCode = 1014;
                            }
                            if (e instanceof BindException) {
                                responseCode = 1015;
                            }
                            if (e instanceof ConnectException) {
                                responseCode = 1016;
                            }
                            if (e instanceof NoRouteToHostException) {
                                responseCode = 1017;
                            }
                            if (e instanceof PortUnreachableException) {
                                responseCode = 1018;
                            }
                            if (e instanceof UnknownHostException) {
                                responseCode = 1019;
                            }
                            if (e instanceof UnknownServiceException) {
                                responseCode = 1020;
                            }
                            if (e instanceof ZipException) {
                                responseCode = 1021;
                            }
                            if (responseCode == 1000) {
                                responseCode = 1001;
                            }

                            Log.e(TAG, "Error: " + e.toString() + " responseCode = " + responseCode + " responseMessage = \"" + responseMessage + "\"");
                            Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));

                            //TODO:  remove both this and the network triple-check.  Should be covered already by
                            //...this type of error being invalid cert
                            if (connection != null) {
                                try {
                                    //DIAGNOSTIC CODE!
                                     Map<String, List<String>> map = connection.getHeaderFields();
                                     if (map != null) {
                                         Log.e(TAG, "  Response header fields:");
                                         for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                                             Log.e(TAG, "    " + entry.toString());
                                         }
                                     }
                                } catch (Exception headersException) {
                                    Log.e(TAG, "  Headers unknown");
                                }
                            }
                        }
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }

                return successfulRequest;
            }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Incremental result processing
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Cleared first, so the native side no longer holds this task when the final result
            // arrives.
            CDAndroidNativeCalls.setHTTPProcessInstance(cdUserPtr, null);
            CDAndroidNativeCalls.deliverHTTPResults(cdUserPtr, null, responseCode, responseMessage, responseHeader, contentType);
        }
    }

    /**
     * Data-container object that simplifies the use of parameters when performing an async task
     */
    private class HTTPParameters {
                /* Standard HTTP methods:
                OPTIONS
                GET
                HEAD
                POST
                PUT
                DELETE
                TRACE
                CONNECT

                Some old HTTP/1.0 servers probably don't support the OPTIONS, PUT, DELETE, TRACE and CONNECT methods.
                */

        public static final long NO_COOKIES = 2l;
        /**
         * Option bits carried in options. IGNORE_INVALID_CERT is read by the two tasks, and the
         * ACCEPT bits by parseHeaders.
         */
        public static final long IGNORE_INVALID_CERT = 4l;
        public static final long ACCEPT_JSON = 8l;
        public static final long ACCEPT_IMAGE = 16l;
        public static final long ACCEPT_OCTET_STREAM = 32l;
        public static final long ACCEPT_TEXT = 64l;

        private URL url;
        private String headers;
        private HashMap <String, String> headerMap;
        private String requestMethod;
        private long options;

        private HTTPParameters() {
            // require parameters
        }

        /**
         * argHeaders holds "Name: value" lines separated by newlines. argOptions is a bit set of
         * the constants above.
         */
        public HTTPParameters(URL argURL, String argHeaders, String argRequestMethod, long argOptions) {
            url = argURL;
            headers = argHeaders;
            headerMap = new HashMap<String, String>();
            requestMethod = argRequestMethod;
            options = argOptions;
        }

        public URL getURL() {
            return url;
        }

        public String getRequestMethod() {
            return requestMethod;
        }

        public long getOptions() {
            return options;
        }

        public HashMap<String, String> parseHeaders() {
            boolean setAcceptCharset = true;
            boolean setContentType = true;
            boolean setContentTransferEncoding = true;
            boolean setUserAgent = true;
            boolean setConnection = true;
            boolean setCacheControl = true;
            boolean setAccept = true;
            boolean skipEntry;

            // HEAD requests get no default Content-Transfer-Encoding and no default Accept.
            if (requestMethod.equalsIgnoreCase("HEAD")) {
                //NOTE:  sometimes an HTTP HEAD check will want a Content-Length
                //payload but since the web server may not want one, don't set one.
                //Ditto for content transfer encoding.
                setContentTransferEncoding = false;
                setAccept = false;
            }

            // Rebuilt on every call, so results from an earlier call are not merged in.
            headerMap = new HashMap<String, String>();

            //Set our custom headers
            String[] headerLines = headers.split("\\n", -1);
            // Lines are split on \n only, so a trailing \r stays in the value. Each line splits at
            // its first colon, so "Host: a:80" gives the name "Host" and the value " a:80" with
            // its leading space. Lines without a colon are ignored.
            for (String headerLine : headerLines) {
                String components[] = headerLine.split(":", 2);
                if (2 == components.length) {
                    skipEntry = false;
                    if (requestMethod.equalsIgnoreCase("HEAD")) {
                        //NOTE:  sometimes an HTTP HEAD check will want a Content-Length
                        //payload but since the web server may not want one, don't set one.
                        //Ditto for content transfer encoding.
                        if (components[0].equalsIgnoreCase("Content-Length")) {
                            skipEntry = true;
                        }
                        if (components[0].equalsIgnoreCase("Content-Transfer-Encoding")) {
                            setContentTransferEncoding = false;
                            skipEntry = true;
                        }
                    }

                    if (!skipEntry) {
                        // Names are compared case-insensitively for the default flags but stored
                        // as given. A repeated line with the same spelling keeps the last value.
                        headerMap.put(components[0], components[1]);


                        if (components[0].equalsIgnoreCase("Accept-Charset")) {
                            setAcceptCharset = false;
                        }
                        if (components[0].equalsIgnoreCase("Content-Type")) {
                            setContentType = false;
                        }
                        if (components[0].equalsIgnoreCase("Content-Transfer-Encoding")) {
                            setContentTransferEncoding = false;
                        }
                        if (components[0].equalsIgnoreCase("User-Agent")) {
                            setUserAgent = false;
                        }
                        if (components[0].equalsIgnoreCase("Connection")) {
                            setConnection = false;
                        }
                        if (components[0].equalsIgnoreCase("Cache-Control")) {
                            setCacheControl = false;
                        }
                        if (components[0].equalsIgnoreCase("Accept")) {
                            setAccept = false;
                        }
                    }
                }
            }

            // Defaults are added only for headers the caller did not supply.
            if (setAcceptCharset) {
                headerMap.put("Accept-Charset", "UTF-8");
            }
            if (setContentType) {
                headerMap.put("Content-Type", "application/octet-stream");
            }
            if (setContentTransferEncoding) {
                headerMap.put("Content-Transfer-Encoding", "binary");
            }
            if (setUserAgent) {
                headerMap.put("User-Agent", "GameClient");
            }
            if (setConnection) {
                headerMap.put("Connection", "Keep-Alive");
            }
            if (setCacheControl) {
                headerMap.put("Cache-Control", "no-cache");
            }
            if (setAccept) {
                String acceptTypes = "";

                //No accepted type requested means accept all of them.
                if ((options & (HTTPParameters.ACCEPT_JSON | HTTPParameters.ACCEPT_IMAGE | HTTPParameters.ACCEPT_OCTET_STREAM | HTTPParameters.ACCEPT_TEXT)) == 0x0) {
                    // Setting no ACCEPT bit means all four types. This also writes the bits into
                    // options, so later calls on this object see them as set.
                    options |= (HTTPParameters.ACCEPT_JSON | HTTPParameters.ACCEPT_IMAGE | HTTPParameters.ACCEPT_OCTET_STREAM | HTTPParameters.ACCEPT_TEXT);
                }

                if ((options & (HTTPParameters.ACCEPT_JSON)) != 0x0) {
                    if (acceptTypes.length() > 0) {
                        acceptTypes += ", ";
                    }
                    acceptTypes += "application/json";
                }
                if ((options & (HTTPParameters.ACCEPT_IMAGE)) != 0x0) {
                    if (acceptTypes.length() > 0) {
                        acceptTypes += ", ";
                    }
                    acceptTypes += "image/*";
                }
                if ((options & (HTTPParameters.ACCEPT_OCTET_STREAM)) != 0x0) {
                    if (acceptTypes.length() > 0) {
                        acceptTypes += ", ";
                    }
                    acceptTypes += "application/octet-stream";
                }
                if ((options & (HTTPParameters.ACCEPT_TEXT)) != 0x0) {
                    if (acceptTypes.length() > 0) {
                        acceptTypes += ", ";
                    }
                    acceptTypes += "text/*";
                }

                headerMap.put("Accept", acceptTypes);
            }

            return headerMap;
        }
    }


    /**
     * Forwards the result code of a show or hide request to the native side. It is built with no
     * Handler, so onReceiveResult is not posted to the main thread.
     */
    private class SoftKeyboardResult extends ResultReceiver {
    public SoftKeyboardResult() {
        super(null);
    }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            CDAndroidNativeCalls.deliverLong(CDAndroidNativeCalls.ANDROID_DELIVER_SOFT_KEYBOARD_RESULT, resultCode);
        }
     }
}
