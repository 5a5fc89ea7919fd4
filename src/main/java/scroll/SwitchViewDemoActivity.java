/*
 * Builds the drawer's switch screen entirely in code, with no layout file: a vertical column
 * holding a title text and a switch, both labelled with the same string resource.
 */
package scroll;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import base.BaseActivity;

import quabevia.qh.com.quabevia.R;

/**
 * The drawer's switch view screen: a title and one switch.
 */
public class SwitchViewDemoActivity extends BaseActivity {

    /**
     * Kept in a public field because ScreensTest reads its visibility and clicks it after setup.
     */
    public Switch switchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(R.string.switch_view_text);
        layout.addView(title);
        // Created before setContentView, so the field is already set once onCreate returns.
        switchView = new Switch(this);
        switchView.setText(R.string.switch_view_text);
        layout.addView(switchView);
        setContentView(layout);
    }
}
