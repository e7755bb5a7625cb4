/*
 * Whether the app's notices reach the player: notifications enabled for the app.
 */
package br.com.lordenor.client

import android.content.Context
import androidx.core.app.NotificationManagerCompat

object MidgardAviso {
  fun avisoExibido(context: Context) =
    NotificationManagerCompat.from(context).areNotificationsEnabled()
}
