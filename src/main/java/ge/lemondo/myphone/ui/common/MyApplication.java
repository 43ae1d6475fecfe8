/*
 * An Android Application subclass that serves as a process-wide singleton for preferences, cached
 * lists, system services and background server calls. onCreate must run first. It sets the static
 * instance, opens the preference file, restores the signed-in user and phone list, gets the system
 * services, applies the saved language and parses the FAQ arrays. Most getters create their list
 * or map on first use, and the phone and conversation lists are filled from database rows through
 * LMDDBHelper. The favorite, blocked and number strings are cached in fields and mirrored into
 * preferences. getResponseFromServer runs a request on a new thread and hands the outcome back
 * through the Handler made in onCreate. refreshFavoriteContacts rebuilds the favorite list and its
 * section map on the main looper, then broadcasts.
 */
package ge.lemondo.myphone.ui.common;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.GoogleAnalytics;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.db.LMDDBHelper;
import ge.lemondo.myphone.models.Contact;
import ge.lemondo.myphone.models.Conversation;
import ge.lemondo.myphone.models.Country;
import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.models.Gender;
import ge.lemondo.myphone.models.Phone;
import ge.lemondo.myphone.models.RecentCall;
import ge.lemondo.myphone.sip.CallManager;
import ge.lemondo.myphone.ui.common.listeners.ResponseFromServerInterface;
import ge.lemondo.myphone.ui.navigation.MainActivity;
import ge.lemondo.myphone.utils.AnalyticsTrackers;
import ge.lemondo.myphone.utils.CustomException;
import ge.lemondo.myphone.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.infobip.mobile.messaging.MobileMessaging;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application class holding app-wide state and preferences.
 */
public class MyApplication extends Application {
    /**
     * Assigned in onCreate, so getInstance returns null until the framework has created the
     * application. Every getter here that calls MyApplication.getInstance() relies on this.
     */
    private static MyApplication instance;

    //MARK: - VoIP
    static {
        // Runs once, when the class is first initialized. A failure to load openh264 or yuv is
        // caught and only printed. pjsua2 is loaded outside the try, so its error is not caught
        // here and class initialization fails.
        try {
            System.loadLibrary("openh264");
            System.loadLibrary("yuv");
        } catch (Exception | UnsatisfiedLinkError e) {
            System.out.println("UnsatisfiedLinkError: " + e.getMessage());
            System.out.println("This could be safely ignored if you " +
                    "don't need video.");
        }
        System.loadLibrary("pjsua2");
        System.out.println("Library loaded");
    }

    /**
     * Created in onCreate, so it is bound to the thread that runs onCreate. getResponseFromServer
     * posts its results through it to reach that thread.
     */
    private Handler handler;

    private List<Country> countries;

    private AudioManager mAudiomanager;
    private NotificationManager mNotificationManager;
    PowerManager powerManager;
    private InputMethodManager inputMethodManager;
    /**
     * onCreate sets this to true only when the "is_signed" preference is true; otherwise it stays
     * false until setFirstEnter is called.
     */
    private boolean firstEnter;
    private boolean myPhoneContactSynching;

    public PowerManager getPowerManager() {
        return powerManager;
    }

    /**
     * Each inner list is one group of calls. removeRecentCalls identifies a group by the id of its
     * first element.
     */
    private List<List<RecentCall>> recentCalls;
    private List<Contact> myphoneContactList;
    private HashMap<String, String> myphoneMobileList;
    private List<Contact> favoriteContactList;
    private List<Contact> allContactList;
    private List<Conversation> conversationList;
    private List<Phone> phoneList;
    private Contact editedContact;

    /**
     * Maps a section label to the position in the matching contact list where that section starts.
     * The favorite map is filled by refreshFavoriteContacts.
     */
    private HashMap<String, Integer> allSectionToPosition = new HashMap<>();
    private HashMap<String, Integer> favoriteSectionToPosition = new HashMap<>();
    private HashMap<String, Integer> myphoneSectionToPosition = new HashMap<>();

    public HashMap<String, String> getMyphoneMobileList() {
        if (myphoneMobileList == null) {
            myphoneMobileList = new HashMap<>();
        }
        return myphoneMobileList;
    }

