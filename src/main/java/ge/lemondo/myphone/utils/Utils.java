package ge.lemondo.myphone.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;

import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.sip.CallManager;
import ge.lemondo.myphone.ui.authorization.login.activities.SplashScreenActivity;
import ge.lemondo.myphone.ui.common.MyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.infobip.mobile.messaging.MobileMessaging;
import org.json.JSONObject;

/**
 * @class Utils
 * 
 * @description Common static helpers: phone numbers, hashing, server errors, images, resources
 *              and application state.
 */
public class Utils {

	/**
	 * FAQ entries as JSON arrays of {"key": question, "value": answer}. The answer "__TARIFF__"
	 * makes FAQActivity open the tariffs page.
	 */
	public static class FAQ {
		public static String EN = "["
				+ "{\"key\":\"How do I make a call?\",\"value\":\"Open the Keypad tab, type the number and tap the call button, or tap a number in a contact's details.\"},"
				+ "{\"key\":\"Who can I chat with for free?\",\"value\":\"Contacts who use the app are marked in your contacts list. Messages to them are free.\"},"
				+ "{\"key\":\"How do I send an SMS?\",\"value\":\"Start a chat with a Georgian mobile number. The message is delivered as a free SMS.\"},"
				+ "{\"key\":\"How do I block a contact?\",\"value\":\"Open the contact, tap edit, then Block user. Messages from a blocked number are not shown.\"},"
				+ "{\"key\":\"How do I change my account details?\",\"value\":\"Open Account settings to change your birth date and gender.\"},"
				+ "{\"key\":\"What are the call rates?\",\"value\":\"__TARIFF__\"}]";
		public static String GE = "["
				+ "{\"key\":\"როგორ დავრეკო?\",\"value\":\"გახსენით კლავიატურის ჩანართი, აკრიფეთ ნომერი და დააჭირეთ ზარის ღილაკს, ან შეეხეთ ნომერს კონტაქტის დეტალებში.\"},"
				+ "{\"key\":\"ვის შეიძლება მივწერო უფასოდ?\",\"value\":\"კონტაქტები, ვინც აპლიკაციას იყენებს, მონიშნულია კონტაქტების სიაში. მათთვის შეტყობინებები უფასოა.\"},"
				+ "{\"key\":\"როგორ გავაგზავნო SMS?\",\"value\":\"დაიწყეთ ჩატი საქართველოს მობილურ ნომერთან. შეტყობინება მიდის უფასო SMS-ად.\"},"
				+ "{\"key\":\"როგორ დავბლოკო კონტაქტი?\",\"value\":\"გახსენით კონტაქტი, დააჭირეთ რედაქტირებას, შემდეგ დაბლოკვას. დაბლოკილი ნომრის შეტყობინებები არ ჩანს.\"},"
				+ "{\"key\":\"როგორ შევცვალო ანგარიშის მონაცემები?\",\"value\":\"ანგარიშის პარამეტრებში შეგიძლიათ შეცვალოთ დაბადების თარიღი და სქესი.\"},"
				+ "{\"key\":\"რა ღირს ზარები?\",\"value\":\"__TARIFF__\"}]";
	}

	/**
	 * Lowercase hex SHA-256 of the UTF-8 bytes of text.
	 */
	public static String hash256(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(
					text.getBytes(StandardCharsets.UTF_8));
			StringBuilder result = new StringBuilder();
			for (byte b : hash) {
				result.append(String.format("%02x", b));
			}
			return result.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Drops spaces, dashes and brackets, then the Georgian country code (+995, 00995 or 995)
	 * before a 9-digit national number: "+995 (555) 12-34-56" gives "555123456". Foreign
	 * numbers keep their "+". Null stays null.
	 */
	public static String parsePhoneNumber(String number) {
		if (number == null) {
			return null;
		}
		return number.replaceAll("[\\s\\-()]", "").replaceFirst(
				"^(\\+|00)?995(?=\\d{9}$)", "");
	}

	/**
	 * Throws the server's error: an "ErrorCode" starting with "err" ("err305" gives type 305,
	 * other codes EXCEPTION_UNDEFINED) with "ErrorDescription" as the message.
	 */
	public static void checkErrorException(JSONObject jObject)
			throws CustomException {
		String code = jObject.optString("ErrorCode", "");
		if (code.startsWith("err")) {
			int type = CustomException.EXCEPTION_UNDEFINED;
			try {
				type = Integer.parseInt(code.substring(3));
			} catch (NumberFormatException e) {
			}
			throw new CustomException(jObject.optString("ErrorDescription",
					code), type);
		}
	}

	/**
	 * First key mapped to value, or null.
	 */
	public static String getKeyByValue(String value, HashMap<String, String> map) {
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (entry.getValue() != null && entry.getValue().equals(value)) {
				return entry.getKey();
			}
		}
		return null;
	}

