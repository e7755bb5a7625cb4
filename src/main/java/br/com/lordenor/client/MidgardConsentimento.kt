/*
 * The background consent that MainActivity.onCreate stores: `permitiu` in the
 * `midgard_segundo_plano` preferences, false until stored.
 */
package br.com.lordenor.client

import android.content.Context

object MidgardConsentimento {
  fun permitiuSegundoPlano(context: Context) =
    context.getSharedPreferences("midgard_segundo_plano", Context.MODE_PRIVATE)
      .getBoolean("permitiu", false)
}
