/*
 * Application subclass that lazily creates the single Controller and supplies the REST base URL to
 * every action. It also schedules a repeating wake-up broadcast to AlarmReceiver that carries the
 * current flight and session cookie. startMyService and stopMyService build a matching
 * PendingIntent with the same target and request code 0. The alarm is cancelled on low memory and
 * on terminate as well as on request.
 */
package de.obretix.piperapp.controller;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import de.obretix.piperapp.service.AlarmReceiver;

import java.util.Calendar;

public class PiperApplication extends Application {

    private Controller controllerInstance;
    private String base_url = "http://api.example:4123/rest/";

    /**
     * Interval in milliseconds between alarm deliveries, which is 15000 ms, so the receiver is due
     * about every 15 seconds.
     */
    private int repeatingTimeLandmarken = 15000;

    public String getBase_url(){
        // piper.base_url, wenn gesetzt, ersetzt die Adresse (z.B. den Stand-in-Server)
        return System.getProperty("piper.base_url", base_url);
    }

    public Controller getController(){
        // Creating the Controller also creates the SessionController, which opens its
        // SharedPreferences through this application context.
        if(controllerInstance != null){
            return controllerInstance;
        }

        else{
            controllerInstance = new Controller(this);
            return controllerInstance;
        }
    }

    public void startMyService(){
        Intent myAlarm = new Intent(getApplicationContext(), AlarmReceiver.class);
        myAlarm.putExtra("flight", getController().getSessionControllerInstance().getCurrFlight());
        myAlarm.putExtra("cookie", getController().getSessionControllerInstance().getCookie());
        // FLAG_CANCEL_CURRENT drops any existing matching PendingIntent first, so the extras
        // reflect the flight and cookie held at the moment of scheduling.
        PendingIntent recurringAlarm = PendingIntent.getBroadcast(getApplicationContext(), 0, myAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarms = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Calendar updateTime = Calendar.getInstance();

        // The first broadcast is due at once, at the current wall-clock time, and RTC_WAKEUP wakes
        // the device for each delivery.
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(),
                repeatingTimeLandmarken, recurringAlarm);
    }

    @Override
    public void onTerminate() {
        stopMyService();
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        stopMyService();
        super.onLowMemory();
    }

    public void stopMyService(){
        Intent myAlarm = new Intent(getApplicationContext(), AlarmReceiver.class);
        myAlarm.putExtra("flight", getController().getSessionControllerInstance().getCurrFlight());
        myAlarm.putExtra("cookie", getController().getSessionControllerInstance().getCookie());
        // Rebuilt with the same target and request code as in startMyService so the alarm manager
        // can match and cancel the alarm scheduled there.
        PendingIntent recurringAlarm = PendingIntent.getBroadcast(getApplicationContext(), 0, myAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarms = (AlarmManager)getApplicationContext().getSystemService(
                getApplicationContext().ALARM_SERVICE);
        alarms.cancel(recurringAlarm);
    }
}