	public static boolean isPhoneBlocked(String number) {
		return MyApplication.getInstance().getBlockedContacts()
				.contains("|" + parsePhoneNumber(number) + "|");
	}

	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean isNumeric(String text) {
		return text != null && text.matches("\\d+");
	}

	/**
	 * A message text that names a .jpg, .jpeg or .png file, with or without a scheme.
	 */
	public static boolean isImageUrl(String text) {
		return text != null && text.matches("(?i)\\S+\\.(jpg|jpeg|png)");
	}

	public static boolean isLatinLetter(char c) {
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
	}

	public static boolean isToday(Date date) {
		return isSameDay(date, Calendar.getInstance());
	}

	public static boolean isYesterday(Date date) {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		return isSameDay(date, yesterday);
	}

	private static boolean isSameDay(Date date, Calendar day) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR) == day.get(Calendar.YEAR)
				&& calendar.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Path of the signed-in user's picture in the files dir, or "" while there is none.
	 */
	public static String getUserImagePath() {
		File file = new File(MyApplication.getInstance().getFilesDir(), "user_image.png");
		return file.exists() ? file.getAbsolutePath() : "";
	}

	public static int getColor(Context context, int colorRes) {
		return ContextCompat.getColor(context, colorRes);
	}

	public static int[] getImageResourcesArray(Context context, int arrayRes) {
		TypedArray array = context.getResources().obtainTypedArray(arrayRes);
		int[] resources = new int[array.length()];
		for (int i = 0; i < resources.length; i++) {
			resources[i] = array.getResourceId(i, 0);
		}
		array.recycle();
		return resources;
	}

	public static int getImageResourceIdFromArray(Context context, int index, int arrayRes) {
		TypedArray array = context.getResources().obtainTypedArray(arrayRes);
		int resource = array.getResourceId(index, 0);
		array.recycle();
		return resource;
	}

	public static float dipToPx(Context context, int dip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * @return - {width, height} of the screen in pixels.
	 */
	public static int[] getScreenSizes(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}

	/**
	 * Decodes the image halving its size while both sides stay at least requiredSize.
	 */
	public static Bitmap decodeUri(Context context, Uri uri, int requiredSize)
			throws FileNotFoundException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);

		int scale = 1;
		while (options.outWidth / (scale * 2) >= requiredSize
				&& options.outHeight / (scale * 2) >= requiredSize) {
			scale *= 2;
		}

		options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
	}

	/**
	 * @return - rotation in degrees that the image's EXIF orientation asks for.
	 */
	public static int getBitmapOrientation(Context context, Uri uri) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} finally {
			in.close();
		}
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Scales the bitmap so its longer side is maxSize, keeping the aspect ratio.
	 */
	public static Bitmap getResizedBitmap(Bitmap bitmap, int maxSize) {
		float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
		if (ratio > 1) {
			return Bitmap.createScaledBitmap(bitmap, maxSize, Math.max(1, (int) (maxSize / ratio)), true);
		}
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (maxSize * ratio)), maxSize, true);
	}

	/**
	 * A new bitmap scaled to the given width, keeping the aspect ratio (callers recycle the source).
	 */
	public static Bitmap resizeBitmapByWidth(Context context, Bitmap bitmap, int width) {
		int height = Math.max(1, (int) ((long) bitmap.getHeight() * width / bitmap.getWidth()));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		return scaled != bitmap ? scaled : bitmap.copy(bitmap.getConfig(), true);
	}

	public static String getStackTraceString(Throwable exception) {
		StringWriter writer = new StringWriter();
		exception.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static void installAMDCUncaughtExceptionHandler() {
		Thread.setDefaultUncaughtExceptionHandler(new AMDCUncaughtExceptionHandler());
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) MyApplication
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isDebug(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Registers the device for pushes to the signed-in user's mobile number; InfobipBroadcastReceiver
	 * keeps the registration.
	 */
	public static void setInfobipUser(Context context) {
		MobileMessaging.getInstance(context).setMsisdn(Credentials.getInstance().getMobileNo());
	}

	public static void disableInfobip(Context context) {
		MobileMessaging.getInstance(context).disablePushRegistration();
	}

	/**
	 * Forgets the user (credentials and saved preferences), stops SIP and chat (SipService) and
	 * shows the start screen again.
	 */
	public static void signOut() {
		MyApplication.getInstance().clearCurrentUser();
		Credentials.getInstance().clear();
		CallManager.getInstance().deinit();

		Intent intent = new Intent(MyApplication.getInstance(), SplashScreenActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		MyApplication.getInstance().startActivity(intent);
	}
}
