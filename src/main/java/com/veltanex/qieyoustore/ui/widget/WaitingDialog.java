/*
 * Shows a full-screen, title-less waiting dialog with a transparent window background and an
 * optional message. The window setup and content view are applied inside show, so every show
 * rebuilds the content from the message given to the constructor. Whether the back key closes it
 * is fixed by isCancel at construction.
 */
package com.veltanex.qieyoustore.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.veltanex.qieyoustore.R;

/**
 * 自定义等待框
 */

public class WaitingDialog extends Dialog {
    private Context mContext;
    private boolean isCancel;
    private View mView;
    private String message;

    public WaitingDialog(Context context, String message,Boolean isCancel) {
        super(context);
        this.mContext = context;
        this.isCancel=isCancel;
        this.message=message;
    }

    public void setMessage(String strMessage) {
        // Works only after show has inflated mView, which happens only with a non-empty message;
        // otherwise it does nothing. It does not change message, so the next show brings back the
        // constructor text.
        if(null!=mView){
            TextView tv = (TextView) mView.findViewById(R.id.tv);
            tv.setText(strMessage);
        }

    }

    public synchronized void show() {
        setCancelable(isCancel);
        // Window features must be requested before setContentView, which is why the content is set
        // below; a second show of the same dialog has its feature already.
        if (!getWindow().hasFeature(Window.FEATURE_NO_TITLE))
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        //Dialog全屏展示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // With no message the layout is set by id and mView stays null.
        if(message!=null&&!message.equals("")){
            mView = LayoutInflater.from(mContext).inflate(R.layout.waiting_dialog, null);
            setMessage(message);
            setContentView(mView);
        }else{
            setContentView(R.layout.waiting_dialog);
        }


        super.show();
    }

    public synchronized void cancel() {
        // Goes straight to dismiss, so Dialog's cancel path and any cancel listener are not run by
        // this call.
        dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When isCancel is false the key goes to Dialog's own handling, which does not close the
        // dialog, because show applied setCancelable(false).
        if (keyCode == KeyEvent.KEYCODE_BACK && isCancel) {
            dismiss();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
