/*
 * Shows one image full screen in a zoomable view, taken from the "file" intent extra and loaded
 * through a shared Picasso instance; the spinner is hidden once loading ends either way. A local
 * path is turned into a content URI in onCreate and kept in shown, which share() later sends to a
 * chooser. The share menu is offered only when the extra does not contain "http". While the screen
 * is alive it listens on the default EventBus for a ban, then opens the banned screen and closes;
 * onCreate registers and onDestroy unregisters.
 */
package com.br.tallania;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.br.tallania.events.BannedEvent;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.PicassoBigCache;
import com.br.tallania.widget.TouchImageView;
import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Callback;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SingleTouchImageViewActivity extends AppCompatActivity {

    public static final String TAG = "SingleTouchImage";
    private ProgressBar loading;
    private TouchImageView image;
    /**
     * Raw "file" extra; the menu and share() test it for "http" to decide whether the image is
     * local and shareable.
     */
    public String clicked;
    /**
     * The image as the screen loads it: a local file's content URI, else the value given.
     */
    private String shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_touchimageview);

        loading = findViewById(R.id.loading);
        image = findViewById(R.id.img);

        Bundle extras = getIntent().getExtras();
        // A missing "file" extra leaves clicked null, so nothing is loaded and the spinner stays
        // on screen.
        clicked = extras.getString("file");

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setElevation(0);
        supportActionBar.setTitle("");
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);

        if (clicked != null) {
            String path = clicked;
            // Local files are loaded through the FileProvider; on failure the raw path is used.
            if (!path.contains("http")) {
                try {
                    // The authority is the package name plus ".fileprovider".
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".fileprovider", new File(path));
                    path = uri.toString();
                } catch (Exception ignore) {
                }
            }
            // Set before loading starts, so share() has a URI even if the load later fails.
            shown = path;

            // An empty path skips loading entirely and leaves the spinner visible.
            if (!AppUtils.isEmpty(path)) {
                PicassoBigCache.getInstance().getPicassoBigCache().load(path).into(image, new Callback() {
                    @Override
                    public void onSuccess() {
                        image.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        // A failed load shows the default avatar, so the screen never stays stuck
                        // on the spinner.
                        image.setImageResource(R.drawable.default_avatar);
                        image.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                    }
                });
            }
        }

        // Registered last in onCreate and undone in onDestroy; without the unregister, EventBus
        // would keep a reference to the finished activity and keep delivering events to it.
        EventBus.getDefault().register(this);
    }

    /**
     * MAIN delivers the event on the UI thread, so startActivity and finish run there whatever
     * thread posted the ban.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannedEvent(BannedEvent bannedEvent) {
        startActivity(new Intent(getApplicationContext(), AppBannedActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Sharing needs a local File for FileProvider, so remote URLs get no menu. The menu is kept
        // between calls, so it is inflated only once.
        if (!clicked.contains("http") && menu.findItem(R.id.share) == null) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.touch_image, menu);
        }

        // Returning true lets the menu be shown, empty or not.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Errors from sharing or back navigation go to Crashlytics instead of crashing; true is
        // returned for every item, including ids not listed.
        try {
            switch (item.getItemId()) {
                case R.id.share:
                    share();
                    break;
                case android.R.id.home:
                    onBackPressed();
                    break;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return true;
    }

    public void share() {
        try {
            if (!clicked.contains("http")) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                // The image the screen shows: the content URI built in onCreate.
                Uri uri = Uri.parse(shown);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                // The receiving app may read the content URI only with this grant.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, getResources().getString(R.string.app_name)));
            }
        } catch (Exception e) {
            // A failed chooser or URI parse is only logged; the screen stays open.
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
