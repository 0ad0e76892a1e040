/*
 * Supplies an empty setUp() hook for subclasses to override; the base class itself does nothing.
 */
package unnamed;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the second splash screen, which calls setUp() right after setContentView().
 */
public class BaseActivity extends AppCompatActivity {

    protected void setUp() {
    }
}
