/*
 * Starts the splash activity after boot, including on the two quick-boot power-on actions, when
 * the stored auto-start setting is on; other actions or a null intent do nothing.
 */
package com.evsarex.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.evsarex.tv.utils.SessionManager

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON" -> {
                val session = SessionManager(context)
                if (session.getAutoStart()) {
                    val i = Intent(context, SplashActivity::class.java)
                    // A receiver context has no activity task of its own, so the launch needs a
                    // new one.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    context.startActivity(i)
                }
            }
        }
    }
}
