package com.cynovik.guide.game.view;

import android.animation.Animator;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cynovik.guide.R;
import com.cynovik.guide.game.Settings;

public class ChatView extends RelativeLayout {
    private static final int MSG_HIDE_TOAST = 100;
    private ImageView mBtnClose;
    private WebView mWebView;
    private Switch mSwitch;
    private TextView mToast;
    
    /**
     * Fades the toast out. The listener is cleared once it hides the toast, so a later fade-in on
     * the same view animator does not end in GONE.
     */
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_HIDE_TOAST:
                mToast.animate().alpha(0).setListener(new Animator.AnimatorListener(){

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mToast.setVisibility(GONE);
                        mToast.animate().setListener(null);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }});
                break;
            }
        }
        
    };
    
    public ChatView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.chat_view, this, true);
        initWebView();
        initViews();
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundResource(R.drawable.common_bg);
    }

    /**
     * Enables JavaScript and DOM storage. Wide pages are fitted to the screen width. Pinch zoom
     * stays on, and the on-screen zoom buttons are hidden from API 11 up.
     */
    private void initWebView(){
        mWebView=findViewById(R.id.webview);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.getSettings().setDisplayZoomControls(false);
        }
    }
    
    private void initViews() {
        mBtnClose = findViewById(R.id.btn_close);
        mSwitch = findViewById(R.id.switch_show_new_message);
        // The saved value is set before the listener is attached, so loading it neither writes it
        // back nor shows the toast.
        mSwitch.setChecked(Settings.getInstance().showNewMessage());
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                Settings.getInstance().setShowNewMessage(isChecked);
                mToast.setText(isChecked?R.string.enable_show_new_message:R.string.disable_show_new_message);
                mToast.setVisibility(VISIBLE);
                // Fades the toast in from transparent, then asks the handler to fade it out 3000
                // ms later.
                mToast.setAlpha(0);
                mToast.animate().alpha(1);
                mHandler.removeMessages(MSG_HIDE_TOAST);
                mHandler.sendEmptyMessageDelayed(MSG_HIDE_TOAST, 3000);
            }});
        // mToast is assigned after the listener is attached. This works because the listener only
        // runs on a later user toggle.
        mToast = findViewById(R.id.toast_message);
    }

    public void refresh(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * Call this when the view is discarded. The WebView must not be used afterwards.
     */
    public void destroy() {
        mWebView.destroy();
    }

    public void setOnCloseListener(OnClickListener listener) {
        mBtnClose.setOnClickListener(listener);
    }
    
}
