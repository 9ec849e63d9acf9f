/*
 * Starts the Servicio service whenever this receiver gets a broadcast, without checking the
 * intent's action.
 */
package com.welvovel.tablon.anuncios.servidor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootListener extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{

		Intent servicio = new Intent(context, Servicio.class);
		context.startService(servicio);
	}

}
