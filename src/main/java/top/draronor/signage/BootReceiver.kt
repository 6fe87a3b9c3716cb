package top.draronor.signage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Starts the player when one of the broadcasts this receiver is registered for arrives.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        AppLog.i("boot receiver: ${intent.action}, starting the player")
        // The system can refuse the start; the failure is logged so the receiver does not crash.
        try {
            // A receiver's context is not an activity, so the new-task flag is required.
            context.startActivity(
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            AppLog.e("could not start the player from ${intent.action}", e)
        }
    }
}
