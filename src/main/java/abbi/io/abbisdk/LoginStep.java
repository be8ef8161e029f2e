/*
 * Drives the power mode sign-in. Registering opens a username and password dialog. Submitting
 * saves the username, shows the loader and sends the login request, and both callbacks hop to the
 * main thread. A response flagged for MFA stores a decoded session key and asks for a numeric
 * code, which a second request sends together with that key. Any other successful response goes to
 * handleLoginResult, which stamps the login time and either continues to linked promotions or, for
 * an app that isn't integrated yet, switches to IntegrationStep. Failures show dialogs that
 * restart the matching step, and cancelling returns to PowerModeAction.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class LoginStep extends BaseSdkView {

    public LoginStep(ComponentHolder componentHolder) {
        super(componentHolder);
    }

    @Override
    public void register() {
        super.register();
        startLogin();
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    /**
     * Builds the credentials dialog and wires its buttons after show(). getButton returns the
     * buttons only once the dialog is shown, so show, styleDialog and getButton must stay in this
     * order.
     */
    private void showLoginDialog(DialogBuilders.DialogCallback callback) {

        String title;
        // Password version "2" selects the PowerMode title; any other version, or missing app
        // config, gives the plain title.
        AdConfig res = SdkManager.getInstance().getAppData();
        if (res != null) {
            title = res.getPasswordVersion().equals("2")
                    ? "\nWalkMe PowerMode Login" : "\nLogin";
        } else {
            title = "\nLogin";
        }

        // Prefilled with the username that doLogin saved, so every new dialog shows the last name
        // submitted.
        final EditText username = DialogBuilders.createInputField(
                SdkPreferences.getInstance()
                        .getDefaultString("WalkMeUser", "POWER_MODE_USERNAME"),
                "Username",
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        );

        final EditText password = DialogBuilders.createInputField(
                null,
                "Password",
                InputType.TYPE_TEXT_VARIATION_PASSWORD
                        | InputType.TYPE_CLASS_TEXT);
        AlertDialog.Builder builder = DialogBuilders.createLoginDialog(username, password, title);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        styleDialog(dialog);

        final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(Color.parseColor(ThemeConfig.colorSlateGray));
        // Submit starts disabled; the shared TextWatcher below enables it only while both fields
        // are non-empty.
        button.setEnabled(false);
        // Setting a click listener on the shown button replaces the dialog's own handling, so this
        // handler dismisses the dialog itself before handing the credentials to the callback.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                    dismissAllCampaigns();
                    callback.onSubmit(username.getText().toString(), password.getText()
                            .toString());
                } catch (Exception e) {
                    Logger.logError("failed to handle with positive button " + e.getMessage());
                }
            }
        });

        // A single watcher serves both fields and checks both on every change; for example,
        // clearing the password after filling both fields disables the button again.
        TextWatcher textWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (!username.getText().toString().equals("") &&
                        !password.getText().toString().equals("")) {
                    button.setEnabled(true);
                    button.setTextColor(Color.parseColor(ThemeConfig.colorPrimary));
                } else {
                    button.setEnabled(false);
                    button.setTextColor(Color.parseColor(ThemeConfig.colorSlateGray));
                }
            }
        };
        username.addTextChangedListener(textWatcher);
        password.addTextChangedListener(textWatcher);

        final Button negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeBtn.setTextColor(Color.parseColor(ThemeConfig.colorGray));
        // Reports the cancel as a pm_action event with origin login. A failure to build or send
        // the event is only logged and doesn't stop the cancel.
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    JSONObject dataObj = new JSONObject();
                    dataObj.put("action", "cancel_pm_menu");
                    dataObj.put("origin", "login");
                    PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, dataObj);
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }

                callback.onCancel();
                dialog.dismiss();
            }
        });
    }

    /**
     * Also the OK target of showLoginFailureWithRetry, so each retry shows a fresh credentials
     * dialog.
     */
    private void startLogin() {
        showLoginDialog(new DialogBuilders.DialogCallback() {
            @Override
            public void onSubmit(String username, @NonNull String password) {
                try {
                    dismissAllCampaigns();
                    doLogin(username, password, new PromotionService.CaptureResultCallback() {
                        @Override
                        public void onSuccess(@Nullable final JSONObject response) {
                            // The result handling touches views, so both callbacks post it to the
                            // main looper instead of running it on the calling thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.logDebug("login onLoginSuccessfulResponse");
                                    handleLoginSuccessful(response);
                                }
                            });
                        }

                        @Override
                        public void onError(@Nullable final Error error) {

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.logDebug("login onLoginErrorResponse");
                                    removeLoaderFragment();

                                    // A null error becomes an empty message, which
                                    // showLoginFailureWithRetry shows as "Please try again".
                                    final String errMsg = error != null ? error.getMessage() : "";
                                    showLoginFailureWithRetry("" + errMsg);
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    Logger.logError("failed to handle with doLogin " + e.getMessage());
                }
            }

            @Override
            public void onCancel() {
                try {
                    // Cancelling the credentials dialog returns to PowerModeAction; an exception
                    // while switching is only logged.
                    setActiveView(new PowerModeAction(sdkContext));
                } catch (Exception e) {
                    Logger.logError("failed to cancelLogin " + e.getMessage());
                }
            }
        });
    }

    /**
     * Saves the username before the request, so it is remembered even when the login fails. The
     * loader added here is removed on the error paths shown in this class.
     */
    private void doLogin(String username, @NonNull String password, @NonNull PromotionService.CaptureResultCallback callback) {
        SdkPreferences.getInstance().putDefaultValue(
                "WalkMeUser", "POWER_MODE_USERNAME", username);

        PromotionService mPromotionService = new PromotionService();
        addLoaderFragment();

        mPromotionService.powerModeLogin(
                buildLoginParams(username, password), callback, null);
    }

    /**
     * Adds login_time in epoch milliseconds, then reads user.sdk.is_integrated; a missing sdk
     * object or flag counts as integrated. Example:
     * {"user":{"sdk":{"is_integrated":false,"integration_url":"u"}}} opens IntegrationStep with
     * "u" and the whole response, while {"user":{}} goes straight to handleLinkedPromotions. A
     * null response does nothing.
     */
    private void handleLoginResult(@Nullable JSONObject data) {
        try {
            if (data != null) {
                data.put("login_time", System.currentTimeMillis());

                boolean isIntegrated = true;
                JSONObject userData = data.optJSONObject("user");
                JSONObject sdkData = userData.optJSONObject("sdk");
                if (sdkData != null) {
                    isIntegrated = sdkData.optBoolean("is_integrated", true);
                }

                if (isIntegrated) {
                    handleLinkedPromotions(data);
                } else {
                    setActiveView(new IntegrationStep(this.sdkContext, sdkData.optString("integration_url"), data));
                }
            }
        } catch (Exception e) {
            // Any exception while reading the flags still continues to linked promotions with the
            // data. This includes the case where optJSONObject returns null for "user" and the
            // next call on it throws.
            handleLinkedPromotions(data);
            Logger.logError(e.getMessage());
        }
    }

    /**
     * optString returns an empty string for a missing key, so only an mfa value containing "MFA"
     * leads to the MFA flow; any other non-null response is treated as a completed login.
     */
    private void handleLoginSuccessful(@Nullable JSONObject response) {
        try {
            if (response != null) {
                String mfaKey = response.optString("mfa");
                if (mfaKey != null && mfaKey.contains("MFA")) {
                    handleMfaResponse(response);
                } else {
                    handleLoginResult(response);
                }
            }
        } catch (Exception e) {
            Logger.logError("===ERR handleLoginSuccessful " + e.getLocalizedMessage());
        }
    }

    /**
     * Failure dialog for the MFA step: OK reopens the MFA code dialog, not the credentials dialog.
     * Showing the dialog is posted to the main looper because fetchContentPromotion's error
     * callback calls this method without posting.
     */
    private void showLoginFailure(
            @NonNull String message) {
        Activity currentActivity = SdkManager.getInstance().getCurrentActivity();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(currentActivity, ThemeConfig.alertDialogTheme);

        dialogBuilder.setTitle("Failed to Login");
        if (message.isEmpty()) {
            dialogBuilder.setMessage("Please try again");
        } else {
            dialogBuilder.setMessage(message);
        }

        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(@NonNull DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                showMfaDialog();
            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(dialogBuilder);
            }
        });

    }

    /**
     * Decodes the base64 b64 field as UTF-8 text and stores it as the tracker's session key, which
     * fetchContentPromotion later passes along with the code. If decoding fails, the error is
     * logged and no MFA dialog opens.
     */
    private void handleMfaResponse(@NonNull JSONObject data) {
        try {
            String b64 = data.optString("b64");

            final byte[] decodedBytes = Base64.decode(b64.getBytes(), Base64.DEFAULT);
            String decodedQrCode = new String(decodedBytes, "UTF-8");

            sdkContext.getTracker().setSessionKey(decodedQrCode);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showMfaDialog();
                }
            });
        } catch (Exception e) {
            Logger.logDebug("===ERR handleLinkedPromotions add linked promotion " + e.getLocalizedMessage(), PromotionManager.class.getName(), Log.ERROR);
        }
    }

    /**
     * Second login request for MFA. The payload from buildPromotionParams carries the typed code,
     * and the session key stored by handleMfaResponse is passed as the last argument. Success
     * posts to handleLoginResult just like a normal login; an error removes the loader and shows
     * the MFA failure dialog.
     */
    private void fetchContentPromotion(String MFA) {
        if (sdkContext == null) {
            return;
        }
        new PromotionService().powerModeLogin(buildPromotionParams(MFA), new PromotionService.CaptureResultCallback() {
            @Override
            public void onSuccess(@Nullable final JSONObject data) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handleLoginResult(data);
                    }
                });
            }

            @Override
            public void onError(@Nullable final Error error) {
                removeLoaderFragment();

                Logger.logDebug("content promotion of id returned empty.");
                String errMsg = error != null ? error.getMessage() : "";
                showLoginFailure("" + errMsg);
            }
        }, sdkContext.getTracker().getSessionKey());
    }

    /**
     * Starts from the shared user data JSON and adds the code and the device id; returns null when
     * that JSON is null or a put throws.
     */
    @Nullable
    private JSONObject buildPromotionParams(String MFA) {
        final UserData ap = UserData.getInstance();
        JSONObject payload = ap.toJson();
        try {
            if (payload == null)
                return null;
            payload.put("code", MFA);
            payload.put("x-abbi-key", sdkContext.getTracker().getDeviceId());

            return payload;
        } catch (Exception e) {
            Logger.logDebug("parsing error. message: %s", e.getMessage());
        }
        return null;
    }

    /**
     * Shown after an MFA response and again after a failed code. Cancel leaves power mode login
     * entirely.
     */
    private void showMfaDialog() {
        Activity currentActivity = SdkManager.getInstance().getCurrentActivity();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(currentActivity, ThemeConfig.alertDialogTheme);

        dialogBuilder.setTitle("Multi Factor Authentication");

        LinearLayout ll = new LinearLayout(currentActivity);
        // Sides get 24 dp of padding and the bottom 8 dp, converted to pixels for setPadding.
        int paddingLeftRight = DisplayUtils.dpToPx(24);
        int paddingTop = 0;
        int paddingBottom = DisplayUtils.dpToPx(8);
        ll.setPadding(paddingLeftRight, paddingTop, paddingLeftRight, paddingBottom);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView desc = new TextView(currentActivity);
        desc.setTextSize(15);
        desc.setLineSpacing(1.0f, 1.0f);
        desc.setText("Enter the 6-digit MFA code from your Google Authenticator");

        LinearLayout fp = new LinearLayout(currentActivity);
        fp.setPadding(4, 20, 0, 20);
        fp.addView(desc);
        ll.addView(fp);


        final EditText authInput = new EditText(currentActivity);
        authInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        ll.addView(authInput);

        // lets set a gray default color for input
        DisplayUtils.setCursorColor(authInput, 0xFF888888);

        // mutate() gives this field its own background state, so the primary-color tint doesn't
        // change other views that share the drawable.
        Drawable enabledBg = authInput.getBackground().mutate();
        enabledBg.setColorFilter(
                Color.parseColor(ThemeConfig.colorPrimary),
                PorterDuff.Mode.SRC_ATOP);

        dialogBuilder.setView(ll);

        // Set up the buttons
        dialogBuilder.setPositiveButton("LOGIN", new DialogInterface.OnClickListener() {
            // Only a non-empty code starts the request.
            public void onClick(@NonNull DialogInterface dialog, int whichButton) {
                // The code is sent as typed, so a leading zero is kept.
                if (!authInput.getText().toString().isEmpty()) {
                    fetchContentPromotion(authInput
                            .getText().toString());
                    dialog.dismiss();
                }
            }
        });
        // Sends a pm_action event with origin mfa_login, removes the loader left from the first
        // request, and returns to PowerModeAction.
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(@NonNull DialogInterface dialog, int whichButton) {

                try {
                    JSONObject dataObj = new JSONObject();
                    dataObj.put("action", "cancel_pm_menu");
                    dataObj.put("origin", "mfa_login");
                    PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, dataObj);
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }

                removeLoaderFragment();
                dialog.dismiss();

                setActiveView(new PowerModeAction(sdkContext));

            }
        });

        showDialog(dialogBuilder);
    }

    /**
     * Besides building the payload, it overwrites the tracker's device id with the encoded ids
     * when both are present, and sends those ids as x-abbi-key. With password version "2" the
     * password is sent as its sha512 hash, otherwise as typed; without app config the version
     * field is "1".
     */
    @Nullable
    private JSONObject buildLoginParams(String userName, @NonNull String password) {

        final UserData ap = UserData.getInstance();
        JSONObject payload = ap.toJson();
        try {
            if (payload == null)
                return null;

            String encodeIds = SessionInfo.getEncodedIds();
            AdConfig data = SdkManager.getInstance().getAppData();

            if (sdkContext != null && encodeIds != null)
                sdkContext.getTracker().setDeviceId(encodeIds);

            payload.put("username", userName);

            payload.put("password", data != null && data.getPasswordVersion().equals("2") ?
                    JsonUtils.sha512(password) : password);

            payload.put("password_version", data != null ? data.getPasswordVersion() : "1");

            payload.put("system_name", "Android");
            payload.put("x-abbi-key", encodeIds);

            return payload;
        } catch (Exception e) {
            Logger.logDebug("parsing error. message: %s", e.getMessage());
        }
        return null;
    }

    /**
     * OK restarts the whole login through startLogin, unlike showLoginFailure, which goes back to
     * the MFA code.
     */
    private void showLoginFailureWithRetry(
            @NonNull String message) {
        Activity currentActivity = SdkManager.getInstance().getCurrentActivity();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(currentActivity, ThemeConfig.alertDialogTheme);
        dialogBuilder.setTitle("Failed to Login");
        if (message.isEmpty()) {
            dialogBuilder.setMessage("Please try again");
        } else {
            dialogBuilder.setMessage(message);
        }

        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(@NonNull DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                startLogin();
            }
        });

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(dialogBuilder);
            }
        });

    }
}
