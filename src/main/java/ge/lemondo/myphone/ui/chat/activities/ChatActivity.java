/*
 * Hosts a chat screen that either builds a new conversation or shows an existing one, and sends
 * text or image messages to it over MQTT. onCreate reads an optional conversation id, the new and
 * group flags and an optional number from the intent, then adds two fragments to one container and
 * shows only one of them. Recipients gathered in selectedPhone and typedNumber are merged into the
 * conversation by sendMessage, which then chooses between the SMS topic and direct topics. Images
 * are picked or captured, recompressed to a temp JPEG and uploaded over HTTP, and the returned URL
 * is sent as the message text.
 */
package ge.lemondo.myphone.ui.chat.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.Conversation;
import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.models.Message;
import ge.lemondo.myphone.models.Phone;
import ge.lemondo.myphone.paho.Connection;
import ge.lemondo.myphone.ui.chat.fragments.ChatFragment;
import ge.lemondo.myphone.ui.chat.fragments.CreateConversationFragment;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.common.activities.BaseActivity;
import ge.lemondo.myphone.utils.CustomException;
import ge.lemondo.myphone.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity {

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult to tell a
     * gallery pick from a camera capture.
     */
    private static final int SELECT_IMAGE = 100, CAPTURE_IMAGE = 101;

    /**
     * isNewMessage picks the fragment shown at start and is cleared by setChatMode. isGroup is
     * passed to the create fragment and applied to a conversation that has not been saved yet.
     */
    private boolean isNewMessage, isGroup;

    private CreateConversationFragment createConversationFragment;
    private ChatFragment chatFragment;
    LinearLayout sendMessagesLayout;
    private TextView sendTextView;
    private EditText messageEditText;
    private Conversation conversation;
    private String typedNumber;
    ProgressDialog pd;
    /**
     * Recipients chosen before sending, keyed by number so each number is held once. sendMessage
     * copies them into the conversation and then empties the map.
     */
    HashMap<String, Phone> selectedPhone = new HashMap<>();
    /**
     * Absolute path of the latest temp JPEG made by createImageFile. Both the camera output and
     * the compressed upload use this field.
     */
    private String mCurrentPhotoPath;

    public String getTypedNumber() {
        return typedNumber;
    }

    public void setTypedNumber(String typedNumber) {
        this.typedNumber = typedNumber;
    }

    public Conversation getConversation() {
        // Created lazily, so callers such as onResume get a conversation even when the intent
        // named none.
        if (conversation == null) {
            conversation = new Conversation(true);
        }
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public HashMap<String, Phone> getSelectedPhone(){
        return selectedPhone;
    }

    public void setEnabled(boolean enabled){
        sendTextView.setEnabled(enabled);
    }

    private void createConversationWithNumber(String number){
        Phone phone = Phone.getPhoneByNumber(number);
        getConversation().addPhone(phone);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        if (savedInstanceState != null)
            mCurrentPhotoPath = savedInstanceState.getString("photo_path");

        messageEditText = (EditText) findViewById(R.id.chat_edit_text);
        sendTextView = (TextView) findViewById(R.id.chat_send_btn);
        sendMessagesLayout = (LinearLayout) findViewById(R.id.chat_send_messages_layout);
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Send stays disabled while the field holds only whitespace, matching the trim in
                // onSendClick.
                if (!TextUtils.isEmpty(messageEditText.getText().toString().trim())) {
                    sendTextView.setEnabled(true);
                } else {
                    sendTextView.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        if (getIntent().getExtras() != null) {
            // A missing conversation_id, or a value of -1, means there is no stored conversation.
            // Otherwise the conversation is loaded and registered with the connection as the open
            // one.
            if (getIntent().getExtras().getLong("conversation_id", -1) != -1) {
                long conversationId = getIntent().getExtras().getLong("conversation_id", -1);
                conversation = Conversation.getConversationById(conversationId);
                Connection.getInstance(MyApplication.getInstance()).setCurrentConversationId(conversationId);
            }
            // Without an is_new extra the screen opens in create mode.
            isNewMessage = getIntent().getExtras().getBoolean("is_new", true);
            isGroup = getIntent().getExtras().getBoolean("is_group", false);
            // A number extra pre-selects that recipient. It is added to the conversation, the
            // conversation is matched against stored ones with the same phones, and the phone is
            // also put in selectedPhone so the first send includes it.
            if (!TextUtils.isEmpty(getIntent().getExtras().getString("number", ""))) {
                String number = getIntent().getExtras().getString("number");
                createConversationWithNumber(getIntent().getExtras().getString("number"));
                updateConversation();
                selectedPhone.put(number, Phone.getPhoneByNumber(number));
            }
        }

        createConversationFragment = CreateConversationFragment.newInstance(isGroup);
        chatFragment = ChatFragment.newInstance();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Both fragments share one container and stay attached. Switching modes only hides one and
        // shows the other, so neither is rebuilt.
        fragmentTransaction.add(R.id.chat_fragment_container, createConversationFragment, "create_conversation");
        fragmentTransaction.add(R.id.chat_fragment_container, chatFragment, "chat");
        if (isNewMessage) {
            fragmentTransaction.hide(chatFragment);
            fragmentTransaction.show(createConversationFragment);
        } else {
            fragmentTransaction.hide(createConversationFragment);
            fragmentTransaction.show(chatFragment);

        }

        fragmentTransaction.commit();
    }

    /**
     * true shows the input bar and hides the removed label; false does the reverse.
     */
    public void setSendMessagesLayoutVisibility(boolean flag) {
        if (flag) {
            sendMessagesLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.chat_removed_label).setVisibility(View.GONE);
        } else {
            findViewById(R.id.chat_removed_label).setVisibility(View.VISIBLE);
            sendMessagesLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // -1 clears the open conversation on the connection while this screen is not in front.
        Connection.getInstance(MyApplication.getInstance()).setCurrentConversationId(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the open conversation again when the screen returns. For a new conversation
        // this is the id of the lazily created object.
        Connection.getInstance(MyApplication.getInstance()).setCurrentConversationId(getConversation().getId());
        if (chatFragment != null)
            chatFragment.setChatTitle();
    }

    private void setChatMode() {
        // isDestroyed exists only from API 17, so older versions skip that check. A fragment
        // commit on a destroyed or finishing activity would fail, and this method can be reached
        // from the upload callback after the user has left.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed()) && !isFinishing()) {
            isNewMessage = false;
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.hide(createConversationFragment);
            fragmentTransaction.show(chatFragment);
            fragmentTransaction.commit();
            // sendMessage may have just given the conversation a new id by saving it, so the
            // connection is updated here.
            Connection.getInstance(MyApplication.getInstance()).setCurrentConversationId(getConversation().getId());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera writes to this path while the activity may be recreated.
        outState.putString("photo_path", mCurrentPhotoPath);
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void updateConversation() {
        // Only an unsaved conversation, with id -1, is looked up among stored ones by its
        // slash-joined phone numbers, so the same recipients reuse an existing thread. The group
        // flag is then set on whichever conversation results.
        if(conversation.getId() == -1) {
            String phonesString = conversation.getPhoneNumbersString();
            Conversation con = Conversation.getConversationByPhones(phonesString);
            if (con != null) {
                conversation = con;
            }

            conversation.setGroup(isGroup);
        }
    }

    public void onPhotoClick(View view){
        final Dialog mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.take_photo_layout);

        mDialog.findViewById(R.id.tv_take_photo_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        mDialog.findViewById(R.id.tv_take_photo_library).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking from the gallery needs read permission already granted; this branch only
                // shows a toast and does not ask for it.
                if (ContextCompat.checkSelfPermission(ChatActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(ChatActivity.this, "External storage permission is necessary", Toast.LENGTH_SHORT).show();
                }
                else {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_IMAGE);
                }
                mDialog.dismiss();
            }
        });

        mDialog.findViewById(R.id.tv_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Goes on only when some app can handle image capture; otherwise the dialog just
                // closes.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Toast.makeText(ChatActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // The camera app gets a content URI from this FileProvider authority, not
                        // a raw path. Because of EXTRA_OUTPUT it writes the photo into that file,
                        // so data in onActivityResult is not read for captures.
                        Uri photoURI = FileProvider.getUriForFile(ChatActivity.this,
                                "ge.lemondo.myphone.capture_fileprovider",
                                photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(takePictureIntent, CAPTURE_IMAGE);
                    }
                }
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // The picked image is read into a bitmap, and compressBitmap writes a smaller copy to
            // a new temp file and points mCurrentPhotoPath at it. That copy is the file uploaded.
            if (requestCode == SELECT_IMAGE) {
                if (data != null) {
                    try {
                        Bitmap bm = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
                        compressBitmap(bm);
                        uploadImage(mCurrentPhotoPath);
                        bm.recycle();
                    } catch (IOException e) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            if(requestCode == CAPTURE_IMAGE){
                try {
                    // At this point mCurrentPhotoPath still names the camera's file.
                    // compressBitmap then replaces it with the compressed copy's path, so the
                    // upload sends the copy, not the original capture.
                    Bitmap myBitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);
                    compressBitmap(myBitmap);
                    uploadImage(mCurrentPhotoPath);
                } catch (IOException e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Resizes the source through Utils.getResizedBitmap with 1000 as its size argument and writes
     * the result as JPEG at quality 50 into a fresh temp file. Afterwards mCurrentPhotoPath names
     * that file.
     */
    private void compressBitmap(Bitmap source) throws IOException {
        File file = createImageFile();
        Bitmap b = Utils.getResizedBitmap(source, 1000);
        if (file.exists()) {
            file.delete();
        }
        // The stream is closed in finally, so the file handle is released even if compress throws.
        FileOutputStream out = new FileOutputStream(file);
        try {
            b.compress(Bitmap.CompressFormat.JPEG, 50, out);
        } finally {
            out.close();
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile puts a unique part between prefix and suffix, so each call yields a new
        // file in the app's external pictures folder.
        File image = File.createTempFile(
                "myphone_image",  /* prefix */
                ".jpeg",         /* suffix */
                storageDir      /* directory */
        );
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void uploadImage(String path){
        OkHttpClient client = new OkHttpClient();
        final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
        // CheckKey is built from the user id through Utils.hash256 and is sent with the user id in
        // the form.
        String checkKey = Utils.hash256(Credentials.getInstance().getUserId() + "YOUR_CHECK_KEY_SALT");


        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("UserId", Credentials.getInstance().getUserId())
                .addFormDataPart("CheckKey",checkKey)
                .addFormDataPart("Image", "upload.jpeg",
                        RequestBody.create(MEDIA_TYPE_JPEG, new File(path)))
                .build();

        Request request = new Request.Builder()
                .url(MyApplication.getInstance().getString(R.string.base_url) + MyApplication.getInstance().getString(R.string
                        .upload_image))
                .post(requestBody)
                .build();

        // enqueue runs the call on an OkHttp worker thread, so each callback path posts back with
        // runOnUiThread before showing a toast or calling sendMessage.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ChatActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                StringBuilder result = new StringBuilder("");
                try {
                    // A non-success status becomes an IOException, so it reaches the same toast as
                    // network and JSON errors.
                    if (!response.isSuccessful())
                        throw new IOException("Unexpected code " + response);

                    InputStream in = response.body().byteStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    reader.close();

                    JSONObject jObject = new JSONObject(result.toString());
                    // A CustomException thrown from this point is shown by the second catch.
                    Utils.checkErrorException(jObject);
                    // The uploaded image's URL is sent as the content of an ordinary outgoing
                    // message.
                    final String imageUrl = jObject.getString("ImageUrl");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendMessage(imageUrl);
                        }
                    });
                    return;

                } catch (final JSONException | IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ChatActivity.this, e.getMessage(),Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (final CustomException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ChatActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    // The response is closed on every path, including the early return after
                    // success.
                    response.close();
                }
            }
        });

    }


    /**
     * Sends text to every recipient and stores it as one outgoing message. It first folds
     * typedNumber and selectedPhone into the conversation, and it sends or saves nothing unless
     * the conversation holds at least two phones.
     */
    private void sendMessage(String text){
        if (!TextUtils.isEmpty(typedNumber)) {
            String number = typedNumber;
            // A typed number longer than 7 characters that starts with neither + nor 0 gets the
            // local phone number put in front. For example, a 9-digit entry becomes the local
            // number followed by those digits, while an entry starting with 0 or + is used as
            // typed.
            if (!TextUtils.isEmpty(number) && number.length() > 7 && !number.startsWith("+") && !number.startsWith("0"))
                number = Credentials.getInstance().getLocalPhoneNumber() + number;

            Phone phone = Phone.getPhoneByNumber(number);
            selectedPhone.put(number, phone);
        }

        for (Map.Entry<String, Phone> entry : selectedPhone.entrySet()) {
            conversation.addPhone(entry.getValue());
        }

        if(selectedPhone.size() > 0)
            selectedPhone.clear();

        if (conversation.getPhoneList().size() >= 2) {
            String[] numbers = conversation.getPhoneNumbersString().split("/");
            // The conversation counts as non-SMS unless the scan below finds another number
            // outside the app's lists.
            conversation.setSms(false);
            for (String number : numbers) {
                if (!number.equals(Credentials.getInstance().getSipPhoneNumber())) {
                    // A number passes only if it appears in the phone string followed by a slash
                    // and its mapped number is in the mobile list. For a failing number whose
                    // stored phone is flagged as Myphone, numbers of 9 characters or fewer are
                    // skipped, while longer ones lose the flag and are saved. Any other failing
                    // number sets SMS mode and ends the scan.
                    if (!MyApplication.getInstance().getMyphonePhonesString().contains(number + "/") ||
                            !MyApplication.getInstance().getMyphoneMobileList().containsValue(MyApplication
                                    .getInstance()
                                    .getMyphoneNumberByNumber(number))) {
                        Phone phone = Phone.getPhoneByNumber(number);
                        if (phone.isMyphone()) {
                            if (number.length() > 9) {
                                phone.setMyphone(false);
                                phone.save();
                            } else
                                continue;
                        }
                        conversation.setSms(true);
                        break;

                    }
                }
            }

            Message message = new Message();
            message.setType(0);
            message.setContent(text);

            // Matching against stored conversations and saving happen before setConversationId, so
            // the message carries the reused or newly assigned id.
            updateConversation();
            conversation.saveOrUpdate();
            message.setPhone(Phone.getPhoneByNumber(Credentials.getInstance().getSipPhoneNumber()));
            message.setConversationId(conversation.getId());

            // Each recipient other than the own number gets a separate publish. Group chats and
            // chats with exactly two phones carry the full phone string. A non-group chat with
            // more than two phones sends each person a pair string: the two numbers in
            // lexicographic order, each followed by a slash, e.g. own number B and recipient A
            // give "A/B/".
            for (String number : numbers) {
                if (!TextUtils.isEmpty(number) && !Credentials.getInstance().getSipPhoneNumber().equals(number)) {
                    if (!conversation.isSms()) {
                        if (conversation.isGroup()) {
                            sendMessage(number, Message.createOutgoingMqttMessageString(text, Credentials
                                            .getInstance()
                                            .getSipPhoneNumber(),
                                    conversation.getPhoneNumbersString()), message);
                        } else if (conversation.getPhoneList().size() == 2) {
                            sendMessage(number, Message.createOutgoingMqttMessageString(text, Credentials
                                            .getInstance()
                                            .getSipPhoneNumber(),
                                    conversation.getPhoneNumbersString()), message);
                        } else if (conversation.getPhoneList().size() > 2) {
                            String phoneString;
                            if (Credentials.getInstance().getSipPhoneNumber().compareTo(number) < 0)
                                phoneString = Credentials.getInstance().getSipPhoneNumber() + "/" + number + "/";
                            else
                                phoneString = number + "/" + Credentials.getInstance().getSipPhoneNumber() + "/";
                            sendMessage(number, Message.createOutgoingMqttMessageString(text, Credentials.getInstance()
                                            .getSipPhoneNumber(),
                                    phoneString), message);
                        }
                    } else {
                        // In SMS mode each recipient is published on the Myphone/sms topic, with
                        // the user id and the recipient's number in place of the sender and phone
                        // string.
                        sendMessage("Myphone/sms", Message
                                        .createOutgoingMqttMessageString(text, Credentials.getInstance()
                                                        .getUserId(),
                                number), message);
                    }
                }
            }


            // The conversation and message are saved once, after the publish calls have been made.
            conversation.setLastMessage(message.getContent());
            conversation.setLastMessageDate(new Date());
            conversation.saveOrUpdate();
            message.saveOrUpdate();
            // The first send from create mode switches to the chat fragment rather than appending;
            // later sends append the message to the visible chat.
            if (!chatFragment.isVisible()) {
                setChatMode();
            } else {
                chatFragment.addOutgoingMessage(message);
            }
        }
    }

    public void onSendClick(View view) {
        sendMessage(messageEditText.getText().toString().trim());
    }

    /**
     * Shared by every publish; success is only logged under the MYPHONE tag.
     */
    IMqttActionListener messageSentListener = new IMqttActionListener() {

        @Override
        public void onSuccess(IMqttToken iMqttToken) {
            Log.i("MYPHONE", "Success");
        }

        @Override
        public void onFailure(IMqttToken iMqttToken, Throwable throwable) {

        }
    };
    /**
     * Publishes one payload on one topic through the shared connection, then clears the input
     * field. With several recipients the field is cleared after each publish.
     */
    private void sendMessage(String mqttTopicText, String mqttMessageText, Message message) {
        Connection.getInstance(MyApplication.getInstance())
                .sendMessage(mqttTopicText, mqttMessageText, messageSentListener);

        messageEditText.setText("");
    }
}
