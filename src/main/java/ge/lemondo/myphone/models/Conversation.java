/*
 * Models a chat thread that exists both as a row in the Conversations table and as an entry in the
 * application's shared in-memory conversation list. addPhone keeps phoneList in descending string
 * order. Each change through addPhone or removePhone rebuilds two values: phoneNumbersString, a
 * slash-joined key such as "555/333/", and phoneTitles, the comma-joined display names of everyone
 * except the account owner, whose index is kept in ownerPosition. The static lookups compare
 * against that key. saveOrUpdate writes the row, moves the conversation to the front of the shared
 * list, saves any unsaved phones and announces the change with a local broadcast.
 */
package ge.lemondo.myphone.models;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import ge.lemondo.myphone.db.LMDDBHelper;
import ge.lemondo.myphone.ui.common.MyApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Conversation {

    public static final String TABLE = "Conversations";
    public static final String _ID = "_id";
    public static final String FROM = "from_user";
    public static final String USER_NAME = "user_name";
    public static final String IS_GROUP = "is_group";
    public static final String PHONE_NUMBERS_STRING = "phone_numbers_string";
    public static final String CREATE_DATE = "create_date";
    public static final String LAST_MESSAGE_DATE = "last_message_date";
    public static final String LAST_MESSAGE = "last_message";
    public static final String IS_SMS = "is_sms";
    public static final String IS_READ = "is_read";
    public static final String BACKGROUND_INDEX = "background_index";

    /**
     * ownerPosition is the index of the account owner's phone in phoneList, set whenever the key
     * is rebuilt or parsed. getPhone uses it to step over the owner.
     */
    private int backgroundIndex = 0, ownerPosition;
    /**
     * -1 marks a conversation that has never been inserted. saveOrUpdate replaces it with the row
     * id returned by the insert.
     */
    private long id = -1;
    private String lastMessage, from, phoneNumbersString, phoneTitles;
    private Date createDate = new Date(), lastMessageDate = new Date();
    /**
     * Taken from the signed-in account when the object is built. Credentials.getEmail gives an
     * empty string here rather than null.
     */
    private String userName = Credentials.getInstance().getEmail();
    List<Phone> phoneList = new ArrayList<>();
    private boolean isGroup, isRead = true, isSms = false;

    /**
     * With addOwner set, the signed-in SIP number is added first, so the owner is part of the key
     * but left out of phoneTitles.
     */
    public Conversation(boolean addOwner) {
        if (addOwner) {
            Phone phone = Phone.getPhoneByNumber(Credentials.getInstance().getSipPhoneNumber());
            addPhone(phone);
        }
    }

    public List<Phone> getPhoneList() {
        if (phoneList == null) {
            phoneList = new ArrayList<>();
        }
        return phoneList;
    }

    /**
     * Ignores a number that is already present and otherwise inserts so the list stays in
     * descending string order. For example, with "555" and "111" present, adding "333" passes
     * "555", stops at "111" because it sorts lower, and lands at index 1, giving the key
     * "555/333/111/".
     */
    public void addPhone(Phone phone) {
        int i;
        for (i = 0; i < phoneList.size(); i++) {
            if (phoneList.get(i).getNumber().equals(phone.getNumber())) {
                return;
            } else if (phoneList.get(i).getNumber().compareTo(phone.getNumber()) < 0) {
                break;
            }
        }
        phoneList.add(i, phone);
        createPhoneString();
    }

    /**
     * Every number is followed by a slash, so the key for ["555","333"] is "555/333/". The owner
     * is skipped in the titles, and the substring drops the leading ", " added before the first
     * name.
     */
    private void createPhoneString() {
        phoneNumbersString = "";
        phoneTitles = "";
        for (int i = 0; i < phoneList.size(); i++) {
            phoneNumbersString += phoneList.get(i).getNumber() + "/";
            if (phoneList.get(i).getNumber().equals(Credentials.getInstance().getSipPhoneNumber())) {
                ownerPosition = i;
            } else {
                phoneTitles += ", " + phoneList.get(i).getDisplayName();
            }
        }
        if (phoneTitles.length() > 2) {
            phoneTitles = phoneTitles.substring(2);
        }
    }

    /**
     * Returns the removed phone, or null when the number is absent. The key and titles are rebuilt
     * in both cases.
     */
    public Phone removePhone(String number) {
        Phone phone = null;
        for (int i = 0; i < phoneList.size(); i++) {
            if (phoneList.get(i).getNumber().equals(number)) {
                phone = phoneList.get(i);
                phoneList.remove(i);
                break;
            }
        }
        createPhoneString();
        return phone;
    }

    public String getPhoneTitles() {
        return phoneTitles;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    /**
     * Setting a message also stamps the current time and marks the conversation read.
     */
    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
        lastMessageDate = new Date();
        isRead = true;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public boolean isSms() {
        return isSms;
    }

    public void setSms(boolean sms) {
        isSms = sms;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = new Date(createDate);
    }

    public String getPhoneNumbersString() {
        return phoneNumbersString;
    }

    /**
     * With setPhones false, only the stored key changes and phoneList is left as it was. With
     * true, the list is rebuilt from the key in the key's own order, without re-sorting. Empty
     * tokens are skipped, each phone is marked as a myphone number and saved, and more than two
     * participants mark the conversation as a group.
     */
    public void setPhoneNumbersString(String phoneNumbersString, boolean setPhones) {
        this.phoneNumbersString = phoneNumbersString;

        if (setPhones) {
            String[] numbers = phoneNumbersString.split("/");
            phoneTitles = "";
            phoneList.clear();
            for (String number : numbers) {
                if (!TextUtils.isEmpty(number)) {
                    Phone phone = Phone.getPhoneByNumber(number);
                    phone.setMyphone(true);
                    phoneList.add(phone);
                    phone.save();
                    if (number.equals(Credentials.getInstance().getSipPhoneNumber())) {
                        ownerPosition = phoneList.size() - 1;

                    } else {
                        phoneTitles += ", " + phone.getDisplayName();
                    }
                }
            }

            if (phoneList.size() > 2) {
                isGroup = true;
            }
            if (phoneTitles.length() > 2) {
                phoneTitles = phoneTitles.substring(2);
            }
        }
    }

    public Phone getPhone(int pos) {
        // Maps a position that leaves out the owner onto phoneList by stepping over ownerPosition.
        // For example, with [A, owner, B] and ownerPosition 1, pos 0 gives A and pos 1 gives B.
        return pos >= ownerPosition && pos < phoneList.size() - 1 ? phoneList.get(pos + 1) : phoneList.get(pos);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Date getLastMessageDate() {
        return lastMessageDate;
    }

    public void setLastMessageDate(Date lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }

    public void setLastMessageDate(long lastMessageDate) {
        this.lastMessageDate = new Date(lastMessageDate);
    }

    public int getBackgroundIndex() {
        return backgroundIndex;
    }

    public void setBackgroundIndex(int backgroundIndex) {
        this.backgroundIndex = backgroundIndex;
    }

    /**
     * Only the fields put in the map are persisted. Participants are stored solely through
     * phoneNumbersString, so the key must be current before saving.
     */
    public void saveOrUpdate() {

        LMDDBHelper db = LMDDBHelper.getInstance();
        HashMap<String, Object> valuesHashMap = new HashMap<>(10);
        valuesHashMap.put(Conversation.FROM, from);
        valuesHashMap.put(Conversation.USER_NAME, userName);
        valuesHashMap.put(Conversation.CREATE_DATE, createDate.getTime());
        valuesHashMap.put(Conversation.PHONE_NUMBERS_STRING, phoneNumbersString);
        valuesHashMap.put(Conversation.LAST_MESSAGE_DATE, lastMessageDate.getTime());
        valuesHashMap.put(Conversation.LAST_MESSAGE, lastMessage);
        valuesHashMap.put(Conversation.IS_SMS, isSms ? 1 : 0);
        valuesHashMap.put(Conversation.IS_READ, isRead ? 1 : 0);
        valuesHashMap.put(Conversation.IS_GROUP, isGroup ? 1 : 0);
        valuesHashMap.put(Conversation.BACKGROUND_INDEX, backgroundIndex);
        // A new conversation is inserted and placed at the head of the shared list. An existing
        // one is updated by _id and moved to the head, which keeps the list ordered by most recent
        // save.
        if (id == -1) {
            this.id = db.executeInsert(TABLE, valuesHashMap);
            MyApplication.getInstance().getConversationList().add(0, this);

        } else {
            HashMap<String, Object> whereArgsHashMap = new HashMap<>(1);
            whereArgsHashMap.put(Conversation._ID, this.id);
            db.executeUpdate(TABLE, valuesHashMap, whereArgsHashMap);
            // The remove matches this same object, because Conversation does not override equals.
            MyApplication.getInstance().getConversationList().remove(this);
            MyApplication.getInstance().getConversationList().add(0, this);
        }

        // Phones with id -1 have never been stored, so they are saved here. Phones that are
        // already stored are not rewritten.
        for (int i = 0; i < phoneList.size(); i++) {
            if (phoneList.get(i).getId() == -1) {
                phoneList.get(i).save();
            }
        }

        // Send broadcast
        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .sendBroadcast(new Intent("ge.lemondo.myphone.conversation_save"));
    }

    public void delete() {
        LMDDBHelper db = LMDDBHelper.getInstance();
        HashMap<String, Object> hashMap = new HashMap<>(1);
        hashMap.put(Message.CONVERSATION_ID, this.id);
        db.executeDelete(Message.TABLE, hashMap);
        hashMap.clear();
        hashMap.put(Conversation._ID, this.id);
        db.executeDelete(Conversation.TABLE, hashMap);
    }

    /**
     * Searches the shared list for an exact key match, and with several matches the last one wins
     * because the loop does not stop early. When nothing matches, a new unsaved conversation (id
     * -1) is built from the key, which also saves its phones.
     */
    public static Conversation getConversationByNumbers(String numbers) {
        Conversation conversation = null;
        for (int i = 0; i < MyApplication.getInstance().getConversationList().size(); i++) {
            if (MyApplication.getInstance().getConversationList().get(i).getPhoneNumbersString().equals(numbers)) {
                conversation = MyApplication.getInstance().getConversationList().get(i);
            }
        }
        if (conversation == null) {
            conversation = new Conversation(false);
            conversation.setPhoneNumbersString(numbers, true);
        }
        return conversation;
    }

    public static Conversation getConversationById(long id) {
        for (int i = 0; i < MyApplication.getInstance().getConversationList().size(); i++) {
            if (MyApplication.getInstance().getConversationList().get(i).getId() == id) {
                return MyApplication.getInstance().getConversationList().get(i);
            }
        }
        return null;
    }

    /**
     * Unlike getConversationByNumbers, this returns the first exact key match and gives null
     * instead of creating a conversation.
     */
    public static Conversation getConversationByPhones(String phoneNumbersString) {
        for (int i = 0; i < MyApplication.getInstance().getConversationList().size(); i++) {
            if (MyApplication.getInstance().getConversationList().get(i).getPhoneNumbersString().equals(phoneNumbersString)) {
                return MyApplication.getInstance().getConversationList().get(i);
            }
        }
        return null;
    }
}
