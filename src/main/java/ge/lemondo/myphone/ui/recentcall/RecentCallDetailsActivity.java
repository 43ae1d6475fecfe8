/*
 * Shows the call history of one recent-call group: the number, the contact picture and name, a
 * date header, and one inflated row per call. onCreate looks up the group by the position extra in
 * the application's recent-call list. The first entry supplies the number, contact id and date
 * header for the whole screen, and the call, message and edit handlers use it. onDestroy recycles
 * the picture bitmap decoded in onCreate.
 */
package ge.lemondo.myphone.ui.recentcall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.RecentCall;
import ge.lemondo.myphone.sip.CallManager;
import ge.lemondo.myphone.ui.chat.activities.ChatActivity;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.common.activities.BaseActivity;
import ge.lemondo.myphone.ui.contacts.EditContactDetailsActivity;
import ge.lemondo.myphone.utils.Utils;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RecentCallDetailsActivity extends BaseActivity {

    /**
     * Calls of the selected group. Index 0 stands for the whole group in every handler below.
     */
    private List<RecentCall> list;
    private ImageView pictureImageView;

    public void onCallingClick( View view){
        CallManager.getInstance().makeCall(list.get(0).getNumber());
    }

    public void onMessageClick(View view){
        // The number is passed through Utils.parsePhoneNumber before it goes to the chat screen as
        // the "number" extra, with "is_new" set to false.
        String number=Utils.parsePhoneNumber(list.get(0).getNumber());
        Intent intent=new Intent(this, ChatActivity.class);
        intent.putExtra("number",number);
        intent.putExtra("is_new",false);
        startActivity(intent);
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_call_details);
        TextView displayNameTextView = (TextView) findViewById(R.id.recent_call_details_display_name);
        pictureImageView = (ImageView) findViewById(R.id.recent_call_details_picture_img);
        ImageView noPicture=(ImageView)findViewById(R.id.recent_call_details_no_picture_img);
        // The starting intent must carry extras with display_name, photo_uri and position. A
        // missing photo_uri reads as null and takes the no-picture branch.
        String displayName = getIntent().getExtras().getString("display_name");
        String imageUri = getIntent().getExtras().getString("photo_uri");
        int position = getIntent().getExtras().getInt("position");
        // position indexes the application's list of recent-call groups, so it must match that
        // list's current order.
        list=MyApplication.getInstance().getRecentCalls().get(position);
        // finish does not stop onCreate, so all setup is inside the else. An empty or missing
        // group closes the screen without touching any view.
        if(list== null||list.size()==0){
            finish();
        }else{
            ((TextView) findViewById(R.id.recent_call_details_phone)).setText(list.get(0).getNumber());
            // The two image views are toggled so that exactly one is visible at a time: the
            // picture when a photo_uri is given and decodes, otherwise the placeholder.
            if (TextUtils.isEmpty(imageUri)) {
                pictureImageView.setVisibility(View.GONE);
                noPicture.setVisibility(View.VISIBLE);
            } else {
                noPicture.setVisibility(View.GONE);
                pictureImageView.setVisibility(View.VISIBLE);
                try {
                    // The decoded picture is resized to the screen width, the first entry of
                    // getScreenSizes. If the file is missing, the no-picture image shows instead.
                    Bitmap bitmap = Utils.decodeUri(this, Uri.parse(imageUri), 500);
                    int[] sizes = Utils.getScreenSizes(this);
                    pictureImageView.setImageBitmap(Utils.resizeBitmapByWidth(this,bitmap, sizes[0]));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    noPicture.setVisibility(View.VISIBLE);
                    pictureImageView.setVisibility(View.GONE);
                }
            }
            displayNameTextView.setText(displayName);
            LinearLayout itemsLayout=(LinearLayout)findViewById(R.id.recent_call_details_phone_items_layout);
            LayoutInflater mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            TextView date=(TextView)findViewById(R.id.recent_call_details_date);
            // The header follows the first call only. It reads today, yesterday, or otherwise day,
            // English short month and year in the pattern dd MMM, yyyy.
            if(Utils.isToday(list.get(0).getDate()))date.setText(R.string.today);
            else if(Utils.isYesterday(list.get(0).getDate()))date.setText(R.string.yesterday);
            else {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, yyyy",
                        Locale.ENGLISH);
                date.setText(dateFormat.format(list.get(0).getDate()));
            }
            // 12-hour times with an English AM/PM marker, so row times read the same whatever the
            // device language.
            SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a",
                    Locale.ENGLISH);
            for(int i=0;i<list.size();i++){
                // Rows are inflated with no parent, which is why InflateParams is suppressed. The
                // root layout params in the row layout are dropped, and addView gives each row
                // default ones.
                FrameLayout callLayout=(FrameLayout)mInflater.inflate(R.layout.recent_calls_detailed_item,null);
                TextView time=(TextView)callLayout.findViewById(R.id.recent_calls_detailed_item_time);
                time.setText(dateFormat.format(list.get(i).getDate()));
                // Call types: 0 answered, 1 outgoing, 2 cancelled, 3 missed
                switch (list.get(i).getCallType()) {
                    case 0:
                        ((TextView)callLayout.findViewById(R.id.recent_calls_detailed_item_status)).setText(R.string.answered_call);
                        break;

                    case 1:
                        ((TextView)callLayout.findViewById(R.id.recent_calls_detailed_item_status)).setText(R.string.outgoing_call);
                        break;

                    case 2:
                        ((TextView)callLayout.findViewById(R.id.recent_calls_detailed_item_status)).setText(R.string.cancelled_call);
                        break;

                    case 3:
                        ((TextView)callLayout.findViewById(R.id.recent_calls_detailed_item_status)).setText(R.string.missed_call);
                        break;
                }
                ((TextView)callLayout.findViewById(R.id.recent_calls_detailed_item_duration)).setText(list.get(i).getDuration()+" "+getResources().getString(R.string.seconds));
                // The row's duration text is the stored duration followed by the localized word
                // for seconds. A call type other than 0 to 3 leaves the status text as the layout
                // default.
                itemsLayout.addView(callLayout);
            }
            changeStatusBarColor();

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pictureImageView != null) {

            // The cast assumes the image view only ever holds a BitmapDrawable, which is true when
            // the picture came from setImageBitmap in onCreate.
            if (pictureImageView.getDrawable()!=null &&((BitmapDrawable) pictureImageView.getDrawable()).getBitmap() != null) {
                ((BitmapDrawable) pictureImageView.getDrawable()).getBitmap().recycle();

            }
            // Clearing the drawable after recycling keeps the view from drawing a recycled bitmap
            // if it is still on screen.
            pictureImageView.setImageDrawable(null);
        }
    }

    /**
     * Status bar coloring exists from Lollipop on. Older versions keep their default status bar.
     */
    void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Utils.getColor(this, R.color.green));
        }
    }

    public void onEditClicked(View view) {
        Intent intent = new Intent(this, EditContactDetailsActivity.class);
        // The editor receives the contact id and number of the first call in the group. finish
        // then removes this screen, so going back from the editor does not return here.
        intent.putExtra("_id", list.get(0).getContactId());
        intent.putExtra("PhoneNo", list.get(0).getNumber());
        startActivity(intent);
        finish();
    }
    public void onFinished(View view) {
        onBackPressed();
    }
}
