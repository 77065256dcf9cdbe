/*
 * Builds a plain scrolling page in code from three intent extras: Title and Info as plain text,
 * and Text rendered from HTML; the title also becomes the window title.
 */
package com.appyet.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

/** An opened feed item: its title, feed and date, and its text (extras Title, Info, Text). */
public class ArticleActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels, for example 32 px at density 2.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        page.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        // setTextSize takes sp by default, so this is 20 sp.
        title.setTextSize(20);
        title.setText(getIntent().getStringExtra("Title"));
        TextView info = new TextView(this);
        info.setText(getIntent().getStringExtra("Info"));
        TextView text = new TextView(this);
        String html = getIntent().getStringExtra("Text");
        // A missing Text extra gives an empty body instead of passing null to the HTML parser.
        text.setText(html == null ? "" : HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        page.addView(title);
        page.addView(info);
        page.addView(text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
        setTitle(getIntent().getStringExtra("Title"));
    }
}
