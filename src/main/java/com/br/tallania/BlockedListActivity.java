/*
 * Shows the profiles blocked through BlockProfileController and lets the user mark some for
 * unblocking. Deleting a row moves its entry from the displayed list into a pending list; nothing
 * is stored until the done action runs DoneTask, which removes each pending profile id in the
 * background and then leaves with a toast. Leaving by back or the up arrow with pending entries
 * first asks to discard them. While open, the screen also reacts to EventBus events for a blocked
 * device or a banned account.
 */
package com.br.tallania;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.br.tallania.controller.BlockProfileController;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.events.BannedEvent;
import com.br.tallania.events.BlockEmulatorEvent;
import com.br.tallania.widget.adapter.BlockedListAdapter;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BlockedListActivity extends AppCompatActivity {

    private ListView list;
    /**
     * Backs the adapter, so it must be changed in place and followed by notifyDataSetChanged.
     */
    private List<TalkChat> talks = new ArrayList<TalkChat>();
    /**
     * Entries taken off the screen but not yet unblocked; read by onBackPressed and DoneTask.
     */
    private List<TalkChat> unblock = new ArrayList<TalkChat>();
    private BlockedListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_list);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        list = (ListView) findViewById(R.id.list);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        TextView txtEmpty = (TextView) findViewById(R.id.txtEmpty);

        // The list stays hidden while the blocked profiles load, which happens synchronously on
        // this thread.
        list.setVisibility(View.GONE);
        adapter = new BlockedListAdapter(this, talks);
        list.setAdapter(adapter);

        talks.addAll(BlockProfileController.getInstance().list());

        progressBar.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();

        // The empty message replaces the list only when nothing was loaded; this check runs once,
        // at creation.
        if (talks.size() <= 0) {
            txtEmpty.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void blockEmulatorEvent(BlockEmulatorEvent event) {
        // Not cancelable, so OK is the only way to dismiss it, and it closes this screen.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getResources().getText(R.string.block_device))
                .setPositiveButton("OK", (dialog, which) -> finish())
                .setCancelable(false)
                .show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannedEvent(BannedEvent event) {
        startActivity(new Intent(getApplicationContext(), AppBannedActivity.class));
        finish();
    }

    public void done() {
        new DoneTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onDelete(View view) {
        // The clicked view's parent is the row, whose list position identifies the entry; deleting
        // the second of A, B, C moves B to unblock and leaves A, C shown.
        int position = list.getPositionForView((View) view.getParent());
        // The item is read before removal, since removing shifts the later positions.
        TalkChat item = (TalkChat) adapter.getItem(position);
        unblock.add(item);
        talks.remove(position);
        adapter.notifyDataSetChanged();
    }

    private void confirmDialog() {
        new AlertDialog.Builder(this).setCancelable(false)
                .setTitle(getResources().getText(R.string.discard_changes_dialog_title))
                .setMessage(getResources().getText(R.string.discard_changes_dialog_content))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        forceBackPressed();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    public void forceBackPressed() {
        // Bypasses the override below so callers can leave without the discard prompt.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Pending unblocks would be lost on leaving, so the user must confirm first.
        if (unblock != null && unblock.size() > 0) {
            confirmDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blocked_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Starts the save and finishes the screen at once, without waiting for DoneTask.
        if (id == R.id.action_done) {
            done();
            finish();
        } else if (android.R.id.home == id) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    class DoneTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // An exception from any removal ends the loop, so entries after it stay blocked;
                // the exception is logged to Crashlytics.
                for (TalkChat item : unblock) {
                    BlockProfileController.getInstance().remove(item.getIdProfile());
                }

            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Shows the saved toast and leaves through forceBackPressed, so no discard prompt
                // appears even though unblock is not empty.
                runOnUiThread(() -> {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.changes_saved, Toast.LENGTH_SHORT).show();
                    getActivity().forceBackPressed();
                });
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        private BlockedListActivity getActivity() {
            return BlockedListActivity.this;
        }
    }
}
