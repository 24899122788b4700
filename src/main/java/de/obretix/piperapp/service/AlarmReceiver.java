/*
 * Turns the scheduled alarm into a start of MyService. The flight and cookie extras are copied
 * over, so the service knows which flight to check and in which session.
 */
package de.obretix.piperapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Empfängt den Alarm aus PiperApplication.startMyService und startet MyService mit dem Flug
 * und dem Cookie des Alarms.
 */
public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive( Context context, Intent intent )
    {
        // Extras missing from the alarm arrive as null in the service intent.
        Intent service = new Intent( context, MyService.class );
        service.putExtra( "flight", intent.getSerializableExtra( "flight" ) );
        service.putExtra( "cookie", intent.getStringExtra( "cookie" ) );
        context.startService( service );
    }
}
