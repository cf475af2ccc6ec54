/*
 * Lets the signed-in user edit their nick, age, gender, the gender and age range they search for,
 * display language and a set of profile images. onCreate takes a serialized copy of the local
 * user, copies its values into the activity's fields and fills the views; the edit dialogs then
 * change only those fields and views. Going back compares the fields and the image list against
 * that copy and asks before discarding changes. The done item hands a further copy to TaskSave,
 * which writes the fields into it on a pool thread, stores it through UserController and posts
 * UpdateMeEvent. Images still needing upload are kept as JSON under the images_temp config key and
 * their upload starts after the save.
 */
package com.br.tallania;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.UserController;
import com.br.tallania.dialog.ChangeAgeSearchDialog;
import com.br.tallania.dialog.ChangeGenderDialog;
import com.br.tallania.dialog.ChangeGenderSearchDialog;
import com.br.tallania.dialog.ChangeLanguageDialog;
import com.br.tallania.dialog.ChangeMyAgeDialog;
import com.br.tallania.dialog.ChangeNameDialog;
import com.br.tallania.dialog.TermsImageDialog;
import com.br.tallania.entity.ImageProfile;
import com.br.tallania.entity.User;
import com.br.tallania.events.BannedEvent;
import com.br.tallania.events.BlockEmulatorEvent;
import com.br.tallania.events.UpdateMeEvent;
import com.br.tallania.task.UploadImageProfileV2Task;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.LocaleUtils;
import com.br.tallania.util.SerialUtils;
import com.tallania.profileimages.ImageGallery;
import com.tallania.profileimages.ProfileImages;
import com.crashlytics.android.Crashlytics;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class EditProfileActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks{

    private static final int RC_STORAGE_PERMS_UPLOAD = 101;

    private TextView txtNick;
    private TextView txtAge;
    private TextView txtAgeRange;
    private TextView txtLanguage;
    private ImageView imageGender;
    private ImageView imageSearchMale;
    private ImageView imageSearchFemale;
    /**
     * Working values for the editable fields. They start from user in onCreate, change only
     * through the dialogs, are compared with user in onBackPressed and are written into a fresh
     * copy by TaskSave.
     */
    private String nome;
    private long myAge;
    private long ageFrom;
    private long ageTo;
    private String gender;
    private String genderSearch;
    private String language;
    /**
     * Copy of the local user taken in onCreate; it keeps the loaded values and serves as the
     * baseline for change checks, and each save clones it again.
     */
    private User user = null;
    private View blockEditLayout;
    private TextView txtBlocked;
    private ProfileImages profileImages;
    /**
     * Locale for the language, found in onCreate by matching language or picked in the dialog;
     * while it is null, TaskSave saves the device default locale.
     */
    private Locale newLocale;
    private View rowLanguage;

    /**
     * One background thread for config writes made outside the main thread; shut down in
     * onDestroy.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    @SuppressLint("RestrictedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        try{
            // Working on a serialized copy keeps the controller's local user unchanged by this
            // screen until TaskSave stores its own copy.
            user = SerialUtils.cloneObject(UserController.getInstance().getLocalUser());
        } catch (Exception e) {
            Crashlytics.logException(e);
            this.forceBackPressed();
        }

        // Without the user, its config or its detail the screen cannot be filled, so listenMe asks
        // for the user again and the activity is left before any view is used.
        if(user == null || user.getUserConfig() == null || user.getUserDetail() == null) {
            UserController.getInstance().listenMe();
            onBackPressed();
            return;
        }

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        profileImages = findViewById(R.id.profileImages);
        // Whenever the images view reports that its menu options change, the menu is rebuilt so
        // the invert item follows it.
        profileImages.setEnableMenuChangeListener(enable -> invalidateOptionsMenu());

        rowLanguage = findViewById(R.id.rowLanguage);
        blockEditLayout = findViewById(R.id.blockedLayout);
        txtBlocked = findViewById(R.id.textViewBlocked);

        txtNick = findViewById(R.id.textViewApelido);
        txtAge = findViewById(R.id.textViewAge);
        txtAgeRange = findViewById(R.id.textViewAgeRange);
        txtLanguage = findViewById(R.id.textViewLanguage);

        imageGender = findViewById(R.id.imageSexo);
        imageSearchMale = findViewById(R.id.imageSearchMale);
        imageSearchFemale = findViewById(R.id.imageSearchFemale);

        // These fields are the starting point that onBackPressed later compares against user.
        myAge = user.getUserDetail().getAge();
        ageFrom = user.getUserConfig().getAgeFrom();
        ageTo = user.getUserConfig().getAgeTo();
        nome = user.getUserDetail().getNick();
        gender = user.getUserDetail().getGender();
        genderSearch = user.getUserConfig().getGenderSearch();
        language = user.getUserDetail().getLanguageISO();

        // This falls back to the device locale in Locale.toString form, such as "en_US". The
        // lookup below matches on that same form, ignoring case.
        if(AppUtils.isEmpty(language)){
            language = Locale.getDefault().toString();
        }

        // The review notice shows when the user detail or any single image still needs evaluation;
        // the loop stops at the first such image.
        boolean needEval = user.getUserDetail().isNeedEval();

        if(!needEval && user.getUserDetail().getImages() != null){
            for (ImageProfile item : user.getUserDetail().getImages()){
                if(item.isNeedEval()){
                    needEval = true;
                    break;
                }
            }
        }

        ((TextView) findViewById(R.id.needEval)).setVisibility(needEval ? View.VISIBLE : View.GONE);

        txtNick.setText(nome);

        txtAge.setText(String.valueOf(myAge));

        // Shown as "from - to", so 18 and 30 give "18 - 30".
        String ageRange = String.valueOf(ageFrom) + " - " + String.valueOf(ageTo);

        txtAgeRange.setText(ageRange);

        // The saved block flag alone locks image editing; the fuller check further down also hides
        // the images.
        if(user.getUserConfig().isEditImageBlocked()){
            profileImages.blockEdit(true);
        }

        // Any gender other than "H", null included, gets the female icon.
        if ("H".equalsIgnoreCase(gender)) {
            imageGender.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.male));
        }else {
            imageGender.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.female));
        }

        // "H" shows only the male icon, "M" shows only the female icon, and any other value, null
        // included, shows both.
        if ("H".equalsIgnoreCase(genderSearch)) {
            imageSearchMale.setVisibility(View.VISIBLE);
            imageSearchFemale.setVisibility(View.GONE);
        }else if("M".equalsIgnoreCase(genderSearch)){
            imageSearchMale.setVisibility(View.GONE);
            imageSearchFemale.setVisibility(View.VISIBLE);
        }else{
            imageSearchMale.setVisibility(View.VISIBLE);
            imageSearchFemale.setVisibility(View.VISIBLE);
        }

        try{
            // The language row appears only when LocaleUtils.containsUserLanguage is true. The
            // first available locale whose toString matches language, ignoring case, becomes
            // newLocale and its capitalized display name is shown; a language of "en_us" matches
            // the locale en_US. With no match, newLocale stays null and the label is not set.
            if(LocaleUtils.containsUserLanguage()){
                rowLanguage.setVisibility(View.VISIBLE);
                Locale[] locales = Locale.getAvailableLocales();
                for (int i=0; i<locales.length;i++){
                    if(locales[i].toString().equalsIgnoreCase(language)){
                        newLocale = locales[i];
                        txtLanguage.setText(AppUtils.capitalize(locales[i].getDisplayName()));
                        break;
                    }
                }
            }else {
                rowLanguage.setVisibility(View.GONE);
            }
        }catch (Exception e){
            Crashlytics.logException(e);
        }

        // Images pending upload take precedence, so an unfinished upload is shown again. Otherwise
        // the saved list is converted keeping each image's index, and when that list is null or
        // empty the single profile image, if any, is shown at index 0.
        List<ImageGallery> imageList = UserController.getInstance().getImagesPendingUpload();

        if(!imageList.isEmpty()){
            profileImages.loadImages(imageList);
        }else {
            if(user.getUserDetail().getImages() != null && !user.getUserDetail().getImages().isEmpty()){
                imageList = new ArrayList<>(user.getUserDetail().getImages().size());
                for (ImageProfile itemImg : user.getUserDetail().getImages()){
                    imageList.add(new ImageGallery(itemImg.getImg(), itemImg.getThumb(),
                            itemImg.getMd5(), itemImg.isNeedEval(), itemImg.getIndex()));
                }
                profileImages.loadImages(imageList);
            }else if(!AppUtils.isEmpty(user.getUserDetail().getImgProfile())){
                profileImages.loadImages(Collections.singletonList(new ImageGallery(
                        user.getUserDetail().getImgProfile(),
                        user.getUserDetail().getImgProfileThumb(),
                        user.getUserConfig().getImageMd5(),
                        user.getUserDetail().isNeedEval(),
                        0)));
            }
        }

        // Hidden by default; shown only when the controller reports image editing blocked, the
        // config carries the block flag and a block end time exists.
        blockEditLayout.setVisibility(View.GONE);

        try {

            if(UserController.getInstance().verifyEditImageBlocked() && user.getUserConfig().isEditImageBlocked() && user.getUserConfig().getEditImageBlockedTime() != null){
                Date date = user.getUserConfig().getEditImageBlockedTime();
                txtBlocked.setText(getResources().getString(R.string.blocked_until,
                        DateFormat.getDateTimeInstance().format(date)));
                blockEditLayout.setVisibility(View.VISIBLE);
                // The end time is shown in the default date-time format, and the images view is
                // locked and hidden.
                profileImages.blockEdit(true);
                profileImages.setVisibility(View.GONE);
            }
        }catch (Exception e){
            Log.e("EditProfile", e.getMessage(), e);
        }

        // Delivers BannedEvent and BlockEmulatorEvent to this screen on the main thread.
        EventBus.getDefault().register(this);

        // The image terms appear when the terms config key is empty; "ok" is then written on the
        // executor so later visits skip the dialog.
        if(ConfigController.getInstance().getConfig("terms").isEmpty()){
            new TermsImageDialog(this).onCreateDialog();
            executor.execute(() -> ConfigController.getInstance().insert("terms", "ok"));
        }
    }

    /**
     * Replaces this screen with AppBannedActivity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannedEvent(BannedEvent event) {
        startActivity(new Intent(getApplicationContext(), AppBannedActivity.class));
        finish();
    }

    /**
     * Saves a fresh copy of the baseline so TaskSave writes the edits into it without touching
     * user, and closes the screen at once while the save runs in the background.
     */
    public void confirmContinueSave(){
        saveChanges(SerialUtils.cloneObject(user));
        this.finish();
    }

    /**
     * Uses AsyncTask.THREAD_POOL_EXECUTOR rather than the default serial executor.
     */
    private void saveChanges(User user){
        Log.d("Edit Profile", "saveChanges");
        new TaskSave().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user);
    }

    /**
     * True when the image count differs, when any image still needs upload, or when an image has
     * no saved match. Swapping two saved images keeps the count but changes their indexes, so the
     * first one finds no match and true comes back. Any exception is logged and the result is
     * false.
     */
    private boolean changedImage(){
        try {
            List<ImageGallery> imageList = profileImages.getImages();
            List<ImageProfile> imageListUser;

            if(user.getUserDetail().getImages() != null){
                imageListUser = user.getUserDetail().getImages();
            }else {
                imageListUser = new ArrayList<>(0);
            }

            if(imageList.size() != imageListUser.size()){
                return true;
            }

            boolean hasSameImage = false;

            for (ImageGallery item : imageList){

                if(item.isNeedUpload()){
                    return true;
                }

                // Reset for each shown image, which must find its own match.
                hasSameImage = false;
                for (ImageProfile itemUser : imageListUser){
                    // A match needs both the same image URL and the same index.
                    if(itemUser.getImg().equals(item.getImg()) && itemUser.getIndex() == item.getIndex()){
                        hasSameImage= true;
                        break;
                    }
                }

                if (!hasSameImage) {
                    return true;
                }
            }

        }catch (Exception e){
            Log.e("EditProfile", e.getLocalizedMessage(), e);
        }

        return false;
    }

    private void confirmDialog(){
        // Confirming clears images_temp so pending images are not shown again, then closes without
        // the checks in onBackPressed.
        new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(getResources().getText(R.string.discard_changes_dialog_title))
                .setMessage(getResources().getText(R.string.discard_changes_dialog_content))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    executor.execute(() -> ConfigController.getInstance().insert("images_temp", ""));
                    forceBackPressed();
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Leaves with the default back behavior, skipping the change checks.
     */
    public void forceBackPressed(){
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {

        // images
        if(changedImage()){
            confirmDialog();
            return;
        }

        if(user != null && user.getUserDetail() != null && user.getUserConfig() != null){

            if((user.getUserDetail().getNick() != null && !user.getUserDetail().getNick().equals(nome))
                    || user.getUserDetail().getAge() != myAge
                    || (user.getUserDetail().getLanguageISO() != null && !user.getUserDetail().getLanguageISO().equals(language))
                    || (user.getUserDetail().getGender() != null && !user.getUserDetail().getGender().equals(gender))
                    || (user.getUserConfig().getGenderSearch() != null && !user.getUserConfig().getGenderSearch().equals(genderSearch))
                    || user.getUserConfig().getAgeFrom() != ageFrom
                    || user.getUserConfig().getAgeTo() != ageTo){
                confirmDialog();
                return;
            }
        }

        super.onBackPressed();
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picker and camera results go to the images view, which handles them.
        profileImages.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_profile, menu);
        // The invert item follows profileImages.canInvertImages. The listener set in onCreate
        // calls invalidateOptionsMenu so this runs again when that changes.
        menu.findItem(R.id.action_invert).setVisible(profileImages.canInvertImages());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Done saves and closes, home goes through the same change checks as back, rules shows the
        // terms again, and invert swaps the selected images.
        int id = item.getItemId();

        if (id == R.id.action_done){
            confirmContinueSave();
        } else if (android.R.id.home == id) {
            onBackPressed();
            return true;
        }else if (id == R.id.action_rules) {

            new TermsImageDialog(this).onCreateDialog();

            return true;
        }else if (id == R.id.action_invert) {
            profileImages.invertSelectedImages();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @AfterPermissionGranted(RC_STORAGE_PERMS_UPLOAD)
    private void permChangeImageProfile(){
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_read_write_storage),
                    RC_STORAGE_PERMS_UPLOAD, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        }else {
            ImagePicker.with(this)
                    .setCameraOnly(false)
                    .setMultipleMode(false)
                    .setFolderMode(true)
                    .setShowCamera(true)
                    .setSavePath(getResources().getString(R.string.app_name))
                    .start();
        }
    }
    public void openChangeImageProfile(View view) {
        permChangeImageProfile();
    }

    public void openDialogLanguage(View view) {
        // The dialog starts from the current language string and returns a Locale in objects[0];
        // language keeps that locale's toString form, matching the lookup in onCreate. A failing
        // cast is logged and the old values stay.
        new ChangeLanguageDialog(this, new Object[]{language}, objects -> {
            try {
                Locale locale = (Locale) objects[0];
                txtLanguage.setText(AppUtils.capitalize(locale.getDisplayName()));
                language = locale.toString();
                newLocale = locale;
            }catch (Exception e){
                Crashlytics.logException(e);
            }
        }).onCreateDialog();
    }

    public void openDialogNick(View view) {
        // Opens only when a nick is known; the returned string replaces both nome and the label.
        if(nome != null){
            new ChangeNameDialog(this, new Object[]{nome}, objects -> {
                nome = (String) objects[0];
                txtNick.setText(nome);
            }).onCreateDialog();
        }
    }
    public void openDialogMyAge(View view) {
        // The dialog returns an int in objects[0], which is widened into myAge.
        new ChangeMyAgeDialog(this, new Object[]{myAge}, objects -> {
            myAge = (int) objects[0];
            txtAge.setText(String.valueOf(myAge));
        }).onCreateDialog();
    }

    public void openDialogGender(View view) {
        // Opens only when a gender is known; the returned code picks the icon by the same rule as
        // onCreate.
        if(gender != null){
            new ChangeGenderDialog(this, new Object[]{gender}, objects -> {
                gender = (String) objects[0];

                if (gender.equalsIgnoreCase("H")) {
                    imageGender.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.male));
                }else {
                    imageGender.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.female));
                }
            }).onCreateDialog();
        }
    }

    public void openDialogAgeSearch(View view) {
        // The two returned ints are put in order, so picking 40 and 20 stores ageFrom 20 and ageTo
        // 40 and shows "20 - 40".
        new ChangeAgeSearchDialog(this, new Object[]{ageFrom, ageTo}, objects -> {
            ageFrom = (int) objects[0];
            ageTo = (int) objects[1];

            if((int) objects[0] <= (int) objects[1]){
                ageFrom = (int) objects[0];
                ageTo = (int) objects[1];
            }else {
                ageFrom = (int) objects[1];
                ageTo = (int) objects[0];
            }

            String ageRange = String.valueOf(ageFrom) + " - " + String.valueOf(ageTo);

            txtAgeRange.setText(ageRange);

        }).onCreateDialog();
    }

    public void openDialogGenderSearch(View view) {
        if(genderSearch != null){
            // objects holds two flags. A true first flag gives "H" even when both are true, a true
            // second flag alone gives "M", and neither gives "O", which shows both icons as in
            // onCreate.
            new ChangeGenderSearchDialog(this, new Object[]{genderSearch}, objects -> {

                if((boolean) objects[0]){
                    genderSearch = "H";
                }else if((boolean) objects[1]){
                    genderSearch = "M";
                }else {
                    genderSearch = "O";
                }

                if (genderSearch.equalsIgnoreCase("H")) {
                    imageSearchMale.setVisibility(View.VISIBLE);
                    imageSearchFemale.setVisibility(View.GONE);
                }else if(genderSearch.equalsIgnoreCase("M")){
                    imageSearchMale.setVisibility(View.GONE);
                    imageSearchFemale.setVisibility(View.VISIBLE);
                }else{
                    imageSearchMale.setVisibility(View.VISIBLE);
                    imageSearchFemale.setVisibility(View.VISIBLE);
                }


            }).onCreateDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // shutdown accepts no new tasks, but config writes already queued still run.
        EventBus.getDefault().unregister(this);
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        try {
            // Checks ban or block state each time the screen returns; if the check throws, the
            // error is logged and the screen closes.
            UserController.getInstance().verifyAppBannedOrBlocked();
        }catch (Exception e){
            Crashlytics.logException(e);
            forceBackPressed();
        }
        super.onResume();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions receives the result and calls the callbacks and the
        // @AfterPermissionGranted method for this request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void blockEmulatorEvent(BlockEmulatorEvent event) {
        // An alert that cannot be cancelled; its only button closes the screen.
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getResources().getText(R.string.block_device))
                .setPositiveButton("OK", (dialog, which) -> this.finish())
                .setCancelable(false)
                .show();
    }

    /**
     * Saves on a background thread, reading the activity's fields and profileImages directly. Its
     * result tells onPostExecute whether an image upload must start.
     */
    class TaskSave extends AsyncTask<User, Void, Boolean> {

        @Override
        protected Boolean doInBackground(User... users) {

            boolean needUpload = false;

            try {
                User mUser = users[0];

                // The edited values replace the ones in the given copy.
                mUser.getUserDetail().setNick(nome);
                mUser.getUserDetail().setAge(myAge);
                mUser.getUserDetail().setGender(gender);
                mUser.getUserConfig().setGenderSearch(genderSearch);
                mUser.getUserConfig().setAgeFrom(ageFrom);
                mUser.getUserConfig().setAgeTo(ageTo);

                // Country, ISO code and language name come from newLocale, with the language named
                // in that locale's own language, so a French locale gives "français". Without
                // newLocale the device default locale is used.
                if(newLocale != null){
                    mUser.getUserDetail().setCountry(newLocale.getCountry());
                    mUser.getUserDetail().setLanguageISO(newLocale.toString());
                    mUser.getUserDetail().setLanguage(newLocale.getDisplayLanguage(newLocale));
                }else{
                    mUser.getUserDetail().setCountry(Locale.getDefault().getCountry());
                    mUser.getUserDetail().setLanguageISO(Locale.getDefault().toString());
                    mUser.getUserDetail().setLanguage(Locale.getDefault().getDisplayLanguage());
                }

                // Any running upload stops before the image list is stored, so a later upload
                // starts from the list saved here.
                UploadImageProfileV2Task.getInstance().stopUpload();

                List<ImageGallery> imageList = profileImages.getImages();

                // If any image needs upload, the whole list goes to images_temp as JSON and the
                // user's image fields are not changed here. Otherwise images_temp is cleared and
                // the list is rebuilt with indexes 0, 1, 2 in display order, and the first image
                // supplies the profile image, thumb, md5 and review flag. An empty list clears
                // every image field.
                if(!imageList.isEmpty()) {
                    for (int x = 0; x < imageList.size(); x++){
                        if(imageList.get(x).isNeedUpload()){
                            needUpload = true;
                            break;
                        }
                    }

                    if(needUpload){
                        ConfigController.getInstance().insert("images_temp", AppUtils.gson().toJson(imageList));
                    }else {
                        ConfigController.getInstance().insert("images_temp", "");
                        List<ImageProfile> images = new ArrayList<>(imageList.size());
                        for (int x = 0; x < imageList.size();x++){
                            ImageGallery item = imageList.get(x);
                            images.add(new ImageProfile(item.getImg(), item.getThumb(), item.getMd5(),
                                    item.isNeedEval(), x));
                        }

                        if (!images.isEmpty()) {
                            ImageProfile firstImage = images.get(0);

                            mUser.getUserConfig().setImageMd5(firstImage.getMd5());
                            mUser.getUserDetail().setImgProfile(firstImage.getImg());
                            mUser.getUserDetail().setImgProfileThumb(firstImage.getThumb());
                            mUser.getUserDetail().setNeedEval(firstImage.isNeedEval());

                            mUser.getUserDetail().setImages(images);
                        }

                    }
                }else {
                    mUser.getUserConfig().setImageMd5("");
                    mUser.getUserDetail().setImgProfile("");
                    mUser.getUserDetail().setImgProfileThumb("");
                    mUser.getUserDetail().setNeedEval(false);
                    mUser.getUserDetail().setImages(new ArrayList<>(0));
                    ConfigController.getInstance().insert("images_temp", "");
                }

                // Stores the user and posts UpdateMeEvent to subscribers. An exception here is
                // logged and yields false, so no upload starts.
                UserController.getInstance().update(mUser);

                EventBus.getDefault().post(new UpdateMeEvent());

            }catch (Exception e){
                Crashlytics.logException(e);
                needUpload = false;
            }

            return needUpload;
        }

        @Override
        protected void onPostExecute(Boolean needUpload) {
            // Runs on the main thread. The toast shows in every case, and the upload starts only
            // when true came back.
            Toast.makeText(getApplicationContext(), R.string.changes_saved, Toast.LENGTH_SHORT).show();
            if(needUpload){
                UploadImageProfileV2Task.getInstance().doUpload();
            }
        }
    }

}
