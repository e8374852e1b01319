/*
 * Builds an alert dialog around an inflated settings layout, with OK and Cancel buttons and, when
 * BillingActivity reports premium, a Pro button. OK and Pro hide the dialog and then call onOk or
 * onPro on the listener given to the constructor; Cancel only hides the dialog.
 */
package melterix.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import tr.com.ea.a.mm.R;

import melterix.billing.BillingActivity;

public class ExecutionSettingsDialog extends AlertDialog {

	/**
	 * Kept for the button handlers, which run after the constructor has returned.
	 */
	private final SettingsListener listener;
	private final ExecutionSettingsWidget settingsWidget;

	public ExecutionSettingsDialog(Context context, SettingsListener listener) {
		super(context, 0);

		this.listener = listener;

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.execution_settings_dialog, null);
		
		setView(view);

		settingsWidget = (ExecutionSettingsWidget)view.findViewById(R.id.executionSettingsWidget);

		setTitle("Melterix");

		// The dialog is hidden before the listener is called, so the listener can show other UI.
		setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				hide();
				ExecutionSettingsDialog.this.listener.onOk();
			}
		});

		setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				hide();
			}
		});

		if (BillingActivity.isPremium(context)) {
			setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.pro), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					hide();

					ExecutionSettingsDialog.this.listener.onPro();
				}
			});
		}
	}

	/**
	 * Callbacks for the owner of the dialog; the button handlers here call only onOk and onPro.
	 */
	public static interface SettingsListener {
		public void onOk();

		public void onPro();

		public void onCancel();

		public void onHide();
	}

}
