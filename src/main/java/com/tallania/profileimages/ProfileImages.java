/*
 * Manages an editable grid of up to six profile photos held in one list, where list position i is
 * shown in image view i+1 and numbered button i+1 adds or removes it. Adding runs in steps: a
 * button press opens the image picker, the host Activity must pass results to onActivityResult,
 * the picked file goes to beginCrop, and the square crop result reaches handleCrop, which appends
 * it. The md5 field carries the source hash from beginCrop to handleCrop. Tapping filled slots
 * selects up to two, which invertSelectedImages swaps, and the menu listener learns whether a swap
 * is possible.
 */
package com.tallania.profileimages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker;
import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProfileImages extends LinearLayout {
    /**
     * Index i appears in the (i+1)th image view; entries past the sixth stay in the list but get
     * no view. invertSelectedImages replaces it with a new list, so a reference obtained earlier
     * stops seeing later changes.
     */
    private List<ImageGallery> images = null;
    /**
     * Hash of the last file passed to beginCrop, read by handleCrop when the crop returns, so it
     * belongs to the most recent crop started.
     */
    private String md5;
    private ImageView img1;
    private ImageView img2;
    private ImageView img3;
    private ImageView img4;
    private ImageView img5;
    private ImageView img6;
    private ImageButton btnImg1;
    private ImageButton btnImg2;
    private ImageButton btnImg3;
    private ImageButton btnImg4;
    private ImageButton btnImg5;
    private ImageButton btnImg6;
    /**
     * Up to two selected selector views; index 0 holds the latest pick and index 1 the one before
     * it. Their tags give the list positions used by invertSelectedImages.
     */
    private View[] selected = new View[2];
    private EnableMenuChangeListener enableMenuChangeListener;
    /**
     * Only hides and disables the add/remove buttons and stops empty slots from opening the
     * picker; selecting and swapping filled slots still works while it is true.
     */
    private boolean blockEdit = false;
    /**
     * One-based number of the last add button pressed. It only names the crop output file; the
     * cropped image is always appended to the end of the list, so tapping button 5 with two images
     * fills slot 3.
     */
    private int startCropSlot = 0;

    public ProfileImages(Context context) {
        super(context);
        // Both constructors inflate the layout before initEditImgProfile, which looks up its views
        // by id and needs them to exist.
        inflate(context, R.layout.profile_images,this);
        initEditImgProfile();
    }

    public ProfileImages(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.profile_images,this);
        initEditImgProfile();
    }

    /**
     * Appends to whatever is already in the list instead of replacing it, then redraws every slot
     * and button; lista must not be null.
     */
    public void loadImages(Collection<ImageGallery> lista) {
        images.addAll(lista);
        reloadImages();
        updateBtnActions();
    }

    /**
     * Rewrites each entry's index to its current list position, so indices match the order after
     * removals and swaps.
     */
    private void updateIndex(){
        for (int i = 0; i < images.size(); i++) {
            images.get(i).setIndex(i);
        }
    }

    /**
     * Returns the live list, not a copy, after renumbering; changes made through it are not drawn
     * until this view redraws its slots.
     */
    public List<ImageGallery> getImages() {
        updateIndex();
        return images;
    }

    /**
     * Each button is disabled and set to GONE when blocked, and enabled and visible otherwise; any
     * current selection is left as is.
     */
    public void blockEdit(boolean block){
        this.blockEdit = block;
        if(btnImg1 != null) {
            btnImg1.setEnabled(!block);
            btnImg1.setVisibility((block) ? View.GONE : View.VISIBLE);
        }
        if(btnImg2 != null) {
            btnImg2.setEnabled(!block);
            btnImg2.setVisibility((block) ? View.GONE : View.VISIBLE);
        }
        if(btnImg3 != null) {
            btnImg3.setEnabled(!block);
            btnImg3.setVisibility((block) ? View.GONE : View.VISIBLE);
        }
        if(btnImg4 != null) {
            btnImg4.setEnabled(!block);
            btnImg4.setVisibility((block) ? View.GONE : View.VISIBLE);
        }
        if(btnImg5 != null) {
            btnImg5.setEnabled(!block);
            btnImg5.setVisibility((block) ? View.GONE : View.VISIBLE);
        }
        if(btnImg6 != null) {
            btnImg6.setEnabled(!block);
            btnImg6.setVisibility((block) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * True only when two filled slots are selected, which is what the menu listener receives.
     */
    public boolean canInvertImages(){
        return selected[0]!= null && selected[1] != null;
    }
    /**
     * Does nothing unless two slots are selected. Tags hold zero-based positions, so selecting
     * slots 1 and 4 swaps entries 0 and 3.
     */
    public void invertSelectedImages(){
        if(canInvertImages()) {
            int selectedA = (int) selected[0].getTag();
            int selectedB = (int) selected[1].getTag();
            // The swap is written into a copy while both set calls read from the untouched
            // original list, so neither read sees the other write.
            List<ImageGallery> imagesList = new ArrayList<>(this.images.size());
            imagesList.addAll(this.images);
            imagesList.set(selectedA, images.get(selectedB));
            imagesList.set(selectedB, images.get(selectedA));
            this.images = imagesList;
            reloadImages();
            // Clearing the selection after the redraw also notifies the listener that no swap is
            // possible.
            clearSelection();
        }
    }

    /**
     * Deselects both views and always notifies the listener, which then receives false.
     */
    public void clearSelection(){
        if(selected[0] != null) {
            selected[0].setSelected(false);
            selected[0] = null;
        }

        if(selected[1] != null) {
            selected[1].setSelected(false);
            selected[1] = null;
        }
        if(enableMenuChangeListener != null)
            enableMenuChangeListener.changeMenu(canInvertImages());
    }

    /**
     * Runs once per constructor. The clickListener field is already assigned here because field
     * initializers run before the constructor body. Buttons carry one-based numbers 1 to 6 while
     * selector tags are zero-based list positions 0 to 5; the click handlers rely on this offset.
     */
    private void initEditImgProfile() {
        images = new ArrayList<>();
        img1 = (ImageView) findViewById(R.id.img1);
        img2 = (ImageView) findViewById(R.id.img2);
        img3 = (ImageView) findViewById(R.id.img3);
        img4 = (ImageView) findViewById(R.id.img4);
        img5 = (ImageView) findViewById(R.id.img5);
        img6 = (ImageView) findViewById(R.id.img6);

        btnImg1 = (ImageButton) findViewById(R.id.btnImg1);
        btnImg1.setOnClickListener(new BtnImgClick(1));
        btnImg1.setEnabled(!blockEdit);
        btnImg1.setVisibility((blockEdit) ? View.GONE : View.VISIBLE);

        btnImg2 = (ImageButton) findViewById(R.id.btnImg2);
        btnImg2.setOnClickListener(new BtnImgClick(2));
        btnImg2.setEnabled(!blockEdit);
        btnImg2.setVisibility((blockEdit) ? View.GONE : View.VISIBLE);

        btnImg3 = (ImageButton) findViewById(R.id.btnImg3);
        btnImg3.setOnClickListener(new BtnImgClick(3));
        btnImg3.setEnabled(!blockEdit);
        btnImg3.setVisibility((blockEdit) ? View.GONE : View.VISIBLE);

        btnImg4 = (ImageButton) findViewById(R.id.btnImg4);
        btnImg4.setOnClickListener(new BtnImgClick(4));
        btnImg4.setEnabled(!blockEdit);
        btnImg4.setVisibility((blockEdit) ? View.GONE : View.VISIBLE);

        btnImg5 = (ImageButton) findViewById(R.id.btnImg5);
        btnImg5.setOnClickListener(new BtnImgClick(5));
        btnImg5.setEnabled(!blockEdit);
        btnImg5.setVisibility((blockEdit) ? View.GONE : View.VISIBLE);

        btnImg6 = (ImageButton) findViewById(R.id.btnImg6);
        btnImg6.setOnClickListener(new BtnImgClick(6));
        btnImg6.setEnabled(!blockEdit);
        btnImg6.setVisibility((blockEdit) ? View.GONE : View.VISIBLE);

        // The tag is the list position this selector stands for; the click listener and
        // invertSelectedImages read it back as an int.
        View imgSelect1 = findViewById(R.id.selector1);
        imgSelect1.setOnClickListener(clickListener);
        imgSelect1.setTag(0);

        View imgSelect2 = findViewById(R.id.selector2);
        imgSelect2.setOnClickListener(clickListener);
        imgSelect2.setTag(1);

        View imgSelect3 = findViewById(R.id.selector3);
        imgSelect3.setOnClickListener(clickListener);
        imgSelect3.setTag(2);

        View imgSelect4 = findViewById(R.id.selector4);
        imgSelect4.setOnClickListener(clickListener);
        imgSelect4.setTag(3);

        View imgSelect5 = findViewById(R.id.selector5);
        imgSelect5.setOnClickListener(clickListener);
        imgSelect5.setTag(4);

        View imgSelect6 = findViewById(R.id.selector6);
        imgSelect6.setOnClickListener(clickListener);
        imgSelect6.setTag(5);

        // The list is still empty here, so all six buttons get the add icon.
        updateBtnActions();
    }

    private void updateBtnActions() {
        // All six are reset to add first because the fall-through below only switches buttons to
        // remove; without the reset a slot emptied by a removal would keep its remove icon.
        btnImg1.setBackgroundResource(R.drawable.baseline_add_circle_black_24);
        btnImg2.setBackgroundResource(R.drawable.baseline_add_circle_black_24);
        btnImg3.setBackgroundResource(R.drawable.baseline_add_circle_black_24);
        btnImg4.setBackgroundResource(R.drawable.baseline_add_circle_black_24);
        btnImg5.setBackgroundResource(R.drawable.baseline_add_circle_black_24);
        btnImg6.setBackgroundResource(R.drawable.baseline_add_circle_black_24);
        // Cases fall through on purpose. For example, size 3 turns buttons 1 to 3 into remove and
        // leaves 4 to 6 as add; more than six entries fill all six slots.
        switch (Math.min(images.size(), 6)) {
            case 6:
                btnImg6.setBackgroundResource(R.drawable.baseline_remove_circle_black_24);
            case 5:
                btnImg5.setBackgroundResource(R.drawable.baseline_remove_circle_black_24);
            case 4:
                btnImg4.setBackgroundResource(R.drawable.baseline_remove_circle_black_24);
            case 3:
                btnImg3.setBackgroundResource(R.drawable.baseline_remove_circle_black_24);
            case 2:
                btnImg2.setBackgroundResource(R.drawable.baseline_remove_circle_black_24);
            case 1:
                btnImg1.setBackgroundResource(R.drawable.baseline_remove_circle_black_24);
        }
    }

    /**
     * Must be called by the hosting Activity, since the picker and the crop screen both deliver
     * their results to it. Every exception is logged and sent to Crashlytics rather than rethrown.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Request code 100 is treated as the picker result; beginCrop is called for each
            // returned image, each starting its own crop screen.
            if (requestCode == 100 && resultCode == Activity.RESULT_OK
                    && data != null) {
                ArrayList<Image> returnValue = data.getParcelableArrayListExtra("ImagePickerImages");
                for(Image img : returnValue) {
                    File imgFile = new  File(img.getPath());
                    beginCrop(imgFile);
                }
            } else if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
                handleCrop(data);
            } else if (resultCode == UCrop.RESULT_ERROR) {
                Throwable cropError = UCrop.getError(data);
                if (cropError != null) {
                    Log.e("Crop", cropError.getLocalizedMessage(), cropError);
                    Toast.makeText(getContext(),cropError.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex) {
            Log.e("Crop", ex.getLocalizedMessage(),ex);
            Crashlytics.logException(ex);
        }

    }

    /**
     * Needs the view's context to be an Activity, since the crop screen is started from it. Any
     * failure, such as hashing or creating the temp file, is logged and reported, no crop starts,
     * and nothing is added.
     */
    private void beginCrop(File source) {
        try {
            // Stored in a field rather than passed along, because the result comes back later
            // through handleCrop on a separate call.
            this.md5 =  MD5.calculateMD5(source);
            // Output goes to app-private storage under a new name per crop, e.g. slot 3 writes
            // "3_cropped_profile123.png", so no photo still pending is overwritten.
            File fileResult = File.createTempFile(startCropSlot+"_cropped_profile", ".png", getContext () .getFilesDir ());
            Uri sourceUri = Uri.fromFile(source);
            Uri destinationUri = Uri.fromFile(fileResult);
            UCrop.Options options = new UCrop.Options();
            options.setToolbarTitle(getResources().getString(R.string.image_profile));
            // A 1:1 ratio makes every cropped photo square.
            options.withAspectRatio(1,1);
            UCrop.of(sourceUri, destinationUri).withOptions(options)
                    .start((Activity)getContext());
        } catch (Exception e) {
            Log.e("EditProfile", e.getMessage(),e);
            Crashlytics.logException(e);
        }

    }

    /**
     * Clears all six views first, the first showing the default avatar, so slots left empty after
     * a removal or swap do not keep an old picture, then loads each entry into its slot.
     */
    private void reloadImages(){
        img1.setImageResource(R.drawable.default_avatar);
        img2.setImageBitmap(null);
        img3.setImageBitmap(null);
        img4.setImageBitmap(null);
        img5.setImageBitmap(null);
        img6.setImageBitmap(null);
        for (int i = 0; i < images.size(); i++) {
            ImageGallery img = images.get(i);
            String imgUrl = null;
            Uri imgUri = null;
            // Entries waiting for upload are shown from the local cropped file, others from the
            // img address; entries past index 5 match no case and are skipped.
            if(img.isNeedUpload()){
                imgUri = img.getLocalFile();
            }else{
                imgUrl = img.getImg();
            }
            switch (i){
                case 0:
                    if(imgUrl != null)
                        Picasso.with(getContext()).load(imgUrl).fit().into(img1);
                    else
                        Picasso.with(getContext()).load(imgUri).fit().into(img1);
                    break;
                case 1:
                    if(imgUrl != null)
                        Picasso.with(getContext()).load(imgUrl).fit().into(img2);
                    else
                        Picasso.with(getContext()).load(imgUri).fit().into(img2);
                    break;
                case 2:
                    if(imgUrl != null)
                        Picasso.with(getContext()).load(imgUrl).fit().into(img3);
                    else
                        Picasso.with(getContext()).load(imgUri).fit().into(img3);
                    break;
                case 3:
                    if(imgUrl != null)
                        Picasso.with(getContext()).load(imgUrl).fit().into(img4);
                    else
                        Picasso.with(getContext()).load(imgUri).fit().into(img4);
                    break;
                case 4:
                    if(imgUrl != null)
                        Picasso.with(getContext()).load(imgUrl).fit().into(img5);
                    else
                        Picasso.with(getContext()).load(imgUri).fit().into(img5);
                    break;
                case 5:
                    if(imgUrl != null)
                        Picasso.with(getContext()).load(imgUrl).fit().into(img6);
                    else
                        Picasso.with(getContext()).load(imgUri).fit().into(img6);
                    break;
            }
        }

    }

    /**
     * Appends the crop result with the hash saved by beginCrop, marked for upload by that
     * constructor. Only the new slot is drawn rather than all of them.
     */
    private void handleCrop(Intent data)  {
        try {
            final Uri resultUri = UCrop.getOutput(data);
            if(resultUri != null) {
                images.add(new ImageGallery(resultUri, this.md5));
                // Drops any cached picture for this uri so Picasso reads the freshly written file.
                Picasso.with(getContext()).invalidate(resultUri);
                updateBtnActions();
                // The new entry is last, so the list size picks its view: size 3 draws into img3.
                // With more than six entries no view matches and the image is kept but not shown.
                switch (images.size()) {
                    case 1:
                        Picasso.with(getContext()).load(resultUri).fit().into(img1);
                        break;
                    case 2:
                        Picasso.with(getContext()).load(resultUri).fit().into(img2);
                        break;
                    case 3:
                        Picasso.with(getContext()).load(resultUri).fit().into(img3);
                        break;
                    case 4:
                        Picasso.with(getContext()).load(resultUri).fit().into(img4);
                        break;
                    case 5:
                        Picasso.with(getContext()).load(resultUri).fit().into(img5);
                        break;
                    case 6:
                        Picasso.with(getContext()).load(resultUri).fit().into(img6);
                        break;
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Click handler for a numbered add/remove button; the number is one-based and compared with
     * the list size to choose the action.
     */
    private class BtnImgClick implements OnClickListener {
        private int number;

        private BtnImgClick(int number) {
            this.number = number;
        }

        public void onClick(View view) {
            // A number above the size means the slot is empty: with two images, buttons 3 to 6
            // open the picker, while button 1 or 2 removes an entry.
            if (number > images.size()) {
                startCropSlot = number;
                // Needs the context to be an Activity; the picked image returns through the host's
                // onActivityResult.
                ImagePicker.with((Activity) getContext())
                        .setCameraOnly(false)
                        .setMultipleMode(false)
                        .setFolderMode(true)
                        .setShowCamera(true)
                        .setSavePath(getResources().getString(R.string.app_name))
                        .start();

            } else {
                // Selection is cleared first because selected views would otherwise point at
                // positions whose entries shift. Removing at number - 1 moves later entries down,
                // so all slots are redrawn and the buttons recounted.
                clearSelection();
                images.remove(number - 1);
                reloadImages();
                updateBtnActions();
            }

        }
    }

    // Toggles selection of a filled slot (up to two at once); an empty slot triggers its add button instead, unless editing is blocked
    private View.OnClickListener clickListener = view -> {
        // Tag is the zero-based list position; a slot is filled when the list size exceeds it.
        int position = (int) view.getTag();
        if(images.size() > position) {
            view.setSelected(!view.isSelected());
            // A newly selected view becomes selected[0] and the older one moves to [1]; a third
            // pick drops and deselects the oldest, e.g. picking A, B then C leaves C and B
            // selected.
            if (view.isSelected()) {
                if(selected[1] != null) {
                    selected[1].setSelected(false);
                }
                selected[1] = selected[0];
                selected[0] = view;
            } else if (selected[0] != null && selected[0] == view) {
                selected[0] = selected[1];
                selected[1] = null;
            } else if (selected[1] != null && selected[1] == view) {
                selected[1] = null;
            }
            // After every toggle the listener hears whether exactly two slots are now selected.
            if(enableMenuChangeListener != null)
                enableMenuChangeListener.changeMenu(canInvertImages());
        }else if (!blockEdit) {
            // An empty slot hands off to its button, which opens the picker because its number
            // exceeds the list size; while editing is blocked it does nothing.
            switch (position) {
                case 0:
                    btnImg1.callOnClick();
                    break;
                case 1:
                    btnImg2.callOnClick();
                    break;
                case 2:
                    btnImg3.callOnClick();
                    break;
                case 3:
                    btnImg4.callOnClick();
                    break;
                case 4:
                    btnImg5.callOnClick();
                    break;
                case 5:
                    btnImg6.callOnClick();
                    break;
            }
        }
    };

    /**
     * The listener may be null, in which case selection changes notify nobody.
     */
    public void setEnableMenuChangeListener(EnableMenuChangeListener enableMenuChangeListener) {
        this.enableMenuChangeListener = enableMenuChangeListener;
    }
}
