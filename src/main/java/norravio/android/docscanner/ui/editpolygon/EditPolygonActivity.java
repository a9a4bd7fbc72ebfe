/*
 * Lets the user adjust a document page's corner polygon over its image and then return it. The
 * intent carries the page and a mode. onResume loads the image file through Glide, and
 * detectPolygon runs ContourDetector on the io scheduler, then applies the polygon and lines on
 * the ui scheduler. The end button returns the page with the edited polygon as RESULT_OK. The
 * start button and Back just close in cancel mode, but delete the page first in retake mode.
 * mDisposable holds the running detection and is cleared on pause.
 */
package norravio.android.docscanner.ui.editpolygon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import io.reactivex.Flowable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import net.syvodor.snap.lib.detector.ContourDetector;
import net.syvodor.snap.lib.detector.DetectionResult;
import net.syvodor.snap.lib.detector.Line2D;
import net.syvodor.snap.ui.EditPolygonImageView;
import net.syvodor.snap.ui.MagnifierView;

import norravio.android.docscanner.Injection;
import norravio.android.docscanner.R;
import norravio.android.docscanner.data.DSPage;
import norravio.android.docscanner.service.DocumentService;
import norravio.android.docscanner.ui.GlideApp;
import norravio.android.docscanner.ui.base.BaseActivity;
import norravio.android.docscanner.util.EditPolygonImageViewHelper;
import norravio.android.docscanner.util.L;
import norravio.android.docscanner.widget.NavigationView;
import norravio.android.sdk.NorravioAPI;
import norravio.android.sdk.NorravioUploadFileApi;
import norravio.android.sdk.module.Metadata;
import norravio.android.sdk.module.PathInternal;
import norravio.android.sdk.module.Sandbox;
import norravio.android.sdk.module.UserInfo;
import norravio.android.sdk.util.Preconditions;
import norravio.android.sdk.util.SandboxUtils;
import norravio.android.sdk.util.schedulers.BaseSchedulerProvider;

import okhttp3.RequestBody;

import org.apache.commons.io.IOUtils;
import org.reactivestreams.Publisher;

public class EditPolygonActivity extends BaseActivity {
  /**
   * The two accepted modes: the check in onCreate rejects anything else, and a missing extra
   * defaults to TYPE_CANCEL.
   */
  public static final int TYPE_CANCEL = 123;
  public static final int TYPE_RETAKE = 477;
  private static final String EXTRA_TYPE = "extra.TYPE";
  private static final String TAG = "EditPolygonActivity";
  @BindView(R.id.navigation_view)
  NavigationView mNavigationView;
  @BindView(R.id.polygon_edit_polygon_polygon)
  EditPolygonImageView editPolygonView;
  @BindView(R.id.magnifier_edit_polygon_magnifier)
  MagnifierView magnifierView;
  /**
   * Holds at most one detection, since detectPolygon clears it before adding. The upload
   * subscription is never added, so pausing does not cancel an upload.
   */
  private CompositeDisposable mDisposable = new CompositeDisposable();
  private BaseSchedulerProvider mSchedulerProvider = Injection.provideSchedulerProvider();

  private DSPage mEditedPage;
  /**
   * Set only when Glide delivers a BitmapDrawable. Until then it stays null and the detect button
   * does nothing.
   */
  private Bitmap originalBitmap;
  private int mType;

  public static Intent makeIntent(Context context, DSPage editedPage, int type) {
    Intent intent = new Intent(context, EditPolygonActivity.class);
    // The same literal key is used for the result intent in onEndClicked, so the caller reads the
    // edited page back under one key.
    intent.putExtra("docscanner.extra.EDITED_DATA", editedPage);
    intent.putExtra(EXTRA_TYPE, type);
    return intent;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_polygon);
    ButterKnife.bind(this);

    mEditedPage = getIntent().getParcelableExtra("docscanner.extra.EDITED_DATA");
    mType = getIntent().getIntExtra(EXTRA_TYPE, TYPE_CANCEL);
    Preconditions.checkArgument(TYPE_CANCEL == mType || TYPE_RETAKE == mType);
    // Only the start label differs between modes; the behaviour difference lives in the click and
    // back handlers.
    if (mType == TYPE_CANCEL) {
      mNavigationView.setStartText(getString(R.string.module_edit_polygon_cancel));
    } else {
      mNavigationView.setStartText(getString(R.string.module_edit_polygon_retake));
    }

