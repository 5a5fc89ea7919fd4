/*
 * Shows an about screen: a text view shows the app's version label followed by the installed
 * package's versionName, and tapping the title bar closes the screen.
 */
package quabevia.qh.com.quabevia;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import base.BaseActivity;

public class AboutActivity extends BaseActivity {

    public RelativeLayout titleBar;
    public TextView versionText;

    /**
     * Reads this app's own package info with flags 0. Any exception is printed, and the localized
     * unknown-version string is returned in place of the label.
     */
    public String getVersionText() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = info.versionName;
            return this.getString(R.string.versionName) + version;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.getString(R.string.version_unknow);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_bar_about);
        setStatusBarColor(0xff383941);

        titleBar = findViewById(R.id.title_about);

        // Tapping anywhere on the title bar finishes the activity, so it works as a back control.
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        versionText = findViewById(R.id.about_app_version);
        versionText.setText(getVersionText());

    }
}
