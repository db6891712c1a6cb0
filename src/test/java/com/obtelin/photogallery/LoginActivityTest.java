/*
 * Checks under Robolectric the gate LoginActivity puts in front of the gallery. With no stored
 * password it starts MainActivity during setup; with a password and the gallery lock preference
 * set, it waits for the right entry first. startedClass reads the next start intent the shadow
 * recorded, so a null result proves nothing was started since the previous call.
 */
package com.obtelin.photogallery;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only starts made
     * after the previous one; null means none.
     */
    private static String startedClass(LoginActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void withoutPasswordOpensGalleryAtOnce() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void galleryLockAsksPasswordAndLeavesNoLoginScreenBehind() throws Exception {
        // The preferences are committed before setup() creates the activity, because the activity
        // decides during creation whether to ask for a password.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PREF_SECURITY_PASSWORD", "1234").putBoolean("PREF_HAS_GALLERY_LOCK", true).commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(startedClass(activity));
        EditText txtpwd = activity.findViewById(R.id.txtpwd);
        TextView txttitle = activity.findViewById(R.id.txttitle);

        txtpwd.setText("0000");
        // This runs the field's editor-action handling as if Done were pressed on the keyboard; no
        // button is involved.
        txtpwd.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Incorrect password", txttitle.getText().toString());
        assertEquals("", txtpwd.getText().toString());
        // A wrong entry must start nothing, so the gallery stays locked after the error.
        assertNull(startedClass(activity));

        txtpwd.setText("1234");
        txtpwd.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(MainActivity.class.getName(), startedClass(activity));

        // FLAG_NO_HISTORY in the manifest drops LoginActivity from the back stack once the user
        // moves on, so Back from the gallery does not return to the password screen.
        ActivityInfo info = activity.getPackageManager().getActivityInfo(new ComponentName(activity, LoginActivity.class), 0);
        assertNotEquals(0, info.flags & ActivityInfo.FLAG_NO_HISTORY);
    }
}
