/*
 * Redeems codes that are typed in, scanned as QR codes or passed as an argument, then reacts to
 * the result. Two buttons toggle between the input form and the camera scanner, and the scanner
 * opens only after a camera permission check. A few fixed codes trigger local actions at once. Any
 * other code goes to the catalog manager's redeemCode, which runs on the io scheduler while the
 * buttons are disabled, and the buttons are enabled again afterwards. A static observer turns the
 * result into opening a guide, a remove-tour prompt or an error, and the host activity must
 * implement RedeemCallback.
 */
package com.cynovik.guide.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.guide.qrcode.QRScanView;
import com.cynovik.guide.util.AppReviewUtil;
import com.cynovik.museum.ConfigActivity;
import com.cynovik.museum.fragment.FloorPlanFrag;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.exception.InvalidInvitationCodeException;
import com.cynovik.sdk.core.exception.InvalidResponseCodeException;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.redeem.RedeemResult;
import com.cynovik.sdk.core.model.redeem.RedeemResultSingleItem;
import com.cynovik.sdk.core.model.redeem.RedeemResultVoucher;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.InterruptedIOException;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

/**
 * The PermissionsDispatcher library builds RedeemFragmentPermissionsDispatcher from these
 * annotations. It runs showQRCode only once the camera permission is held.
 */
@RuntimePermissions
public class RedeemFragment extends Fragment {

    /**
     * These view references live only between onCreateView and onDestroyView, which nulls all of
     * them together. enableButtons and disableButtons check mRedeemForm to skip their work after
     * that.
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    private View mBtnRedeem, mRedeemForm, mBtnQRcode, mBtnEnterCode;

    @SuppressWarnings("WeakerAccess")
    @Nullable
    private QRScanView mQRScanView;

    @SuppressWarnings("WeakerAccess")
    @Nullable
    private EditText mRedeemInput;

    @Nullable
    private RedeemCallback mCallback;
    /**
     * Observer of the current request. A new request disposes the previous observer, and onDetach
     * disposes it too.
     */
    @Nullable
    private DisposableSingleObserver<RedeemResult> mObserver;

    private static final String ARG_CODE = "arg_code";

