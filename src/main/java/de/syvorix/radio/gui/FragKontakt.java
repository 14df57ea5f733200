/*
 * Contact form that sends a name, an email address and a message, with an optional attachment. The
 * name and email fields start filled from the first account of one fixed type, and typing in the
 * message scrolls the form to its bottom. Send checks that all three fields hold text, then starts
 * SendRequestTask and closes the form at once. The task chooses between two routes: an HTTP post
 * of the fields plus a Base64 zip, or, when FileUtil.isGreaterThen5mb reports true, a mail app
 * opened with the zip from external storage. The attachment button opens DialogMessageAttachment,
 * and onPause and onResume switch MenuHelper.displayImpressum off and on.
 */
package de.syvorix.radio.gui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import de.syvorix.R;
import de.syvorix.radio.gui.utils.MenuHelper;
import de.syvorix.radio.utils.ConnectionUtil;
import de.syvorix.radio.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FragKontakt extends Fragment implements View.OnClickListener {

	private EditText mEtName, mEtEmail, mEtNachricht;
	private ScrollView mSvContainer;
	private ImageView mBtnAttachment;
	private Button mBtnSend;
    private Context mContext;
	private static final int BUFFER = 2048;
	  

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.frag_kontakt, container, false);
		
		//Members setzen
		mEtName = (EditText)view.findViewById(R.id.kontakt_et_name);
		mEtEmail = (EditText)view.findViewById(R.id.kontakt_et_email);
		mEtNachricht = (EditText)view.findViewById(R.id.kontakt_et_nachricht);
		mSvContainer = (ScrollView) view.findViewById(R.id.kontakt_sc_container);
		mBtnAttachment = (ImageView) view.findViewById(R.id.kontakt_btn_attachment);
		mBtnSend = (Button)view.findViewById(R.id.kontakt_btn_send);
		mBtnSend.setOnClickListener(this);
		mBtnAttachment.setOnClickListener(this);
		
		//Context speichern
		mContext = inflater.getContext();
		
		//Hint-Adressen lesen
		AccountManager accountManager = AccountManager.get(getActivity());
		// getAccountsByType returns an empty array when no such account exists, so both fields
		// then stay empty.
		Account[] accounts = accountManager.getAccountsByType("com.google");
		if(accounts.length > 0)
		{
			// The name field gets the account name up to, but not including, the first '@', and
			// the email field gets the whole name.
			String ownName = accounts[0].name.substring(0, accounts[0].name.indexOf("@"));
			mEtName.setText(ownName);
			mEtEmail.setText(accounts[0].name);
		}
		
		
		//Scrollverhalten einstellen
		mEtNachricht.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mSvContainer.fullScroll(View.FOCUS_DOWN);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				mSvContainer.fullScroll(View.FOCUS_DOWN);
			}
			@Override
			public void afterTextChanged(Editable s) {
				mSvContainer.fullScroll(View.FOCUS_DOWN);
			}
		});
		
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.kontakt_btn_send)
		{
			// Each field needs at least one character, and whitespace counts as a character. If
			// any field is empty, a toast is shown and nothing is sent.
			if(mEtNachricht.getEditableText().length() >= 1 && mEtName.getEditableText().length() >= 1 &&
					mEtEmail.getEditableText().length() >= 1)
			{
				//Mails verschicken
				SendRequestTask sendReq = new SendRequestTask();
				// execute runs onPreExecute at once on this thread, so the fields are read into
				// the task before the back press below takes the form away.
				sendReq.execute();
				
				//Zurück-Button auslösen
				this.getActivity().onBackPressed();
			}
			else
			{
				Toast.makeText(getActivity(), this.getString(R.string.error_kontakt), Toast.LENGTH_LONG).show();
			}
		}
		else if(v.getId() == R.id.kontakt_btn_attachment)
		{
			DialogMessageAttachment dialog = new DialogMessageAttachment();
			dialog.show(this.getFragmentManager(), "");
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		//Keyboard verstecken
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The container's window token is enough to hide the keyboard, whichever field had focus.
		imm.hideSoftInputFromWindow(mSvContainer.getWindowToken(), 0);
		
		// Paired with the call in onResume, so the flag is off while this form is not in front.
		MenuHelper.displayImpressum(false);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		MenuHelper.displayImpressum(true);
		
		//analytics
		FlurryAgent.logEvent(this.getString(R.string.flurry_kontakt));
				
	}

	/**
	 * Inner, non-static task, so it reaches the fragment's fields. onPreExecute picks the route
	 * and reads the form. doInBackground and onPostExecute do work only on the post route. On the
	 * mail route they return and show nothing.
	 */
	class SendRequestTask extends AsyncTask<Void, Void, Boolean> {
		
		private FragmentActivity mActivity;
		private JSONObject jsonobject;
		private ArrayList<NameValuePair> nameValuePairs;
		/**
		 * Set once in onPreExecute and read by both later stages to skip the post.
		 */
		private boolean sendViaEmail = false;
		/**
		 * Set only on the post route in doInBackground. It is read after a successful post to
		 * delete the folder.
		 */
		private File baseFolder;
		
		@Override
		protected void onPreExecute() {
			if(FragKontakt.this.getActivity() != null)
			{
				this.mActivity = FragKontakt.this.getActivity();
				
				//erste Wahl: Post (bis 5mb)
				if(!FileUtil.isGreaterThen5mb(FragKontakt.this.getActivity()))
				{
					// The fields are read here on the UI thread; doInBackground adds the attachment.
					this.nameValuePairs = new ArrayList<NameValuePair>();
					this.nameValuePairs.add(new BasicNameValuePair("name", FragKontakt.this.mEtName.getEditableText().toString()));
					this.nameValuePairs.add(new BasicNameValuePair("email", FragKontakt.this.mEtEmail.getEditableText().toString()));
					this.nameValuePairs.add(new BasicNameValuePair("message", FragKontakt.this.mEtNachricht.getEditableText().toString()));
					Toast.makeText(FragKontakt.this.getActivity(), "Nachricht wird versandt..", Toast.LENGTH_LONG).show();
				}
				//zweite wahl: email (mehr als 5mb)
				else
				{
					this.sendViaEmail = true;
					PackageManager pm = FragKontakt.this.getActivity().getPackageManager();
					ApplicationInfo ai = null;
					// When the app's own package can't be found, the label falls back to
					// "(unknown)".
					try {
						ai = pm.getApplicationInfo( FragKontakt.this.getActivity().getPackageName(), 0);
					} catch (final PackageManager.NameNotFoundException e) {
						ai = null;
					}
					final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");

					// With an app label "Radio", the subject reads "Radio - Kontakt aus der App".
					String emailSubject = applicationName + " - "+"Kontakt aus der App";
					String emailMessage = "Name: "+ FragKontakt.this.mEtName.getEditableText().toString() + "\n";
					emailMessage += "Email: "+ FragKontakt.this.mEtEmail.getEditableText().toString() + "\n\n";
					emailMessage += FragKontakt.this.mEtNachricht.getEditableText().toString();
					
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					// "message/rfc822" is the usual type for limiting an ACTION_SEND chooser to
					// mail apps.
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{FragKontakt.this.getString(R.string.kontakt_email_recipient)});
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailMessage);
					
					File zipFile = FileUtil.getZipFileOnSdcard(this.mActivity);
					// The mail still opens without the zip when no file is returned.
					if(zipFile != null)
					{
						Uri uri = Uri.fromFile(zipFile);
						emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
					}
					// The mail app takes over from here. No result comes back, so this route shows
					// no success or failure toast.
					FragKontakt.this.startActivity(emailIntent);
				}
				// Both buttons are disabled on either route, so this view cannot send a second
				// time.
				FragKontakt.this.mBtnAttachment.setEnabled(false);
				FragKontakt.this.mBtnSend.setEnabled(false);
			}
		}
		
	    @Override
		protected Boolean doInBackground(Void... params) {
			// Starts true, so the mail route returns success without any network work.
			Boolean resultPost = true;
			
			//versende per Post
			if(!sendViaEmail)
			{
		        // The attachments go along as one Base64 zip; the folder is emptied after a successful send.
		        String attachment = FileUtil.getZipFileBase64(this.mActivity);
		        // An empty string means there is nothing to attach, and then no attachment field
		        // is posted.
		        if (attachment.length() > 0)
		        	this.nameValuePairs.add(new BasicNameValuePair("attachment", attachment));
		        // The folder is held here only so onPostExecute can delete it. It is not read
		        // before the post.
		        this.baseFolder = new File(this.mActivity.getFilesDir(), "syvorix_tmp");
		       
				// The post's result is what onPostExecute turns into the success or error toast.
				resultPost = ConnectionUtil.postKontakt(this.mActivity, this.nameValuePairs);
			}
			return resultPost;
				
		}
		
		@Override
		protected void onPostExecute(Boolean result) {

			if(!sendViaEmail)
			{
				if(result)
				{
					Toast.makeText(this.mActivity, "Nachricht ist im Studio angekommen!", Toast.LENGTH_LONG).show();
					if(this.baseFolder != null)
					{
						//basefolder löschen
						for( File del : this.baseFolder.listFiles())
							del.delete();
						this.baseFolder.delete();
					}
					// Only the message is cleared after a confirmed send. The name and email stay.
					FragKontakt.this.mEtNachricht.setText("");
				}
				else
				{
					Toast.makeText(this.mActivity, "Fehler beim Senden der Nachricht!", Toast.LENGTH_LONG).show();
				}
			}
		}

	}
}
