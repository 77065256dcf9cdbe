package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.bein.sports.fulHD4k.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import app.core.api.ForumApi.ActionResult;
import app.core.common.BackgroundTask;
import app.core.model.forum.ForumPost;
import app.core.util.DateUtils;
import app.core.util.ErrorLogger;

/**
 * What the forum's screens share: the forum module of ARG_MODULE_ID, Up in the action bar, and
 * server calls made in the background whose failure shows its message.
 */
public abstract class ForumActivity extends AppCompatActivity {
    protected ApplicationContext appContext;
    protected long moduleId;

    public interface Done<T> {
        void accept(T result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /** Runs work in the background, then done with its result, or shows why it failed. */
    protected <T> void run(final Callable<T> work, final Done<T> done) {
        new BackgroundTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    return work.call();
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    return ex;
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Exception) {
                    String message = ((Exception) result).getMessage();
                    showError(message != null ? message : getString(R.string.standard_error_message));
                } else {
                    done.accept((T) result);
                }
            }
        }.execute();
    }

    /** A post's outcome: RESULT_FIRST_USER, the code the lists reload on, or the server's refusal. */
    protected void posted(ActionResult result) {
        if (result.success) {
            setResult(RESULT_FIRST_USER);
            finish();
        } else {
            showError(result.errorMessage);
        }
    }

    protected void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** Shows the rows, two lines each, as this screen's list. */
    protected void showRows(List<String[]> rows) {
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String[]>(this, android.R.layout.simple_list_item_2, android.R.id.text1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position)[0]);
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position)[1]);
                return row;
            }
        });
        setContentView(list);
    }

    /** Each post as author and date, then its title (if any) and text. */
    protected void showPosts(List<ForumPost> posts) {
        List<String[]> rows = new ArrayList<>();
        for (ForumPost post : posts) {
            rows.add(new String[] {post.author + ", " + DateUtils.formatDate(this, post.time, TimeZone.getDefault()),
                    post.title == null ? post.text : post.title + "\n" + post.text});
        }
        showRows(rows);
    }

    protected String text(int viewId) {
        return ((TextView) findViewById(viewId)).getText().toString();
    }
}
