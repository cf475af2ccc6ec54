/*
 * Tests the profile editor end to end, with the other user reading the saved profile back from the
 * server after each save. Fields are changed through their dialogs using SettingsTest's dialog and
 * ok helpers. Photos go through ImagePickerActivity and UCropActivity, whose results are fed back
 * to the editor by hand. Blocked photos, the discard prompt and a blank nick are covered too.
 */
package com.br.tallania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.UserController;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerActivity;
import com.tallania.profileimages.ImageGallery;
import com.tallania.profileimages.ProfileImages;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The profile screen: fields edited through their dialogs, photos, and the mistakes it absorbs. */
public class ProfileTest extends AppTestBase {

    /**
     * Sets a nick with spaces, age 33, the second gender item, an age range entered as 40 to 20,
     * and the first searched-gender item, then saves. The test expects the nick trimmed, the range
     * swapped to 20 - 40, and the gender items stored as M and H.
     */
    @Test
    public void editedProfileReachesTheServer() throws Exception {
        try (OtherUser other = new OtherUser("Caio", "H", 30)) {
            EditProfileActivity edit = openEdit();
            edit.openDialogNick(null);
            ((EditText) SettingsTest.dialog().findViewById(R.id.edittext)).setText(" Neo ");
            SettingsTest.ok();
            edit.openDialogMyAge(null);
            ((NumberPicker) SettingsTest.dialog().findViewById(R.id.age)).setValue(33);
            SettingsTest.ok();
            edit.openDialogGender(null);
            SettingsTest.dialog().getListView().performItemClick(null, 1, 1);
            edit.openDialogAgeSearch(null); // given the wrong way round
            ((NumberPicker) SettingsTest.dialog().findViewById(R.id.age_from)).setValue(40);
            ((NumberPicker) SettingsTest.dialog().findViewById(R.id.age_to)).setValue(20);
            SettingsTest.ok();
            edit.openDialogGenderSearch(null);
            SettingsTest.dialog().getListView().performItemClick(null, 0, 0);
            assertEquals("20 - 40", ((TextView) edit.findViewById(R.id.textViewAgeRange)).getText().toString());
            edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));

