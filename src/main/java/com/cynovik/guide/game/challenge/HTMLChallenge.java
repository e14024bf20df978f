/*
 * Hosts an HTML challenge page in a WebView and connects it to native camera, video, file and
 * result handling. onViewCreated registers a JavaScript object named "LfyHtmlChallenge" that hands
 * the page its parameter and config, starts photo or video capture through
 * HTMLChallengePermissionsDispatcher, and writes base64 images to disk. Capture results return in
 * onActivityResult and are pushed back to the page by calling its pictureTaken or videoTaken
 * functions. The page signals completion or a back request by navigating to a custom-scheme URL;
 * MyWebViewClient intercepts it, saves the state in default SharedPreferences and forwards the
 * result to the hosting activity, which must be a ChallengeBase because every path casts to it.
 * mWebview exists only between onCreateView and onDestroyView, so late callbacks check it for
 * null.
 */
package com.cynovik.guide.game.challenge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Keep;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.annotation.KeepName;
import com.cynovik.guide.R;
import com.cynovik.guide.manager.SaveToGalleryService;
import com.cynovik.guide.provider.UploadPictureProvider;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.ImageUtil;
import com.cynovik.sdk.core.util.LfyResource;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HTMLChallenge extends Fragment {
    private static final String TAG = HTMLChallenge.class.getName();

    private WebView mWebview;
    private MenuItem mShareMenu;
    /**
     * Set in onAttach when the action bar overlays the content; updatePagePadding then adds the
     * bar's height as top padding so the page is not drawn underneath it.
     */
    private boolean mOverlayActionBar = false;
    /**
     * Bound to the thread that constructs the fragment; the JavaScript bridge runs on another
     * thread and posts menu changes through this handler.
     */
    private Handler mHandler = new Handler();
    /**
     * Kept as a field because saveImageToGallery may run only after a permission callback, long
     * after saveImage returned.
     */
    private String mImageTitle;
    /**
     * Kept for the same reason: recordVideo() may run only after the permission result arrives.
     */
    private RecordVideoConfig mRecordVideoConfig;

    public HTMLChallenge() {
        // Needed so that onCreateOptionsMenu is called and the share item is added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        final Activity activity = requireActivity();
        final Window window = activity.getWindow();
        // AppCompat activities are checked for a support action bar, other activities for the
        // framework one.
        boolean actionBarAvailable = activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() != null :
                activity.getActionBar() != null;
        // Only ever set to true here; without both an action bar and the overlay feature it stays
        // false and no top padding is added.
        if (actionBarAvailable && window.hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY)) {
            mOverlayActionBar = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The WebView is built in code and returned as the fragment's whole view, with no layout
        // file.
        mWebview = new WebView(getActivity().getApplicationContext());
        mWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // These must stay FrameLayout params: showResult casts getLayoutParams() to
        // FrameLayout.LayoutParams to change the bottom margin.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mWebview.setLayoutParams(params);

        // MyWebViewClient turns page navigations into native actions; the plain WebChromeClient
        // adds no custom behaviour.
        mWebview.setWebViewClient(new MyWebViewClient());
        mWebview.setWebChromeClient(new WebChromeClient());

        mWebview.getSettings().setDefaultTextEncodingName("utf-8");
        mWebview.getSettings().setUseWideViewPort(false);
        mWebview.getSettings().setLoadWithOverviewMode(false);
        mWebview.getSettings().setBuiltInZoomControls(false);
        mWebview.getSettings().setSupportZoom(false);
        mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebview.getSettings().setAllowFileAccess(true);
        mWebview.getSettings().setDomStorageEnabled(true);
        // JavaScript must be on for the page to reach the "LfyHtmlChallenge" bridge and for
        // evaluateJavascript callbacks to run.
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebview.getSettings().setAllowFileAccessFromFileURLs(false);
            mWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebview.getSettings().setDisplayZoomControls(false);
        }
        return mWebview;
    }

    @Override
    @SuppressLint("AddJavascriptInterface")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The bridge methods below capture this activity and read its fields at call time, so they
        // see current values.
        final ChallengeBase challengeBase = (ChallengeBase) getActivity();

        mWebview.addJavascriptInterface(new Object() {

            /**
             * @return the parameter of the current challenge
             */
            @JavascriptInterface
            @Keep
            @KeepName
            public String getChallenge() {
                return challengeBase.getParam();
            }

            /**
             * @return json string with keys:
             * - score
             * - time_penalty
             * - html_challenge_version
             * - language_code
             * - challenge_type
             * - app_id
             * - last_challenge_state
             * - root_folder
             * - locale_code
             * - current_treasure_id
             * - state (read-only challenges only)
             */
            @JavascriptInterface
            @Keep
            @KeepName
            public String getConfig() {
                // The config is rebuilt on every call; if a put throws, the JSONException is
                // swallowed and the keys added before it are still returned.
                JSONObject config = new JSONObject();
                try {
                    config.put("score", challengeBase.mScore);
                    config.put("time_penalty", challengeBase.mTimePenalty);
                    config.put("html_challenge_version", 3);
                    config.put("language_code", challengeBase.mGameLocale);
                    config.put("challenge_type", challengeBase.mChallengeType);
                    config.put("app_id", LfyMaster.getInstance().getAppId());
                    config.put("last_challenge_state", challengeBase.mState);
                    config.put("root_folder", LfyResource.getIndoorRootFolder(challengeBase.mGameId, challengeBase.mGameLocale));
                    config.put("locale_code", challengeBase.mGameLocale);
                    config.put("current_treasure_id", challengeBase.mTreasureId);
                    // Only read-only challenges get "state", read from the preference that
                    // MyWebViewClient writes on completion; when nothing was stored, put with a
                    // null value leaves the key out.
                    if (challengeBase.isReadonly()) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(challengeBase);
                        String challengeState = preferences.getString(getChallengePrefKey("challenge_state"), null);
                        config.put("state", challengeState);
                    }
                } catch (JSONException e) {
                }
                return config.toString();
            }

            @JavascriptInterface
            @Keep
            @KeepName
            public void takePicture() {
                // When the permission is already held the camera opens at once; otherwise it opens
                // later from onRequestPermissionsResult.
                HTMLChallengePermissionsDispatcher.openCameraWithPermissionCheck(HTMLChallenge.this);
            }

            @JavascriptInterface
            @Keep
            @KeepName
            public void recordVideo(String videoQuality, String sizeLimit, String durationLimit) {
                // The page passes numbers as strings; a non-numeric value makes parseInt throw
                // before the config is stored or a capture starts. For example ("1", "0", "30")
                // gives quality 1, no size limit and a duration limit of 30, because recordVideo()
                // skips zeros.
                mRecordVideoConfig = new RecordVideoConfig(Integer.parseInt(videoQuality), Integer.parseInt(sizeLimit), Integer.parseInt(durationLimit));
                HTMLChallengePermissionsDispatcher.recordVideoWithPermissionCheck(HTMLChallenge.this);
            }

            @JavascriptInterface
            @Keep
            @KeepName
            public String saveImage(String base64Image, String saveToGallery, String title) {
                // The decoded image overwrites the same file that the camera flow and the share
                // item use.
                File imageFile = UploadPicture.getImageFile(HTMLChallenge.this, true);
                try {
                    Log.d(TAG, "saving image: " + base64Image);
                    // Only jpeg, png and jpg data-URL prefixes are stripped, e.g.
                    // "data:image/png;base64,<payload>" becomes "<payload>"; any other input is
                    // decoded as it is.
                    if (base64Image.startsWith("data:image/jpeg;base64,")) {
                        base64Image = base64Image.replace("data:image/jpeg;base64,", "");
                    } else if (base64Image.startsWith("data:image/png;base64,")) {
                        base64Image = base64Image.replace("data:image/png;base64,", "");
                    } else if (base64Image.startsWith("data:image/jpg;base64,")) {
                        base64Image = base64Image.replace("data:image/jpg;base64,", "");
                    }
                    // Invalid base64 makes Base64.decode throw IllegalArgumentException, which the
                    // IOException handler below does not catch.
                    byte[] decodedImage = Base64.decode(base64Image, Base64.DEFAULT);
                    FileUtils.writeByteArrayToFile(imageFile, decodedImage);
                    // A gallery copy is made only when saveToGallery is exactly "1" (case
                    // ignored); any other value keeps the file private.
                    if (StringUtils.equalsIgnoreCase(saveToGallery, "1")) {
                        mImageTitle = title;
                        HTMLChallengePermissionsDispatcher.saveImageToGalleryWithPermissionCheck(HTMLChallenge.this);
                    }
                    // Menu items must be changed on the main thread, so the change is posted
                    // instead of made on the bridge thread.
                    mHandler.post(() -> mShareMenu.setVisible(true));
                    // The page receives the absolute path on success and null if writing the file
                    // failed.
                    return imageFile.getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

        }, "LfyHtmlChallenge");

        // Loads challenges/<n>.html from the game's files, where n is mChallengeTemplate when it
        // is non-zero and the challenge type otherwise; e.g. template 12 gives challenges/12.html.
        mWebview.loadUrl(
                "file://" +
                        LfyResource.getGuideFiles(challengeBase.mGameId, challengeBase.mGameLocale,
                                String.format("challenges/%s.html",
                                        challengeBase.mChallengeTemplate != 0 ?
                                                challengeBase.mChallengeTemplate :
                                                challengeBase.mChallengeType)).getAbsolutePath());

        // A read-only challenge shows its stored result at once, using the activity's score and no
        // image, video or description; the UI is shown when no flag was ever saved.
        if (challengeBase.isReadonly()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(challengeBase);
            boolean showResultUi = preferences.getBoolean(getChallengePrefKey("challenge_show_ui"), true);
            if (showResultUi) {
                showResult(challengeBase.isSuccess(), challengeBase.mScore, getString(challengeBase.isSuccess() ?
                        R.string.correct_answer : R.string.wrong_answer), null, null, null, false, true,
                        null);
            }

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the field lets showResult, updatePagePadding and the capture callbacks skip the
        // WebView once the view is gone.
        mWebview.destroy();
        mWebview = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_html_challenge, menu);
        mShareMenu = menu.findItem(R.id.btn_share);
        // At menu creation the share item is visible only when getImageFile(this, false) returns a
        // file; saveImage makes it visible later.
        File file = UploadPicture.getImageFile(this, false);
        mShareMenu.setVisible(file != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.btn_share) {
            File file = UploadPicture.getImageFile(this, false);
            if (file == null) {
                return false;
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            // The image is shared as a content URI from the "<package>.fileprovider" authority,
            // the same authority openCamera and recordVideo hand to the capture apps.
            share.putExtra(Intent.EXTRA_STREAM, UploadPictureProvider.getUriForFile(requireContext(), LfyMaster.getInstance().getPackageName() + ".fileprovider", file));
            startActivity(Intent.createChooser(share, getString(R.string.share)));
            return true;
        }
        return false;
    }

    @SuppressLint("CheckResult")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from openCamera and 2 from recordVideo; cancelled captures are
        // ignored.
        if (requestCode == 1 && resultCode == AppCompatActivity.RESULT_OK) {
            // Off the main thread, the full-size photo the camera wrote is scaled with 1024 by
            // 1024 limits and recompressed as JPEG quality 80 over the same file.
            Single.fromCallable(() -> {
                File imageFile = UploadPicture.getImageFile(HTMLChallenge.this, true);
                Bitmap scaledBitmap = ImageUtil.getScaledBitmap(imageFile, 1024, 1024);
                try (FileOutputStream out = new FileOutputStream(imageFile)) {
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                }
                return imageFile.getAbsolutePath();
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(path -> {
                if (mWebview != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // evaluateJavascript exists from API 19; older devices run the same call
                        // as a javascript: URL, with the path inside single quotes.
                        mWebview.evaluateJavascript(String.format("pictureTaken('%s')", path), null);
                    } else {
                        mWebview.loadUrl("javascript:pictureTaken('" + path + "')");
                    }
                }
            }, Throwable::printStackTrace);
        } else if (requestCode == 2 && resultCode == AppCompatActivity.RESULT_OK) {
            // The video is handed to the page unprocessed, in the same file recordVideo gave the
            // capture app.
            File videoFile = UploadPicture.getVideoFile(HTMLChallenge.this, true);
            if (mWebview != null && videoFile != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mWebview.evaluateJavascript(String.format("videoTaken('%s')", videoFile.getAbsolutePath()), null);
                } else {
                    mWebview.loadUrl("javascript:videoTaken('" + videoFile.getAbsolutePath() + "')");
                }
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher maps request codes 3, 4 and 5 back to the camera, video and gallery
        // actions.
        HTMLChallengePermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Returns early below API 19 because it depends on evaluateJavascript. The bottom value in
     * pixels is divided by density into CSS pixels: 300 at density 2.0 gives a float, written as
     * "150.0px". Top padding is the action bar's height only when it overlays the page.
     */
    private void updatePagePadding(int bottom) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        if (mWebview != null) {
            int paddingTop = 0;
            if (mOverlayActionBar) {
                paddingTop = requireActivity() instanceof AppCompatActivity ?
                        ((AppCompatActivity) requireActivity()).getSupportActionBar().getHeight() :
                        requireActivity().getActionBar().getHeight();
            }

            mWebview.evaluateJavascript(
                    String.format("document.body.style.paddingBottom = '%spx';" +
                                    "document.body.style.paddingTop = '%spx';",
                            bottom / getResources().getDisplayMetrics().density,
                            paddingTop / getResources().getDisplayMetrics().density), value -> {

                    });
        }
    }

    /**
     * Returning true for every URL keeps the WebView from following any navigation; only the two
     * custom-scheme hosts trigger an action, and other links are silently dropped.
     */
    public class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url == null) {
                return true;
            }

            final Uri uri = Uri.parse(url);

            // e.g. a URL with host challenge_completed and query correct=true&score=40&state=abc
            // gives correct true, score 40, hint not used and the result UI shown, since only a
            // literal "false" hides it.
            if (StringUtils.equalsIgnoreCase(uri.getScheme(), "cynovik") && StringUtils.equalsIgnoreCase(uri.getHost(), "challenge_completed")) {
                boolean correct = StringUtils.equalsIgnoreCase(uri.getQueryParameter("correct"), "true");
                String state = uri.getQueryParameter("state");
                String nextChallengeState = uri.getQueryParameter("next_challenge_state");
                String description = uri.getQueryParameter("description");
                boolean hintUsed = StringUtils.equalsIgnoreCase(uri.getQueryParameter("hint_used"), "true");
                boolean showResultUi = !StringUtils.equalsIgnoreCase(uri.getQueryParameter("show_result_ui"), "false");
                String scoreStr = uri.getQueryParameter("score");
                // -1 means "score missing or not an integer"; showResult then replaces it with the
                // activity's mScore.
                int score = -1;
                if (StringUtils.isNotBlank(scoreStr)) {
                    try {
                        score = Integer.parseInt(scoreStr);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // State and UI flag are saved before the result is shown so that a later read-only
                // visit can restore them in getConfig and onViewCreated.
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                preferences.edit()
                        .putString(getChallengePrefKey("challenge_state"), state)
                        .putBoolean(getChallengePrefKey("challenge_show_ui"), showResultUi)
                        .apply();
                showResult(correct, score, getString(correct ? R.string.correct_answer : R.string.wrong_answer),
                        UploadPicture.getImageFile(HTMLChallenge.this, false),
                        UploadPicture.getVideoFile(HTMLChallenge.this, false),
                        description, hintUsed, showResultUi, nextChallengeState);
            } else if (StringUtils.equalsIgnoreCase(uri.getScheme(), "cynovik") && StringUtils.equalsIgnoreCase(uri.getHost(), "go_back")) {
                ((ChallengeBase) requireActivity()).navUp();
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after each page load so the padding is set on the new document: bottom 0, top
            // from the overlaid action bar.
            updatePagePadding(0);
        }
    }

    /**
     * The camera app writes straight into the image file through a file provider URI; if no app
     * handles the intent nothing starts and the page gets no pictureTaken call.
     */
    @SuppressLint("InlinedApi")
    void openCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 0);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, UploadPictureProvider.getUriForFile(getContext(),
                LfyMaster.getInstance().getPackageName() + ".fileprovider",
                UploadPicture.getImageFile(HTMLChallenge.this, true)));
        if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(cameraIntent, 1);
        }
    }

    void recordVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, UploadPictureProvider.getUriForFile(getContext(),
                LfyMaster.getInstance().getPackageName() + ".fileprovider",
                UploadPicture.getVideoFile(HTMLChallenge.this, true)));
        // The config is null when this runs without a recordVideo bridge call, and the capture app
        // then uses its defaults; size and duration limits of 0 are not sent.
        if (mRecordVideoConfig != null) {
            takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, mRecordVideoConfig.videoQuality);
            if (mRecordVideoConfig.sizeLimit != 0) {
                takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, mRecordVideoConfig.sizeLimit);
            }
            if (mRecordVideoConfig.durationLimit != 0) {
                takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, mRecordVideoConfig.durationLimit);
            }
        }
        if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(takeVideoIntent, 2);
        }
    }

    /**
     * A plain denial shows the dialog offering to ask again; a permanent denial (below) sends the
     * user to app settings instead.
     */
    void onPermissionDenied() {
        showCameraPermissionDialog(false);
    }

    void onNeverAskAgain() {
        showCameraPermissionDialog(true);
    }

    void showCameraPermissionDialog(final boolean neverAskAgain) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.autoDismiss(true);
        builder.title(R.string.dialog_title_permission_required);
        builder.content(R.string.dialog_message_camera_needed);
        builder.positiveText(R.string.ok);
        // When the user has chosen never to be asked again, only the system settings screen for
        // this package can grant the permission; otherwise the check runs again and shows the
        // system prompt.
        builder.onPositive((dialog, which) -> {
            if (neverAskAgain) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.fromParts("package", LfyMaster.getInstance().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            } else {
                HTMLChallengePermissionsDispatcher.openCameraWithPermissionCheck(HTMLChallenge.this);
            }
        });
        builder.show();
    }

    /**
     * Copies the file saveImage wrote, passing mImageTitle for both of the last two arguments.
     */
    void saveImageToGallery() {
        File imageFile = UploadPicture.getImageFile(this, true);
        SaveToGalleryService.saveToGallery(getActivity(), imageFile.getAbsolutePath(), mImageTitle, mImageTitle);
    }

    /**
     * Shrinks the WebView by 150 dp at the bottom (300 px at density 2.0) and forwards the result
     * to the activity, replacing a negative score with the activity's mScore.
     */
    private void showResult(boolean isCorrect, int score, String title, File imageFile,
                            File videoFile, String description, boolean useHint, boolean showResultUi,
                            String nextChallengeState) {
        if (mWebview != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mWebview.getLayoutParams();
            params.bottomMargin = (int) (150 * getResources().getDisplayMetrics().density);
            mWebview.requestLayout();
        }
        score = score >= 0 ? score : ((ChallengeBase) requireActivity()).mScore;
        ((ChallengeBase) requireActivity()).showResult(isCorrect, score, title, imageFile, videoFile, description,
                useHint, showResultUi, nextChallengeState);
    }

    private String getChallengePrefKey(String key) {
        ChallengeBase challengeBase = (ChallengeBase) getActivity();
        // Keys are scoped to one game instance and challenge, e.g. "challenge_state_5_12" for
        // instance 5 and challenge 12, so saved states of different challenges do not overwrite
        // each other.
        return String.format("%s_%s_%s", key, challengeBase.mGameInstanceId, challengeBase.mChallengeId);
    }

    /**
     * Video capture limits from the page; a size or duration limit of 0 means the extra is not
     * added to the capture intent.
     */
    private static final class RecordVideoConfig {
        final int videoQuality;
        final int sizeLimit;
        final int durationLimit;

        public RecordVideoConfig(int videoQuality, int sizeLimit, int durationLimit) {
            this.videoQuality = videoQuality;
            this.sizeLimit = sizeLimit;
            this.durationLimit = durationLimit;
        }
    }
}
