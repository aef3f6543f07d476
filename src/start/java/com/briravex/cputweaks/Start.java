package com.briravex.cputweaks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program in its host: launches the manifest's launcher activity through Robolectric,
 * lets the main looper run and prints what the window shows. Not a test: run it with
 * `mvn -q -Pstart test` (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        shadowOf(getMainLooper()).idle();

        System.out.println("== " + type.getName() + ": " + activity.getTitle());
        if (activity instanceof SherlockFragmentActivity) {
            ActionBar bar = ((SherlockFragmentActivity) activity).getSupportActionBar();
            for (int i = 0; i < bar.getTabCount(); i++)
                System.out.println("tab: " + bar.getTabAt(i).getText() + (i == bar.getSelectedNavigationIndex() ? " (selected)" : ""));
        }
        print(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog:");
                print(dialog.getWindow().getDecorView());
            }
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) System.out.println("== started: " + next);
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
