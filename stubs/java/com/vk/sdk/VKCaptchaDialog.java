// Stand-in for the old VK SDK's VKCaptchaDialog: shows the captcha error's message in a dialog on the resumed activity.
package com.vk.sdk;

import android.app.AlertDialog;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {
    private final VKError captchaError;

    public VKCaptchaDialog(VKError captchaError) {
        this.captchaError = captchaError;
    }

    public void show() {
        if (VKUIHelper.getTopActivity() != null) {
            new AlertDialog.Builder(VKUIHelper.getTopActivity()).setMessage(captchaError.errorMessage).setPositiveButton(android.R.string.ok, null).show();
        }
    }
}
