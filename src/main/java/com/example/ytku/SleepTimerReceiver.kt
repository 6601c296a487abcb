/*
 * Forwards any broadcast to VideoService as a start command that keeps its action and extras, so
 * onStartCommand handles notification buttons like any other intent.
 */
package com.example.ytku

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the notification's "Cancel Timer" broadcast (and a timer broadcast alike) and hands it
 * on to VideoService as a start intent with the same action and extras.
 */
class SleepTimerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val serviceIntent = Intent(context, VideoService::class.java).setAction(intent.action)
        // An intent without extras forwards only its action.
        intent.extras?.let { serviceIntent.putExtras(it) }
        context.startService(serviceIntent)
    }
}