    public boolean isFirstEnter() {
        return firstEnter;
    }

    public void setFirstEnter(boolean firstEnter) {
        this.firstEnter = firstEnter;
    }

    public boolean isMyPhoneContactSynching() {
        return myPhoneContactSynching;
    }

    public void setMyPhoneContactSynching(boolean myPhoneContactSynching) {
        this.myPhoneContactSynching = myPhoneContactSynching;
    }

    public InputMethodManager getInputMethodManager() {
        return inputMethodManager;
    }

    /**
     * phoneList is assigned before getPhonesListFromDb runs. That method calls getPhoneList again,
     * and because the field is then non-null, the second call returns at once instead of
     * recursing.
     */
    public List<Phone> getPhoneList() {
        if (phoneList == null) {
            phoneList = new ArrayList<>();
            getPhonesListFromDb();
        }
        return phoneList;
    }

    /**
     * An empty string means "not yet read": the getters reload from preferences whenever the
     * cached value is empty.
     */
    private String favoriteContacts = "";
    private String blockedContacts = "";

    /**
     * phonesString is held in memory only. Unlike the other strings, it is never written to
     * preferences.
     */
    private String phonesString = "";
    private String myphonePhonesString = "";
    private String currentChat;

    public String getCurrentChat() {
        return currentChat;
    }

    public void setCurrentChat(String currentChat) {
        this.currentChat = currentChat;
    }

    public String getMyphonePhonesString() {
        // The default "/" makes the cached value non-empty after the first read when nothing is
        // stored, so later calls skip the preference lookup.
        if (TextUtils.isEmpty(myphonePhonesString)) {
            myphonePhonesString = MyApplication.getInstance().getValue("myphone_contacts", "/");
        }

        return myphonePhonesString;
    }

    // Returns the "/"-separated entry that ends with the given number, or "" if none
    public String getMyphoneNumberByNumber(String number) {
        String myphoneNumberList = getMyphonePhonesString();
        // The trailing "/" in the search anchors the match at the end of an entry. For list
        // "/995555123/" and number "555123", indexOf gives 4, and substring(0, 4+6) is
        // "/995555123". The text after its last "/" is "995555123", which is returned. Only the
        // first match counts.
        if (myphoneNumberList.contains(number + "/")) {
            myphoneNumberList = myphoneNumberList.substring(0, myphoneNumberList.indexOf(number + "/") + number.length());
            return myphoneNumberList.substring(myphoneNumberList.lastIndexOf("/") + 1);
        }

        return "";
    }

    public void setMyphonePhonesString(String myphonePhonesString) {
        // The value is committed to preferences before the cache field is updated.
        MyApplication.getInstance().savePreference("myphone_contacts", myphonePhonesString);
        this.myphonePhonesString = myphonePhonesString;
    }


    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // getRunningServices(Integer.MAX_VALUE) asks for every running service the system will
        // report. A match is an exact comparison of fully qualified class names.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public String getFavoriteContacts() {
        // The default "|" lets ids wrapped as "|id|" be tested with contains, as
        // refreshFavoriteContacts does. The default is also non-empty, so an unset key is read
        // only once.
        if (TextUtils.isEmpty(favoriteContacts)) {
            favoriteContacts = MyApplication.getInstance().getValue("favorite_contacts", "|");
        }

