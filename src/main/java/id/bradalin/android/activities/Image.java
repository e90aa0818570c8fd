/*
 * Lets the user take a new picture or choose an existing one, and returns its Uri to the caller.
 * onClick starts either the camera or the content picker. onActivityResult turns their answer into
 * this screen's result and finishes. The camera's output Uri is made before the capture starts and
 * kept in the camera field, because only the picker reports its Uri in the returned intent. The
 * caller reads the Uri from getData of the result intent.
 */
package id.bradalin.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MenuItem;
import android.view.View;

import id.bradalin.android.R;
import id.bradalin.android.core.BradalinActivity;
import id.bradalin.android.core.BradalinApplication;

import java.io.File;

/**
 * Image: takes a picture with the camera or picks one from the gallery and hands its Uri back.
 *
 */
public class Image extends BradalinActivity implements View.OnClickListener {
    /**
     * onActivityResult uses these request codes to tell the camera's answer from the picker's
     * answer.
     */
    private static final int REQUEST_CAMERA = 1;

    private static final int REQUEST_GALLERY = 2;

    private BradalinApplication bradalin;

    /**
     * Each camera click sets this, and onActivityResult reads it back. It is null until the camera
     * has been started.
     */
    private Uri camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bradalin = getBradalin();
        setContentView(R.layout.image);
        setTitle(getIntent().getStringExtra("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.image_camera) {
            // The current time in the name gives each shot its own file in the app's cache folder.
            File file = new File(getCacheDir(), "image_" + System.currentTimeMillis() + ".jpg");
            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws. The result is a content Uri that the camera app can write to.
            camera = FileProvider.getUriForFile(this, "id.bradalin.android.provider", file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, camera);
            // This grants the camera app read and write access to that content Uri for this
            // request only.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CAMERA);
        } else if (view.getId() == R.id.image_gallery) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_GALLERY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera answer carries no Uri, so the stored one is used even when data is null. For
        // the picker, the Uri comes from data, and a null data means nothing was chosen.
        Uri uri = requestCode == REQUEST_CAMERA ? camera : (data != null ? data.getData() : null);
        // Only a confirmed answer with a Uri is passed on. A cancelled camera, a cancelled pick or
        // a missing Uri all report RESULT_CANCELED with no intent.
        if (resultCode == Activity.RESULT_OK && uri != null) {
            setResult(Activity.RESULT_OK, new Intent().setData(uri));
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        // The screen finishes in every case, so each instance serves exactly one pick.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        screenClose(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenOpen(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Profile opens this screen sliding up; it leaves sliding off.
        overridePendingTransition(0, R.anim.slide_off);
    }
}
