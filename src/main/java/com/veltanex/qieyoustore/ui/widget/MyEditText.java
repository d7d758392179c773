/*
 * Wraps a title label, a background box holding an EditText, and a clear button into one inflated
 * layout, and passes most text, hint, title and style setters on to the matching inner view. The
 * focus and text watchers added in initListener decide when the clear button shows, then hand each
 * event to the optional listeners stored here. Clicking the clear button empties the field, which
 * runs the text watcher again and so hides the button. An optional second watcher regroups bank
 * card digits into blocks of four as the user types.
 */
package com.veltanex.qieyoustore.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.NumberKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltanex.qieyoustore.R;

/**
 * 自定义输入框控件
 */
public class MyEditText extends LinearLayout implements View.OnClickListener {
    /**
     * Used to inflate the layout and to load the title drawables in setTitleIcon.
     */
    private Context mContext;
    private TextView title;
    private LinearLayout editBg;
    private EditText editText;
    private ImageView clearBtn;

    /**
     * initView must run before initListener, because the listeners are attached to the views it
     * looks up.
     */
    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
        initListener();
    }

    private void initView() {
        View view = View.inflate(mContext, R.layout.my_edittext_view, this);
        title = (TextView) view.findViewById(R.id.edit_title);
        editBg = (LinearLayout) view.findViewById(R.id.edit_bg);
        editText = (EditText) view.findViewById(R.id.edit_edit);
        clearBtn = (ImageView) view.findViewById(R.id.clear_btn);
        // The widget handles clear clicks itself in onClick. setClearBtnOnClickListener replaces
        // this listener, and after that a click no longer empties the field.
        clearBtn.setOnClickListener(this);
    }

    /**
     * Both stay null until set, and the watchers check for null before calling them.
     */
    private OnTextChangedListener mOnTextChangedListener;
    private OnFocusChangeListener mOnFocusChangeListener;
    /**
     * The view given to setOnTextChangedListener. It is passed back as v in every text callback,
     * in place of the inner EditText.
     */
    private View view;


    /**
     * 输入框监听接口
     *
     */
    public interface OnTextChangedListener {
        void onTextChanged(View v, Editable s);
    }

    /**
     * A later call replaces both the listener and the view it reports.
     */
    public void setOnTextChangedListener(View v, OnTextChangedListener listener) {
        mOnTextChangedListener = listener;
        view = v;
    }


    /**
     * Has the same signature as View.setOnFocusChangeListener and so replaces it. The listener is
     * not set on this layout; instead it gets the inner EditText's focus changes, with that
     * EditText as v.
     */
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        mOnFocusChangeListener = listener;
    }

    /**
     * 设置通用监听
     */
    private void initListener() {
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus the button shows only if there is text and setClearBtnEnabled
                // has not disabled it. Losing focus always hides it.
                if (hasFocus && editText.getText().length() > 0 && clearBtn.isEnabled()) {
                    clearBtn.setVisibility(VISIBLE);
                } else {
                    clearBtn.setVisibility(GONE);
                }
                if (mOnFocusChangeListener != null) {
                    mOnFocusChangeListener.onFocusChange(v, hasFocus);
                }

            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Unlike the focus rule, focus is not checked here, so typing or setText shows the
                // button whenever there is text.
                if (s.length() > 0 && clearBtn.isEnabled()) {
                    clearBtn.setVisibility(VISIBLE);
                } else {
                    clearBtn.setVisibility(GONE);
                }
                if (mOnTextChangedListener != null) {
                    mOnTextChangedListener.onTextChanged(view, s);
                }
            }
        });
    }

    /**
     * Only characters in numberChars can be typed, and inputType is what the keyboard is told.
     * This replaces the field's current key listener.
     */
    public void setKeyListener(final char[] numberChars, final int inputType){
        // The listener returns the given array and type as they are, so later changes to that
        // array change which characters are accepted.
        editText.setKeyListener(new NumberKeyListener() {

            @Override
            public int getInputType() {
                return inputType;
            }
            @Override
            protected char[] getAcceptedChars() {
                return numberChars;
            }
        });
    }

    /**
     * 内控件配合使用的方法群
     */
    //获取输入框控件
    public EditText getEditText() {
        return editText;
    }

    // 设置文本
    public void setTitle(int resid) {
        title.setText(resid);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setSelection(int index) {
        editText.setSelection(index);
    }

    //设置编辑框label的图标
    public void setTitleIcon(int leftId, int topId, int rightId, int bottomId) {
        // An id of 0 leaves that side with no drawable. Each loaded drawable is bounded to its
        // intrinsic size, because setCompoundDrawables uses the bounds already set on it.
        Drawable left = null, right = null, bottom = null, top = null;
        if (leftId != 0) {
            left = mContext.getResources().getDrawable(leftId);
            left.setBounds(0, 0, left.getIntrinsicWidth(), left.getIntrinsicHeight());
        }
        if (rightId != 0) {
            right = mContext.getResources().getDrawable(rightId);
            right.setBounds(0, 0, right.getIntrinsicWidth(), right.getIntrinsicHeight());
        }
        if (topId != 0) {
            top = mContext.getResources().getDrawable(topId);
            top.setBounds(0, 0, top.getIntrinsicWidth(), top.getIntrinsicHeight());
        }
        if (bottomId != 0) {
            bottom = mContext.getResources().getDrawable(bottomId);
            bottom.setBounds(0, 0, bottom.getIntrinsicWidth(), bottom.getIntrinsicHeight());
        }
        title.setCompoundDrawables(left, top, right, bottom);
    }

    public void setTitleTextColor(int color) {
        title.setTextColor(color);
    }

    public void setTitleVisibility(int visibility) {
        title.setVisibility(visibility);
    }

    public void setTitleMinWidth(int minpixels) {
        title.setMinWidth(minpixels);
    }

    //设置输入框区域的背景
    @Override
    public void setBackgroundResource(int resid) {
        // The background goes on the inner input box, not on this layout.
        editBg.setBackgroundResource(resid);
    }

    public void setText(int resid) {
        editText.setText(resid);
    }

    public void setText(CharSequence str) {
        editText.setText(str);
    }

    public void setInputType(int type) {
        editText.setInputType(type);
    }

    public void setHint(int resid) {
        editText.setHint(resid);
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    public void setHintTextColor(int color) {
        editText.setHintTextColor(color);
    }

    public void setTextColor(int color) {
        editText.setTextColor(color);
    }

    public void setTextSize(float size) {
        editText.setTextSize(size);
    }

    public void setMaxLenth(int maxLenth) {
        // setFilters replaces every filter already on the field with this one length cap. Spaces
        // inserted by the bank card watcher count toward the cap.
        InputFilter[] array = {new InputFilter.LengthFilter(maxLenth)};
        editText.setFilters(array);
    }

    /**
     * true masks the characters; false shows the text plainly.
     */
    public void setPassword(boolean isTrue) {
        if (isTrue) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
    }

    public void setMinHeight(int minheight) {
        editText.setMinHeight(minheight);
    }

    public void setMaxHieght(int maxHeight) {
        editText.setMaxHeight(maxHeight);
    }

    /**
     * true makes the field focusable and moves focus to it. false only clears touch-mode
     * focusability and leaves the current focus as it is.
     */
    public void setEditEnabled(boolean isTrue) {
        if (isTrue) {
            editText.setFocusableInTouchMode(true);
            editText.setFocusable(true);
            editText.requestFocus();
        } else {
            editText.setFocusableInTouchMode(false);
        }
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setEnabled(boolean isTrue) {
        // Overrides the View method but only enables the inner field; the layout, the title and
        // the clear button keep their own state.
        editText.setEnabled(isTrue);
    }

    public void setHideKeybord(boolean isTrue) {
        // Changes the focusability of this outer layout, not of the inner field.
        setFocusable(isTrue);
        setFocusableInTouchMode(isTrue);
    }

    /**
     * 设置清除按钮的属性
     */
    public void setClearBtnImage(int rid) {
        clearBtn.setBackgroundResource(rid);
    }

    public void setClearBtnEnabled(boolean isTrue) {
        // Enabling shows the button at once, even on an empty field, until the next focus or text
        // change applies the watcher rules again. Disabling hides it and keeps it hidden, because
        // both watchers check isEnabled.
        clearBtn.setEnabled(isTrue);
        if (isTrue) {
            clearBtn.setVisibility(VISIBLE);
        } else {
            clearBtn.setVisibility(GONE);
        }
    }

    public void setClearBtnVisibility(int visibility) {
        clearBtn.setVisibility(visibility);
    }

    public void setClearBtnOnClickListener(OnClickListener listener) {
        clearBtn.setOnClickListener(listener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear_btn:
                // Emptying the text runs afterTextChanged, which hides the button and passes the
                // empty text to the text listener.
                editText.setText("");
                break;

        }
    }


    //设置银行卡号编辑框的自动空格
    public void setEditText2BankNum(boolean isBankNum) {
        // Each true call adds another watcher. false does not remove one added earlier.
        if (isBankNum) {
            bankCardNumAddSpace(editText);
        }
    }

    //银行卡号，四位空格隔开
    private void bankCardNumAddSpace(final EditText mEditText) {
        // Works in three steps per edit. beforeTextChanged records the old length and space count,
        // onTextChanged copies the new text and decides whether to reformat, and afterTextChanged
        // rebuilds the text with spaces and restores the cursor.
        mEditText.addTextChangedListener(new TextWatcher() {
            int beforeTextLength = 0;
            int onTextLength = 0;
            // True between onTextChanged and afterTextChanged when a reformat is due. It also
            // stops the nested edit caused by mEditText.setText from being reformatted a second
            // time.
            boolean isChanged = false;

            private char[] tempChar;
            private StringBuffer buffer = new StringBuffer();
            // Spaces in the text before the edit. afterTextChanged compares this with the spaces
            // it inserts to decide whether to shift the cursor.
            int konggeNumberB = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                onTextLength = s.length();
                buffer.append(s.toString());
                // Skips the reformat when the length is unchanged, when the text has at most three
                // characters, or when this is the nested change from this watcher's own setText,
                // for which isChanged is still true. Resetting isChanged makes the nested
                // afterTextChanged do nothing.
                if (onTextLength == beforeTextLength || onTextLength <= 3 || isChanged) {
                    isChanged = false;
                    return;
                }
                isChanged = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeTextLength = s.length();
                // The buffer is emptied before each edit, so afterwards it holds only the
                // post-change text.
                if (buffer.length() > 0) {
                    buffer.delete(0, buffer.length());
                }
                konggeNumberB = 0;
                for (int i = 0; i < s.length(); i++) {
                    if (s.charAt(i) == ' ') konggeNumberB++;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isChanged) {
                    // Cursor position after the user's edit, read before the text is replaced.
                    location = mEditText.getSelectionEnd();
                    int index = 0;
                    // Strips every space. index only advances when nothing was deleted, so runs of
                    // adjacent spaces are all removed.
                    while (index < buffer.length()) {
                        if (buffer.charAt(index) == ' ') {
                            buffer.deleteCharAt(index);
                        } else {
                            index++;
                        }
                    }

                    index = 0;
                    int konggeNumberC = 0;
                    while (index < buffer.length()) {
                        // Positions are counted in the growing buffer, so each inserted space
                        // shifts the next block of digits. This gives groups of four and at most
                        // four spaces. For 17 digits, spaces go in at 4, 9, 14 and 19, giving
                        // "1234 5678 9012 3456 7".
                        if (index == 4 || index == 9 || index == 14 || index == 19) {
                            buffer.insert(index, ' ');
                            konggeNumberC++;
                        }
                        index++;
                    }

                    // Example: typing 5 after "1234" gives "1234 5", with one space against none
                    // before, so the cursor moves from 5 to 6, past the new space. When there are
                    // fewer spaces than before, the cursor is not moved left.
                    if (konggeNumberC > konggeNumberB) {
                        location += (konggeNumberC - konggeNumberB);
                    }

                    tempChar = new char[buffer.length()];
                    buffer.getChars(0, buffer.length(), tempChar, 0);
                    String str = buffer.toString();
                    // Keeps the cursor inside the new text. Deleting the last character of "1234
                    // 5" leaves "1234 ": the space is stripped, none is inserted, and the cursor
                    // at 5 is clamped to 4.
                    if (location > str.length()) {
                        location = str.length();
                    } else if (location < 0) {
                        location = 0;
                    }

                    // setText runs this watcher again, and the isChanged check in onTextChanged
                    // stops it there. The reset below readies the watcher for the next user edit.
                    mEditText.setText(str);
                    Selection.setSelection(mEditText.getText(), location);
                    isChanged = false;
                }
            }

            // A field of the watcher, written and read only in afterTextChanged.
            int location = 0;
        });

    }
}
