/*
 * Lets the user edit the profile passed in the "user" intent extra: name, username, biography,
 * phone, email and picture. onCreate fills the fields from that user and caps the username at 15
 * and the biography at 150 characters, with a live counter for the biography. It also makes the
 * photo row launch a square-crop image picker; onActivityResult turns the picked image into
 * rounded JPEG bytes held in stream. The title-bar save button validates the fields and packs
 * them, with any new picture, into a dictionary for HalloUsersSource.updateMyProfile. On success
 * it evicts the cached old picture and closes; on failure it shows the server's error details and
 * stays open.
 */
package com.velvano.android.activities.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvano.android.R;
import com.velvano.android.cache.HalloImageCache;
import com.velvano.android.cache.HalloImageWorker;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloUsersSource;
import com.velvano.android.media.ImageCache;
import com.velvano.android.media.ImageUtils;
import com.velvano.entity.APIError;
import com.velvano.entity.PhoneNumber;
import com.velvano.entity.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.regex.Pattern;

import roboguice.activity.RoboActivity;

public class EditProfileActivity extends RoboActivity {
    private static final int ACTIVITY_SELECT_IMAGE = 1;
    private static final int PICK_FROM_FILE = 2;
    private static final int CROP_FROM_FILE = 3;
    private static Uri mImageCaptureUri;

    /**
     * Holds the JPEG bytes of the last picture picked. It stays null until a pick yields a bitmap,
     * and only then is a picture sent on save.
     */
    private InputStream stream;
    private ImageView mImageView;
    private HalloImageWorker iWork;
    private TextView bioCount;
    ProgressDialog dialogP;
    public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+");

    /**
     * Set when a picture goes out with the save, so the success callback knows to drop the cached
     * old picture.
     */
    private boolean changePic = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iWork = new HalloImageWorker(this);

        // The caller must supply a User parcelable under "user". Its values only prefill the form.
        User targetUser = getIntent().getExtras().getParcelable("user");
        dialogP = new ProgressDialog(EditProfileActivity.this);

