// Stand-in for Anko (org.jetbrains.anko), which no registry serves: builds the intent behind startActivity.
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.io.Serializable

object AnkoInternals {
    /** Starts activity with each pair as an extra; outside an Activity it adds FLAG_ACTIVITY_NEW_TASK. */
    @JvmStatic
    fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) {
        val intent = Intent(ctx, activity)
        for ((key, value) in params) {
            when (value) {
                null -> intent.putExtra(key, null as String?)
                is String -> intent.putExtra(key, value)
                is Serializable -> intent.putExtra(key, value) // Int, Long, Boolean, ...
                else -> throw IllegalArgumentException("Extra $key has an unsupported type")
            }
        }
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }
}
