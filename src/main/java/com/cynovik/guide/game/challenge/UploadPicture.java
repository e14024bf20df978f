/*
 * Lets a challenge team photograph the task result, then sends the photo with an optional
 * description to the hosting ChallengeBase activity. The Take button first passes a
 * camera-permission check in UploadPicturePermissionsDispatcher, and the permission result is fed
 * back to it in onRequestPermissionsResult. openCamera then has the camera app write straight into
 * the challenge's upload file. onActivityResult shrinks that same file on a background thread and
 * calls showPicture, which previews it and enables Send. In read-only mode the controls are hidden
 * and only any earlier picture and the stored result are shown.
 */
package com.cynovik.guide.game.challenge;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovik.guide.R;
import com.cynovik.guide.provider.UploadPictureProvider;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.ImageUtil;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Challenge "upload_picture": shows the task, lets the team take a picture with the camera and
 * sends it, with an optional description, as the challenge result. The picture and video files of
 * a challenge are also used by HTMLChallenge.
 */
public class UploadPicture extends Fragment {
    /**
     * Request code that onActivityResult matches to recognise the camera's reply.
     */
    private static final int REQUEST_TAKE_PICTURE = 1;
    /**
     * Subfolder of the activity's private files directory that holds every challenge's picture and
     * video.
     */
    private static final String UPLOAD_FOLDER = "upload";

    private ImageView mPreview;
    private EditText mDescription;
    private Button mBtnTake;
    private Button mBtnSend;
    /**
     * Subscription of the running scaling job; it is disposed in onDestroyView so that showPicture
     * is not called on views that no longer exist.
     */
    private Disposable mScaling;

    /**
     * The picture file of the fragment's challenge, "&lt;instance&gt;_&lt;challenge&gt;.jpg" in
     * the app's upload folder. With create the folder is made and the file returned whether it
     * exists or not; otherwise null when no picture exists.
     */
    public static File getImageFile(Fragment fragment, boolean create) {
        return getChallengeFile(fragment, "jpg", create);
    }

    /**
     * Same as getImageFile for the video of the challenge (".mp4").
     */
    public static File getVideoFile(Fragment fragment, boolean create) {
        return getChallengeFile(fragment, "mp4", create);
    }

