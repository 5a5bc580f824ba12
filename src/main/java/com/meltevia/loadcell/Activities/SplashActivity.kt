/*
 * Splash screen that only opens the main screen once runtime permissions are granted and location
 * is switched on. Each onResume runs checkPermission, which asks Dexter for five permissions. When
 * all are granted and a location provider is on, proceed waits one second, appends an app-start
 * log entry and then starts MainActivity. If location is off, the listener opens location settings
 * instead; if a permission is permanently denied, it opens this app's details settings. Both
 * screens return here through onResume, which runs the check again; the shared handler holds the
 * delayed launch and onDestroy clears it.
 */
package com.meltevia.loadcell.Activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.speech.tts.TextToSpeech

import com.crashlytics.android.Crashlytics
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Utils.services.FileHandler
import com.meltevia.nueecore.callbacks.FragmentCallbacks
import com.meltevia.nueecore.common.BaseActivity

import io.fabric.sdk.android.Fabric


class SplashActivity : BaseActivity(), FragmentCallbacks {

    private var tts : TextToSpeech? = null
    /**
     * Created during construction on the main thread, so the delayed runnable later runs on the
     * main looper.
     */
    private val handler = Handler()

    override fun setLayoutId(): Int {
        return R.layout.activity_splash
    }

    override fun initVariables() {
        Fabric.with(this, Crashlytics())
    }

    fun proceed() {
        handler.postDelayed(object : Runnable {
            override fun run() {
                // Log the app start before opening the main screen
                val sp = SharedPreferenceHelper("Load_cell_data", applicationContext)
                val fh = FileHandler()
                // Fields are joined by '|' and each key is split from its value by '^', e.g.
                // "IMEI^<stored imei>|APP_OPENED_AT^<timestamp>".
                val data: String = "IMEI^" + sp.getString("imei") +
                        "|APP_OPENED_AT^" + CommonUtil.getTimeStampinString()
                fh.appendLogs("APP_REBOOT", data)


                val mainIntent = Intent(this@SplashActivity, MainActivity::class.java)
                this@SplashActivity.startActivity(mainIntent)
                // Finishing removes the splash from the back stack, so Back from MainActivity does
                // not return here.
                this@SplashActivity.finish()
                this@SplashActivity.overridePendingTransition(R.animator.fade_in, R.animator.fade_out)
                // This removes only further queued posts of this same runnable; onDestroy drops
                // any still pending.
                handler.removeCallbacks(this)
            }

        }, 1000)
    }

    fun checkPermission()
    {
        val permissions = ArrayList<String>()

        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissions.add(Manifest.permission.READ_PHONE_STATE)

        Dexter.withActivity(this)
                .withPermissions(permissions)
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport)
                    {

                        // Full grant is tested first, so a report with every permission granted
                        // never reaches the permanent-denial branch.
                        if (report.areAllPermissionsGranted())
                        {
                            //            Proceed with app opening...
                            if(isLocationEnabled())
                            {
                                // proceed is reached only when all five permissions are granted
                                // and either the GPS or the network provider is enabled.
                                proceed()
                            }
                            else
                            {
                                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                startActivity(intent)
                            }
                        }
                        else if (report.isAnyPermissionPermanentlyDenied)
                        {
                            startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:$packageName")
                                )
                            )
                        }
                        else
                        {
                            // Some permission was refused but not permanently, so the request is
                            // made again at once; this repeats until all are granted or one is
                            // permanently denied.
                            checkPermission()
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permissions: List<PermissionRequest>,
                        token: PermissionToken
                    ) {
                        // Continuing the request without showing any rationale goes straight to
                        // the system permission dialog.
                        token.continuePermissionRequest()

                    }
                }).onSameThread().check()
    }

    private fun isLocationEnabled(): Boolean {

        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either provider is enough; the check is false only when both GPS and network location
        // are off.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

    }

    override fun onResume() {

        // Runs on first display and again whenever the user comes back from a settings screen, so
        // permissions and location are rechecked each time.
        checkPermission()
        super.onResume()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }


}
