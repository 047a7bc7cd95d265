package fm.qingting.kadai.qtradio;

import android.app.Activity;
import android.os.Bundle;

import fm.qingting.kadai.qtradio.view.LaunchView;

/**
 * The launcher activity: shows the splash.
 */
public class QTRadioActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new LaunchView(this));
    }
}
