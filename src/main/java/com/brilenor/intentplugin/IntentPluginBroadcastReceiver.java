/*
 * Receives broadcasts such as the on_result action sent by IntentPlugin.on_gallary_picked, and
 * only logs the action name.
 */
package com.brilenor.intentplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IntentPluginBroadcastReceiver extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent)
    {
        Log.d("IntentPluginBroadcastReceiver","action:"+intent.getAction());
        // action:com.brilenor.intentplugin.IntentPluginBroadcastReceiver.on_result
    }
}
