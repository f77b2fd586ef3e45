/*
 * Launches whichever activity the app's launcher intent resolves to, idles the main looper, and
 * prints the activity's title and the text of each dashboard row. It asserts nothing, so it fails
 * only if resolving, launching or the view lookups throw.
 */
package com.galberia.onerefoisimenes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app in Robolectric: opens the launcher activity and prints what it lists. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(c.getPackageName());
        String name = c.getPackageManager().resolveActivity(i, 0).activityInfo.name;
        // The launcher intent is pointed at the resolved class and given to the activity, so it
        // starts with the intent a launcher would send.
        Activity a = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                i.setClassName(c, name)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(a.getTitle());
        // This expects the launched activity to contain dashboard_list; if the lookup returns
        // null, the loop below throws.
        ViewGroup list = a.findViewById(R.id.dashboard_list);
        for (int k = 0; k < list.getChildCount(); k++) {
            System.out.println("  " + ((TextView) list.getChildAt(k)).getText());
        }
    }
}
