/*
 * Shows an about screen with three tabs built in code over existing layout containers, an up arrow
 * that closes it, and tappable links in one text view.
 */
package com.valvono.luzplus;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.about_activity);
        TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
        // A TabHost obtained through findViewById has to be set up before tabs can be added.
        tabHost.setup();
        TabHost.TabSpec tab1 = tabHost.newTabSpec("tab_info");
        tab1.setIndicator(getString(R.string.info));
        // Each tab shows an existing child view of the layout instead of creating content.
        tab1.setContent(R.id.tab_info);
        tabHost.addTab(tab1);
        TabHost.TabSpec tab2 = tabHost.newTabSpec("tab_faqs");
        tab2.setIndicator(getString(R.string.faqs_tab));
        tab2.setContent(R.id.tab_faqs);
        tabHost.addTab(tab2);
        TabHost.TabSpec tab3 = tabHost.newTabSpec("tab_credits");
        tab3.setIndicator(getString(R.string.notice));
        tab3.setContent(R.id.tab_credits);
        tabHost.addTab(tab3);
        ((TextView) findViewById(R.id.textViewCopy)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar's home item is handled here, and it simply finishes the activity.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }
}
