/*
 * Acts as a screenless picker that returns one image file path to the caller. startActivity()
 * launches it for result with request code 100 and its options as extras. initData() reads those
 * extras and starts either a camera capture (request 101) or an image chooser (request 102).
 * onActivityResult() turns each answer into a file path and finishes with RESULT_OK and a
 * photoPath extra, or with RESULT_CANCELED when nothing usable came back. Back presses also
 * cancel.
 */
package com.seldefen.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.seldefen.app.base.BaseActivity;
import com.seldefen.app.common.FileUtils;

import java.io.File;

public class ModifyPhotoActivity extends BaseActivity {

    private boolean isCamera;
    private int mWidth;
    private int mHeight;
    private boolean needCrop;
    /**
     * Target file handed to the camera. It is set in startCameraActivity() before launch and
     * returned when request 101 succeeds.
     */
    private String cameraPhotoPath;

    public static void startActivity(Activity activity, boolean isCamera, boolean needCrop, int width, int height) {
        Intent intent = new Intent(activity, ModifyPhotoActivity.class);
        intent.putExtra("isCamera", isCamera);
        intent.putExtra("needCrop", needCrop);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        activity.startActivityForResult(intent, 100);
    }

    @Override
    protected void setContentView() {
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras fall back to false for the flags and -1 for the sizes.
            isCamera = intent.getBooleanExtra("isCamera", false);
            mWidth = intent.getIntExtra("width", -1);
            mHeight = intent.getIntExtra("height", -1);
            needCrop = intent.getBooleanExtra("needCrop", false);
        }

        if (isCamera) {
            startCameraActivity();
        } else {
            startAlbumActivity();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @SuppressLint("NewApi")
    private String getAlbumPath(Uri uri) {
        if (uri == null) {
            return null;
        }

        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor c;
        // Above API 19 a document uri is treated as having an id of the form "type:number".
        // The part after the colon is looked up as _ID in external images, so "image:42" queries
        // id "42". An id without a colon is no media id: the uri itself is queried.
        if (Build.VERSION.SDK_INT > 19 && DocumentsContract.isDocumentUri(this, uri)
                && DocumentsContract.getDocumentId(uri).contains(":")) {
            String wholeID = DocumentsContract.getDocumentId(uri);
            String id = wholeID.substring(wholeID.indexOf(':') + 1);
            String sel = MediaStore.Images.Media._ID + "=?";
            c = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    proj, sel, new String[]{id}, null);
        } else {
            c = getContentResolver().query(uri, proj, null, null, null);
        }
        String path = null;
        try {
            int index = c.getColumnIndex(MediaStore.Images.Media.DATA);
            if (c.moveToFirst()) {
                path = c.getString(index).toString();
            }
            c.close();
        } catch (NullPointerException e) {
        }
        return path;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 101 only the result code is checked, since the camera was told to write to
        // cameraPhotoPath. Request 102 also needs returned data and a path that can be resolved.
        // Other codes go to the superclass.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                setDataAndCloseActivity(cameraPhotoPath);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();
                String path = getAlbumPath(uri);
                if (path != null) {
                    setDataAndCloseActivity(path);
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setDataAndCloseActivity(String photoPath) {
        Intent intent = new Intent();
        intent.putExtra("photoPath", photoPath);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void startAlbumActivity() {
        if (startAlbumActivity(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            return;
        }

        if (startAlbumActivity(MediaStore.Images.Media.INTERNAL_CONTENT_URI)) {
            return;
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Launches a system chooser for any image type under request 102 and always returns true, so
     * the no-argument overload returns after its first call.
     */
    private boolean startAlbumActivity(Uri uri) {
        Intent intent = Intent.createChooser(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "Choose an image");
        startActivityForResult(intent, 102);
        return true;
    }

    private void startCameraActivity() {
        // The camera_photo folder under the app data dir is created first, so the capture app can
        // write the file there.
        File f = new File(FileUtils.getAndroidDataDir(this) + "/camera_photo/");
        if (!f.exists()) {
            f.mkdirs();
        }

        // Each capture gets a new file named by the current milliseconds, such as <millis>.jpg, so
        // earlier photos are not overwritten.
        cameraPhotoPath = FileUtils.getAndroidDataDir(this) + "/camera_photo/" + System.currentTimeMillis() + ".jpg";
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraPhotoPath)));
        // If no app can handle the capture intent, the activity cancels at once instead of waiting
        // for a result.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 101);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