            String me = UserController.getInstance().getUserId();
            JSONObject[] seen = new JSONObject[1];
            // Each poll stores its answer in seen[0], so the fields below come from the answer
            // that carried the new nick.
            waitFor("the profile on the server", () -> "Neo".equals((seen[0] = profile(other, me))
                    .optJSONObject("userDetail").optString("nk")));
            JSONObject detail = seen[0].getJSONObject("userDetail"), config = seen[0].getJSONObject("userConfig");
            assertEquals(33, detail.getInt("ag"));
            assertEquals("M", detail.getString("gd"));
            assertEquals(20, config.getInt("agf"));
            assertEquals(40, config.getInt("agt"));
            assertEquals("H", config.getString("gds"));
        }
    }

    /**
     * Adds yellow to slot one and magenta to slot two, removes yellow, then adds cyan to slot two.
     * It expects two uploaded images, magenta first and cyan second, with magenta as the profile
     * image.
     */
    @Test
    public void photosAddedRemovedAndAddedAgainAreUploaded() throws Exception {
        try (OtherUser other = new OtherUser("Gil", "H", 30)) {
            EditProfileActivity edit = openEdit();
            addPhoto(edit, R.id.btnImg1, Color.YELLOW);
            addPhoto(edit, R.id.btnImg2, Color.MAGENTA);
            edit.findViewById(R.id.btnImg1).performClick(); // its "-" removes the yellow one
            addPhoto(edit, R.id.btnImg2, Color.CYAN);
            List<ImageGallery> pending = ((ProfileImages) edit.findViewById(R.id.profileImages)).getImages();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(); // as a bundle or saved state keeps them
            // The items are written through an ArrayList copy and read back; the second item must
            // keep its local file.
            new ObjectOutputStream(bytes).writeObject(new ArrayList<>(pending));
            Object kept = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
            assertEquals(pending.get(1).getLocalFile(), ((List<ImageGallery>) kept).get(1).getLocalFile());
            edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));

            // The upload counts as done once the main img URL starts with the local server's
            // profile file path.
            String me = UserController.getInstance().getUserId(), server = "http://localhost:3000/file/profile/";
            JSONObject[] seen = new JSONObject[1];
            waitFor("the uploaded photos in the profile", () -> (seen[0] = profile(other, me))
                    .optJSONObject("userDetail").optString("img").startsWith(server));
            JSONArray images = seen[0].getJSONObject("userDetail").getJSONArray("imgs");
            assertEquals(2, images.length());
            for (int i = 0; i < 2; i++) {
                JSONObject image = images.getJSONObject(i);
                assertTrue(image.getString("img").startsWith(server) && image.getString("thumb").startsWith(server));
                byte[] served = ChatMediaTest.fetch(image.getString("img"));
                // Magenta has full red and cyan none, so a red value above 200 or below 50 at
                // pixel 100,100 tells the two apart.
                int red = Color.red(BitmapFactory.decodeByteArray(served, 0, served.length).getPixel(100, 100));
                assertTrue("photo " + i + " is " + (i == 0 ? "magenta" : "cyan"), i == 0 ? red > 200 : red < 50);
            }
            // The first uploaded image must become the profile image, and no uploads may remain
            // pending.
            assertEquals(images.getJSONObject(0).getString("img"), UserController.getInstance().getUser().getUserDetail().getImgProfile());
            assertTrue(UserController.getInstance().getImagesPendingUpload().isEmpty());
        }
    }

    /**
     * With img_blocked set to true before the editor opens, its remove button is hidden. Clicking
     * an empty slot must start no image picker, which is checked by draining every activity
     * started for a result.
     */
    @Test
    public void blockedPhotosOpenNoPicker() throws Exception {
        MainActivity main = signIn().get();
        ConfigController.getInstance().insert("img_blocked", "true");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_profile));
        EditProfileActivity edit = launched(EditProfileActivity.class).get();
        assertEquals(View.GONE, edit.findViewById(R.id.btnImg1).getVisibility());
        edit.findViewById(R.id.selector1).performClick(); // an empty slot
        for (IntentForResult next; (next = shadowOf(edit).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(ImagePickerActivity.class.getName(), next.intent.getComponent().getClassName());
        }
    }

    /**
     * Backing out after an edit shows the discard prompt, and confirming finishes without saving,
     * so the nick stays the anonymous string. Then a blank nick is saved as an empty string, and a
     * new editor shows the anonymous string in its place.
     */
    @Test
    public void unsavedChangesAreAskedAboutAndEmptyNickFallsBack() throws Exception {
        EditProfileActivity edit = openEdit();
        String nick = edit.getString(R.string.anonymous);
        edit.openDialogNick(null);
        ((EditText) SettingsTest.dialog().findViewById(R.id.edittext)).setText("Zed");
        SettingsTest.ok();
        edit.onBackPressed();
        assertEquals(edit.getString(R.string.discard_changes_dialog_content),
                ((TextView) SettingsTest.dialog().findViewById(android.R.id.message)).getText().toString());
        SettingsTest.ok();
        assertTrue(edit.isFinishing());
        assertEquals(nick, UserController.getInstance().getUser().getUserDetail().getNick());

        edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        edit.openDialogNick(null);
        ((EditText) SettingsTest.dialog().findViewById(R.id.edittext)).setText("   ");
        SettingsTest.ok();
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        // SettingsTest.user() reads the stored user; the blank input is expected to be saved as an
        // empty string.
        waitFor("the save", () -> "".equals(SettingsTest.user().getUserDetail().getNick()));
        TextView shown = Robolectric.buildActivity(EditProfileActivity.class).setup().get().findViewById(R.id.textViewApelido);
        assertEquals(nick, shown.getText().toString());
    }

    private static EditProfileActivity openEdit() throws Exception {
        signIn().get().onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_profile));
        return launched(EditProfileActivity.class).get();
    }

    /** Picks a picture of one colour through this add button, then crops it, as the user does. */
    private static void addPhoto(EditProfileActivity edit, int button, int color) throws Exception {
        // The add button starts the picker for a result. The picker's own request is answered with
        // the URI of a 300 by 200 PNG filled with the colour, and the picker's result goes back to
        // the editor, which then starts UCropActivity. The cropper's result, set during its setup,
        // is fed back the same way.
        edit.findViewById(button).performClick();
        IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick.intent).setup().get();
        // The file is named after the colour's int value, so each colour gets its own file.
        File photo = new File(edit.getCacheDir(), color + ".png");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        edit.onActivityResult(pick.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        Activity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        edit.onActivityResult(crop.requestCode, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** The profile as the server keeps it, asked by the other user. */
    static JSONObject profile(OtherUser other, String id) {
        try {
            String answer = other.ack("get profile", id);
            // Answers not starting with { become an empty userDetail, so pollers reading optString
            // see an empty string and keep waiting; other failures are rethrown as
            // IllegalStateException.
            return answer.startsWith("{") ? new JSONObject(answer) : new JSONObject().put("userDetail", new JSONObject());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
