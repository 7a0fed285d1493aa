/*
 * Stand-in for androidx.fragment.app.FragmentActivity, which no registry reached here serves: an
 * Activity, with none of the fragment support that this app does not use.
 */
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
