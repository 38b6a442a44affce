/*
 * Depth-first search over a view tree built in code, so tests can find and click views by the text
 * they show.
 */
package de.velnolin.translationtest;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.Predicate;

/** Finds views of a screen built in code, as a user finds them: by their text. */
final class Screens {
    /**
     * Checks the root before its children and returns the first match in pre-order, or null when
     * nothing matches.
     */
    static <T extends View> T find(View root, Class<T> type, Predicate<T> wanted) {
        if (type.isInstance(root) && wanted.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, wanted);
                if (found != null) return found;
            }
        return null;
    }

    static TextView text(View root, String text) {
        // Matches by prefix, so a label only needs to start with the given text; when no view
        // matches, it throws AssertionError naming the text.
        TextView view = find(root, TextView.class, candidate -> candidate.getText().toString().startsWith(text));
        if (view == null) throw new AssertionError("no view " + text);
        return view;
    }

    static void click(View root, String text) { text(root, text).performClick(); }
}
