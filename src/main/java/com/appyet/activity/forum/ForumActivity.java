package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.bein.sports.fulHD4k.R;

import java.util.concurrent.Callable;

import app.core.api.ForumApi.ActionResult;
import app.core.common.BackgroundTask;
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

    protected String text(int viewId) {
        return ((TextView) findViewById(viewId)).getText().toString();
    }
}