    /**
     * When the code is not blank, onViewCreated fills it into the field and redeems it at once.
     */
    public static RedeemFragment newInstance(String code) {
        RedeemFragment redeemFragment = new RedeemFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_CODE, code);
        redeemFragment.setArguments(bundle);
        return redeemFragment;
    }

    /**
     * Returns true when a fixed code was handled or a request was started. Returns false for null
     * or empty input, and when redeemCode gives null, in which case it also shows an invalid-code
     * toast.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean redeem(String code) {
        if (code == null) {
            return false;
        }
        if(code.length() == 0) {
            return false;
        }
        // These fixed codes act locally without a request. Matching ignores case except for
        // "reset", which also leaves the fragment open and the buttons enabled.
        if ("2009".equalsIgnoreCase(code)) {
            LfyMaster.getInstance().getPaymentManager().setCouponId(code);
            disableButtons();
            dismiss();
            return true;
        } else if ("dddd".equalsIgnoreCase(code)) {
            BaseBeaconManager.sDebugBeacons = !BaseBeaconManager.sDebugBeacons;
            disableButtons();
            dismiss();
            return true;
        }
        else if ("cccc2009".equalsIgnoreCase(code)) {
            startActivity(new Intent(getActivity(), ConfigActivity.class));
            disableButtons();
            dismiss();
            return true;
        } else  if("reset".equals(code)) {
            // Gives the device a new random id, then clears floor-plan progress and all game
            // settings.
            GuideApp.sDeviceId = UUID.randomUUID().toString();
            FloorPlanFrag.clearProgress(getActivity());
            Settings.getInstance().clearAllGameSettings(getActivity());
            return true;
        } else if ("rate".equalsIgnoreCase(code)) {
            boolean rated = AppReviewUtil.isAppReviewDone(getActivity());
            Toast.makeText(getActivity(), rated ? "You have rated the app." : "You haven't rated the app", Toast.LENGTH_SHORT).show();
            disableButtons();
            dismiss();
            return true;
        }
        Single<? extends RedeemResult> redeemResultSingle = LfyMaster.getInstance().getCatalogManager().redeemCode(code);
        if (redeemResultSingle != null) {
            // Disposing the old observer first means only the latest request reaches the callback.
            if (mObserver != null && !mObserver.isDisposed()) {
                mObserver.dispose();
            }
            // Takes the fragment manager, context and callback as they are at this moment. The
            // observer keeps them even if the fragment detaches later.
            mObserver = new RedeemResultObserver(getFragmentManager(), getContext(), mCallback);
            final RedeemFragment fragment = this;
            // Buttons are disabled on subscribe, and doFinally enables them again on success,
            // error or dispose. On success, dismiss runs first, then the observer's onSuccess,
            // then enableButtons. dismiss only commits a removal, and enableButtons skips its work
            // once the views are gone.
            redeemResultSingle
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> disableButtons())
                .doFinally(() -> fragment.enableButtons())
                .doOnSuccess(redeemResult -> dismiss())
                .subscribe(mObserver);

        } else {
            Toast.makeText(getActivity(), R.string.dialog_title_invalid_code, Toast.LENGTH_SHORT).show();
        }
        return redeemResultSingle != null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Selects the enter-code button at the start, matching the form being visible first.
        View v = inflater.inflate(R.layout.redeem_fragment, container, false);
        mBtnEnterCode = v.findViewById(R.id.btn_enter_code);
        mBtnEnterCode.setSelected(true);
        mBtnQRcode = v.findViewById(R.id.btn_qrcode);
        mRedeemForm = v.findViewById(R.id.redeem_form);
        mRedeemInput = (EditText) (v.findViewById(R.id.redeem_input));
        mBtnRedeem = v.findViewById(R.id.btn_redeem_invitation);
        mQRScanView = (QRScanView) v.findViewById(R.id.qrscan_view);

        // append, unlike setText, leaves the cursor after the saved code.
        mRedeemInput.append(Settings.getInstance().getInvitationCode());

        // Tapping the container focuses the field and opens the keyboard, but only while the form
        // is showing rather than the scanner.
        v.findViewById(R.id.input_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRedeemForm.getVisibility() == View.VISIBLE) {
                    mRedeemInput.requestFocus();
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(mRedeemInput, 0);
                }
            }
        });
        v.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        initViews();
        return v;
    }

    /**
     * Goes through the same click path as the user. The button handler ignores an empty field.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args != null && StringUtils.isNotBlank(args.getString(ARG_CODE, null))) {
            mRedeemInput.setText(args.getString(ARG_CODE, null));
            mBtnRedeem.performClick();
        }
    }

    /**
     * commitAllowingStateLoss lets the removal go through even after the state is saved, for
     * example when a result arrives while the activity is stopped.
     */
    private void dismiss() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(RedeemFragment.this);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        transaction.commitAllowingStateLoss();
    }

    /**
     * When the scanner is showing, it is started again so another code can be scanned; otherwise
     * focus returns to the text field.
     */
    private void enableButtons() {
        if (mRedeemForm != null) {
            mRedeemInput.setEnabled(true);
            mBtnEnterCode.setEnabled(true);
            mBtnQRcode.setEnabled(true);
            mBtnRedeem.setEnabled(true);
            if (mQRScanView.getVisibility() == View.VISIBLE) {
                mQRScanView.init();
            } else {
                mRedeemInput.requestFocus();
            }
        }
    }

    private void disableButtons() {
        if (mRedeemForm != null) {
            mRedeemInput.setEnabled(false);
            mBtnEnterCode.setEnabled(false);
            mBtnQRcode.setEnabled(false);
            mBtnRedeem.setEnabled(false);
        }
    }

    private void initViews() {
        mRedeemInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action redeems whatever is in the field. redeem rejects
                // empty text.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    redeem(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        mBtnEnterCode.setOnClickListener(view -> {
            // Switching back to the form hides the scanner and releases the camera.
            if (mRedeemForm != null && mRedeemForm.getVisibility() != View.VISIBLE) {
                mRedeemInput.setEnabled(true);
                mBtnEnterCode.setSelected(true);
                mBtnQRcode.setSelected(false);
                mQRScanView.setVisibility(View.GONE);
                mRedeemForm.setVisibility(View.VISIBLE);
                mQRScanView.stopAndRelease();
            }
        });
        mBtnQRcode.setOnClickListener(view -> {
            // Goes through the dispatcher so the camera permission is requested first when it is
            // missing.
            if (mQRScanView.getVisibility() != View.VISIBLE) {
                RedeemFragmentPermissionsDispatcher.showQRCodeWithPermissionCheck(this);
            }
        });
        mBtnRedeem.setOnClickListener(view -> {
            if (mRedeemInput.getText().length() != 0) {
                redeem(mRedeemInput.getText().toString());
            }
        });
        // Each scanned code's display text is redeemed directly. enableButtons initialises the
        // scanner again after the request ends.
        mQRScanView.setOnBarcodeFoundListener(barcodeResult -> redeem(barcodeResult.getResult().getDisplayResult()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so the dispatcher can call showQRCode once the permission is
        // granted.
        RedeemFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * The text field is disabled while scanning, and the scanner is initialised before it becomes
     * visible.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    void showQRCode() {
        mRedeemInput.setEnabled(false);
        mQRScanView.init();
        mBtnEnterCode.setSelected(false);
        mBtnQRcode.setSelected(true);
        mQRScanView.setVisibility(View.VISIBLE);
        mRedeemForm.setVisibility(View.GONE);
    }


    /**
     * The camera is released only when the scanner is visible. After this, late callbacks find
     * null views, which enableButtons and disableButtons guard against.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRedeemInput.setEnabled(false);
        if (mQRScanView.getVisibility() == View.VISIBLE) {
            mQRScanView.stopAndRelease();
        }
        mBtnEnterCode = mBtnQRcode = mRedeemForm = mBtnRedeem = null;
        mRedeemInput = null;
        mQRScanView = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host does not implement RedeemCallback.
        mCallback = (RedeemCallback) context;
    }

    /**
     * The host is told before the reference is dropped. Disposing the observer keeps a pending
     * result from reaching the host after detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mCallback.onRedeemDetach();
        mCallback = null;
        if (mObserver != null && !mObserver.isDisposed()) {
            mObserver.dispose();
        }
    }

    /**
     * Static, so it holds no reference to the fragment, only the values passed to its constructor.
     */
    public static class RedeemResultObserver extends DisposableSingleObserver<RedeemResult> {
        private final FragmentManager mFragmentManager;
        private final Context mContext;
        private final RedeemCallback mRedeemCallback;

        public RedeemResultObserver(FragmentManager fragmentManager, Context context, RedeemCallback redeemCallback) {
            mFragmentManager = fragmentManager;
            mContext = context;
            mRedeemCallback = redeemCallback;
        }

        @Override
        public void onSuccess(RedeemResult redeemResult) {
            // The code is saved for every kind of result, so the input field shows it next time.
            Settings.getInstance().saveInvitationCode(redeemResult.code);
            if (redeemResult instanceof RedeemResultSingleItem) {
                LfyCatalogItem item = ((RedeemResultSingleItem) redeemResult).item;
                // A downloaded item with a test code first asks whether to remove its cached copy,
                // and that dialog then opens the guide. The tag check keeps a second dialog from
                // stacking.
                if (item.getTestCode() != null && LfyMaster.getInstance().getDownloadManager().isDownloadedItem(item)) {
                    if (mFragmentManager.findFragmentByTag("remove_tour_dialog") == null) {
                        Bundle args = new Bundle();
                        args.putSerializable(RemoveTourDialog.ARG_REMOVE_TOUR, item);
                        RemoveTourDialog removeTourDialog = new RemoveTourDialog();
                        removeTourDialog.setArguments(args);
                        removeTourDialog.show(mFragmentManager, "remove_tour_dialog");
                    }
                    return;
                }
                // Game codes are logged only when the item has game info with a code.
                if (item.getGameInfo() != null && item.getGameInfo().invitationCode != null) {
                    EventUtil.logRedeemGameCode(mContext, item.getGameInfo().invitationCode, true);
                }

                mRedeemCallback.openRedeemGuide(item);
            } else if (redeemResult instanceof RedeemResultVoucher) {
                EventUtil.logRedeemVoucherCode(mContext,redeemResult.code,true);
                RedeemResultVoucher redeemResultVoucher = (RedeemResultVoucher) redeemResult;
                // A voucher opens a guide only when it covers exactly one tour. With zero or
                // several tours, nothing more happens here.
                if (redeemResultVoucher.tours.size() == 1) {
                    mRedeemCallback.openRedeemGuide(redeemResultVoucher.tours.get(0));
                }
            } else {
                Toast.makeText(mContext, R.string.dialog_title_invalid_code, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Invalid-code errors log a failed redeem and show a toast. InterruptedIOException is
         * dropped silently, and every other error shows the network error dialog.
         */
        @Override
        public void onError(Throwable e) {
            if (e instanceof InvalidInvitationCodeException || e instanceof InvalidResponseCodeException) {
                EventUtil.logRedeemGameCode(mContext, null, false);
                Toast.makeText(mContext, R.string.dialog_title_invalid_code, Toast.LENGTH_SHORT).show();
            } else if (e instanceof InterruptedIOException) {
                return;
            } else {
                e.printStackTrace();
                try {
                    // show can throw once the activity's state is saved, and the exception is
                    // caught, so that error just goes unshown. With no arguments, this dialog
                    // never finishes the activity.
                    new NetworkErrorDialog().show(mFragmentManager, "error_dialog");
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Asks whether to delete the cached copy of a downloaded tour before opening it. Either button
     * opens the tour through the host activity when the host implements RedeemCallback.
     */
    public static class RemoveTourDialog extends DialogFragment {
        private static final String ARG_REMOVE_TOUR = "arg_remove_tour";

        private LfyCatalogItem mRemoveTour;

        private void testTour() {
            if (getActivity() instanceof RedeemCallback) {
                ((RedeemCallback) getActivity()).openRedeemGuide(mRemoveTour);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_remove_tour)
                .setMessage(R.string.dialog_message_remove_tour)
                .setNegativeButton(R.string.btn_remove_tour, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removing the cache needs the tour. When the argument could not be read,
                        // this button does nothing.
                        if (mRemoveTour != null) {
                            LfyMaster.getInstance().getDownloadManager().removeCacheForGuide(mRemoveTour);
                            testTour();
                        }
                    }
                })
                .setPositiveButton(R.string.btn_reuse, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        testTour();
                    }
                })
                .create();
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                // The catch covers missing arguments or a wrong type, and dismisses the dialog.
                mRemoveTour = (LfyCatalogItem) getArguments().getSerializable(ARG_REMOVE_TOUR);
            } catch (Exception e) {
                e.printStackTrace();
                dismiss();
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mRemoveTour = null;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Dismissed whenever the host pauses, so the prompt does not remain after the app goes
            // to the background.
            dismissAllowingStateLoss();
        }
    }

    /**
     * Implemented by the host activity. RemoveTourDialog also calls openRedeemGuide.
     */
    public interface RedeemCallback {
        void onRedeemDetach();
        void openRedeemGuide(LfyCatalogItem tour);
    }
}
