/*
 * Static builders for the SDK's own dialogs, each created on the activity SdkManager reports as
 * current: a themed text input, a login dialog holding two such inputs, and a progress dialog with
 * a logo, a message and an optional spinner. The methods return views or AlertDialog.Builder
 * objects for the caller to show. Colors and the dialog theme come from ThemeConfig.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DialogBuilders {

    /**
     * Builds an EditText whose underline is tinted with the hint color and switches to the primary
     * color while focused; an empty or null value leaves the field blank so only the hint shows.
     */
    @NonNull
    public static EditText createInputField(@Nullable String value, String hint, int inputeType) {
        Activity activity = SdkManager.getInstance().getCurrentActivity();
        EditText editText = new EditText(activity);

        editText.setInputType(inputeType);
        editText.setTextColor(Color.BLACK);
        editText.setHintTextColor(Color.GRAY);

        try {
            editText.setHint(hint);

            if (!TextUtils.isEmpty(value)) {
                editText.setText(value);
            }

        } catch (Exception e) {
            Logger.logError(e.toString());
        }

        // mutate() gives this field its own background drawable state, so the tint does not spread
        // to other views sharing the same drawable.
        editText.getBackground().mutate().setColorFilter(Color.parseColor(ThemeConfig.colorHint), PorterDuff.Mode.SRC_ATOP);

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(@NonNull View view, boolean hasFocus) {

                if (hasFocus) {
                    view.getBackground().mutate().setColorFilter(Color.parseColor(ThemeConfig.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                } else {
                    view.getBackground().mutate().setColorFilter(Color.parseColor(ThemeConfig.colorHint), PorterDuff.Mode.SRC_ATOP);
                }
            }
        });

        DisplayUtils.setCursorColor(editText, Color.GRAY);
        return editText;
    }

    /**
     * Lays out a bold title above the username and password fields passed in, with the username
     * wrapped in its own layout for bottom spacing.
     */
    @NonNull
    public static AlertDialog.Builder createLoginDialog(EditText usernameInput, EditText passwordInput, String message) {
        Activity activity = SdkManager.getInstance().getCurrentActivity();

        LinearLayout loginLayout = new LinearLayout(activity);
        int padding = DisplayUtils.dpToPx(24);
        int paddingBottom = DisplayUtils.dpToPx(8);
        // 24 dp on the left, 20 dp on the right and 8 dp at the bottom, converted to pixels.
        loginLayout.setPadding(padding, 0, DisplayUtils.dpToPx(20), paddingBottom);
        loginLayout.setOrientation(LinearLayout.VERTICAL);

        // building Messagebox
        TextView textTitle = new TextView(activity);
        textTitle.setTextSize(20);
        textTitle.setTypeface(null, Typeface.BOLD);
        textTitle.setLineSpacing(1, 1);
        textTitle.setText(message);
        textTitle.setTextColor(Color.BLACK);

        LinearLayout pddLoginLayout2 = new LinearLayout(activity);
        // The bottom value 60 is in raw pixels, unlike the dp-converted values around it.
        pddLoginLayout2.setPadding(DisplayUtils.dpToPx(1), 0, 0, 60);
        pddLoginLayout2.setOrientation(LinearLayout.VERTICAL);
        pddLoginLayout2.addView(textTitle);

        loginLayout.addView(pddLoginLayout2);

        // building fields
        LinearLayout inputLayout = new LinearLayout(activity);
        inputLayout.setPadding(0, 0, 0, paddingBottom);
        inputLayout.setOrientation(LinearLayout.VERTICAL);

        inputLayout.addView(usernameInput);
        loginLayout.addView(inputLayout);

        loginLayout.addView(passwordInput);
        DisplayUtils.setCursorColor(passwordInput, Color.GRAY);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConfig.alertDialogTheme);
        builder.setView(loginLayout);
        // Both button handlers are empty, so clicking either one only performs AlertDialog's
        // default dismissal.
        builder.setPositiveButton("LOGIN", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        return builder;
    }

    /**
     * Falls back to the message view's context when no activity is current, then stacks the logo
     * above a row that holds the message and, if given, the progress bar.
     */
    @NonNull
    public static AlertDialog.Builder createProgressDialog(@NonNull TextView message, @Nullable ProgressBar progressBar) {
        Context context = SdkManager.getInstance().getCurrentActivity();
        if (context == null) {
            context = message.getContext();
        }

        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        layout.setLayoutParams(layoutParams);
        // Padding 100 here and topMargin 70 below are raw pixel values.
        layout.setPadding(100, 100, 100, 100);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        ImageView logoImage = JsonUtils.createImageView(0, ImagePaths.walkmeLogoTitle, titleParams, context);

        LinearLayout.LayoutParams messageWrapLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageWrapLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        messageWrapLayoutParams.topMargin = 70;

        LinearLayout messageWrap = new LinearLayout(context);
        messageWrap.setOrientation(LinearLayout.HORIZONTAL);
        messageWrap.setLayoutParams(messageWrapLayoutParams);

        message.setTextSize(18);
        message.setLineSpacing(1, 1);
        message.setTextColor(Color.BLACK);

        // A view can have only one parent, so message and progressBar are detached from any
        // earlier layout first; otherwise addView would throw IllegalStateException and the same
        // views could not be reused.
        if (message.getParent() != null) {
            ((ViewGroup) message.getParent()).removeView(message);
        }

        if (progressBar != null && progressBar.getParent() != null) {
            ((ViewGroup) progressBar.getParent()).removeView(progressBar);
        }

        messageWrap.addView(message);

        if (progressBar != null) {
            messageWrap.addView(progressBar);
        }

        layout.addView(logoImage);
        layout.addView(messageWrap);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeConfig.alertDialogTheme);
        builder.setView(layout);

        return builder;
    }

    /**
     * Contract for login input: onSubmit receives the entered user name and password, and onCancel
     * takes no data.
     */
    public interface DialogCallback {
        void onSubmit(String usrName, String passwd);
        void onCancel();
    }
}