    /**
     * Throws if the fragment is detached (requireActivity) or hosted by anything other than a
     * ChallengeBase; e.g. instance "g1", challenge "7" and "jpg" give upload/g1_7.jpg.
     */
    private static File getChallengeFile(Fragment fragment, String extension, boolean create) {
        ChallengeBase challenge = (ChallengeBase) fragment.requireActivity();
        File folder = new File(challenge.getFilesDir(), UPLOAD_FOLDER);
        File file = new File(folder, String.format("%s_%s.%s", challenge.mGameInstanceId,
                challenge.mChallengeId, extension));
        if (create) {
            // The folder must exist before the camera app is told to write into it; a folder that
            // already exists is fine.
            folder.mkdirs();
            return file;
        }
        // isFile is false both for a missing path and for a directory, so callers get null in
        // either case.
        return file.isFile() ? file : null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.upload_picture, container, false);
        final ChallengeBase challenge = (ChallengeBase) requireActivity();
        ((TextView) view.findViewById(R.id.upload_picture_task)).setText(challenge.getParam());
        mPreview = view.findViewById(R.id.upload_picture_preview);
        mDescription = view.findViewById(R.id.upload_picture_description);
        mBtnTake = view.findViewById(R.id.upload_picture_take);
        mBtnSend = view.findViewById(R.id.upload_picture_send);
        // The camera opens only after the permission check passes; a refusal ends in
        // onPermissionDenied or onNeverAskAgain.
        mBtnTake.setOnClickListener(v -> UploadPicturePermissionsDispatcher.openCameraWithPermissionCheck(this));
        mBtnSend.setOnClickListener(v -> {
            // Both buttons are disabled before sending so a second tap cannot submit the result
            // twice.
            mBtnTake.setEnabled(false);
            mBtnSend.setEnabled(false);
            // The result counts as correct and carries the current picture file and the typed
            // description; Send is enabled only after showPicture has found a file.
            challenge.showResult(true, getString(R.string.correct_answer), getImageFile(this, false), null,
                    mDescription.getText().toString(), false, true, null);
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before the read-only check, so a picture sent earlier is still previewed in
        // read-only mode.
        showPicture();
        final ChallengeBase challenge = (ChallengeBase) requireActivity();
        // Read-only: the picture sent earlier (if still there) and the stored result, nothing to do.
        if (challenge.isReadonly()) {
            mBtnTake.setVisibility(View.GONE);
            mBtnSend.setVisibility(View.GONE);
            mDescription.setVisibility(View.GONE);
            // The stored outcome chooses between the correct and the wrong answer text.
            challenge.showResult(challenge.isSuccess(), getString(challenge.isSuccess() ?
                    R.string.correct_answer : R.string.wrong_answer), null, null, null, false, true, null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mScaling != null) {
            mScaling.dispose();
        }
    }

    private void showPicture() {
        File imageFile = getImageFile(this, false);
        if (imageFile != null) {
            // The scaled picture is rewritten under the same path and so gets the same URI.
            // ImageView skips a URI equal to its current one, so clearing it first forces a
            // reload.
            mPreview.setImageURI(null);
            mPreview.setImageURI(Uri.fromFile(imageFile));
            mPreview.setVisibility(View.VISIBLE);
            mBtnSend.setEnabled(true);
        }
    }

    @SuppressLint("InlinedApi")
    void openCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, UploadPictureProvider.getUriForFile(requireContext(),
                LfyMaster.getInstance().getPackageName() + ".fileprovider", getImageFile(this, true)));
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (cameraIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
            startActivityForResult(cameraIntent, REQUEST_TAKE_PICTURE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or a different request code is ignored, and the preview keeps
        // whatever file was already there.
        if (requestCode == REQUEST_TAKE_PICTURE && resultCode == AppCompatActivity.RESULT_OK) {
            final File imageFile = getImageFile(this, true);
            // The camera's picture is brought down to at most 1024x1024, JPEG quality 80.
            mScaling = Single.fromCallable(() -> {
                Bitmap scaledBitmap = ImageUtil.getScaledBitmap(imageFile, 1024, 1024);
                // The scaled bitmap overwrites the camera's original file in place;
                // try-with-resources closes the stream even if compress throws.
                try (FileOutputStream out = new FileOutputStream(imageFile)) {
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                }
                return imageFile;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(file -> showPicture(), Throwable::printStackTrace);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the outcome to the dispatcher, which then goes on to the camera or to one of the
        // denial callbacks.
        UploadPicturePermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    void onPermissionDenied() {
        // An ordinary refusal gets a dialog whose OK button asks for the permission again.
        showCameraPermissionDialog(false);
    }

    void onNeverAskAgain() {
        // Once the user has chosen never to be asked again, the dialog's OK opens the app's system
        // settings instead.
        showCameraPermissionDialog(true);
    }

    private void showCameraPermissionDialog(final boolean neverAskAgain) {
        new MaterialDialog.Builder(requireContext())
                .autoDismiss(true)
                .title(R.string.dialog_title_permission_required)
                .content(R.string.dialog_message_camera_needed)
                .positiveText(R.string.ok)
                .onPositive((dialog, which) -> {
                    if (neverAskAgain) {
                        // NEW_TASK starts the settings screen as its own task; the data URI
                        // "package:<name>" selects this app's details page.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .setData(Uri.fromParts("package", LfyMaster.getInstance().getPackageName(), null));
                        startActivity(intent);
                    } else {
                        UploadPicturePermissionsDispatcher.openCameraWithPermissionCheck(this);
                    }
                })
                .show();
    }
}
