/*
 * Lets the user view their profile picture and replace it with a camera shot or a gallery image,
 * each passed through ImageCropActivity first. A bottom sheet opened from the more button starts
 * either path. onActivityResult chains a capture or a pick into the crop request, and the crop
 * result into sendImageMsg. The cropped file's path is written to the local t_user row and shown;
 * the image is then encoded as Base64 JPEG and uploaded on a background thread, with events posted
 * so other screens reload. tempFile is shared by gotoCamera, onActivityResult and the saved
 * instance state.
 */
package com.talnetor.examinationtreasure.common;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.CursorUtil;
import com.talnetor.examinationtreasure.tools.EventBus;
import com.talnetor.examinationtreasure.tools.HttpUtil;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.view.ImageCropActivity;
import com.talnetor.examinationtreasure.wangluo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class DisplayPictureView extends Activity {

  /**
   * These request codes only need to differ from each other, because onActivityResult switches on
   * them; the permission requests use their own codes 2, 3 and 4.
   */
  private final int REQUEST_CAPTURE = 8, REQUEST_CROP_PHOTO = 18, REQUEST_PICK = 10;
  private File tempFile;
  private ZoomableImageView icon;
  /**
   * Read from preferences in initArgs and used as the row key for the face_img query and update.
   */
  private String userId;

  /**
   * 检查目录，不存在则创建
   *
   * @param filePath 待检查的文件路径（绝对路径）
   */
  private String checkDirPath(String filePath) {
    // An empty input yields an empty string rather than a directory path.
    if (TextUtils.isEmpty(filePath)) {
      return "";
    }
    File dir = new File(filePath);
    if (!dir.exists()) {
      // The mkdirs result is only logged; the path is returned whether or not creation succeeded.
      boolean result = dir.mkdirs();
      KtToJavaExt.getInstance().logI("make success ? " + result);
    }
    return filePath;
  }

  /**
   * 从相册中选取图片
   */
  private void choosePhoto() {
    // The picked image comes back as a Uri in the result data, which the REQUEST_PICK branch
    // forwards to the crop screen unchanged.
    Intent intent = new Intent(Intent.ACTION_PICK,
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    startActivityForResult(Intent.createChooser(intent, "请选择图片"), REQUEST_PICK);
  }

  /**
   * 去拍摄
   */
  private void gotoCamera() {
    String currentPicturePath = KtToJavaExt.getInstance().getAbsoluteDisplayPicturePath();
    String displayPictureName = KtToJavaExt.getInstance().currentDisplayPictureName();
    // Kept in a field (and in the saved state) because the camera returns nothing pointing at this
    // file; onActivityResult rebuilds the Uri from it.
    tempFile = new File(checkDirPath(currentPicturePath), displayPictureName);

    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      Uri fileUri = FileProvider.getUriForFile(
          DisplayPictureView.this,
          "com.talnetor.examinationtreasure.wangluo.fileProvider", tempFile);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
    } else {
      Uri imageUri = Uri.fromFile(tempFile);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
    }
    startActivityForResult(intent, REQUEST_CAPTURE);
  }

  /**
   * 去往图片裁剪的activity
   *
   * @param imageUri 获取图片的Uri路径
   */
  private void gotoClipActivity(Uri imageUri) {
    Intent intent = new Intent(this, ImageCropActivity.class);
    intent.putExtra("type", "2");
    intent.setData(imageUri);
    startActivityForResult(intent, REQUEST_CROP_PHOTO);
  }

  /**
   * The database row is updated first, then the decoded bitmap both refreshes the view and is
   * re-encoded for upload.
   */
  @NonNull
  private String parseFile(String filePath) {
    EventBus eventBus = EventBus.getInstance();
    savePictureToDatabase(filePath);
    //解码图片
    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
    //刷新界面
    icon.setImageBitmap(bitmap);
    icon.notifyChangeImage();

    //发送获得图片通知
    eventBus.postEvent(Constants.LEVEL_PAGE_ME_REFERENCE, null, null);
    //编码后用于上传服务器
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    // JPEG quality 80 on the 0 to 100 scale trades file size against fidelity.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
    // Each plus becomes %2B, so "ab+c" turns into "ab%2Bc" and a form decoder does not read the
    // plus as a space.
    return Base64.encodeToString(outputStream.toByteArray(),
        Base64.DEFAULT).replace("+", "%2B");
  }

  /**
   * Stores the local file path, not a URL, in face_img for userId; initData loads the picture back
   * from this column.
   */
  private void savePictureToDatabase(String filePath) {
    String sql = String.format("UPDATE %s SET face_img = ? WHERE user_id = ?;", "t_user");
    DatabaseHelper.getInstance().getReadableDatabase().execSQL(sql, new Object[]{filePath, userId});
  }

  /**
   * 发送头像消息
   */
  private void sendImageMsg(String filePath) {
    // parseFile touches the view, so it runs on the calling thread; only the network call moves to
    // a worker thread.
    String iconString = parseFile(filePath);

    // The caller gets the new file path as the result even when no upload follows.
    setResult(RESULT_OK, getIntent().putExtra("filePath", filePath));

    // Re-read from preferences, shadowing the field; with no stored id the picture stays local
    // only.
    final String userId = MyApplication.getPreferences().getString("userId", "");

    if (TextUtils.isEmpty(userId)) return;

    final Map<String, String> params = new HashMap<>();
    params.put("userId", userId);
    params.put("iconString", iconString);
    params.put("imageType", "jpeg");

    //提交服务器
    new Thread(() -> {
      // An empty response counts as a failed upload, so face_img_url is blanked while face_img
      // keeps the local path.
      String res = HttpUtil.syncRequest(params, "user/104");
      if (TextUtils.isEmpty(res)) {
        String sql = String.format("UPDATE %s SET face_img_url = '' WHERE user_id = ?", "t_user");
        DatabaseHelper.getInstance().getReadableDatabase().execSQL(sql, new Object[]{userId});
      }
      // The profile reloads from the server only once the upload has been answered.
      MyApplication.runOnUiThread(() -> EventBus.getInstance().postEvent(Constants.LEVEL_USER_REFERENCE_DATA, null, null));
    }).start();
  }

  /**
   * 拍照
   */
  private void takePhoto() {
    // The camera starts only when CAMERA and WRITE_EXTERNAL_STORAGE are both already granted at
    // the time of the tap. Otherwise requests go out (code 4 for both, then 3 for the camera or 2
    // for storage), and gotoCamera is not called from here.
    if ((ContextCompat
        .checkSelfPermission(DisplayPictureView.this, Manifest.permission.CAMERA)) !=
        PackageManager.PERMISSION_GRANTED &&
        (ContextCompat
            .checkSelfPermission(DisplayPictureView.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) !=
            PackageManager.PERMISSION_GRANTED) {
      //请求权限
      ActivityCompat.requestPermissions(DisplayPictureView.this,
          new String[]{
              Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Manifest.permission.CAMERA
          }, 4);
    }
    if ((ContextCompat
        .checkSelfPermission(DisplayPictureView.this, Manifest.permission.CAMERA)) !=
        PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(DisplayPictureView.this,
          new String[]{Manifest.permission.CAMERA}, 3);
    } else if ((ContextCompat
        .checkSelfPermission(DisplayPictureView.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) !=
        PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(DisplayPictureView.this,
          new String[]{
              Manifest.permission.WRITE_EXTERNAL_STORAGE
          }, 2);
    } else {
      gotoCamera();
    }
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_dp;
  }

  @Override
  protected boolean initArgs(@Nullable Bundle savedInstanceState) {
    userId = MyApplication.getPreferences().getString("userId", "");
    // The camera may outlive this activity; the file it writes to comes back with the state.
    if (savedInstanceState != null) tempFile = (File) savedInstanceState.getSerializable("tempFile");
    return super.initArgs(savedInstanceState);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("tempFile", tempFile);
  }

  @Override
  protected void initData() {
    // Needs icon to be bound by initWidget already. When no row exists the launcher icon is shown;
    // a stored value may be a local file path, which Glide loads from disk.
    String sql = String.format("SELECT face_img FROM %s WHERE user_id = ?;", "t_user");
    Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase()
        .rawQuery(sql, new String[]{userId});
    // 查询到数据 或者也 设置一个默认值
    CursorUtil util = CursorUtil.build(cursor);
    RequestBuilder<Drawable> builder;
    if (cursor.moveToFirst()) {
      String faceImg = util.getString("face_img");
      builder = Glide.with(icon).load(faceImg);
    } else {
      builder = Glide.with(icon).load(R.mipmap.ic_launcher_round);
    }
    builder.into(icon);
    cursor.close();
  }

  @Override
  protected void initWidget() {
    Toolbar toolbar = findViewById(R.id._toolbar);

    ImageView more = findViewById(R.id._more);
    icon = findViewById(R.id._content_icon);
    ConstraintLayout parent = findViewById(R.id._parent);

    // One bottom sheet is built up front and reused; each option dismisses it right after starting
    // its action.
    BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.bottomSheetDialogHeight);
    View dialogView = getLayoutInflater().inflate(R.layout.dialog_take_photo, parent, false);
    dialogView.findViewById(R.id._take_photo).setOnClickListener(v -> {
      takePhoto();
      dialog.dismiss();
    });
    dialogView.findViewById(R.id._local_picture).setOnClickListener(v -> {
      choosePhoto();
      dialog.dismiss();
    });
    dialogView.findViewById(R.id._cancel).setOnClickListener(v -> dialog.dismiss());
    dialog.setContentView(dialogView);

    setSupportActionBar(toolbar);

    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
    }

    more.setOnClickListener(v -> dialog.show());

    StatusBarColorTool.setLightMode(DisplayPictureView.this, ContextCompat.getColor(this, R.color.white), true);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled results are ignored.
    if (resultCode != RESULT_OK) {
      return;
    }
    // fromFile serves both the capture and the pick branch, which each feed the crop screen; only
    // the crop result leads to an upload.
    Uri fromFile;
    switch (requestCode) {
      case REQUEST_CROP_PHOTO:
        Uri uri = data.getData();
        if (null != uri) {
          // The Uri path is used as a file path, which holds only when the crop screen returns a
          // file Uri.
          String filePath = uri.getPath();
          sendImageMsg(filePath);
        }
        break;
      case REQUEST_CAPTURE:
        // The camera result carries no Uri, so it is rebuilt from tempFile; a plain file Uri is
        // enough because it goes to an activity of this app.
        fromFile = Uri.fromFile(tempFile);
        gotoClipActivity(fromFile);
        break;
      case REQUEST_PICK:
        fromFile = data.getData();
        gotoClipActivity(fromFile);
        break;
    }
  }
}
