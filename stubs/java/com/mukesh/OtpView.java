/*
 * Stand-in for com.mukesh.OtpView (the OTP/PIN input view of the "android-otpview-pinview"
 * library, not served by any registry here). Only the members the app calls: an EditText that
 * takes a fixed number of characters, can mask what was typed, styles its background, and tells a
 * listener once all characters are entered.
 */
package com.mukesh;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

public class OtpView extends AppCompatEditText {

    public interface OnOtpCompletionListener {
        void onOtpCompleted(String otp);
    }

    private int itemCount = 4;
    private OnOtpCompletionListener completionListener;

    public OtpView(Context context) {
        super(context);
        init();
    }

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OtpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(itemCount)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (completionListener != null && s.length() == itemCount) {
                    completionListener.onOtpCompleted(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setItemCount(int count) {
        itemCount = count;
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(count)});
        setEms(count);
    }

    /**
     * The drawable here becomes the background of the whole field, whereas the library draws it
     * behind each separate character box.
     */
    public void setItemBackground(Drawable background) {
        setBackground(background);
    }

    /** A null masking char shows the typed characters; any other hides each one behind it. */
    public void setMaskingChar(String maskingChar) {
        if (maskingChar == null) {
            setTransformationMethod(null);
        } else {
            setTransformationMethod(new MaskTransformation(maskingChar.isEmpty() ? '\u2022' : maskingChar.charAt(0)));
        }
        setSelection(getText() == null ? 0 : getText().length());
    }

    public void setOtpCompletionListener(OnOtpCompletionListener listener) {
        completionListener = listener;
    }

    private static class MaskTransformation extends PasswordTransformationMethod {
        private final char mask;

        MaskTransformation(char mask) {
            this.mask = mask;
        }

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new CharSequence() {
                @Override
                public int length() {
                    return source.length();
                }

                @Override
                public char charAt(int index) {
                    return mask;
                }

                @Override
                public CharSequence subSequence(int start, int end) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = start; i < end; i++) {
                        sb.append(mask);
                    }
                    return sb;
                }

                @Override
                public String toString() {
                    return subSequence(0, length()).toString();
                }
            };
        }
    }
}
