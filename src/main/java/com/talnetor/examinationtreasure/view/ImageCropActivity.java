/*
 * Crops an image passed in as the intent's data URI. For type "2" it saves the crop as a JPEG in
 * the display-picture folder and returns that file's URI as the result. initArgs reads the type
 * extra, initWidget loads the image into the ClipViewLayout scaled against the screen width,
 * confirm runs saveCroppedImage, and cancel simply finishes.
 */
package com.talnetor.examinationtreasure.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.wangluo.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.Nullable;

public class ImageCropActivity extends Activity {

    private ClipViewLayout clipLayout;
    private String cropType;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_crop;
    }

    @Override
    protected boolean initArgs(@Nullable Bundle bundle) {
        cropType = getIntent().getStringExtra("type");
        return super.initArgs(bundle);
    }

    @Override
    protected void initWidget() {
        clipLayout = findViewById(R.id._clip_layout);
        findViewById(R.id._cancel).setOnClickListener(view -> onCancelClick(view));
        findViewById(R.id._confirm).setOnClickListener(view -> onConfirmClick(view));
        // The screen's pixel width is passed along with the image URI.
        clipLayout.setImageSrc(getIntent().getData(), getScreenWidth());
    }

    private int getScreenWidth() {
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    private void onConfirmClick(View view) {
        saveCroppedImage();
    }

    private void saveCroppedImage() {
        if(cropType.equals("1")){
            return;
        }
        if(cropType.equals("2")){
            // If clip returns null, the error is logged and the activity stays open.
            final Bitmap zoomBitmap = clipLayout.clip();
            if (zoomBitmap == null) {
                Log.e("android", "zoomedCropBitmap == null");
                return;
            }
            final String displayFolder = KtToJavaExt.getInstance().getAbsoluteDisplayPicturePath();
            final String displayName = KtToJavaExt.getInstance().currentDisplayPictureName();
            // The target path is the display-picture folder plus the current display-picture name.
            final Uri saveUri = Uri.fromFile(new File(displayFolder, displayName));
            if (saveUri != null) {
                OutputStream outputStream = null;
                try {
                    outputStream = getContentResolver().openOutputStream(saveUri);
                    if (outputStream != null) {
                        // JPEG at quality 80 on the 0–100 scale.
                        zoomBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                    }
                } catch (IOException ex) {
                    Log.e("android", "Cannot open file: " + saveUri, ex);
                    // Nothing was written, so no result is returned.
                    return;
                } finally {
                    // The stream is closed whether or not compress ran; a failure to close it is
                    // only logged.
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The result intent carries the saved file's URI as its data.
                final Intent intent = new Intent();
                intent.setData(saveUri);
                setResult(RESULT_OK, intent);
                finish();
            }
        }

    }

    /**
     * Finishes without setting a result, so the caller receives RESULT_CANCELED.
     */
    private void onCancelClick(View view) {
        finish();
    }
}
