/*
 * Shows one device contact's details, read through five cursor loaders that all query by the
 * contact id taken from the launching intent. Each loader's result is handled in onLoadFinished,
 * which rebuilds its own list of rows on screen and fills the matching list in a shared Contact
 * object that is also registered with the application as the edited contact. Row buttons carry
 * string tags such as "tel:", "message:" or "mail:" that a single click listener splits to place a
 * call, open a chat or send an email. A popup opens the system contact editor, and the star
 * toggles the contact's id inside a pipe-delimited favorites string kept by the application.
 */
package ge.lemondo.myphone.ui.contacts;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.Contact;
import ge.lemondo.myphone.models.ContactElement;
import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.models.Phone;
import ge.lemondo.myphone.sip.CallManager;
import ge.lemondo.myphone.ui.chat.activities.ChatActivity;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.common.activities.BaseActivity;
import ge.lemondo.myphone.utils.Utils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ContactDetailsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	/**
	 * Read from the "is_myphone" extra in onCreate; it only decides whether a marker icon is drawn
	 * beside the display name.
	 */
	private boolean isMyPhone;

	private TextView displayNameTextView;
	private ImageView pictureImageView;
	private LinearLayout phoneItemsLayout;
	private LinearLayout mailItemsLayout;
	private LinearLayout websiteItemsLayout;
	private TextView mailItemsLabel;
	private TextView websiteItemsLabel;
	ImageView noPictureImageView;
	ImageView roundedImageView;
	ImageView favoriteImageView;
	ImageView editImageView;
	/**
	 * Contact id from the intent; every loader selection, the favorites string and the editor
	 * lookup URI depend on it, so it must be set before any loader is started or restarted.
	 */
	long _id;
	String lookup;
	LayoutInflater mInflater;
	PopupWindow popupWindow;

	/**
	 * Recreated for each intent, so the old intent's lists don't leak into the new one; the
	 * loaders write into whichever instance is current when their results arrive.
	 */
	Contact contact;

	/**
	 * Loader ids only need to be distinct, since onCreateLoader and onLoadFinished switch on them
	 * to tell the five queries apart.
	 */
	private static final int EMAIL_LOADER_ID = 2;
	private static final int PHONE_LOADER_ID = 1;
	private static final int WEB_SITE_LOADER_ID = 4;
	private static final int CONTACTS_LOADER_ID = 3;
	private static final int GET_RAW_CONTACT_ID = 5;
	/**
	 * Column sets per query; onLoadFinished looks each column up by name, so any column it reads
	 * must be listed in the matching projection.
	 */
	private static final String[] PHONE_PROJECTION = new String[] { ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY };

	private static final String[] EMAIL_PROJECTION = new String[] { ContactsContract.CommonDataKinds.Email._ID, ContactsContract.CommonDataKinds.Email.DATA,
			ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.LABEL };

	private static final String[] CONTACTS_PROJECTION = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
			ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.Contacts.LOOKUP_KEY };
	private static final String[] WEB_PROJECTION = new String[] { ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Website.URL,
			ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.LABEL };

	private static final String[] RAW_CONTACT_PROJECTION = new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY };

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_details);
		favoriteImageView = (ImageView) findViewById(R.id.contact_details_favorite_image);
		displayNameTextView = (TextView) findViewById(R.id.contact_details_display_name);
		pictureImageView = (ImageView) findViewById(R.id.contact_details_picture_img);
		phoneItemsLayout = (LinearLayout) findViewById(R.id.contact_details_phone_items_layout);
		mailItemsLayout = (LinearLayout) findViewById(R.id.contact_details_mail_items_layout);
		mailItemsLabel = (TextView) findViewById(R.id.contact_details_mail_items_label);
		websiteItemsLabel = (TextView) findViewById(R.id.contact_details_website_items_label);
		websiteItemsLayout = (LinearLayout) findViewById(R.id.contact_details_website_items_layout);
		noPictureImageView = (ImageView) findViewById(R.id.contact_details_no_picture_img);
		roundedImageView = (ImageView) findViewById(R.id.contact_details_rounded_picture);

		// getExtras() is assumed non-null here; an intent started without extras fails on this
		// line.
		_id = getIntent().getExtras().getLong("contact_id");
		lookup = getIntent().getExtras().getString("lookup");
		this.isMyPhone = this.getIntent().getExtras().getBoolean("is_myphone");
		// Favorites are stored as ids wrapped in pipes, e.g. "|12|40|"; matching "|12|" rather
		// than "12" keeps id 12 from matching inside 112.
		if (MyApplication.getInstance().getFavoriteContacts().contains("|" + _id + "|")) {
			favoriteImageView.setTag(true);
			favoriteImageView.setImageResource(R.drawable.favorites_selected);
		} else {
			favoriteImageView.setTag(false);
			favoriteImageView.setImageResource(R.drawable.favorites);
		}

		// Created and registered before the loaders start, so every loader callback writes into
		// the object the application holds.
		contact = new Contact();
		((MyApplication) getApplication()).setEditedContact(contact);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// initLoader reuses a loader that already exists for the id, so results survive
		// configuration changes; the five results can arrive in any order.
		getLoaderManager().initLoader(CONTACTS_LOADER_ID, null, this);
		getLoaderManager().initLoader(PHONE_LOADER_ID, null, this);
		getLoaderManager().initLoader(EMAIL_LOADER_ID, null, this);
		getLoaderManager().initLoader(WEB_SITE_LOADER_ID, null, this);
		getLoaderManager().initLoader(GET_RAW_CONTACT_ID, null, this);

		// Inflated without a parent because a PopupWindow supplies its own container, which is why
		// the lint warning is suppressed on onCreate.
		View popupView = mInflater.inflate(R.layout.contact_details_popup, null, false);
		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		editImageView = (ImageView) findViewById(R.id.contact_details_edit_img_button);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchable(true);

		popupView.findViewById(R.id.contact_details_popup_edit).setOnClickListener(this);
		popupView.findViewById(R.id.contact_details_popup_remove).setOnClickListener(this);
		changeStatusBarColor();
	}

	/**
	 * setStatusBarColor exists only from Lollipop on; the translucent flag has to be cleared and
	 * the bar-background flag set or the color does not show.
	 */
	void changeStatusBarColor() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(Utils.getColor(this, R.color.green));
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every view using this listener is expected to carry a String tag; the prefix before
			// the first colon picks the action.
			String tag = (String) v.getTag();
			if (tag.contains("mail:")) {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { tag.substring((tag.indexOf(":") + 1)) });
				startActivity(Intent.createChooser(emailIntent, ""));
			}
			if (tag.contains("tel:")) {
				String number = tag.substring((tag.indexOf(":") + 1));
				// With a call already active the screen closes with RESULT_OK, but finish() does
				// not return, so makeCall still runs below.
				if (CallManager.getInstance().getActiveCall() != null) {
					setResult(RESULT_OK);
					finish();
				}
				number = Utils.parsePhoneNumber(number);
				CallManager.getInstance().makeCall(number);
			}
			if (tag.contains("message:")) {
				String number = tag.substring((tag.indexOf(":") + 1));
				number = Utils.parsePhoneNumber(number);

				// Numbers longer than seven characters that start with neither "+" nor "0" get the
				// local prefix from Credentials, e.g. "555123456" becomes that prefix plus the
				// number, while "0555123456" and "1234567" are left unchanged.
				if (!TextUtils.isEmpty(number) && number.length() > 7 && !number.startsWith("+") && !number.startsWith("0"))
					number = Credentials.getInstance().getLocalPhoneNumber() + number;

				Intent intent = new Intent(ContactDetailsActivity.this, ChatActivity.class);
				intent.putExtra("number", number);
				intent.putExtra("is_new", false);
				startActivity(intent);
			} // if message
		}
	};

	/**
	 * Request code that onActivityResult matches to recognise the editor's reply.
	 */
	private static final int EDIT_CONTACT_REQUEST = 345;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		_id = intent.getExtras().getLong("contact_id");
		lookup = intent.getExtras().getString("lookup");
		contact = new Contact();
		((MyApplication) getApplication()).setEditedContact(contact);
		getLoaderManager().restartLoader(CONTACTS_LOADER_ID, null, this);
		getLoaderManager().restartLoader(PHONE_LOADER_ID, null, this);
		getLoaderManager().restartLoader(EMAIL_LOADER_ID, null, this);
		getLoaderManager().restartLoader(WEB_SITE_LOADER_ID, null, this);
		getLoaderManager().restartLoader(GET_RAW_CONTACT_ID, null, this);
		setIntent(intent);
	}

	/**
	 * Edit contact clicked
	 * 
	 * @param view
	 */
	public void onEditClick(@SuppressWarnings("unused") View view) {
		// The editor receives the id under "_id", not "contact_id" as this screen does.
		Intent intent = new Intent(ContactDetailsActivity.this, EditContactDetailsActivity.class);
		intent.putExtra("_id", _id);
		intent.putExtra("lookup", lookup);
		startActivityForResult(intent, EDIT_CONTACT_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == EDIT_CONTACT_REQUEST && data != null) {
				if (data.getExtras() != null) {
					// The editor reports a deletion through a "delete" boolean extra; the contact
					// no longer exists, so this screen closes.
					if (data.getExtras().getBoolean("delete", false)) {
						finish();
					}
				}
			}

		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Unknown ids return null, which the loader manager receives as no loader.
		CursorLoader loader = null;
		switch (id) {
		case PHONE_LOADER_ID:
			// The id is concatenated into the selection; sorting by TYPE ascending keeps numbers
			// of the same type together.
			loader = new CursorLoader(this, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION, "contact_id= " + _id, null,
					ContactsContract.CommonDataKinds.Phone.TYPE + " ASC");
			break;
		case EMAIL_LOADER_ID:
			loader = new CursorLoader(this, ContactsContract.CommonDataKinds.Email.CONTENT_URI, EMAIL_PROJECTION, "contact_id= " + _id, null,
					ContactsContract.CommonDataKinds.Email.TYPE + " ASC");
			break;
		case CONTACTS_LOADER_ID:
			loader = new CursorLoader(this, ContactsContract.Contacts.CONTENT_URI, CONTACTS_PROJECTION, ContactsContract.Contacts._ID + "= " + _id + "    ", null, null);
			break;
		case WEB_SITE_LOADER_ID:
			// Website rows live in the generic Data table, so they are filtered by mimetype as
			// well as by the contact id, which is bound through the "?" argument.
			String filter = ContactsContract.Data.CONTACT_ID + " = ? "
					+ " and " + ContactsContract.Data.MIMETYPE + " = '"
					+ ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
					+ "'";
			String[] params = {String.valueOf(_id)};
			loader = new CursorLoader(this, ContactsContract.Data.CONTENT_URI, WEB_PROJECTION, filter, params, null);
			break;
		case GET_RAW_CONTACT_ID:
			// One contact can aggregate several raw contacts; onLoadFinished keeps only the first
			// row's id.
			String selection = ContactsContract.RawContacts.CONTACT_ID + "=?";
			String[] selectionArgs = {String.valueOf(_id)};
			loader = new CursorLoader(this, ContactsContract.RawContacts.CONTENT_URI, RAW_CONTACT_PROJECTION, selection, selectionArgs, null);
			break;
		default:
			break;
		}
		return loader;
	}

	/**
	 * Inflates one phone row, tags both buttons with the number for the click listener, and
	 * records a Phone in the contact's list; derived rows pass id -1 because they have no data row
	 * of their own.
	 */
	private void setPhoneLayout(String number, String labelName, long id) {
		View layout = mInflater.inflate(R.layout.contact_details_item_layout, null, false);
		((TextView) layout.findViewById(R.id.contact_details_item_value)).setText(number);
		layout.findViewById(R.id.contact_details_item_call_btn).setTag("tel:" + number);
		layout.findViewById(R.id.contact_details_item_message_btn).setTag("message:" + number);
		layout.findViewById(R.id.contact_details_item_call_btn).setOnClickListener(onClickListener);
		layout.findViewById(R.id.contact_details_item_message_btn).setOnClickListener(onClickListener);
		((TextView) layout.findViewById(R.id.contact_details_item_label)).setText(labelName);

		Phone contactElement = new Phone();
		contactElement.setNumber(number);
		contactElement.setId(id);
		contact.getPhonesList().add(contactElement);
		phoneItemsLayout.addView(layout);
	}

	@SuppressLint("InflateParams")
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		int type;
		String labelName;
		switch (loader.getId()) {
		case PHONE_LOADER_ID:
			// onLoadFinished runs again whenever the observed data changes, so views and the model
			// list are cleared first to avoid doubled rows.
			phoneItemsLayout.removeAllViews();
			String number;
			HashMap<String, Boolean> phonesHashMap = new HashMap<String, Boolean>();
			contact.getPhonesList().clear();
			while (cursor.moveToNext()) {
				number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				// Duplicates are detected on the value returned by Utils.parsePhoneNumber, so raw
				// strings that parse to the same value show only once.
				if (phonesHashMap.containsKey(Utils.parsePhoneNumber(number)) && phonesHashMap.get(Utils.parsePhoneNumber(number)))
					continue;
				type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				// getTypeLabel returns the given "Custom" text for custom types; only then is the
				// user's own LABEL used, if it is non-empty.
				labelName = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), type, "Custom").toString();
				if (labelName.equals("Custom") && !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL))))
					labelName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

				setPhoneLayout(number, labelName, cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)));
				phonesHashMap.put(Utils.parsePhoneNumber(number), true);
				number = Utils.parsePhoneNumber(number);

				// A number that appears in the application's phones string, followed by "/", is
				// mapped to its number there and then to a mobile number, which is shown as an
				// extra "MyPhone" row unless it is already listed.
				if (MyApplication.getInstance().getMyphonePhonesString().contains(number + "/")) {
					number = MyApplication.getInstance().getMyphoneNumberByNumber(number);
					if (TextUtils.isEmpty(number) || !MyApplication.getInstance().getMyphoneMobileList().containsKey(number))
						continue;
					String mobileNumber = MyApplication.getInstance().getMyphoneMobileList().get(Utils.parsePhoneNumber(number));
					// This check uses the mobile number as stored, while earlier keys were parsed
					// numbers.
					if (phonesHashMap.containsKey(mobileNumber))
						continue;
					labelName = "MyPhone";
					setPhoneLayout(mobileNumber, labelName, -1);
					phonesHashMap.put(mobileNumber, true);
				} else {
					continue;
				}
			}
			break;
		case EMAIL_LOADER_ID:
			mailItemsLayout.removeAllViews();
			String email;
			View layout;
			HashMap<String, Boolean> emailsHashMap = new HashMap<String, Boolean>();
			contact.getMailsList().clear();
			while (cursor.moveToNext()) {
				// The section label is made visible by the first row, so it appears only when the
				// contact has at least one email.
				mailItemsLabel.setVisibility(View.VISIBLE);

				email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				if (emailsHashMap.containsKey(email) && emailsHashMap.get(email))
					continue;
				layout = mInflater.inflate(R.layout.contact_details_item_layout, null, false);
				((TextView) layout.findViewById(R.id.contact_details_item_value)).setText(email);
				layout.findViewById(R.id.contact_details_item_value).setTag("mail:" + email);
				layout.findViewById(R.id.contact_details_item_value).setOnClickListener(onClickListener);
				layout.findViewById(R.id.contact_details_item_call_btn).setVisibility(View.GONE);
				layout.findViewById(R.id.contact_details_item_message_btn).setVisibility(View.GONE);

				type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
				labelName = ContactsContract.CommonDataKinds.Email.getTypeLabel(getResources(), type, "Custom").toString();
				if (labelName.equals("Custom") && !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL))))
					labelName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
				((TextView) layout.findViewById(R.id.contact_details_item_label)).setText(labelName);
				// Each shown email is kept with its row id, text, label and type code in the
				// contact's mail list.
				ContactElement contactElement = new ContactElement(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID)), email, labelName);
				contactElement.setLabelType(type);
				contact.getMailsList().add(contactElement);

				emailsHashMap.put(email, true);
				mailItemsLayout.addView(layout);
			}
			break;
		case CONTACTS_LOADER_ID:
			// Only the first row is read; the query selects by _id, so at most one contact
			// matches.
			if (cursor.moveToFirst()) {
				String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				contact.setFullName(displayName);
				displayNameTextView.setText(displayName);
				if (isMyPhone)
					displayNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.myphone_contacts, 0);
				// With no photo URI the placeholder is shown and an empty string is stored as the
				// photo.
				if (cursor.isNull(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI))) {
					contact.setPhotoUri("");
					noPictureImageView.setVisibility(View.VISIBLE);
					pictureImageView.setVisibility(View.GONE);
				} else {
					Uri photoUri = Uri.parse(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI)));
					contact.setPhotoUri(photoUri);
					noPictureImageView.setVisibility(View.GONE);
					pictureImageView.setVisibility(View.VISIBLE);

					try {
						// The full image is decoded to measure its width: under 250 pixels, e.g. a
						// 96-pixel thumbnail, it goes into the rounded view and the decoded bitmap
						// is recycled; otherwise, e.g. 720 pixels wide, it is resized to the
						// screen width from sizes[0].
						InputStream inputStream = getContentResolver().openInputStream(photoUri);
						Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
						int w = bitmap.getWidth();
						if (w < 250) {
							roundedImageView.setImageURI(photoUri);
							roundedImageView.setVisibility(View.VISIBLE);
							pictureImageView.setVisibility(View.GONE);
							bitmap.recycle();
						} else {
							int[] sizes = Utils.getScreenSizes(this);
							pictureImageView.setImageBitmap(Utils.resizeBitmapByWidth(this, bitmap,
									sizes[0]));
						}

					} catch (FileNotFoundException e) {
						noPictureImageView.setVisibility(View.VISIBLE);
						roundedImageView.setVisibility(View.GONE);
						pictureImageView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case WEB_SITE_LOADER_ID:
			if (cursor != null) {
				websiteItemsLayout.removeAllViews();
				View websiteLayout;
				String website;
				HashMap<String, Boolean> websiteHashMap = new HashMap<String, Boolean>();
				contact.getWebsiteList().clear();
				while (cursor.moveToNext()) {
					websiteItemsLabel.setVisibility(View.VISIBLE);
					website = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
					if (websiteHashMap.containsKey(website) && websiteHashMap.get(website))
						continue;
					websiteLayout = mInflater.inflate(R.layout.contact_details_item_layout, null, false);
					((TextView) websiteLayout.findViewById(R.id.contact_details_item_value)).setText(website);
					// The tag here is the bare URL with no prefix, unlike the phone and email
					// rows.
					websiteLayout.findViewById(R.id.contact_details_item_value).setTag(website);
					websiteLayout.findViewById(R.id.contact_details_item_value).setOnClickListener(onClickListener);
					websiteLayout.findViewById(R.id.contact_details_item_call_btn).setVisibility(View.GONE);
					websiteLayout.findViewById(R.id.contact_details_item_message_btn).setVisibility(View.GONE);
					websiteLayout.findViewById(R.id.contact_details_item_label).setVisibility(View.GONE);
					ContactElement contactElement = new ContactElement(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website._ID)), website, "");
					contact.getWebsiteList().add(contactElement);

					websiteHashMap.put(website, true);
					websiteItemsLayout.addView(websiteLayout);
				}
			}
			break;
		case GET_RAW_CONTACT_ID:
			// The raw id is taken from the first raw contact only.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				contact.setRawId(cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts._ID)));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The large photo bitmap is recycled on destroy; the cast assumes the picture view holds a
		// BitmapDrawable whenever it has a drawable.
		if (pictureImageView != null) {
			if (pictureImageView.getDrawable() != null && ((BitmapDrawable) pictureImageView.getDrawable()).getBitmap() != null)
				((BitmapDrawable) pictureImageView.getDrawable()).getBitmap().recycle();
			pictureImageView.setImageDrawable(null);
		}
	}

	public void onFinished(@SuppressWarnings("unused") View view) {
		onBackPressed();
	}

	public void onEditContact(@SuppressWarnings("unused") View view) {
		// Toggles the popup anchored under the edit button.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			popupWindow.showAsDropDown(editImageView, 0, 0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contact_details_popup_remove:
			break;
		case R.id.contact_details_popup_edit:
			// ACTION_EDIT on the contact's lookup URI opens the system editor; rows passed in the
			// "data" extra are added to the editor's form.
			Intent intent = new Intent(Intent.ACTION_EDIT);
			// prefill an extra custom-labelled phone row in the system editor
			ContentValues phoneRow = new ContentValues();
			phoneRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			phoneRow.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
			phoneRow.put(ContactsContract.CommonDataKinds.Phone.LABEL, getString(R.string.my_phone));
			phoneRow.put(ContactsContract.CommonDataKinds.Phone.NUMBER, " ");
			ArrayList<ContentValues> data = new ArrayList<ContentValues>();
			data.add(phoneRow);
			// getLookupUri combines the id and lookup key into one URI for the contact.
			intent.setDataAndType(ContactsContract.Contacts.getLookupUri(_id, lookup), ContactsContract.Contacts.CONTENT_ITEM_TYPE);
			intent.putParcelableArrayListExtra("data", data);
			startActivity(intent);
			// Dismissed after launching so the popup is not still open on return.
			popupWindow.dismiss();
			break;
		default:
			break;
		}
	}

	public void onFavoriteClick(View v) {
		// The tag is the Boolean set in onCreate and after each toggle, and it mirrors the star
		// icon.
		boolean isSelected = (boolean) v.getTag();
		if (isSelected) {
			// Removing replaces "|id|" with a single "|", e.g. "|12|40|" without 12 becomes
			// "|40|".
			MyApplication.getInstance().setFavoriteContacts(MyApplication.getInstance().getFavoriteContacts().replace("|" + _id + "|", "|"));
			favoriteImageView.setTag(false);
			favoriteImageView.setImageResource(R.drawable.favorites);
		} else {
			// Adding appends "id|", which assumes the string already ends in "|", e.g. "|40|"
			// becomes "|40|12|".
			MyApplication.getInstance().setFavoriteContacts(MyApplication.getInstance().getFavoriteContacts() + _id + "|");
			favoriteImageView.setTag(true);
			favoriteImageView.setImageResource(R.drawable.favorites_selected);
		}
		MyApplication.getInstance().refreshFavoriteContacts();
	}
}
