/*
 * Wraps an AlertDialog.Builder bound to the SDK's current activity. Callers set a view and up to
 * two buttons, then call show, which creates the dialog, makes it non-cancelable, tints the
 * buttons once shown and can start with the positive button disabled. Enabling, disabling and
 * dismissing act on the dialog from the latest show and do nothing before it.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

public class SelectAdminDialog {
    private final AlertDialog.Builder builder;
    @Nullable
    private AlertDialog dialog;
    /**
     * The first addButton call becomes the positive button; each later call sets the negative one,
     * replacing any earlier negative caption.
     */
    private boolean positiveButtonAdded;

    public @Nullable
	AlertDialog getDialog() {
        return dialog;
    }

    public SelectAdminDialog(String title) {
        this(title,null);
    }

	public SelectAdminDialog(String title, @Nullable String message) {
		Activity activity = SdkManager.getInstance().getCurrentActivity();

		builder = new AlertDialog.Builder(activity, ThemeConfig.alertDialogTheme);

		builder.setTitle(title);
		builder.setMessage(message);
	}

	public void setDialogView(View view) {
		builder.setView(view);
	}

	public void addButton(String caption, DialogInterface.OnClickListener listener) {
		if (!positiveButtonAdded) {
			positiveButtonAdded = true;
			builder.setPositiveButton(caption, listener);
		} else {
			builder.setNegativeButton(caption, listener);
		}
	}

	public void disablePositiveButton() {
		// The buttons exist only once the dialog has been shown, so calling this before show has
		// no effect.
		if (dialog != null) {
			if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
		}
	}

	public void enablePositiveButton() {
		if (dialog != null) {
			if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			}
		}
	}

	public void show (boolean disableButtonOnShow) {
		try {
			// Each show builds a new dialog from the builder and replaces the previous reference.
			dialog = builder.create();

			ListView v = dialog.getListView();
			if(v!=null) {
				v.setDivider(new ColorDrawable(Color.parseColor(ThemeConfig.colorLightGray)));
				v.setDividerHeight(2);
			}

			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				public void onShow(DialogInterface dialog) {
					if (SelectAdminDialog.this.dialog == null) {
						return;
					}
					Button b = SelectAdminDialog.this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
					if(b!=null) {
						b.setTextColor(Color.parseColor(ThemeConfig.colorGray));
					}

					b = SelectAdminDialog.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					if(b!=null) {
						b.setTextColor(Color.parseColor(ThemeConfig.colorPrimary));
					}
				}
			});

            Logger.logDebug("getPromotions mSelectAdminDialog");
			dialog.show();

			// Disabling happens after dialog.show() because getButton returns the buttons only
			// once the dialog is shown.
			if (disableButtonOnShow) {
				disablePositiveButton();
			}
		} catch (Exception e) {
			Logger.printIfDebug(e);
			Logger.logError("Error: " + e.getMessage());
		}
	}

	public void dismiss2() {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			Logger.logError("dismiss() failed. message: %s", e.getMessage());
		}
	}
}
