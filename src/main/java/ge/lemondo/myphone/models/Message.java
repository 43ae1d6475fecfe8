/*
 * Models one chat message stored in the Messages table, linked to a conversation by conversationId
 * and to a Phone row through phone_id. saveOrUpdate inserts a message whose id is still -1 and
 * otherwise updates its existing row. Before writing, it saves the phone if the phone has no id
 * yet. A static helper builds the JSON text for an outgoing message.
 */
package ge.lemondo.myphone.models;

import ge.lemondo.myphone.db.LMDDBHelper;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {

    public static final String TABLE = "Messages";
    public static final String _ID = "_id";
    public static final String CONVERSATION_ID = "conversation_id";
    public static final String PHONE_ID = "phone_id";
    public static final String CREATE_DATE = "create_date";
    public static final String CONTENT = "content";
    public static final String TYPE = "type";
    public static final String IS_SMS = "is_sms";

    private String content;
    private Date createDate;
    private long id = -1, conversationId;
    private int type;
    private Phone phone;
    private boolean isSms;

    /**
     * A new message is stamped with the time it was constructed. Code that loads stored messages
     * can overwrite this through setCreateDate.
     */
    public Message() {
        createDate = new Date();
    }

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public void setSms(boolean sms) {
        isSms = sms;
    }

    public boolean isSms() {
        return isSms;
    }

    public Phone getPhone() {
        return phone;
    }

    public void setPhone(Phone phone) {
        this.phone = phone;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The phone must be set before calling. conversationId is copied into the row unchanged.
     */
    public void saveOrUpdate() {

        LMDDBHelper db = LMDDBHelper.getInstance();
        HashMap<String, Object> valuesHashMap = new HashMap<>(4);
        valuesHashMap.put(CREATE_DATE, createDate.getTime());
        valuesHashMap.put(CONTENT, content);
        valuesHashMap.put(TYPE, type);
        // An unsaved phone is stored first, so that phone_id below holds its new id instead of -1.
        if (phone.getId() == -1) {
            phone.save();
        }
        valuesHashMap.put(PHONE_ID, phone.getId());
        valuesHashMap.put(IS_SMS, isSms ? 1 : 0);
        valuesHashMap.put(CONVERSATION_ID, conversationId);

        // An id of -1 means the message was never inserted. The insert result becomes the id, so a
        // second call updates the same row by _id.
        if (id == -1) {
            this.id = db.executeInsert(TABLE, valuesHashMap);
        } else {
            HashMap<String, Object> whereArgsHashMap = new HashMap<>(1);
            whereArgsHashMap.put(_ID, this.id);
            db.executeUpdate(TABLE, valuesHashMap, whereArgsHashMap);
        }
    }

    /**
     * Builds a nested object of the form {"Message":{"from":...,"to":...,"text":...}} and returns
     * it as text. A JSONException is caught and ignored, so the text reflects whatever was added
     * before the failure.
     */
    public static String createOutgoingMqttMessageString(String msg, String fromPhone, String toPhone) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject message = new JSONObject();
            message.put("from", fromPhone);
            message.put("to", toPhone);
            message.put("text", msg);
            jsonObject.put("Message", message);

        } catch (JSONException e) { }
        return jsonObject.toString();
    }

}
