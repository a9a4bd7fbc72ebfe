/*
 * Screen whose buttons open the scanner's screens, most of them fed with sample images from the
 * public Downloads folder, and then display what comes back. Several handlers turn image files
 * into DSPage objects through convertToDSPage, which uses the SDK page factory, and pass the pages
 * in an Intent. Screens started for a result report back to onActivityResult, which switches on
 * the request code used to start them. mPageFactory is only set in onCreate, so these handlers
 * rely on onCreate having run.
 */
package norravio.android.docscanner.ui;

import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.syvodor.snap.ScanbotSDK;
import net.syvodor.snap.persistence.PageFactory;

import norravio.android.docscanner.R;
import norravio.android.docscanner.data.DSPage;
import norravio.android.docscanner.service.DocumentService;
import norravio.android.docscanner.ui.base.BaseActivity;
import norravio.android.docscanner.ui.capture.CaptureActivity;
import norravio.android.docscanner.ui.documents.DocumentsActivity;
import norravio.android.docscanner.ui.editcapture.EditCapturesActivity;
import norravio.android.docscanner.ui.editpolygon.EditPolygonActivity;
import norravio.android.docscanner.ui.previewpages.PreviewPagesActivity;
import norravio.android.docscanner.ui.welcome.WelcomeActivity;
import norravio.android.docscanner.util.L;

public class SampleActivity extends BaseActivity {

  private static final String TAG = "SampleActivity";

  private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyyMMdd-kkmmss");

  private ScanbotSDK mScanbotSDK;
  private ImageView mResultIv;

