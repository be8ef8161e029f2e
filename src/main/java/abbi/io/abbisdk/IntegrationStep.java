/*
 * Runs the app-integration step of power mode after login. Registering hides the bubble, then on
 * the main thread clears the loader and campaigns and shows a progress dialog. A worker thread
 * asks the event manager to integrate the app using the tracker's device id and token. The result
 * is posted back to the main thread: success passes the stored login data to linked promotions,
 * and failure offers a retry or a way back to a power mode view.
 */
package abbi.io.abbisdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

public class IntegrationStep extends BaseSdkView {
    /**
     * Login response from the login step, handed to handleLinkedPromotions after success; when it
     * is null, Cancel opens PowerModeMenuAction instead of PowerModeAction.
     */
    @Nullable
    private JSONObject loginData;

    /**
     * Built with the activity that is current at construction time; runIntegration puts it in each
     * progress dialog, and the success path hides it.
     */
    @Nullable
    private ProgressBar spinner = new ProgressBar(SdkManager.getInstance().getCurrentActivity(), null, android.R.attr.progressBarStyleSmall);

    /**
     * Sent to integrateApp; when it is empty, the worker thread returns before any request or
     * result handling.
     */
    private String integrationUrl;
    @Nullable
    private TextView statusText;

    public IntegrationStep(@NonNull ComponentHolder componentHolder, String integrationUrl, @Nullable JSONObject loginData) {
        super(componentHolder);
        statusText = new TextView(SdkManager.getInstance().getCurrentActivity());

        this.loginData = loginData;
        this.integrationUrl = integrationUrl;
    }

    @Override
    public void register() {
        super.register();
        runAction(BubbleStates.hiddenState());

        // Posted to the main looper so the loader removal and the dialog creation run on the UI
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Hide the loader dialog
                    removeLoaderFragment();
                    dismissAllCampaigns();
                    runIntegration();
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
            }
        });
    }

    /**
     * Reached from main-thread code only (the register post and the Try Again button); just the
     * integrateApp call moves to a worker thread.
     */
    private void runIntegration() {
        try {
            if (statusText == null) {
                return;
            }
            statusText.setText("Integrating App...");

            AlertDialog.Builder dialogBuilder = DialogBuilders.createProgressDialog(statusText, spinner);
            final AlertDialog dialog = dialogBuilder.create();
            // A white rectangle with a 50-pixel corner radius replaces the window background to
            // round the dialog's corners.
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setCornerRadius(50f);
            shape.setColor(Color.WHITE);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(shape);
            }
            // Outside touches don't close the dialog, so it stays open until the result handling
            // dismisses it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            styleDialog(dialog);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    if (TextUtils.isEmpty(integrationUrl)) {
                        return;
                    }

                    // Blocking call on the worker thread; the result is kept in a final so the
                    // main-thread runnables can read it.
                    final boolean success = EventTracker.getInstance().eventManager.integrateApp(integrationUrl, sdkContext.getTracker().getDeviceId(), sdkContext.getTracker().getToken());

                    // The result appears only after 4000 ms; on success the message stays another
                    // 3000 ms before the dialog closes, so at least 7 seconds pass between the
                    // call returning and handleLinkedPromotions.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                if (spinner != null) {
                                    spinner.setVisibility(View.GONE);
                                }
                                if (statusText != null) {
                                    statusText.setText("App successfully integrated");
                                }
                                // dismiss the dialog after a delay and continue with the login data
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        onIntegrationSuccess();
                                    }
                                }, 3000);
                            } else {
                                dialog.dismiss();
                                showIntegrationFailure();
                            }
                        }
                    }, 4000);
                }
            }).start();
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    private void onIntegrationSuccess() {
        handleLinkedPromotions(loginData);
    }

    /**
     * Offers two ways out: Try Again runs runIntegration again with a new progress dialog, and
     * Cancel switches to a menu or power mode view depending on whether login data exists.
     */
    private void showIntegrationFailure() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SdkManager.getInstance().getCurrentActivity(), ThemeConfig.alertDialogTheme);
        builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
            public void onClick(@NonNull DialogInterface dialog, int which) {
                dialog.dismiss();
                runIntegration();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(@NonNull DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                    setActiveView(loginData == null ?
                            new PowerModeMenuAction(sdkContext) :
                            new PowerModeAction(sdkContext));
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
            }
        });

        String title = "Oops! something went wrong.";
        String message = "Walkme couldn't connect your app to the console. \n" +
                "Please check your app settings and internet connection.";

        showStyledDialog(
                builder,
                title,
                message, Color.parseColor("#f0a7c0")

        );
    }

    @Override
    public void unregister() {
        super.unregister();
    }
}
