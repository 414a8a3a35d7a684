/*
 * Hosts a Flutter screen and connects it to native app updates, WeChat Pay and Alipay over one
 * method channel. On API 23 and above, both onCreate and configureFlutterEngine ask for external
 * storage write permission, and the outcome reaches a single stored PermissionCallback, either at
 * once or later through onRequestPermissionsResult. An update call from Dart goes through
 * installUpdate, which checks that permission before passing the URL to UpdateDialog. A WeChat
 * payment leaves its Dart result in the companion's resultCall for sendNullResult to complete,
 * while Alipay runs on a worker thread and answers on the UI thread.
 */
package com.velmevo.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.Window
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterActivity() {

    interface PermissionCallback {
        fun onGranted()
        fun onDenied()
    }
    /**
     * Holds only the latest caller's callback, since each requestPermissions call overwrites it;
     * onRequestPermissionsResult reports to whatever is stored here.
     */
    private var callback: PermissionCallback? = null
    /**
     * Matches system permission results to this class; results carrying any other code are
     * ignored.
     */
    private val requestCode = 1024
    //申请的权限列表
    private var permissions = arrayOf<String>(
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    /**
     * Dart code must open a MethodChannel with this exact name to reach PayCallHandler.
     */
    private val channelName = "sales_assist_channel"

    /**
     * Shared listener that only closes its dialog; it is the cancel button of the go-to-settings
     * dialog.
     */
    private object DismissListener : DialogInterface.OnClickListener{
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    //申请权限
    fun requestPermissions(context: Context?, permissions: Array<String>, callback: PermissionCallback){
        // Stored before any check so the asynchronous result handler can reach it.
        this.callback = callback

        // Builds one readable line per matching group, e.g. WRITE_EXTERNAL_STORAGE plus CAMERA
        // gives two lines; passing both READ and WRITE storage adds the storage line twice.
        var permissionsText = StringBuilder()
        var flag = true
        for (permission in permissions){
            if (permission.contains("WRITE_EXTERNAL_STORAGE") || permission.contains("READ_EXTERNAL_STORAGE")) {
                permissionsText.append("存储空间权限" + "\r\n" )
            }
            if (permission.contains("CALL_PHONE")) {
                permissionsText.append("电话权限" + "\r\n" )
            }
            if (permission.contains("ACCESS_COARSE_LOCATION") || permission.contains("ACCESS_FINE_LOCATION")) {
                permissionsText.append("位置权限" + "\r\n" )
            }
            if (permission.contains("CAMERA")) {
                permissionsText.append("相机权限" + "\r\n" )
            }
        }
        // Finds the first missing permission but then requests the whole array, and context!!
        // throws if null is passed.
        for (permission in permissions){
            if(ContextCompat.checkSelfPermission(context!!,permission)==PackageManager.PERMISSION_DENIED){
                flag = false
                // True when the user denied before without blocking further prompts, so an
                // explanation dialog comes first; it cannot be cancelled, leaving confirm as the
                // only way on.
                if(ActivityCompat.shouldShowRequestPermissionRationale((context as Activity),permission)){
                    AlertDialog.Builder(this)
                            .setTitle("权限申请")//设置标题
                            .setMessage("您好，部分功能需要使用如下权限：" + permissionsText + " 请允许，否则将影响部分功能的正常使用。")//提示消息
                            .setCancelable(false)
                            .setPositiveButton("确定",object : DialogInterface.OnClickListener{
                                override fun onClick(di: DialogInterface, position: Int) {
                                    ActivityCompat.requestPermissions(context,permissions,requestCode)
                                }
                            })
                            .show()
                } else {
                    ActivityCompat.requestPermissions(context,permissions,requestCode)
                }
                // Ensures at most one dialog or system request per call.
                break
            }
        }
        // Stays true only when every permission was already held; onGranted then runs
        // synchronously, otherwise onRequestPermissionsResult decides.
        if(flag){
            this.callback!!.onGranted()
        }
    }

    //安装应用的流程
    fun installUpdate(url: String) {
        // Below API 23 permissions are granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startUpdate(url)
        } else {
            requestPermissions(this, permissions, object : MainActivity.PermissionCallback {
                override fun onGranted() {
                    startUpdate(url)
                }
                override fun onDenied() {
                    // Refusal closes the screen instead of starting the download.
                    finish()
                }
            })
        }
    }

    fun setImmersiveMode(context: Context) {
        val visibilityFlag: Int
        val window: Window
        val decorView: View
        // API 12 to 18 only hides the navigation bar; API 11 and below do nothing; API 19 and up
        // add sticky immersion so swiped-in bars hide again; context must be an Activity or the
        // cast throws.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            window = (context as Activity).window
            decorView = window.decorView
            visibilityFlag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            decorView.systemUiVisibility = visibilityFlag
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return
        } else {
            window = (context as Activity).window
            decorView = window.decorView
            visibilityFlag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            decorView.systemUiVisibility = visibilityFlag
        }
    }

    /**
     * Both this method and onCreate may start a permission request; whichever runs later replaces
     * the stored callback.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        this.setImmersiveMode(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(this, permissions, object : MainActivity.PermissionCallback {
                override fun onGranted() {

                }
                override fun onDenied() {
                    finish()
                }
            })
        }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName).setMethodCallHandler(PayCallHandler(this))
    }

    class PayCallHandler(val activity: MainActivity): MethodChannel.MethodCallHandler {
        override fun onMethodCall(call: MethodCall, callResult: MethodChannel.Result) {
            when(call.method){
                "appUpdate" -> {
                    // The cast throws if Dart omits "url".
                    val url = call.argument<String>("url") as String
                    activity.installUpdate(url)
                }
                "wxpay" ->{
                    val objMap = call.argument<Map<String,String>>("obj")
                    // Every key is required: a missing key or null map yields null, and the cast
                    // to String throws.
                    val appId = objMap?.get("appid") as String
                    val timeStamp = objMap?.get("timestamp") as String
                    val nonceStr = objMap?.get("noncestr") as String
                    val packageStr = objMap?.get("package") as String
                    val sign = objMap?.get("sign") as String
                    val prepay = objMap?.get("prepayid") as String
                    val partnerId = objMap?.get("partnerid") as String
                    val api = WXAPIFactory.createWXAPI(activity, appId);
                    api.registerApp(appId);
                    val request = PayReq();
                    request.appId = appId
                    request.partnerId = partnerId
                    request.prepayId = prepay
                    request.packageValue = "Sign=WXPay"
                    request.nonceStr = nonceStr
                    request.timeStamp = timeStamp
                    request.sign = sign
                    // The Dart call is not answered here; it waits in the companion until
                    // sendNullResult runs, and a newer WeChat payment replaces a still-pending
                    // one.
                    resultCall = callResult
                    api.sendReq(request)
                }

                "alipay" ->{
                    val orderInfo = call.argument<String>("str")
                    val payRunnable = AlipayTask(activity, orderInfo, this, call, callResult)
                    // payV2 blocks until the payment ends, so it runs off the main thread.
                    val payThread = Thread(payRunnable)
                    payThread.start()
                }
            }
        }

        class AlipayTask(val activity: MainActivity, val orderInfo: String?, val handler: PayCallHandler, call: MethodCall, val result: MethodChannel.Result): Runnable{
            override fun run() {
                val alipay = PayTask(handler.activity)
                val payResult = alipay.payV2(orderInfo, true)
                // MethodChannel results must be delivered on the platform main thread, hence the
                // hop back.
                activity.runOnUiThread(object: Runnable {
                    override fun run() {
                        result.success(payResult)
                    }
                })
            }
        }
    }
    fun startUpdate(url: String){
        // An empty URL starts nothing.
        if(url.length>0){
            downloadApk(url)
        }
    }

    fun downloadApk(apkUrl: String){
        UpdateDialog(this).startUpdate(apkUrl)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setImmersiveMode(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(this, permissions, object : MainActivity.PermissionCallback {
                override fun onGranted() {

                }
                override fun onDenied() {
                    finish()
                }
            })
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,  permissions: Array<String>,  grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Rebuilds the label text from the permissions actually in this result.
        var permissionsText = StringBuilder()
        for (permission in permissions){
            if (permission.contains("WRITE_EXTERNAL_STORAGE") || permission.contains("READ_EXTERNAL_STORAGE")) {
                permissionsText.append("存储空间权限" + "\r\n" )
            }
            if (permission.contains("CALL_PHONE")) {
                permissionsText.append("电话权限" + "\r\n" )
            }
            if (permission.contains("ACCESS_COARSE_LOCATION") || permission.contains("ACCESS_FINE_LOCATION")) {
                permissionsText.append("位置权限" + "\r\n" )
            }
            if (permission.contains("CAMERA")) {
                permissionsText.append("相机权限" + "\r\n" )
            }
        }
        if(requestCode == this.requestCode){
            var flag = true
            // Empty grantResults, as when the request is interrupted, leaves flag true and calls
            // onGranted.
            for(i in 0..grantResults.size-1){
                if(grantResults[i]==PackageManager.PERMISSION_DENIED){
                    // No rationale after a denial means further prompts are blocked, so only the
                    // settings screen can grant it.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        //弹出对话框引导用户去设置
                        AlertDialog.Builder(this)
                                .setTitle("权限申请")
                                .setMessage("获取相关权限失败:" + permissionsText + "将导致部分功能无法正常使用，需要到设置页面手动授权")
                                .setPositiveButton("去授权",object : DialogInterface.OnClickListener{
                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                            data = Uri.fromParts("package", applicationContext.packageName, null)
                                            // Opens this app's details page in system settings;
                                            // the callback gets no result from this path.
                                            startActivity(this)
                                        }
                                        dialog.dismiss()
                                    }
                                })
                                .setNegativeButton("取消",DismissListener)
                                .setOnCancelListener(object : DialogInterface.OnCancelListener{
                                    override fun onCancel(dialog: DialogInterface) {
                                        // Runs only on back press or outside touch; the cancel
                                        // button dismisses, which does not count as cancelling, so
                                        // onDenied is not called.
                                        callback!!.onDenied()
                                    }
                                })
                                .show()
                    } else {
                        // A plain denial that can be asked again finishes the activity through the
                        // callback.
                        callback!!.onDenied()
                    }
                    flag = false
                    // The first denial ends the loop, e.g. [GRANTED, DENIED] clears flag at index
                    // 1.
                    break
                }
            }
            if(flag){
                callback!!.onGranted()
            }
        }
    }

    companion object {
        /**
         * Static, so one pending WeChat result is shared by all instances.
         */
        var resultCall: MethodChannel.Result? = null

        @JvmStatic
        fun sendNullResult() {
            // Does nothing when no result is stored; the field is left set afterwards.
            resultCall?.success(null)
        }
    }
}