  /**
   * Built from the SDK instance in onCreate; convertToDSPage depends on it.
   */
  private PageFactory mPageFactory;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_sample);

    // findViewById returns null if the layout lacks this id, which is why onActivityResult checks
    // for null before setting an image.
    mResultIv = findViewById(R.id.iv_sample_result);
    mScanbotSDK = new ScanbotSDK(this);
    mPageFactory = mScanbotSDK.pageFactory();
  }

  public void showDocumentsUi(View button) {
    startActivity(DocumentsActivity.Companion.makeIntent(this));
  }

  public void showCaptureUiByAutoSnapping(View button) {
    Intent intent = CaptureActivity.Companion.makeIntent(this);
    // onActivityResult matches request code 276 and reads the captured pages from the result.
    startActivityForResult(intent, 276);
  }

  public void showCaptureUiByManualSnapping(View button) {
    // Started without a request code, so any result from this capture run never reaches
    // onActivityResult.
    startActivity(CaptureActivity.Companion.makeIntent(this));
  }

  public void showEditPolygonCancelUi(View button) {
    final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    final File imageFile = new File(dir, "img_test_receipt.jpg");
    // The toast asks the user to add img_test_receipt.jpg to Downloads, and nothing is launched
    // until that file exists.
    if (!imageFile.exists()) {
      Toast.makeText(this, "请添加一张名为：img_test_receipt.jpg的图片", Toast.LENGTH_SHORT).show();
      return;
    }
    // Without a scheduler, the subscribe body runs on the calling thread as soon as subscribe is
    // called, so the page is built and the editor started before this method returns.
    Flowable.create(new FlowableOnSubscribe<DSPage>() {
      @Override public void subscribe(FlowableEmitter<DSPage> e) throws Exception {
        e.onNext(convertToDSPage(imageFile));
      }
    }, BackpressureStrategy.LATEST)
        .subscribe(new Consumer<DSPage>() {
          // Both editor modes share request code 273, so onActivityResult handles their results
          // the same way; only the type constant differs.
          @Override public void accept(DSPage page) throws Exception {
            // 点击取消按钮
            startActivityForResult(EditPolygonActivity.makeIntent(SampleActivity.this, page, EditPolygonActivity.TYPE_CANCEL), 273);
          }
        });
  }

  /**
   * Same flow as showEditPolygonCancelUi, except that the editor receives TYPE_RETAKE.
   */
  public void showEditPolygonRetakeUi(View button) {
    final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    final File imageFile = new File(dir, "img_test_receipt.jpg");
    if (!imageFile.exists()) {
      Toast.makeText(this, "请添加一张名为：img_test_receipt.jpg的图片", Toast.LENGTH_SHORT).show();
      return;
    }
    Flowable.create(new FlowableOnSubscribe<DSPage>() {
      @Override public void subscribe(FlowableEmitter<DSPage> e) throws Exception {
        e.onNext(convertToDSPage(imageFile));
      }
    }, BackpressureStrategy.LATEST)
        .subscribe(new Consumer<DSPage>() {
          @Override public void accept(DSPage page) throws Exception {
            // 点击重新调整按钮
            startActivityForResult(EditPolygonActivity.makeIntent(SampleActivity.this, page, EditPolygonActivity.TYPE_RETAKE), 273);
          }
        });
  }

  public void showEditCapturesUi(View button) {
    List<File> filePaths = new ArrayList<>();
    final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    // 添加n次图片
    filePaths.add(new File(dir, "img_test_receipt.jpg"));
    // The two sample files alternate four times each, giving eight entries. Each entry is
    // converted separately, so the duplicates become distinct DSPage objects.
    filePaths.add(new File(dir, "WechatIMG291.jpeg"));
    filePaths.add(new File(dir, "img_test_receipt.jpg"));
    filePaths.add(new File(dir, "WechatIMG291.jpeg"));
    filePaths.add(new File(dir, "img_test_receipt.jpg"));
    filePaths.add(new File(dir, "WechatIMG291.jpeg"));
    filePaths.add(new File(dir, "img_test_receipt.jpg"));
    filePaths.add(new File(dir, "WechatIMG291.jpeg"));

    // map converts the files in list order and toList emits one list after the last file, so the
    // screen opens once with all eight pages in order. If any conversion throws, the stream ends
    // before the screen opens.
    Flowable.fromIterable(filePaths)
        .map(new Function<File, DSPage>() {
          @Override
          public DSPage apply(File file) throws Exception {
            return convertToDSPage(file);
          }
        })
        .toList()
        .subscribe(new Consumer<List<DSPage>>() {
          @Override
          public void accept(List<DSPage> pages) throws Exception {
            startActivity(EditCapturesActivity.Companion.makeIntent(
                SampleActivity.this,
                new ArrayList<DSPage>(pages)
            ));
          }
        });

  }

  /**
   * Wraps the SDK page built from the image and records the file's absolute path on it. If
   * buildPage throws IOException inside the callers' Flowable.create or map, it becomes an error
   * signal rather than a page.
   */
  @NonNull
  private DSPage convertToDSPage(File imageFile) throws IOException {
    DSPage dsPage = new DSPage(mPageFactory.buildPage(imageFile));
    dsPage.setPath(imageFile.getAbsolutePath());
    return dsPage;
  }

  public void showPreviewPagesUi(View button) {
    List<File> filePaths = new ArrayList<>();
    final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    // 添加n次图片
    filePaths.add(new File(dir, "img_test_receipt.jpg"));
    filePaths.add(new File(dir, "WechatIMG291.jpeg"));
    filePaths.add(new File(dir, "img_test_receipt.jpg"));
    filePaths.add(new File(dir, "WechatIMG291.jpeg"));
    filePaths.add(new File(dir, "img_test_receipt.jpg"));
    filePaths.add(new File(dir, "WechatIMG291.jpeg"));
    filePaths.add(new File(dir, "img_test_receipt.jpg"));
    filePaths.add(new File(dir, "WechatIMG291.jpeg"));

    Flowable.fromIterable(filePaths)
        .map(new Function<File, DSPage>() {
          @Override
          public DSPage apply(File file) throws Exception {
            return convertToDSPage(file);
          }
        })
        .toList()
        .subscribe(new Consumer<List<DSPage>>() {
          @Override
          public void accept(List<DSPage> pages) throws Exception {
            // Uses the same eight-page list as showEditCapturesUi, but is started with request
            // code 275 so onActivityResult can count the pages the preview returns.
            startActivityForResult(PreviewPagesActivity.makeIntent(
                SampleActivity.this,
                new ArrayList<DSPage>(pages)
            ), 275);
          }
        });

  }

  public void createDocument(View button) {
    List<File> filePaths = new ArrayList<>();
    final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    // 添加n次图片
    filePaths.add(new File(dir, "img_test_receipt.jpg"));
    filePaths.add(new File(dir, "WechatIMG291.jpeg"));

    // Only two pages here, one for each sample file; once both are converted, the whole list goes
    // to DocumentService in a single call.
    Flowable.fromIterable(filePaths)
        .map(new Function<File, DSPage>() {
          @Override
          public DSPage apply(File file) throws Exception {
            return convertToDSPage(file);
          }
        })
        .toList()
        .subscribe(new Consumer<List<DSPage>>() {
          @Override
          public void accept(List<DSPage> pages) throws Exception {
            DocumentService.Companion.createDocument(
                SampleActivity.this,
                new ArrayList<DSPage>(pages)
            );
          }
        });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      // Expects the result's data URI to point at the scanned image, which is shown in mResultIv
      // and echoed in a toast. Any other result code, including a cancel, shows the failure toast.
      case 274: {
        if (RESULT_OK == resultCode) {
          if (mResultIv != null) {
            mResultIv.setImageURI(data.getData());
          }
          showToast(String.format("处理扫描后的结果：%s", data.getData()));
        } else {
          showToast("处理扫描后的结果失败！！");
        }
        break;
      }
      case 276: {
        if (RESULT_OK == resultCode) {
          ArrayList<DSPage> capturePages = data
              .getParcelableArrayListExtra("docscanner.extra.CAPTURE_PAGES");
          showToast("capturePages: " + capturePages.size());
        }
        break;
      }
      // Unlike 276, a non-OK result here is also reported, with the toast for leaving the preview
      // by the back key.
      case 275:
        if (RESULT_OK == resultCode) {
          ArrayList<DSPage> previewPages = data
              .getParcelableArrayListExtra("docscanner.extra.PREVIEW_PAGES");
          showToast("预览后的结果：" + previewPages.size());
        } else {
          showToast("预览后点击了返回键");
        }
        break;
      case 273:
        if (RESULT_OK == resultCode) {
          // The edited page carries an image path and a polygon; the path becomes a file URI for
          // the ImageView.
          DSPage editedPage = data.getParcelableExtra("docscanner.extra.EDITED_DATA");
          Uri croppedImageUri = Uri.fromFile(new File(editedPage.getPath()));
          if (mResultIv != null) {
            mResultIv.setImageURI(croppedImageUri);
          }

          List<PointF> pointList = editedPage.getPolygonF();
          // Builds the text as a newline before each point's toString. Two points give a newline,
          // the first point's text, a newline and the second point's text; an empty polygon leaves
          // the text empty.
          String pointsText = "";
          for (PointF point : pointList) {
            pointsText += "\n";
            pointsText += point.toString();
          }
          L.d(TAG, "onActivityResult: " + pointsText);
          showToast(String.format("源文件路径：%s, 剪裁坐标：%s", croppedImageUri.getPath(), pointsText));
        } else {
          showToast("剪切图片失败！！");
        }
        break;
    }
  }

  public void showWelcomeUi(View view) {
    startActivity(WelcomeActivity.Companion.makeIntent(this));
  }
}
