/*
 * Walks a screen's view tree depth first and prints one line for each visible view that has an id
 * or text, for reading the screen in the test log.
 */
package com.galrivio.abdulahaljuhani;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Prints what a started screen shows: its visible views by id, with their texts. */
class ScreenText {

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Returning here hides the whole subtree of an invisible view.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (!line.isEmpty()) {
            System.out.println(indent + line);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children of an unnamed, textless group keep the same indent, so layout wrappers
                // add no nesting.
                print(((ViewGroup) view).getChildAt(i), line.isEmpty() ? indent : indent + "  ");
            }
        }
    }
}
