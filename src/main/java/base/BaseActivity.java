package base;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

/**
 * Common base of the app's screens.
 */
public class BaseActivity extends Activity {

    public void setStatusBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    /**
     * Paints the window behind the layout in the given colour; 0 leaves it transparent, as the
     * dialog-like screens want.
     */
    public void setupWindow(int backgroundColor) {
        getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
    }
}