        return favoriteContacts;
    }

    public List<Conversation> getConversationList() {
        // When the user is not signed in, getConversationsListFromDb adds nothing. The list then
        // stays empty, and later calls do not retry the load because the field is already
        // non-null.
        if (conversationList == null) {
            conversationList = new ArrayList<>();
            getConversationsListFromDb();
        }

        return conversationList;
    }

    public String getPhonesString() {
        return phonesString;
    }

    public void setPhonesString(String phonesString) {
        this.phonesString = phonesString;
    }

    public void setFavoriteContacts(String favoriteContacts) {
        this.favoriteContacts = favoriteContacts;
        MyApplication.getInstance().savePreference("favorite_contacts", favoriteContacts);
    }

    public String getBlockedContacts() {
        if (TextUtils.isEmpty(blockedContacts)) {
            // The key is the current account's e-mail plus "_block", so each account keeps its own
            // blocked string. Because the default is "", an unset key is read again on every call.
            blockedContacts = MyApplication.getInstance().getValue(Credentials.getInstance().getEmail() + "_block", "");
        }

        return blockedContacts;
    }

    public void setBlockedContacts(String blockedContacts) {
        this.blockedContacts = blockedContacts;
        MyApplication.getInstance().savePreference(Credentials.getInstance().getEmail() + "_block", blockedContacts);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * Both arrays are null until initFAQ runs at the end of onCreate.
     */
    private JSONArray FAQ_EN = null;
    private JSONArray FAQ_GE = null;

    private void initFAQ() {
        // If either string fails to parse, both arrays become empty, so getFAQByLang never returns
        // null after onCreate.
        try {
            FAQ_EN = new JSONArray(Utils.FAQ.EN);
            FAQ_GE = new JSONArray(Utils.FAQ.GE);
        } catch (JSONException e) {
            FAQ_EN = new JSONArray();
            FAQ_GE = new JSONArray();
            e.printStackTrace();
        }
    }

    public JSONArray getFAQByLang() {
        // Any saved language other than "en" selects FAQ_GE.
        return getInstance().getValue("Lang", "en").equals("en") ? FAQ_EN : FAQ_GE;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // instance and settingsPreference must be set before the getValue calls below, because
        // those go through getInstance() and the preference field.
        instance = this;
        handler = new Handler();

        settingsPreference = getSharedPreferences("Myphone", MODE_PRIVATE);

        // The saved user is restored into Credentials before anything that reads the account, such
        // as the e-mail-based keys. Messaging is started without its own notification display, and
        // only for signed-in users.
        boolean isSigned = getInstance().getValue("is_signed", false);
        if (isSigned) {
            MyApplication.getInstance().getCurrentUser();
            getPhonesListFromDb();
            firstEnter = true;

            new MobileMessaging.Builder(this).withoutDisplayNotification().build();
        }

        AnalyticsTrackers.initialize(this);

        GoogleAnalytics.getInstance(this).setDryRun(false);


        powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);

        Utils.installAMDCUncaughtExceptionHandler();
        // The returned CallManager is discarded; the call is made only so that the singleton is
        // created at startup.
        CallManager.getInstance();

        mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        mAudiomanager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // applyLanguage reads the "Lang" preference, so it must follow the assignment of
        // settingsPreference above.
        applyLanguage();

        initFAQ();
    }

    /**
     * The saved language becomes the JVM default locale and the resource locale. The new
     * Configuration carries only the locale; it is returned for an activity's own resources.
     */
    public Configuration applyLanguage() {
        String lang = MyApplication.getInstance().getValue("Lang", "en");
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        // Null display metrics leave the current metrics unchanged; only the locale in config is
        // applied.
        getResources().updateConfiguration(config, null);
        return config;
    }

    /**
     * Opened in onCreate under MODE_PRIVATE. Every getValue and savePreference overload
     * dereferences it, so they only work after onCreate.
     */
    private SharedPreferences settingsPreference;

    public boolean getValue(String key, boolean defaultValue) {
        return settingsPreference.getBoolean(key, defaultValue);
    }

    public String getValue(String key, String defaultValue) {
        return settingsPreference.getString(key, defaultValue);
    }

    public int getValue(String key, int defaultValue) {
        return settingsPreference.getInt(key, defaultValue);
    }

    public void savePreference(String key, String value) {
        // commit writes synchronously and blocks the calling thread until the file is stored.
        SharedPreferences.Editor editor = settingsPreference.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void savePreference(String key, int value) {
        SharedPreferences.Editor editor = settingsPreference.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void savePreference(String key, boolean value) {
        SharedPreferences.Editor editor = settingsPreference.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }


    /**
     * These wrappers use the NotificationManager obtained in onCreate. Posting again with the same
     * id replaces the earlier notification.
     */
    public void showNotification(int id, Notification notification) {
        mNotificationManager.notify(id, notification);
    }

    public void cancelNotification(int id) {
        mNotificationManager.cancel(id);
    }

    public void cancelAllNotification() {
        mNotificationManager.cancelAll();
    }

    public AudioManager getAudiomanager() {
        return mAudiomanager;
    }

    public void updateNotification(int id) {
        // Tapping the notification starts MainActivity in a fresh task, because the flags clear
        // any existing task. setAutoCancel(false) keeps the notification shown after the tap.
        Intent activityIntent = new Intent(getBaseContext(), MainActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, activityIntent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext())
                .setTicker("")
                .setSmallIcon(R.drawable.barcode_icon)
                .setAutoCancel(false)
                .setContentTitle("Myphone is running")
                .setContentIntent(pendingIntent);
        mNotificationManager.notify(id, notificationBuilder.build());
    }

    public void getResponseFromServer(ResponseFromServerInterface request) {
        // Each call starts a new thread, and sendToServer runs there rather than on the caller's
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CustomException error = null;
                Object result = null;

                // The callback receives either a result with a null error, or a null result with
                // an error. A CustomException is passed through as it is. JSONException and
                // ParseException become one generic CustomException with code EXCEPTION_UNDEFINED.
                try {
                    result = request.sendToServer();
                } catch (CustomException e) {
                    error = e;
                } catch (JSONException | ParseException e) {
                    error = new CustomException("Problem occured, try again...", CustomException.EXCEPTION_UNDEFINED);
                }

                // Copied into final locals so the anonymous Runnable below can capture them.
                final CustomException finalError = error;
                final Object finalResult = result;

                // The callback runs on the Handler's thread, where it can touch the UI.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        request.responseInUiThread(finalResult, finalError);
                    }
                });
            }
        }).start();
    }

    public List<Country> getCountries() {
        // Country.getCountries is called once; later calls return the same list.
        if (countries == null) {
            countries = Country.getCountries();
        }

        return countries;
    }

    public List<List<RecentCall>> getRecentCalls() {
        if (recentCalls == null) {
            recentCalls = new ArrayList<>();
        }

        return recentCalls;
    }

    public List<Contact> getAllContactList() {
        if (allContactList == null) {
            allContactList = new ArrayList<>();
        }

        return allContactList;
    }

    public List<Contact> getMyphoneContactList() {
        if (myphoneContactList == null) {
            myphoneContactList = new ArrayList<>();
        }

        return myphoneContactList;
    }

    public List<Contact> getFavoriteContactList() {
        if (favoriteContactList == null) {
            favoriteContactList = new ArrayList<>();
        }

        return favoriteContactList;
    }

    public HashMap<String, Integer> getAllSectionToPosition() {
        if (allSectionToPosition == null) {
            allSectionToPosition = new HashMap<>();
        }

        return allSectionToPosition;
    }

    public HashMap<String, Integer> getFavoriteSectionToPosition() {
        if (favoriteSectionToPosition == null) {
            favoriteSectionToPosition = new HashMap<>();
        }

        return favoriteSectionToPosition;
    }

    public HashMap<String, Integer> getMyphoneSectionToPosition() {
        if (myphoneSectionToPosition == null) {
            myphoneSectionToPosition = new HashMap<>();
        }

        return myphoneSectionToPosition;
    }

    /**
     * The list must be non-empty and recentCalls must already exist, since the field is used
     * directly. Only the first group whose leading element has the same id is removed.
     */
    public void removeRecentCalls(List<RecentCall> list) {
        long id = list.get(0).getId();
        for (int i = 0; i < recentCalls.size(); i++) {
            if (recentCalls.get(i).get(0).getId() == id) {
                recentCalls.remove(i);
                break;
            }
        }
    }

    /**
     * Writes the Credentials singleton as JSON, using the same keys that getCurrentUser reads
     * back. The birthday is stored as "yyyy-MM-dd". The three balance entries, indexes 0 to 2, are
     * written only when the balance array is non-null. If a put throws, the partly filled object
     * is still returned.
     */
    private JSONObject getCurrentUserJsonObject() {
        Credentials credentials = Credentials.getInstance();

        JSONObject user = null;

        try {
            user = new JSONObject();

            user.put("Status", credentials.getStatus());
            user.put("UserId", credentials.getUserId());
            user.put("FirstName", credentials.getName());
            user.put("LastName", credentials.getSurname());
            user.put("PersonalID", credentials.getPersonalId());
            user.put("Address", credentials.getAddress());
            user.put("City", credentials.getCity());
            user.put("Country", credentials.getCountry());
            user.put("UserName", credentials.getEmail());
            user.put("MobileNo", credentials.getMobileNo());

            user.put("sipUserName", credentials.getSipUserName());
            user.put("sipPassword", credentials.getSipPassword());
            user.put("sipPhone", credentials.getSipPhoneNumber());
            user.put("Server", credentials.getServer());

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            user.put("Birthday", simpleDateFormat.format(credentials.getBirthday()));

            user.put("Gender", credentials.getGender().name());

            if (credentials.getAllBalance() != null) {
                user.put("balanceGEL", credentials.getAllBalance()[0]);
                user.put("balanceUSD", credentials.getAllBalance()[1]);
                user.put("balanceEUR", credentials.getAllBalance()[2]);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return user;
    }

    public void saveCurrentUser() {
        JSONObject creds = getCurrentUserJsonObject();

        SharedPreferences.Editor editor = settingsPreference.edit();
        // The JSON is stored under "creds", or an empty string when no object was built.
        // getCurrentUser treats the empty string as no saved user.
        editor.putString("creds", creds != null ? creds.toString() : "");
        editor.commit();
    }

    public void getCurrentUser() {
        String creds = settingsPreference.getString("creds", "");

        // Keys read with a bare getString or getDouble are required. If one is missing, the
        // exception ends the restore, and fields set before it stay set while later ones keep
        // their previous values. Keys guarded by isNull are optional.
        if (!TextUtils.isEmpty(creds)) {
            Credentials credentials = Credentials.getInstance();

            try {
                JSONObject user = new JSONObject(creds);
                credentials.setStatus(user.getString("Status"));
                credentials.setUserId(user.getString("UserId"));
                credentials.setName(user.getString("FirstName"));

                if (!user.isNull("LastName")) {
                    credentials.setSurname(user.getString("LastName"));
                }
                if (!user.isNull("PersonalID")) {
                    credentials.setPersonalId(user.getString("PersonalID"));
                }
                if (!user.isNull("Address")) {
                    credentials.setAddress(user.getString("Address"));
                }
                if (!user.isNull("City")) {
                    credentials.setCity(user.getString("City"));
                }
                if (!user.isNull("Country")) {
                    credentials.setCountry(user.getString("Country"));
                }
                credentials.setEmail(user.getString("UserName"));

                if (!user.isNull("MobileNo")) {
                    credentials.setMobileNo(user.getString("MobileNo"));
                }
                if (!user.isNull("Birthday")) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    // Uses the same "yyyy-MM-dd" pattern that getCurrentUserJsonObject writes, so
                    // the saved date parses back to the day it was saved from.
                    credentials.setBirthday(simpleDateFormat.parse(user.getString("Birthday")));
                }


                credentials.setSipUserName(user.getString("sipUserName"));
                credentials.setSipPassword(user.getString("sipPassword"));
                credentials.setSipPhoneNumber(user.getString("sipPhone"));
                credentials.setServer(user.getString("Server"));

                credentials.setBalance(user.getDouble("balanceGEL"), user.getDouble("balanceUSD"), user.getDouble("balanceEUR"));

                if (!user.isNull("Gender")) {
                    // The stored text is an enum constant name written with Gender.name(), so
                    // valueOf maps it back.
                    credentials.setGender(Gender.valueOf(user.getString("Gender")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void clearCurrentUser() {
        SharedPreferences.Editor editor = settingsPreference.edit();
        // Clears the whole preference file, not only "creds". Language, favorites, the blocked
        // lists, "is_signed" and every other saved key are removed as well.
        editor.clear();
        editor.commit();
    }

    //region Conversation
    public void getConversationsListFromDb() {
        // Conversations are read only for a signed-in user, and only rows whose user_name equals
        // the current e-mail. They are ordered newest last_message_date first, which becomes the
        // list order.
        boolean isSigned = getInstance().getValue("is_signed", false);
        if (isSigned) {
            String email = Credentials.getInstance().getEmail();
            // quotes are doubled so the e-mail stays a single SQL string literal
            String sql = String.format("SELECT c.* FROM %s c WHERE c.%s = '%s' ORDER BY c.%s DESC", "Conversations", "user_name",
                    email != null ? email.replace("'", "''") : null, "last_message_date");
            List<Map<String, Object>> rows = LMDDBHelper.getInstance().execQuery(sql);

            // The shared list is cleared before any row is added, so each load replaces the list
            // rather than appending to it.
            getConversationList().clear();

            Conversation conversation = null;
            if (rows != null && rows.size() > 0) {
                for (Map<String, Object> row : rows) {
                    conversation = new Conversation(false);
                    // Ids and dates arrive as row objects and are converted through toString.
                    // Dates are stored as epoch milliseconds.
                    conversation.setId(Long.valueOf(row.get("_id").toString()));
                    conversation.setPhoneNumbersString((String) row.get("phone_numbers_string"), true);
                    conversation.setCreateDate(new Date(Long.valueOf(row.get("create_date").toString())));
                    conversation.setFrom((String) row.get("from_user"));

                    // These fields are optional. If a conversion throws, the remaining fields in
                    // this block are skipped without notice, but the conversation is still added.
                    // An is_group value that is missing means false.
                    try {
                        conversation.setUserName((String) row.get("user_name"));
                        conversation.setSms(Integer.valueOf(row.get("is_sms").toString()) > 0);
                        if (row.get("is_read") != null) {
                            conversation.setRead(Integer.valueOf(row.get("is_read").toString()) > 0);
                        }
                        if (row.get("is_group") != null) {
                            conversation.setGroup(Integer.valueOf(row.get("is_group").toString()) > 0);
                        } else {
                            conversation.setGroup(false);
                        }
                    } catch (Exception e) {
                    }

                    conversation.setLastMessage((String) row.get("last_message"));
                    conversation.setLastMessageDate(new Date(Long.valueOf(row.get("last_message_date").toString())));
                    conversation.setBackgroundIndex(Integer.valueOf(row.get("background_index").toString()));
                    getConversationList().add(conversation);
                }
            }
        }
    }

    /**
     * A linear scan that returns the first conversation whose phone string matches exactly, or
     * null. It reads the field directly, so the list must already exist.
     */
    public Conversation getConversationByPhoneString(String conversationPhones) {
        for (int i = 0; i < conversationList.size(); i++) {
            if (conversationList.get(i).getPhoneNumbersString().equals(conversationPhones)) {
                return conversationList.get(i);
            }
        }

        return null;
    }
    //endregion

    //region Phones
    public void getPhonesListFromDb() {
        // Every row of Phones is loaded, whatever the signed-in account.
        String sql = String.format("SELECT * FROM %s ", "Phones");
        List<Map<String, Object>> rows = LMDDBHelper.getInstance().execQuery(sql);

        getPhoneList().clear();

        if (rows != null && rows.size() > 0) {
            for (Map<String, Object> row : rows) {
                Phone phone = new Phone();
                phone.setDisplayName((String) row.get("display_name"));
                phone.setNumber((String) row.get("number"));
                phone.setPhotoUri((String) row.get("photo_uri"));
                phone.setId(Long.valueOf(row.get("_id").toString()));

                // photo_thumbnail_uri and contact_id may be absent from a row, and contact_id may
                // be null, so both are set only when present.
                if (row.containsKey("photo_thumbnail_uri")) {
                    phone.setPhotoThumbnailUri((String) row.get("photo_thumbnail_uri"));
                }

                if (row.containsKey("contact_id") && row.get("contact_id") != null) {
                    phone.setContactId(Long.valueOf(row.get("contact_id").toString()));
                }

                // is_myphone is stored as an integer, and any value above 0 counts as true.
                phone.setMyphone(Integer.valueOf(row.get("is_myphone").toString()) > 0);

                phoneList.add(phone);
            }
        }
    }
    //endregion

    public void refreshFavoriteContacts() {
        // The shared favorite list and section map are rebuilt on the main thread, where they are
        // read, so no reader sees them half built. Listeners learn of the result from the broadcast
        // at the end.
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                getFavoriteContactList().clear();
                getFavoriteSectionToPosition().clear();
                List<Contact> nonLatinFavorites = new ArrayList<>();

                // Records ids already added, so a contact whose id appears twice in the full list
                // is added to the favorites only once.
                HashMap<Long, Boolean> isAdded = new HashMap<>();

                for (int i = 0; i < getAllContactList().size(); i++) {
                    // Ids are wrapped in "|" so that id 1 does not match inside 12.
                    if (getFavoriteContacts().contains("|" + allContactList.get(i).getId() + "|")) {
                        if (!isAdded.containsKey(allContactList.get(i).getId()) || !isAdded.get(allContactList.get(i).getId())) {
                            isAdded.put(allContactList.get(i).getId(), true);
                            // The section is the first character of the upper-cased full name.
                            // Latin initials keep the full list's order, and a section starts
                            // wherever the initial differs from the previous Latin favorite's. For
                            // example, Alex, Anna and Bob give A→0 and B→2.
                            char ch = allContactList.get(i).getFullName().toUpperCase().charAt(0);
                            if (Utils.isLatinLetter(ch)) {
                                favoriteContactList.add(allContactList.get(i));
                                int size = favoriteContactList.size();
                                if (size > 1) {
                                    char prevCh = favoriteContactList.get(size - 2).getFullName().toUpperCase().charAt(0);
                                    if (ch != prevCh) {
                                        getFavoriteSectionToPosition().put(String.valueOf(ch), size - 1);
                                    }
                                } else if (size == 1) {
                                    getFavoriteSectionToPosition().put(String.valueOf(ch), size - 1);
                                }
                            } else {
                                nonLatinFavorites.add(allContactList.get(i));
                            }
                        }
                    }
                }

                if (nonLatinFavorites.size() > 0) {
                    // Favorites with a non-Latin initial go after all Latin ones, under "#". For
                    // example, with three Latin and two non-Latin favorites, "#" maps to 3 and
                    // they fill positions 3 and 4.
                    MyApplication.getInstance().getFavoriteSectionToPosition().put("#", MyApplication.getInstance().getFavoriteContactList().size());
                    MyApplication.getInstance().getFavoriteContactList().addAll(nonLatinFavorites);
                    nonLatinFavorites.clear();
                }

                if (MyApplication.getInstance().getFavoriteContactList().size() > 0) {
                    // "A" is given position 0 so that the fill loop below always has a value to
                    // copy from.
                    if (!MyApplication.getInstance().getFavoriteSectionToPosition().containsKey("A")) {
                        MyApplication.getInstance().getFavoriteSectionToPosition().put("A", 0);
                    }

                    // sections without contacts point to the previous section's position
                    for (int i = 1; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".length(); i++) {
                        // Because each letter copies the already filled letter before it, gaps
                        // inherit the last real section. With only A→0 and B→2, C through Z all
                        // become 2, and so does "#" when there are no non-Latin favorites.
                        if (!MyApplication.getInstance().getFavoriteSectionToPosition().containsKey("" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".charAt(i))) {
                            MyApplication.getInstance().getFavoriteSectionToPosition().put("" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".charAt(i), MyApplication.getInstance().getFavoriteSectionToPosition().get("" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".charAt(i - 1)));
                        }
                    }
                }

                // The broadcast is sent once the list and map are complete.
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(new Intent("ge.lemondo.myphone.refresh_favorite_contacts"));
            }
        };

        // The rebuild is posted rather than run inline, even when called on the main thread, so
        // the method returns before the list changes. Listeners should wait for the broadcast.
        new Handler(getMainLooper()).post(refresh);
    }

    public Contact getEditedContact() {
        // Created empty on first use, so callers always get a Contact, even after
        // setEditedContact(null).
        if (editedContact == null) {
            editedContact = new Contact();
        }

        return editedContact;
    }

    public void setEditedContact(Contact editedContact) {
        this.editedContact = editedContact;
    }
}