        // set the layout
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // requestWindowFeature must come before setContentView, and setFeatureInt after it, for
        // the custom title bar holding the save button to appear.
        setContentView(R.layout.profile_edit_test);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_edit_profile);

        ((EditText)findViewById(R.id.profile_edit_name)).setText(targetUser.getDisplayedName());

        // The 15-character limit matches the upper bound that the username check in validateInfo
        // accepts.
        InputFilter[] filterLength15 = {new InputFilter.LengthFilter(15)};
        ((EditText)findViewById(R.id.profile_edit_username)).setFilters(filterLength15);
        ((EditText)findViewById(R.id.profile_edit_username)).setText(targetUser.getUserName());

        InputFilter[] filterLength150 = {new InputFilter.LengthFilter(150)};
        ((EditText)findViewById(R.id.profile_edit_bio)).setText(targetUser.getBiography());
        bioCount = (TextView) findViewById(R.id.bio_text_size);
        // A null biography counts as zero characters. After this, the text watcher keeps the
        // counter current.
        if (targetUser.getBiography() != null) {
            bioCount.setText(targetUser.getBiography().length() + "/150");
        } else {
            bioCount.setText("0/150");
        }
        ((EditText)findViewById(R.id.profile_edit_bio)).setFilters(filterLength150);
        ((EditText)findViewById(R.id.profile_edit_bio)).addTextChangedListener(mTextEditorWatcher);

        // Phone and email stay empty when the user has none, but they are still checked on save.
        if (targetUser.getPhoneNumber() != null)
            ((EditText)findViewById(R.id.profile_edit_phone)).setText(targetUser.getPhoneNumber().getUnformatted());

        if (targetUser.getEmail() != null)
            ((EditText)findViewById(R.id.profile_edit_email)).setText(targetUser.getEmail().getAddress());

        mImageView = ((ImageView)findViewById(R.id.profile_edit_photo));
        iWork.loadImage(ImageUtils.getPathUrl(targetUser), mImageView);

        // Wires the save button now. The fields are read only when it is pressed.
        saveButton();

        final String [] items	= new String [] {"From SD Card"};
        ArrayAdapter < String > adapter	= new ArrayAdapter < String > ( this, android.R.layout.select_dialog_item,items);
        AlertDialog.Builder builder		= new AlertDialog.Builder(this);

        builder.setTitle("Select Image");
        builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int item ) { //pick from file
                Intent intent;
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("scale", true);
                    intent.putExtra("return-data", true);
                    startActivityForResult(intent, PICK_FROM_FILE );

            }
        });

        builder.create();

        ( (LinearLayout) findViewById( R.id.profile_edit_photo_button ) ).setOnClickListener(
                new View.OnClickListener() {

                    public void onClick( View v ) {
                        Intent intent;
                            // Asks an image picker for a 300x300 square crop, returned as a bitmap
                            // in the result's "data" extra. The result arrives in onActivityResult
                            // under ACTIVITY_SELECT_IMAGE.
                            intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            intent.putExtra("crop", "true");
                            intent.putExtra("outputX", 300);
                            intent.putExtra("outputY", 300);
                            intent.putExtra("aspectX", 1);
                            intent.putExtra("aspectY", 1);
                            intent.putExtra("scale", true);
                            intent.putExtra("return-data", true);
                            startActivityForResult(intent, ACTIVITY_SELECT_IMAGE);
                    }
                }
        );

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves both the view and stream untouched.
        if (resultCode == RESULT_OK) {
            Bitmap bitmap = null;
           // Only the ACTIVITY_SELECT_IMAGE request reads a picture. The bitmap in "data" is
           // rounded, compressed at JPEG quality 70, and kept in stream for the next save.
           if (requestCode == ACTIVITY_SELECT_IMAGE) {
               Bundle extras = data.getExtras();

               if (extras != null) {
                   Bitmap photo = (Bitmap) extras.getParcelable("data");
                   bitmap = ImageCache.getRoundedCornerBitmap(photo);
                   // If rounding yields null, stream keeps any earlier picture.
                   if (bitmap != null) {
                       ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                       bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
                       stream = new ByteArrayInputStream(bytes.toByteArray());
                   }
               }
            }
            mImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * @return array containing first then last name parsed out
     */
    private String[] parseName(String name) {
        // Splits at the first space. "Ada King Lovelace" gives ["Ada", "King Lovelace"], and "Ada"
        // gives ["Ada", ""]; neither element is ever null.
        String[] name_parts = new String[2];

        if (name.indexOf(' ') == -1) {
            name_parts[0] = name;
            name_parts[1] = "";
        } else {
            name_parts[0] = name.substring(0, name.indexOf(' '));
            name_parts[1] = name.substring(name.indexOf(' ') + 1, name.length());
        }
        return name_parts;
    }


    private void doCrop() {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setData(mImageCaptureUri);

        intent.putExtra("outputX", 400);
        intent.putExtra("outputY", 400);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);

        startActivityForResult(intent, CROP_FROM_FILE);

    }



    /**
     * Checks VALIDITY of user information.
     * Display a toast if any fields are invalid
     */
    private boolean validateInfo() {
        // Checks run in order and stop at the first failure, so only one toast appears. The
        // username must be 1 to 15 ASCII letters or digits; for example, "jo_1" fails on the
        // underscore.
        if (!((EditText)findViewById(R.id.profile_edit_username)).getText().toString().matches("[[a-z][A-Z][0-9]]{1,15}")) {
            Toast.makeText(getBaseContext(), "Username is invalid.", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if (((EditText)findViewById(R.id.profile_edit_name)).getText().toString().length()==0) {
            Toast.makeText(getBaseContext(), "Your name is required.", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if (PhoneNumber.tryCreate(((EditText)findViewById(R.id.profile_edit_phone)).getText().toString())==null) {
            Toast.makeText(getBaseContext(), "This is not a valid phone number.", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if (!(EMAIL_ADDRESS_PATTERN.matcher(((EditText)findViewById(R.id.profile_edit_email)).getText().toString()).matches())) {
            Toast.makeText(getBaseContext(), "This is not a valid email.", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private void saveButton() {
        findViewById(R.id.title_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new source is built on each press from the current session.
                HalloUsersSource sess = new HalloUsersSource(HalloClientSession.currentSession(), getBaseContext());
                Dictionary<String, Object> info = new Hashtable<String, Object>();
                // Invalid input only shows the toast from validateInfo; nothing is sent.
                if (validateInfo()) {
                    // The displayed name is sent as firstName and lastName via parseName. Every
                    // value put here is non-null, which Hashtable requires.
                    String fullname[] = parseName(((EditText) findViewById(R.id.profile_edit_name)).getText().toString());
                    info.put("firstName", fullname[0]);
                    info.put("lastName", fullname[1]);

                    info.put("userName", ((EditText) findViewById(R.id.profile_edit_username)).getText().toString());
                    info.put("email", ((EditText) findViewById(R.id.profile_edit_email)).getText().toString());
                    info.put("phoneNumber", ((EditText) findViewById(R.id.profile_edit_phone)).getText().toString());
                    info.put("biography", ((EditText) findViewById(R.id.profile_edit_bio)).getText().toString());
                    // The picture goes along only when a pick has filled stream.
                    if (stream != null) {
                        changePic = true;
                        info.put("pictureData", stream);
                    }
                    // The spinner stays up until the callback dismisses it, whichever way the
                    // request ends.
                    dialogP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dialogP.show();
                    dialogP.setMessage("Updating your profile");

                    sess.updateMyProfile(info, new HalloClientCallback() {
                        @Override
                        protected void completed(boolean isSuccess, Object value, Throwable error) {
                            if (isSuccess) {
                                dialogP.dismiss();
                                // On success, value is the updated User. Its picture path keys the
                                // cache entry that is removed, so the old cached picture is not
                                // shown again for that path.
                                if (changePic) {
                                    HalloImageCache.getImageCache(EditProfileActivity.this).removeBitmap(ImageUtils.getPathUrl((User) value));
                                }

                                EditProfileActivity.this.finish();
                            } else {
                                dialogP.dismiss();
                                // On failure, value is treated as an APIError. With no details,
                                // the dialog just closes and the form stays open for another try.
                                if (value != null && ((APIError) value).getDetails() != null) {
                                    Toast.makeText(getBaseContext(), ((APIError) value).getDetails(), Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                    });
                }

            }
        });
    }

    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        //This is only for the Textview
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Shows the current biography length against the 150-character limit, e.g. "42/150".
            // The length filter keeps it from going past 150.
            bioCount.setText(s.length() + "/150");
        }

        public void afterTextChanged(Editable s) {}
    };

    private ImageCache.ImageCacheListener cacheListener = new ImageCache.ImageCacheListener() {
        @Override
        public void imageLoaded(Bitmap image) {
            mImageView.setImageBitmap(image);
        }
    };


}
