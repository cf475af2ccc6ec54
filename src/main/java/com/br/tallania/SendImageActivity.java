/*
 * Previews an image handed in the extras, either as "image_url" (a file path) or as
 * "image_url_uri" (a URI string). The user can crop it with UCrop, and the crop output is kept in
 * croppedUri and preferred when sending. Sending resizes the chosen image into a new uniquely
 * named JPEG and returns its FileProvider URI under "url_upload" with result code 301. Back
 * returns RESULT_CANCELED, and a BannedEvent replaces this screen with the banned screen.
 */
package com.br.tallania;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.br.tallania.events.BannedEvent;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.PicassoBigCache;
import com.crashlytics.android.Crashlytics;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SendImageActivity extends AppCompatActivity {

    private static final String TAG = "SendImageActivity";
    private ImageView image;
    /**
     * A single "cropped" file in the app's files directory, reused by every crop.
     */
    private File fileCropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_send_upload);

            final SendImageActivity me = this;
            image = (ImageView) findViewById(R.id.img);

            if ( getSupportActionBar() != null ) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            FloatingActionButton sendButton = (FloatingActionButton) findViewById(R.id.button_send);
            // Each send writes a resized copy with a random UUID name, so uploads never overwrite
            // each other. On failure a retry toast is shown and the activity stays open.
            sendButton.setOnClickListener( view -> {
                try {


                    Uri newUri = null;

                    // A crop result takes precedence over the image passed in the extras. After
                    // resizing, the cropped copy, the file the crop output names, is removed. A
                    // failed delete is only logged.
                    if(croppedUri != null) {
                        File resized = AppUtils.resizeImg(croppedUri, "upload_" + UUID.randomUUID().toString() + ".jpg", 640, 90);
                        newUri = FileProvider.getUriForFile(me.getApplicationContext(), me.getApplicationContext().getPackageName() + ".fileprovider", resized);

                        if(!new File(croppedUri.getPath()).delete()){
                            Log.e("Send Image", "Falha apagar src");
                        }

                    } else if(getIntent().getExtras().containsKey("image_url")){
                        File resized = AppUtils.resizeImg(Uri.parse(getIntent().getExtras().getString("image_url")), "upload_" + UUID.randomUUID().toString() + ".jpg", 640, 90);
                        newUri = FileProvider.getUriForFile(me.getApplicationContext(), me.getApplicationContext().getPackageName() + ".fileprovider", resized);
                    }
                    else{
                        File resized = AppUtils.resizeImg(Uri.parse(getIntent().getExtras().getString("image_url_uri")), "upload_" + UUID.randomUUID().toString() + ".jpg", 640, 90);
                        newUri = FileProvider.getUriForFile(me.getApplicationContext(), me.getApplicationContext().getPackageName() + ".fileprovider", resized);
                    }

                    // The launching intent is returned with the upload URI added, so its original
                    // extras travel back as well.
                    Intent retIntent = getIntent();
                    retIntent.putExtra("url_upload", newUri.toString());
                    setResult(301, retIntent);
                    finish();

                }catch (Exception e){
                    Crashlytics.logException(e);
                    Toast.makeText(SendImageActivity.this, getResources().getText(R.string.try_again), Toast.LENGTH_SHORT).show();
                }

            });

            // "image_url" wins when both keys are present; the same key choice is repeated when
            // cropping.
            String url = null;
            if(getIntent().getExtras().containsKey("image_url"))
                url = getIntent().getExtras().getString("image_url");
            else
                url = getIntent().getExtras().getString("image_url_uri");

            Uri uriFinal = null;

            // image_url_uri already holds a URI. For a path, getUriForFile throws when it is outside
            // the provider's configured roots; in that case a plain file URI is used.
            try {
                uriFinal = getIntent().getExtras().containsKey("image_url") ? FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".fileprovider", new File(url)) : Uri.parse(url);
            }catch (Exception e){
                uriFinal = Uri.fromFile(new File(url));
            }

            // A null bitmap leaves the preview empty, and sending still works from the extras.
            Bitmap newBitmap = AppUtils.decodeFile(uriFinal, 1024);
            if(newBitmap != null)
                image.setImageBitmap(newBitmap);


            EventBus.getDefault().register(this);

        }catch (Exception e){
            Crashlytics.logException(e);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannedEvent(final BannedEvent e){
        startActivity(new Intent(getApplicationContext(), AppBannedActivity.class));
        finish();
    }


    /**
     * Reports a cancel and finishes without calling super.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * A file path is cropped from a File, and a URI string is cropped from the parsed Uri; both
     * write to the same output file.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_crop){
            if(getIntent().getExtras().containsKey("image_url"))
                beginCrop(new File(getIntent().getExtras().getString("image_url")));
            else
                beginCrop(Uri.parse(getIntent().getExtras().getString("image_url_uri")));

        }else if ( android.R.id.home == id ) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only a successful crop is stored. A crop error is logged and shown as a toast. A cancelled
     * crop changes nothing, so any earlier crop stays in use.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            handleCrop(data);
        } else if (resultCode == UCrop.RESULT_ERROR) {

            final Throwable cropError = UCrop.getError(data);
            Log.e("Crop", cropError.getLocalizedMessage(), cropError);
            Toast.makeText(this, cropError.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Null until a crop succeeds; each later crop replaces it.
     */
    private Uri croppedUri = null;

    /**
     * An existing output from an earlier crop is deleted first, so a failed crop cannot leave the
     * old image behind as the new result.
     */
    private void beginCrop(File source) {
        try {
            fileCropped = new File(getFilesDir(), "cropped");

            if(fileCropped.exists())
                fileCropped.delete();

            UCrop.of(Uri.fromFile(source), Uri.fromFile(fileCropped))
                    .start(SendImageActivity.this);
        }catch (Exception e){
            Crashlytics.logException(e);
        }
    }

    private void beginCrop(Uri source) {
        try {
            fileCropped = new File(getFilesDir(), "cropped");

            if(fileCropped.exists())
                fileCropped.delete();

            UCrop.of(source, Uri.fromFile(fileCropped))
                    .start(SendImageActivity.this);
        }catch (Exception e){
            Crashlytics.logException(e);
        }
    }

    /**
     * Every crop writes to the same file, so Picasso's cached bitmap for that URI is invalidated
     * first; otherwise the preview would show the earlier crop.
     */
    private void handleCrop(Intent result) {
        croppedUri = UCrop.getOutput(result);

        PicassoBigCache.getInstance().getPicassoBigCache().invalidate(croppedUri);
        PicassoBigCache.getInstance().getPicassoBigCache().load(croppedUri).into(image);

    }

    /**
     * Returning true shows the crop action in the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.upload, menu);
        return true;
    }

    /**
     * Stops receiving BannedEvent once the activity is gone.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
