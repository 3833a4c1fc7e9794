/*
 * Fills the whole screen with one text view and starts a RequestTask with the request "authmode",
 * putting each result the task reports into that view.
 */
package com.qualavo.androidlauncher;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class LauncherActivity extends Activity {

    private TextView mStatusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tests reach this view as the first child of android.R.id.content.
        mStatusView = new TextView(this);
        setContentView(mStatusView);
        new RequestTask(this, new RequestTask.Listener() {
            @Override
            public void onFinish(String result) {
                mStatusView.setText(result);
            }
        }).execute("authmode");
    }
}
