/*
 * Lets the signed-in user change the display name and photo kept in their user record. onCreate
 * wires the pick and save buttons, then reads the stored name and photo asynchronously. A gallery
 * image picked meanwhile is downsampled, JPEG-compressed and held as a base64 data URI. The
 * photoUrl field is shared by the load callback, the picker and save. save validates the name and
 * writes name, plus photoUrl when it is non-empty, in one updateChildren call, closing the screen
 * on success.
 */
package com.telrorix.king.activitiys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.telrorix.king.R;
import com.telrorix.king.utils.AvatarUtils;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.SoundHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.UiUtils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/** Edits the name and photo stored in users/{uid}. */
public class EditProfileActivity extends AppCompatActivity {

    private EditText etName;
    private ImageView ivProfileImage;

    /** Photo as stored in RTDB photoUrl (a base64-jpeg data URI once picked here). */
    private String photoUrl = "";

    /**
     * Registered as a field initializer because the result API needs launchers registered before
     * the activity starts. A cancelled pick, or a result with no data or no URI, is ignored.
     */
    private final ActivityResultLauncher<Intent> imagePicker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Uri uri = result.getData().getData();
                    if (uri != null) loadPickedImage(uri);
                }
            });

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        UiUtils.applyDarkSystemBars(this);

        etName         = findViewById(R.id.etName);
        ivProfileImage = findViewById(R.id.ivProfileImage);

        findViewById(R.id.btnPickPhoto).setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            imagePicker.launch(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        });
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            save();
        });

        // With no signed-in uid there is no user record to read or write, so the screen closes
        // before starting the load.
        if (FirebaseHelper.uid() == null) { finish(); return; }
        FirebaseHelper.currentUser().get().addOnCompleteListener(t -> {
            if (!t.isSuccessful() || t.getResult() == null) return;
            String name  = t.getResult().child("name").getValue(String.class);
            String photo = t.getResult().child("photoUrl").getValue(String.class);
            if (name != null) etName.setText(name);
            // A photo picked before the load finished is kept.
            if (TextUtils.isEmpty(photoUrl) && photo != null) {
                photoUrl = photo;
                AvatarUtils.loadAvatar(ivProfileImage, photo);
            }
        });
    }

    /**
     * Passes 256 both to SignUpActivity.decodeSampled and to scaleDown, then compresses at JPEG
     * quality 70. The preview is shown before encoding. Any exception leaves photoUrl unchanged
     * and shows an error toast; a null decode returns silently.
     */
    private void loadPickedImage(Uri uri) {
        try {
            Bitmap bmp = SignUpActivity.decodeSampled(getContentResolver(), uri, 256);
            if (bmp == null) return;
            ivProfileImage.setImageBitmap(bmp);
            // scale down and compress before encoding, as on sign-up
            Bitmap scaled = SignUpActivity.scaleDown(bmp, 256);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            // NO_WRAP keeps the base64 text on a single line, so the data URI contains no line
            // breaks.
            photoUrl = "data:image/jpeg;base64,"
                    + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            SoundHelper.errorToast(this, "Could not load image");
        }
    }


    private void save() {
        // The name is trimmed first, so " A " becomes "A" and fails the two-character minimum.
        String name = etName.getText() == null ? "" : etName.getText().toString().trim();
        if (TextUtils.isEmpty(name) || name.length() < 2) {
            SoundHelper.errorToast(this, "Enter your full name"); return; }

        Map<String, Object> updates = new HashMap<>();
        updates.put("name", name);
        // An empty photo is not written, so a slow profile load cannot wipe the stored one.
        if (!TextUtils.isEmpty(photoUrl)) updates.put("photoUrl", photoUrl);
        // updateChildren changes only the listed keys and leaves other fields of the user record
        // as they are. On failure the screen stays open so the user can retry.
        FirebaseHelper.currentUser().updateChildren(updates).addOnCompleteListener(t -> {
            if (t.isSuccessful()) {
                SoundHelper.infoToast(this, "Profile updated");
                finish();
            } else {
                SoundHelper.errorToast(this, "Could not save profile");
            }
        });
    }
}
