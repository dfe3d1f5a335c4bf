/*
 * Shows an editable settings form filled from a JSON object and reports the outcome to a listener.
 * It works either as a dialog or as a fragment on the back stack. setSettings must be called
 * before the view is created, because onCreateView reads it without a null check. JSON flags
 * decide which sections stay in the layout. A Save tap sends a new JSON object holding only the
 * values of the shown fields, while Cancel or detaching without a button tap reports onCancelled
 * once. dialogMode, set only when the framework builds a dialog, decides whether the form is
 * dismissed or popped from the back stack.
 */
package com.renvorio.eversify.reader;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.renvorio.eversify.reader.lib.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsDialog extends DialogFragment implements android.view.View.OnClickListener
{
	public interface SettingsDialogDismissedListener
	{
		public void onSettingsSaved(JSONObject settings);
		public void onCancelled();
	}

	private static final String TAG = "SettingsDialog";
	
	/**
	 * Reads serverUrlConfigurable, serverUrl, useCellularData, enableUserAccountSettings, userId,
	 * password, version and buildDate, with a default when a key is missing.
	 */
	private JSONObject settings;
	/**
	 * Once true, the field is never cleared again, so text typed after the first clear is kept.
	 */
	private boolean passwordCleared = false;
	/**
	 * Only onCreateDialog sets this, so it stays false when the fragment is shown inline.
	 */
	private boolean dialogMode = false;
	
	/**
	 * Remains null when the server URL box is removed, and onClick uses that to leave serverUrl
	 * out of the result.
	 */
	private EditText serverUrlField;
	private EditText userIdField;
	private EditText passwordField;
	private CheckBox useCellularDataCheckBox;
	
	private boolean userAccountSettingsEnabled;
	
	private SettingsDialogDismissedListener listener;
	/**
	 * Set in onClick before the listener is notified, so that onDetach does not send a second,
	 * cancelling callback.
	 */
	private boolean listenerNotified = false;

	public void setSettings(JSONObject settings)
	{
		this.settings = settings;
	}
	
	public void setSettingsDialogDismissedListener(SettingsDialogDismissedListener listener)
	{
		this.listener = listener;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.settings, container, false);
		
		// The section is either bound to the stored value or removed from the layout entirely.
		if (settings.optBoolean("serverUrlConfigurable", false))
		{
			serverUrlField = (EditText)v.findViewById(R.id.server_url);
			serverUrlField.setText(settings.optString("serverUrl", ""));
		}
		else
		{
			ViewGroup serverUrlBox = (ViewGroup)v.findViewById(R.id.server_url_box);
			((ViewGroup)serverUrlBox.getParent()).removeView(serverUrlBox);		
		}		

		useCellularDataCheckBox = (CheckBox)v.findViewById(R.id.use_cell_data_checkbox);
		// Defaults to checked when useCellularData is absent.
		useCellularDataCheckBox.setChecked(settings.optBoolean("useCellularData", true));
		
		userAccountSettingsEnabled = settings.optBoolean("enableUserAccountSettings", false);
		if (userAccountSettingsEnabled)
		{
			userIdField = (EditText)v.findViewById(R.id.user_id);
			userIdField.setText(settings.optString("userId", ""));
			
			passwordField = (EditText)v.findViewById(R.id.password);
			passwordField.setText(settings.optString("password", ""));
			
			CheckBox showPasswordCheckBox = (CheckBox)v.findViewById(R.id.show_password_checkbox);
			showPasswordCheckBox.setChecked(false);
			showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					if (isChecked)
					{
						// The stored password is never revealed; it is cleared before showing plain text
						clearPassword();
						passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					}
					else
						passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);						
				}
			});
			
			// Focusing the password field wipes the prefilled value, so any edit means typing the
			// whole password again.
			passwordField.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() 
			{				
				@Override
				public void onFocusChange(View v, boolean hasFocus) 
				{
					if (hasFocus)
						clearPassword();
				}
			});
		}
		else
		{
			View userAccountBox = v.findViewById(R.id.user_account_box);
			((ViewGroup)userAccountBox.getParent()).removeView(userAccountBox);
		}

		TextView versionView = (TextView)v.findViewById(R.id.version);
		TextView buildDateView =(TextView)v.findViewById(R.id.build_date);
		versionView.setText(settings.optString("version", ""));
		buildDateView.setText(settings.optString("buildDate", ""));

		Button saveButton = (Button)v.findViewById(R.id.saveButton);
		saveButton.setOnClickListener(this);
		Button cancelButton = (Button)v.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);
		        
        return v;
    }
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		// The framework calls this only when the fragment is shown as a dialog, which is why it
		// marks dialog mode here.
		dialogMode = true;
		
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Touches outside the dialog do not close it.
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;		
    }
	
	private void clearPassword()
	{
		if (!passwordCleared)
		{
			passwordCleared = true;
			passwordField.setText("");
		}
	}
	
	/**
	 * Covers exits without a button tap, such as back navigation, by reporting a cancel.
	 */
	public void onDetach() 
	{
		if ((listener != null) && (!listenerNotified))
			listener.onCancelled();
		
		super.onDetach();
	}

	@Override
	public void onClick(View v)
	{
		listenerNotified = true;
		
		if (listener != null)
		{
			if (v.getId() == R.id.saveButton)
			{
				// Only the visible fields are included. For example, with the server URL hidden
				// and accounts disabled, the result is just {"useCellularData": true} or false;
				// version and buildDate are never returned.
				JSONObject settings = new JSONObject();
				
				try
				{
					if (serverUrlField != null)
						settings.put("serverUrl", serverUrlField.getText().toString());
					
					settings.put("useCellularData", useCellularDataCheckBox.isChecked());
					
					if (userAccountSettingsEnabled)
					{
						settings.put("userId", userIdField.getText().toString());
						// Sends the original password if the field was never focused or revealed,
						// otherwise whatever was typed after it was cleared.
						settings.put("password", passwordField.getText().toString());
					}
				}
				catch (JSONException e)
				{
				}
				
				listener.onSettingsSaved(settings);				
			}
			else
				listener.onCancelled();
		}
		
		// Dialogs are dismissed, while inline use pops the back stack entry that showed the form.
		if (dialogMode)
			dismiss();
		else
			getFragmentManager().popBackStack();
	}	
}
