/*
 * Launches the app's launcher activity under Robolectric and prints the visible text of its first
 * screen. The activity class is read from the package manager, so the output follows whichever
 * activity the manifest marks as the launcher. print walks the view tree depth first and writes
 * each visible text, or the hint in brackets when a field is empty.
 */
package de.obretix.piperapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Startet die App unter Robolectric, ihrem Host, an der Launcher-Activity mit verbundenem Netz,
 * wie auf einem Telefon, und gibt aus, was der erste Screen zeigt. Kein Test: nur der Start aus
 * der README (mvn -q test -Dtest=AppStart -Dpiper.base_url=...).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Done before the activity is built, because connection checks made during its creation
        // would otherwise find no network.
        StandInTest.connectNetwork();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs the tasks posted to the main looper during startup, so the printed screen shows
        // their effects.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Erster Screen (" + launch.getComponent().getShortClassName() + "):");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible view hides its whole subtree, so returning here also skips all of its
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (!TextUtils.isEmpty(text.getText())) {
                System.out.println("  " + text.getText());
            } else if (!TextUtils.isEmpty(text.getHint())) {
                System.out.println("  [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
