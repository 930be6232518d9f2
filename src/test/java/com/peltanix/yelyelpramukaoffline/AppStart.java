/*
 * Starts the app as a launcher would and prints the screen instead of asserting. It resolves the
 * manifest's launch intent to an activity class and drives it through its lifecycle with
 * Robolectric. It then prints the action-bar title, each row the recycler has created and the
 * music controls, one line each.
 */
package com.peltanix.yelyelpramukaoffline;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the launcher screen through the manifest's MAIN/LAUNCHER intent, as the host
 * does, and prints what it shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestSupport.setUpHost();
        TestSupport.startHostServices();
        // The activity is found from the manifest rather than named, so this follows whichever
        // activity carries the launcher entry; launch is null if none does.
        Intent launch = TestSupport.context().getPackageManager()
                .getLaunchIntentForPackage(TestSupport.context().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup drives the activity through create, start, resume and visible, so its views exist
        // before they are read.
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(screen, launch).setup().get();
        TestSupport.runStartedServices();

        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        RecyclerView rows = activity.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getChildCount(); i++)
            System.out.println(texts(rows.getChildAt(i)));
        System.out.println("-- " + texts(activity.findViewById(R.id.music_controls)));
    }

    /** The texts a view shows, and the words of its visible buttons, on one line. */
    static String texts(View view) {
        // INVISIBLE and GONE views, and everything under them, add nothing.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        // Buttons are TextViews too, so a text button prints its text followed by a space.
        if (view instanceof TextView)
            return ((TextView) view).getText() + " ";
        // A non-text view with a content description, such as an image button, prints it in
        // brackets, and its children are not visited.
        if (view.getContentDescription() != null)
            return "[" + view.getContentDescription() + "] ";
        // Otherwise a group joins its children's texts in order, and any other leaf gives "".
        StringBuilder line = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                line.append(texts(((ViewGroup) view).getChildAt(i)));
        return line.toString();
    }
}
