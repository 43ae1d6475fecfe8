/*
 * Performs the app's HTTPS calls to the backend and copies the results into shared state. Each
 * public method puts its parameters into a ContentValues together with a CheckKey, which is
 * Utils.hash256 of the sent values joined with a salt literal. getNetworkResponse turns those
 * values into a URL-encoded query or form body with getQuery, reads the whole reply as one
 * JSONObject and runs Utils.checkErrorException on it. The callers then copy fields into the
 * Credentials singleton or into MyApplication's contact collections, and most of them persist the
 * result with saveCurrentUser. getSIPParams and getBalance send the UserId that login stores in
 * Credentials.
 */
package ge.lemondo.myphone.utils;

import android.content.ContentValues;
import android.text.TextUtils;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.Contact;
import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.models.Gender;
import ge.lemondo.myphone.models.Phone;
import ge.lemondo.myphone.ui.common.MyApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class JSONParser
 * 
 * @description Fill POST and GET parameters and network response.
 */
public class JSONParser {
	/**
	 * JSONParser instance field.
	 */
	private static JSONParser instance = null;

	/**
	 * Gets instance of JSONParser object.
	 * 
	 * @return - JSONParser instance.
	 */
	public static JSONParser getInstance() {
		// Created on the first call and reused afterwards. The class keeps no per-request fields,
		// so all callers share one object.
		if (instance == null) {
			instance = new JSONParser();
		}

		return instance;
	}

	/**
	 * Gets query string for GET or POST methods.
	 * 
	 * @param params
	 *            - parameters.
	 * @return - query string.
	 */
	private String getQuery(ContentValues params)
			throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		Set<Map.Entry<String, Object>> entries = params.valueSet();

		for (Map.Entry<String, Object> entry : entries) {
			if (first) {
				first = false;
			} else {
				// "&" is added before every entry after the first, even when that entry is then
				// skipped for an empty key or value. Entries a=1, b="", c=3 therefore give
				// "a=1&&c=3".
				result.append("&");
			}

			// Values are cast to String, so only String values may be put. Null or empty keys and
			// values are left out.
			if (entry.getValue() != null
					&& !TextUtils.isEmpty((String) entry.getValue())
					&& entry.getKey() != null
					&& !TextUtils.isEmpty(entry.getKey())) {
				// URLEncoder form-encodes each part. For example, key UserName with value "a b@x"
				// becomes "UserName=a+b%40x".
				result.append(URLEncoder
						.encode(entry.getKey(), "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode((String) entry.getValue(),
						"UTF-8"));
			}
		}