    mNavigationView.setOnNavigationViewListener(new NavigationView.OnNavigationViewListener() {
      @Override
      public void onStartClicked(View v) {
        // In retake mode the page is deleted before closing. No result is set on this path, so the
        // caller receives RESULT_CANCELED.
        if (mType == TYPE_RETAKE) {
          DocumentService.Companion.deletePage(EditPolygonActivity.this, mEditedPage);
        }
        finish();
      }

      @Override
      public void onEndClicked(View v) {
        Intent intent = new Intent();
        // This is the same object as mEditedPage, not a copy, so the activity's page also carries
        // the new polygon.
        DSPage editedData = mEditedPage;
        editedData.setPolygon(editPolygonView.getPolygon());
        intent.putExtra("docscanner.extra.EDITED_DATA", editedData);
        setResult(RESULT_OK, intent);
        finish();
      }
    });

    // The sample button stays hidden unless the stored user info reports debug mode.
    if (Injection.provideUserInfoRepository(this).isDebug()) {
      View sampleView = findViewById(R.id.btn_edit_polygon_sample);
      sampleView.setVisibility(View.VISIBLE);
      sampleView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          uploadSample();
        }
      });
    }
  }

  @Override
  public void onBackPressed() {
    // Mirrors the start button, so Back in retake mode also deletes the page.
    if (mType == TYPE_RETAKE) {
      DocumentService.Companion.deletePage(EditPolygonActivity.this, mEditedPage);
    }
    super.onBackPressed();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Loads the image and runs detection until a polygon is shown (a pause cancels detection), so
    // later resumes keep the corners the user moved.
    if (editPolygonView.getPolygon().isEmpty()) {
      initBitmap(mEditedPage.getPath());
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // clear disposes the detection but keeps the composite usable, so the next resume or detect
    // click can add a new one.
    mDisposable.clear();
  }

  @OnClick({ R.id.btn_edit_polygon_select_all, R.id.btn_edit_polygon_detect_document })
  public void onViewClicked(View view) {
    switch (view.getId()) {
      case R.id.btn_edit_polygon_select_all:
        setDefaultPolygon();
        break;
      case R.id.btn_edit_polygon_detect_document:
        if (originalBitmap != null) {
          detectPolygon(originalBitmap);
        }
        break;
    }
  }

  /**
   * getDefaultPolygon is also the fallback that detection uses when no document is found. Posting
   * applies it after work already queued on the view.
   */
  private void setDefaultPolygon() {
    editPolygonView.post(new Runnable() {
      @Override
      public void run() {
        editPolygonView.setPolygon(EditPolygonImageViewHelper.getDefaultPolygon());
      }
    });
  }

  /**
   * Drawables that are not BitmapDrawable are ignored. The polygon then stays empty, so the next
   * onResume tries loading again.
   */
  private void initBitmap(String path) {
    GlideApp.with(this)
        .load(new File(path))
        .into(new SimpleTarget<Drawable>() {
          @Override
          public void onResourceReady(@NonNull Drawable resource,
              @Nullable Transition<? super Drawable> transition) {
            if (resource instanceof BitmapDrawable) {
              Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
              originalBitmap = bitmap;
              editPolygonView.setImageBitmap(bitmap);
              // The magnifier is set up only after the bitmap is in the view it reads from.
              magnifierView.setupMagnifier(editPolygonView);
              detectPolygon(bitmap);
            }
          }
        });
  }

  private void detectPolygon(final Bitmap bitmap) {
    if (bitmap == null) {
      return;
    }

    // Disposes any earlier detection so a slower, older result cannot overwrite a newer one.
    mDisposable.clear();
    Disposable disposable = Flowable.just(bitmap)
        .map(new Function<Bitmap, InitImageResult>() {
          @Override
          public InitImageResult apply(Bitmap bitmap) throws Exception {
            ContourDetector detector = new ContourDetector();
            DetectionResult detectResult = detector.detect(bitmap);

            Pair<List<Line2D>, List<Line2D>> linesPair = null;
            List<PointF> polygon = EditPolygonImageViewHelper.getDefaultPolygon();
            // All four OK results take the detector's lines and polygon. Any other result keeps
            // the default polygon and null lines, so the subscriber shows the full-image polygon
            // and skips setLines.
            switch (detectResult) {
              case OK:
              case OK_BUT_BAD_ANGLES:
              case OK_BUT_TOO_SMALL:
              case OK_BUT_BAD_ASPECT_RATIO:
                linesPair = new Pair<>(detector.getHorizontalLines(), detector.getVerticalLines());
                polygon = detector.getPolygonF();
                break;
              default:
                break;
            }
            return new InitImageResult(linesPair, polygon);
          }
        })
        .subscribeOn(mSchedulerProvider.io())
        .observeOn(mSchedulerProvider.ui())
        .subscribe(new Consumer<InitImageResult>() {
          @Override
          public void accept(InitImageResult result) throws Exception {
            editPolygonView.setPolygon(result.polygon);
            if (result.linesPair != null &&
                result.linesPair.first != null &&
                result.linesPair.second != null) {
              editPolygonView.setLines(result.linesPair.first, result.linesPair.second);
            }
          }
        });
    mDisposable.add(disposable);
  }

  /**
   * Debug upload. It finds the sandbox whose name matches a string resource, creates the target
   * folder, recompresses the page as JPEG beside its source file and uploads it. For example, a
   * page with id abc becomes abc.jpeg and is sent to path + "/abc.jpeg".
   */
  private void uploadSample() {
    final String username = Injection.provideUserInfoRepository(this).getUsername();
    // An empty username is treated as logged out, and nothing is requested.
    if ("".equals(username)) {
      showToast("Not login!!!");
      return;
    }

    final DSPage page = mEditedPage;
    final String sandboxName = getString(R.string.module_edit_polygon_sample_sandbox_name);
    final String path = getString(R.string.module_edit_polygon_sample_path, username);

    final NorravioUploadFileApi uploadFileApi =
        Injection.provideNorravioUploadFileApi(EditPolygonActivity.this);
    final NorravioAPI norravioAPI = Injection.provideNorravioAPI(EditPolygonActivity.this);
    norravioAPI.getUserInfoV2()
        .flatMap(new Function<UserInfo, Publisher<Sandbox>>() {
          @Override
          public Publisher<Sandbox> apply(UserInfo userInfo) throws Exception {
            return Flowable.fromIterable(userInfo.getSandboxes());
          }
        })
        .filter(new Predicate<Sandbox>() {
          @Override
          public boolean test(Sandbox sandbox) throws Exception {
            return sandboxName.equals(sandbox.getName());
          }
        })
        .first(Sandbox.DEFAULT)
        .toFlowable()
        .flatMap(new Function<Sandbox, Publisher<Metadata>>() {
          @Override
          public Publisher<Metadata> apply(Sandbox sandbox) throws Exception {
            // Sandbox.DEFAULT is the fallback from first() when no name matches, compared by
            // identity. That path emits Metadata.DEFAULT, and the subscriber turns it into the
            // "Not found" toast.
            if (sandbox != Sandbox.DEFAULT) {
              // Runs synchronously via execute, which is allowed because this chain runs on the io
              // scheduler. The mkdir response is not inspected.
              norravioAPI.mkdir(SandboxUtils.encodeSandboxId(sandbox), SandboxUtils.encodeMagic(sandbox),
                  new PathInternal(path))
                  .execute();

              File srcFile = new File(page.getPath());
              File uploadFile = new File(srcFile.getParent(), page.getId() + ".jpeg");
              Bitmap bitmap = BitmapFactory.decodeFile(srcFile.getAbsolutePath());
              // Writes at quality 100 over any existing file with that name. The stream is closed
              // in finally even if compression throws.
              FileOutputStream output = new FileOutputStream(uploadFile);
              try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
              } finally {
                IOUtils.closeQuietly(output);
              }

              // A null media type sends the file bytes without a declared content type.
              RequestBody requestBody = RequestBody.create(null, uploadFile);
              return uploadFileApi.uploadFile(
                  SandboxUtils.encodeSandboxId(sandbox),
                  SandboxUtils.encodeMagic(sandbox),
                  path + "/" + uploadFile.getName(), requestBody);
            } else {
              return Flowable.just(Metadata.DEFAULT);
            }
          }
        })
        .subscribeOn(mSchedulerProvider.io())
        .observeOn(mSchedulerProvider.ui())
        .subscribe(new Consumer<Metadata>() {
                     @Override
                     public void accept(Metadata metadata) throws Exception {
                       // Identity check against the sentinel, matching the else branch above.
                       if (Metadata.DEFAULT == metadata) {
                         showToast("Not found: " + sandboxName);
                       } else {
                         showToast("Upload sample completed");
                       }
                     }
                   },
            new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
                // Any failure in the chain ends here and is logged, and its full stack trace is
                // shown as a toast.
                L.e(TAG, "", throwable);
                showToast(L.getStackTraceString(throwable));
              }
            });
  }

  /**
   * Carries detection output from the io thread to the ui thread. linesPair is null when detection
   * found no document.
   */
  class InitImageResult {
    final Pair<List<Line2D>, List<Line2D>> linesPair;
    final List<PointF> polygon;

    InitImageResult(Pair<List<Line2D>, List<Line2D>> linesPair, List<PointF> polygon) {
      this.linesPair = linesPair;
      this.polygon = polygon;
    }
  }
}
