/*
 * Lets the user edit an existing post and send the changed title and text back to the server.
 * onCreate reads the post id, subject, content, author uid, audio attachment id and length, and
 * kind from the launching Intent, then fills the title and content fields. A picture chosen from
 * the gallery (request code 2) or taken with the camera (request code 1) sets imgPath in
 * onActivityResult. uploadingImages then shrinks a large file, copies it, uploads it, and inserts
 * an "[img:id]" tag at the cursor through insertEditTextVal. Submitting closes the activity only
 * when the JSON reply's "ret" is true.
 */
package com.eltevio.seldefen.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.view.View;
import android.widget.Toast;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.util.FileIOUtils;
import selnotia.util.PictureUtil;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.eltevio.seldefen.widget.EditPostWidget;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;

import selnotia.seldefen.R;
import selnotia.util.FileIO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

//编辑帖子
public class EditPostActivity extends Activity {
    private CustomTitleLayout titleLayout;
    private EditPostWidget editPostWidget;
    /**
     * post_id and uid come from the Intent; uid is sent as user_id, while the request's own uid
     * field carries the SharedPrefUtils getsUdid() value.
     */
    private String post_id;
    private String subject;
    private String content;
    private boolean btnFlag = true; //发表按钮标志   true-可发表 ；false-不可发表
    /**
     * Audio attachment values from the Intent; sendData falls back to them when the widget holds
     * no audio of its own.
     */
    private String audio_id;
    private long audio_len;
    private String uid;
    private String kind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_post_layout);
        Intent intent = getIntent();
        post_id = intent.getStringExtra("post_id");
        subject = intent.getStringExtra("subject");
        content = intent.getStringExtra("content");
        uid = intent.getStringExtra("uid");
        audio_id = intent.getStringExtra("audio_id");
        // Defaults to 0 when the extra is absent.
        audio_len = intent.getLongExtra("audio_len",0);
        kind = intent.getStringExtra("kind");
        titleLayout();
        initWidget();
    }

    private void titleLayout() {
        titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
        titleLayout.setTitleText("编辑话题");
    }

    private void initWidget() {
        editPostWidget = (EditPostWidget) findViewById(R.id.edit_post_widget);
        // Passes the same getsUdid() value and the "audio" kind that sendData later sends as uid
        // and xkind.
        editPostWidget.setInitInfo(SharedPrefUtils.getInstance().getsUdid(),"audio",null);
        editPostWidget.sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submission only runs while btnFlag is true; both sendData callbacks set it back
                // to true.
                if (btnFlag) {
                    sendData();
                }
            }
        });
        editPostWidget.content.setText(content);
        editPostWidget.title.setText(subject);

        editPostWidget.picBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(
                        Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 2 is handled by the gallery branch of onActivityResult.
                EditPostActivity.this.startActivityForResult(i, 2);
            }
        });
        editPostWidget.cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timestamped file name is kept in a field, so onActivityResult can rebuild
                // the same path after the camera app returns.
                rukouImg = System.currentTimeMillis() + ".jpg";
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra("orientation", 0);
                // EXTRA_OUTPUT makes the camera app write the full image to this file instead of
                // returning it in the result Intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FileIOUtils.createImageDir() + "/" + rukouImg)));
                EditPostActivity.this.startActivityForResult(intent, 1);
            }
        });
    }

    //    提交编辑内容
    private void sendData() {
        String a_id;
        long l;
        // The widget's audio id is used only when it is non-null and not "0"; otherwise the
        // Intent's id is used.
        if(editPostWidget.audio_id != null && !editPostWidget.audio_id.equals("0")){
            a_id = editPostWidget.audio_id;
        } else {
            a_id = audio_id;
        }

        // Same test as above, so the id and the length sent always come from the same source.
        if(editPostWidget.audio_id != null && !editPostWidget.audio_id.equals("0")){
            l = editPostWidget.xlen;
        } else {
            l = audio_len;
        }

        String url = UrlApi.getUrl(this, R.string.edit_post_plus_url);
        WRequestParams requestParams = new WRequestParams();
        // Arguments are name/value pairs, so the order must alternate name then value.
        requestParams.addBodyParameter("post_id", post_id, "uid", SharedPrefUtils.getInstance().getsUdid(),
                "user_id", uid, "subject", editPostWidget.title.getText().toString(), "content",
                editPostWidget.content.getText().toString(), "xid", a_id, "xkind", "audio", "xlen", l);
        OCHttpUtils httpUtils = new OCHttpUtils();
        httpUtils.send(WHttpRequest.WHttpMethod.POST, url, requestParams, new RequestCallBack<String>() {
            @Override
            public void onFailure(WHttpException failure, String paramString) {
                LogUtils.e("EditPostActivity-数据提交失败，原因：" + paramString);
                btnFlag = true;
            }

            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                btnFlag = true;
                LogUtils.e("EditPostActivity-数据：" + arg0.result);
                try {
                    JSONObject object = new JSONObject(arg0.result);
                    // A reply without "ret" makes getBoolean throw JSONException, which is caught,
                    // and the activity stays open.
                    if (object != null && object.getBoolean("ret")) {
                        LogUtils.e("EditPostActivity-数据提交成功");
                        finish();
                    } else {
                        LogUtils.e("EditPostActivity-数据提交失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private void uploadingImages() {
        String url = UrlApi.getUrl(this, R.string.comm_up_img_url);
        File file1 = new File(imgPath);
        // Files of 300 KB or more are compressed first; for example, 307200 bytes is 300.0 KB and
        // is compressed, while 307199 bytes is not.
        if (file1 != null && file1.length() / 1024.0 >= 300) {
            file1 = getFileCompress(file1);
        }
        //   上传成功后 返回一个 图片的标识 ,在文本里面体现
        File copyFile = new File(FileIOUtils.createSDDir(), SharedPrefUtils.getInstance().getsUdid() + "_user.jpg");

        // Creates the target ahead of the copy when it does not exist yet; a failure is only
        // printed.
        if (!copyFile.exists()) {
            try {
                copyFile.createNewFile();
            } catch (Exception cex) {
                cex.printStackTrace();
            }
        }
        try {
            FileIO.copyFile(file1, copyFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        WRequestParams requestParams = new WRequestParams();
        // The copy is uploaded, not the source image, together with the uid and the jpg format.
        requestParams.addBodyParameter("file", copyFile);
        requestParams.addBodyParameter("uid", SharedPrefUtils.getInstance().getsUdid());
        requestParams.addBodyParameter("img_fmt", "jpg");
        OCHttpUtils httpUtils = new OCHttpUtils();
        httpUtils.send(WHttpRequest.WHttpMethod.POST, url, requestParams, new RequestCallBack<String>() {
            @Override
            public void onFailure(WHttpException failure, String paramString) {
                LogUtils.e("EditPostActivity - 上传失败,原因：" + paramString);
            }

            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                LogUtils.e("EditPostActivity - 上传：" + arg0.result);
                try {
                    JSONObject object = new JSONObject(arg0.result);
                    if (object != null && object.getBoolean("ret")) {
                        String img_id = object.getString("img_id");
                        // The server's image id is wrapped as an "[img:id]" tag in the post text.
                        insertEditTextVal("[img:" + img_id + "]");
                    } else {
                        Toast.makeText(EditPostActivity.this, "文件上传失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 插入字符串
     *
     * @param val
     */
    void insertEditTextVal(String val) {
        // A null value is ignored.
        if (null != val) {
            int index = editPostWidget.content.getSelectionStart();
            Editable key = editPostWidget.content.getEditableText();
            // With no cursor (negative index) or a cursor at or past the end, the tag is appended;
            // otherwise it is inserted at the cursor. For example, with text "abc", cursor 1 and
            // val "[img:7]", the result is "a[img:7]bc".
            if (index < 0 || index >= key.length()) {
                key.append(val);
            } else {
                key.insert(index, val);
            }
            editPostWidget.content.setText(editPostWidget.content.getText());
            int newIndex = index + val.length();
            if (editPostWidget.content.getText() != null) {
                // The cursor is always moved to the end of the whole text, not to just after the
                // inserted tag.
                editPostWidget.content.setSelection(editPostWidget.content
                        .getText().length());
            }
        }
    }


    /**
     * Decodes a reduced bitmap with PictureUtil.getSmallBitmap, writes it as JPEG into "small_"
     * plus the input name under createSDDir(), and returns that file. It returns null for a null
     * input or when an IOException occurs. The bitmap is recycled in finally either way.
     */
    public File getFileCompress(File inputStream) {
        Bitmap bm = null;
        try {
            if (inputStream != null) {
                bm = PictureUtil.getSmallBitmap(inputStream.getPath());
                FileOutputStream fos = new FileOutputStream(new File(
                        FileIOUtils.createSDDir(),
                        "small_" + inputStream.getName()));
                // Quality 40 on JPEG's 0–100 scale trades image detail for a smaller upload.
                bm.compress(Bitmap.CompressFormat.JPEG, 40, fos);
                fos.close();
                File compressFile = new File(FileIOUtils.createSDDir(),
                        "small_" + inputStream.getName());
                LogUtils.e("压缩文件  compressFile:" + compressFile);
                return compressFile;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != bm) {
                bm.recycle();
            }
        }
        return null;
    }


    /**
     * rukouImg is set by the camera button before capture; imgPath holds the file that
     * uploadingImages reads.
     */
    String rukouImg;
    String imgPath;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // A cancelled or failed pick or capture does nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                //创建缓存文件夹
                imgPath = (FileIOUtils.createImageDir() + "/" + rukouImg);
                uploadingImages();
            } else if (requestCode == 2) {
                Uri selectedImage = returnedIntent.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Looks up the file path of the picked image in the MediaStore DATA column.
                Cursor cursor = EditPostActivity.this.getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                // imgPath becomes null when the cursor has no row or the column is missing; the
                // next line then skips the upload.
                imgPath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                cursor.close();
                if (imgPath == null) return;
                uploadingImages();
            }

        }
    }
}