		return result.toString();
	}

	/**
	 * Makes HTTP web request.
	 * 
	 * @param getParams
	 *            - GET parameters.
	 * @param postParams
	 *            - POST parameters.
	 * @param methodNameId
	 *            - string resource id of the method name to request.
	 * @param requestMethod
	 *            - GET or POST.
	 * @return - JSON response object.
	 * @throws JSONException
	 * @throws CustomException
	 */
	private JSONObject getNetworkResponse(ContentValues getParams,
			ContentValues postParams, int methodNameId, String requestMethod)
			throws JSONException, CustomException {
		StringBuilder result = new StringBuilder("");
		// The full URL is the base_url string resource followed by the resource named by
		// methodNameId.
		String urlString = MyApplication.getInstance().getString(
				R.string.base_url)
				+ MyApplication.getInstance().getString(methodNameId);

		HttpsURLConnection httpUrlConnection = null;

		try {
			if (getParams != null && getParams.size() > 0) {
				urlString += ("?" + getQuery(getParams));
			}

			httpUrlConnection = (HttpsURLConnection) new URL(urlString)
					.openConnection();

			// The connect timeout is 100000 ms (100 s) and the read timeout is 150000 ms (150 s).
			httpUrlConnection.setConnectTimeout(100000);
			httpUrlConnection.setReadTimeout(150000);

			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setRequestMethod(requestMethod);

			// A body is written only for non-empty postParams, as form-encoded text. The writer is
			// closed before the response is read.
			if (postParams != null && postParams.size() > 0) {
				httpUrlConnection.setDoOutput(true);
				OutputStream os = httpUrlConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));

				writer.write(getQuery(postParams));
				writer.flush();
				writer.close();
				os.close();
			}

			// Has no effect when writing the body has already opened the connection.
			httpUrlConnection.connect();

			// The reply is read with the platform default charset, and line breaks are dropped as
			// the lines are joined.
			InputStream in = httpUrlConnection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			String line;
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}

			reader.close();
		} catch (IOException e) {
			// IOException is only printed and leaves result empty or partial. new JSONObject("")
			// then throws JSONException, which is how a network failure reaches the caller.
			e.printStackTrace();
		} finally {
			if (httpUrlConnection != null) {
				// Runs on both success and failure, so each request gets its own connection.
				httpUrlConnection.disconnect();
			}
		}

		JSONObject jObject = new JSONObject(result.toString());
		// Every response passes through Utils.checkErrorException before any caller reads its
		// fields.
		Utils.checkErrorException(jObject);

		return jObject;
	}

	/**
	 * Get new non existing phone numbers.
	 * 
	 * @param userName
	 *            - user name string.
	 * @return - string array of phone numbers response.
	 * @throws JSONException
	 * @throws CustomException
	 */
	public String[] getNewPhoneNumbers(String userName) throws JSONException,
			CustomException {
		ContentValues values = new ContentValues(2);
		values.put("UserName", userName);
		// The CheckKey is derived from the same userName that is sent, plus the salt literal.
		values.put("CheckKey", Utils.hash256(userName + "CHECK_KEY_SALT"));

		JSONArray jsonArray = getNetworkResponse(values, null,
				R.string.get_new_phone_numbers, "GET").getJSONArray(
				"PhoneNumbers");
		// The array is sized to the reply's PhoneNumbers length, and each element is read as a
		// string.
		String[] phoneList = new String[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			phoneList[i] = jsonArray.getString(i);
		}

		return phoneList;
	}

	/**
	 * Logs in to the service.
	 * 
	 * @return - result of log in.
	 * @throws JSONException
	 * @throws CustomException
	 */
	public boolean login() throws JSONException, CustomException {
		ContentValues values = new ContentValues(4);
		values.put("UserName", Credentials.getInstance().getEmail());
		values.put("Password", Credentials.getInstance().getPassword());
		values.put("MobileNo", Credentials.getInstance().getMobileNo());
		values.put(
				"CheckKey",
				Utils.hash256(Credentials.getInstance().getEmail()
						+ Credentials.getInstance().getPassword()
						+ Credentials.getInstance().getMobileNo()
						+ "CHECK_KEY_SALT"));

		// Sent as POST, so the password travels in the body rather than in the URL.
		JSONObject jsonObject = getNetworkResponse(null, values, R.string.login,
				"POST");

		// getString throws JSONException if any of these keys is missing. That aborts the method
		// before is_signed is saved. Gender and Birthday below are optional.
		Credentials.getInstance().setUserId(jsonObject.getString("UserId"));
		Credentials.getInstance().setName(jsonObject.getString("FirstName"));
		Credentials.getInstance().setSurname(jsonObject.getString("LastName"));
		Credentials.getInstance().setPersonalId(
				jsonObject.getString("PersonalID"));
		Credentials.getInstance().setSipPhoneNumber(
				jsonObject.getString("PhoneNo"));
		Credentials.getInstance().setAddress(jsonObject.getString("Address"));
		Credentials.getInstance().setCity(jsonObject.getString("City"));
		Credentials.getInstance().setCountry(jsonObject.getString("Country"));

		if (jsonObject.has("Gender")) {
			try {
				// 0 maps to MALE and any other int to FEMALE. A value that is not an int is
				// swallowed, and the gender stays as it was.
				Credentials.getInstance()
						.setGender(
								jsonObject.getInt("Gender") == 0 ? Gender.MALE
										: Gender.FEMALE);
			} catch (Exception e) {
			}
		}

		if (jsonObject.has("Birthday")) {
			try {
				// Expects dates such as "1990-05-17". An unparseable date is ignored, and the
				// birthday is left unchanged.
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd");
				Credentials.getInstance().setBirthday(
						dateFormat.parse(jsonObject.getString("Birthday")));
			} catch (ParseException e) {
			}
		}

		// Saved only after all the required fields were copied.
		MyApplication.getInstance().savePreference("is_signed",
				true);

		// Returns true whenever no exception was thrown; failures surface only as exceptions.
		return true;
	}

	/**
	 * Gets SIP parameters for register.
	 * 
	 * @return - result.
	 * @throws JSONException
	 * @throws CustomException
	 */
	public boolean getSIPParams() throws JSONException, CustomException {
		ContentValues values = new ContentValues(2);
		values.put("UserId", Credentials.getInstance().getUserId());
		values.put("CheckKey", Utils.hash256(Credentials.getInstance()
				.getUserId() + "CHECK_KEY_SALT"));

		JSONObject jsonObject = getNetworkResponse(null, values,
				R.string.get_sip_params, "POST");
		Credentials.getInstance().setSipUserName(jsonObject.getString("UserName"));
		Credentials.getInstance().setSipPassword(jsonObject.getString("Password"));
		Credentials.getInstance().setServer(jsonObject.getString("Server"));

		// Persists the SIP user name, password and server just copied into Credentials.
		MyApplication.getInstance().saveCurrentUser();

		return true;
	}

	/**
	 * Register to the service.
	 * 
	 * @return - user registered or not.
	 * @throws JSONException
	 * @throws CustomException
	 */
	public boolean register() throws JSONException, CustomException {
		ContentValues values = new ContentValues(11);
		values.put("UserName", Credentials.getInstance().getEmail());
		values.put("Password", Credentials.getInstance().getPassword());
		values.put("FirstName", Credentials.getInstance().getName());
		values.put("LastName", Credentials.getInstance().getSurname());
		values.put("PersonalID", Credentials.getInstance().getPersonalId());
		values.put("PhoneNo", Credentials.getInstance().getSipPhoneNumber());
		values.put("MobileNo", Credentials.getInstance().getMobileNo());
		values.put("Address", Credentials.getInstance().getAddress());
		values.put("City", Credentials.getInstance().getCity());
		values.put("Country", Credentials.getInstance().getCountry());
		// The ten fields are concatenated in the order they are put, then the salt is added. A
		// null field adds the text "null" in Java string concatenation.
		values.put(
				"CheckKey",
				Utils.hash256(Credentials.getInstance().getEmail()
						+ Credentials.getInstance().getPassword()
						+ Credentials.getInstance().getName()
						+ Credentials.getInstance().getSurname()
						+ Credentials.getInstance().getPersonalId()
						+ Credentials.getInstance().getSipPhoneNumber()
						+ Credentials.getInstance().getMobileNo()
						+ Credentials.getInstance().getAddress()
						+ Credentials.getInstance().getCity()
						+ Credentials.getInstance().getCountry() + "CHECK_KEY_SALT"));

		JSONObject jsonObject = getNetworkResponse(null, values,
				R.string.register, "POST");
		
		// The user is saved before UserRegistered is read, so this happens even when the server
		// answers false.
		MyApplication.getInstance().saveCurrentUser();

		// getBoolean throws JSONException if UserRegistered is absent.
		return jsonObject.getBoolean("UserRegistered");
	}

	/**
	 * Gets SIP balance for call.
	 * 
	 * @return - phone balance.
	 * @throws JSONException
	 * @throws CustomException
	 */
	public JSONObject getBalance() throws JSONException, CustomException {
		ContentValues values = new ContentValues(2);
		values.put("UserId", Credentials.getInstance().getUserId());
		values.put("CheckKey", Utils.hash256(Credentials.getInstance()
				.getUserId() + "CHECK_KEY_SALT"));

		JSONObject jsonObject = getNetworkResponse(null, values, R.string.get_balance, "POST");
		// GEL, USD and EUR are all required; a missing one throws before anything is saved.
		Credentials.getInstance().setBalance(
				jsonObject.getDouble("GEL"),
				jsonObject.getDouble("USD"),
				jsonObject.getDouble("EUR"));
		
		MyApplication.getInstance().saveCurrentUser();

		return jsonObject;
	}

	/**
	 * Try to get myphone Contact by phone number.
	 * 
	 * @param number
	 *            - phone number.
	 * @return - myphone contact.
	 */
	private Contact getMyphoneContactByNumber(String number) {
		// Scans every phone of every contact, skipping null contacts. A number matches when it
		// equals the stored number, or equals "+995" plus it; for example, stored "599123456"
		// matches "+995599123456". The first match is marked with setMyphoneNumber(true) and
		// returned.
		for (int i = 0; i < MyApplication.getInstance().getAllContactList()
				.size(); i++) {
			if (MyApplication.getInstance().getAllContactList().get(i) != null) {
				List<Phone> phones = MyApplication.getInstance()
						.getAllContactList().get(i).getPhonesList();
				for (int j = 0; j < phones.size(); j++) {
					if (phones.get(j).getNumber().equals(number)
							|| number.equals("+995" + phones.get(j).getNumber())) {
						Contact contact = MyApplication.getInstance()
								.getAllContactList().get(i);
						contact.setMyphoneNumber(true);
						return contact;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Check which contacts have a myphone app and store them.
	 * 
	 * @throws JSONException
	 * @throws CustomException
	 */
	public void checkContacts() throws JSONException, CustomException {
		ContentValues values = new ContentValues(2);
		// The first character of the phones string is dropped before sending. Strings of length 0
		// or 1 skip the request entirely and leave every list as it was.
		if (MyApplication.getInstance().getPhonesString().length() > 1) {
			values.put("Numbers", MyApplication.getInstance()
					.getPhonesString().substring(1));
			values.put("CheckKey", Utils.hash256(MyApplication
					.getInstance().getPhonesString().substring(1)
					+ "CHECK_KEY_SALT"));

			JSONObject jsonObject = getNetworkResponse(null, values,
					R.string.check_contacts, "POST");
			JSONArray jsonArray = jsonObject.getJSONArray("Contacts");
			// Cleared only after a successful response, so a failed request keeps the old list.
			MyApplication.getInstance().getMyphoneContactList().clear();

			// Keyed by contact id, so a contact reached through several numbers is added only
			// once.
			HashMap<Long, Boolean> isContactAdded = new HashMap<Long, Boolean>();
			// Collects "/number/key/" for each pair. For example, {"599111":"555222"} yields
			// "/555222/599111/".
			String myPhoneNumbers = "/";
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObject = jsonArray.getJSONObject(i);
				Iterator<String> iterator = jsonObject.keys();

				while (iterator.hasNext()) {
					String key = iterator.next();
					String number = jsonObject.getString(key);
					myPhoneNumbers += (number + "/");
					myPhoneNumbers += (key + "/");
					Contact contact = getMyphoneContactByNumber(number);
					if (contact != null) {
						// continue skips the key lookup at 611 as well, when the contact found by
						// value has already been added.
						if (isContactAdded.containsKey(contact.getId())) {
							continue;
						} else {
							MyApplication.getInstance().getMyphoneMobileList()
									.put(key, number);
							MyApplication.getInstance().getMyphoneContactList()
									.add(contact);
							isContactAdded.put(contact.getId(), true);
						}
					}

					// The key is looked up as a second number and added under the same
					// key-to-number mapping.
					contact = getMyphoneContactByNumber(key);
					if (contact != null
							&& !isContactAdded.containsKey(contact.getId())) {
						MyApplication.getInstance().getMyphoneMobileList()
								.put(key, number);
						MyApplication.getInstance().getMyphoneContactList()
								.add(contact);
						isContactAdded.put(contact.getId(), true);
					}
				}
			}

			// Replaces the stored string; checkContact later appends to it.
			MyApplication.getInstance().setMyphonePhonesString(myPhoneNumbers);

			// String.compareTo is case-sensitive, so uppercase names sort before lowercase ones.
			// charAt(0) below throws on an empty full name.
			Collections.sort(MyApplication.getInstance()
					.getMyphoneContactList(), new Comparator<Contact>() {
				@Override
				public int compare(Contact lhs, Contact rhs) {
					return lhs.getFullName().compareTo(rhs.getFullName());
				}
			});

			isContactAdded.clear();
			MyApplication.getInstance().getMyphoneSectionToPosition().clear();
			// Records the first position of each section. For example, "Amy", "Ann", "Bob" give
			// A→0 at i=0, nothing at i=1 (same initial) and B→2. A change from a non-Latin initial
			// to a Latin one records nothing here; the fill loop below supplies it.
			for (int i = 0; i < MyApplication.getInstance()
					.getMyphoneContactList().size(); i++) {
				char initial = MyApplication.getInstance().getMyphoneContactList()
						.get(i).getFullName().toUpperCase().charAt(0);
				if (i > 0) {
					char previousInitial = MyApplication.getInstance()
							.getMyphoneContactList().get(i - 1).getFullName()
							.toUpperCase().charAt(0);

					if (initial != previousInitial
							&& Utils.isLatinLetter(initial)
							&& Utils.isLatinLetter(previousInitial)) {
						MyApplication.getInstance().getMyphoneSectionToPosition()
								.put(String.valueOf(initial), i);
					} else if (initial != previousInitial
							&& !Utils.isLatinLetter(initial)
							&& Utils.isLatinLetter(previousInitial)) {
						MyApplication.getInstance().getMyphoneSectionToPosition()
								.put("#", i);
					}
				} else if (i == 0) {
					if (Utils.isLatinLetter(initial)) {
						MyApplication.getInstance().getMyphoneSectionToPosition()
								.put(String.valueOf(initial), i);
					} else {
						MyApplication.getInstance().getMyphoneSectionToPosition()
								.put("#", i);
					}
				}
			}
			// Runs only for a non-empty list. "A" defaults to 0 so that the chain of copies below
			// always starts from a value.
			if (MyApplication.getInstance().getMyphoneContactList().size() > 0) {
				if (!MyApplication.getInstance().getMyphoneSectionToPosition()
						.containsKey("A")) {
					MyApplication.getInstance().getMyphoneSectionToPosition()
							.put("A", 0);
				}
				// Sections without contacts point to the previous section's position
				for (int i = 1; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".length(); i++) {
					// With A→0 and B→2 and no C, C gets 2, and so does every later missing letter.
					// "#" copies Z when absent.
					if (!MyApplication.getInstance().getMyphoneSectionToPosition()
							.containsKey("ABCDEFGHIJKLMNOPQRSTUVWXYZ#".charAt(i)
									+ "")) {
						MyApplication
								.getInstance()
								.getMyphoneSectionToPosition()
								.put("ABCDEFGHIJKLMNOPQRSTUVWXYZ#".charAt(i)
										+ "",
										MyApplication
												.getInstance()
												.getMyphoneSectionToPosition()
												.get("ABCDEFGHIJKLMNOPQRSTUVWXYZ#"
														.charAt(i - 1)
														+ ""));
					}
				}
			}

			// Persists the rebuilt list, mobile map and number string.
			MyApplication.getInstance().saveCurrentUser();
		}
	}
	
	/**
	 * Check if a single phone number has a myphone app.
	 * 
	 * @param phoneNumber
	 *            - phone number to check.
	 * @return - myphone number of the contact, or empty string.
	 * @throws JSONException
	 * @throws CustomException
	 */
	public String checkContact(String phoneNumber) throws JSONException, CustomException {
		ContentValues values = new ContentValues(2);

		// A single number is sent as is; unlike checkContacts, no leading character is dropped.
		values.put("Numbers", phoneNumber);
		values.put("CheckKey", Utils.hash256(phoneNumber + "CHECK_KEY_SALT"));

		JSONObject jsonObject = getNetworkResponse(null, values, R.string.check_contacts, "POST");
		String sipNumber = "";
		JSONArray jsonArray = jsonObject.getJSONArray("Contacts");
		// Only the first contact object is used, and only its first key. An empty object makes
		// iterator.next() throw NoSuchElementException.
		if (jsonArray.length() > 0) {
			jsonObject = jsonArray.getJSONObject(0);
			Iterator<String> iterator = jsonObject.keys();
			String key = iterator.next();
			MyApplication.getInstance().getMyphoneMobileList().put(key, jsonObject.getString(key));
			String myPhoneNumbers = MyApplication.getInstance().getMyphonePhonesString();
			// Appends in the same "number/key/" shape as checkContacts, but uses the queried
			// phoneNumber rather than the response value.
			myPhoneNumbers += (phoneNumber + "/");
			myPhoneNumbers += (key + "/");
			MyApplication.getInstance().setMyphonePhonesString(myPhoneNumbers);
			sipNumber = jsonObject.getString(key);
		}

		// An empty string means Contacts was empty; otherwise this is the value stored under the
		// first key.
		return sipNumber;
	}
}
