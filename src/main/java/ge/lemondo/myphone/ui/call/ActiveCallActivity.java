/*
 * Drives the in-call screen for the single active SIP call held by CallManager. The activity
 * observes CallManager: update sends Bundle payloads (role, state, reason) to call-state handling
 * and SipCall payloads to video-window wiring, and onResume rebuilds such a Bundle from the live
 * call so the screen catches up after returning. Button taps arrive through onCallingClick and the
 * other public click handlers, which toggle speaker, mute, keypad, video and a ping-based
 * connection check. Two SurfaceViews carry remote video and the local preview, and a fade timer
 * hides the control layout while video runs. Receivers, the proximity listener and a delayed
 * ringtone stop are tied to onResume and onPause, and a 1.5 s delayed finish closes the screen
 * after a call ends.
 */
package ge.lemondo.myphone.ui.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.sip.CallManager;
import ge.lemondo.myphone.sip.SipCall;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.common.activities.BaseActivity;
import ge.lemondo.myphone.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.CallVidSetStreamParam;
import org.pjsip.pjsua2.VideoPreviewOpParam;
import org.pjsip.pjsua2.VideoWindowHandle;
import org.pjsip.pjsua2.pjmedia_orient;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsua_call_vid_strm_op;

/**
 * Implements Observer for CallManager notifications and SensorEventListener for the proximity
 * sensor. The observer is added in onCreate and removed in onPause only when finishing; the sensor
 * listener is added in onResume and removed in onPause.
 */
public class ActiveCallActivity extends BaseActivity implements Observer, SensorEventListener {

    /**
     * Uses the pattern mm:ss and is set up in onCreate. Elapsed milliseconds are formatted as a
     * date, so 125000 ms shows 02:05. With no hour field, 3725000 ms (1 h 2 min 5 s) also shows
     * 02:05.
     */
    private SimpleDateFormat formatter;
    private TextView singleCallTimerTextView;
    private TextView callStatusTextView;
    private LinearLayout incomingCallLayout;
    private FrameLayout launchVideoView = null;
    /**
     * Records the speaker state only to choose the next toggle in onCallingClick. The speaker icon
     * is drawn from AudioManager's state, not from this flag.
     */
    private boolean isSpeakerOn = false;
    private ImageView userPhoto;
    private EditText numberTextView;
    private ImageView endCallImageView;
    private ViewGroup speakerLayout;
    private ViewGroup videoLayout;
    private LinearLayout inCallKeyPadLayout;
    /**
     * True while the fade-out runs. A tap clears it, and onAnimationEnd then leaves the control
     * layout visible instead of hiding it.
     */
    private boolean animationStarted;
    private Animation slideDownAnimation;
    private Animation slideUpAnimation;
    private SurfaceView surfaceInVideo;
    private RelativeLayout activeCallLayout;
    private TextView internetSpeedTextView;
    /**
     * Loop condition of internetSpeedRunnable. Clearing it lets the worker exit after its current
     * ping, even if an interrupt misses the sleep.
     */
    private boolean internetCheck;
    private Thread internetSpeedThread;
    private LinearLayout proximityLayout;
    private SensorManager mSensorManager;
    private Sensor mSensor;

    SurfaceHolder outgoingSurfaceHolder;
    SurfaceHolder incomingSurfaceHolder;
    private SurfaceView surfacePreview;
    private ImageView previewHideImageView;
    private ImageView previewShowImageView;

    /**
     * Callback on the preview surface. Each surface change restarts the local preview through
     * updateVideoPreview.
     */
    private VideoPreviewHandler callPreview = new VideoPreviewHandler();
    private Handler timerHandler = new Handler();
    private Animation fadeOutAnimation;

    /**
     * Main-looper handler that stops the ringtone one second after onPause, unless onStart or
     * onResume cancels it first.
     */
    private Handler stopRingtonHandler;

    /**
     * Redraws the call timer every 500 ms while an active call exists. It stops rescheduling
     * itself once there is no active call; updateCallState and rejectCall also remove it.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {

            if (CallManager.getInstance().getActiveCall() != null) {
                // Dividing the nanoTime difference by 1,000,000 gives milliseconds, which requires
                // the start timestamp to come from System.nanoTime. For example, 90,000,000,000 ns
                // gives 90,000 ms, shown as 01:30.
                Date elapsedTime = new Date((System.nanoTime() - CallManager.getInstance().getActiveCall().getStartCallingTimestamp()) / 1000000);
                singleCallTimerTextView.setText(formatter.format(elapsedTime));
                timerHandler.postDelayed(timerRunnable, 500);
            }
        }
    };

    /**
     * Posted with a 2 s delay by cancelFadeOutAnimation. Starting the fade fires onAnimationStart,
     * which sets animationStarted.
     */
    private Runnable fadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            activeCallLayout.startAnimation(fadeOutAnimation);
        }
    };

    private Handler fadeOutHandler = new Handler();

    /**
     * Shows the control layout at full opacity, then schedules a fresh fade 2 s later, so each
     * call restarts the countdown. Callers remove any pending fadeOutRunnable first so that two
     * fades are never queued.
     */
    private void cancelFadeOutAnimation() {
        fadeOutAnimation.cancel();
        activeCallLayout.clearAnimation();
        activeCallLayout.setVisibility(View.VISIBLE);
        activeCallLayout.setAlpha(1.0f);
        fadeOutHandler.postDelayed(fadeOutRunnable, 2000);
    }

    /**
     * Shows the control layout and removes any pending fade, so the controls stay visible until a
     * new fade is scheduled. It is used when neither incoming nor outgoing video is on. Clearing
     * animationStarted before cancel stops onAnimationEnd from hiding the layout if cancelling
     * fires that callback.
     */
    private void clearFadeOutAnimation() {
        if (animationStarted) {
            animationStarted = false;
        }
        fadeOutAnimation.cancel();
        activeCallLayout.clearAnimation();
        activeCallLayout.setVisibility(View.VISIBLE);
        activeCallLayout.setAlpha(1.0f);
        fadeOutHandler.removeCallbacks(fadeOutRunnable);
    }


    /**
     * Points the call's remote-video window at surfaceInVideo when enabling, or detaches it with a
     * null window when disabling, and shows or hides the view to match. Nothing happens without an
     * active call, a current SipCall or a video window. Native errors are printed and dropped.
     * Called from the incoming surface callbacks and from updateCallMedia.
     */
    private void setupVideoSurface(boolean enable) {
        try {
            if (returnIfCallIsNull()) return;
            SipCall call = CallManager.getInstance().getActiveCall().getCurrentCall();
            if (call == null || call.vidWin == null)
                return;
            VideoWindowHandle vidWH = new VideoWindowHandle();
            if (enable) {
                surfaceInVideo.setVisibility(View.VISIBLE);
                vidWH.getHandle().setWindow(surfaceInVideo.getHolder().getSurface());
            } else {
                surfaceInVideo.setVisibility(View.GONE);
                vidWH.getHandle().setWindow(null);
            }
            call.vidWin.setWindow(vidWH);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shared click handler for the call control buttons, dispatched on each view's String tag
     * compared with resource strings. A tap while the fade runs only clears animationStarted,
     * which keeps the controls from being hidden, and performs no action. Taps with no active call
     * or no current SipCall are ignored.
     */
    public void onCallingClick(View view) {
        if (animationStarted) {
            animationStarted = false;
            return;
        }
        if (CallManager.getInstance().getActiveCall() == null)
            return;
        if (CallManager.getInstance().getActiveCall().getCurrentCall() == null)
            return;

        // The tag must be a String; a view with no tag throws on the equals calls below.
        String viewTag = (String) view.getTag();

        if (viewTag.equals(getString(R.string.speaker))) {
            if (isSpeakerOn) {
                MyApplication.getInstance().getAudiomanager().setSpeakerphoneOn(false);
                isSpeakerOn = false;
            } else {
                MyApplication.getInstance().getAudiomanager().setSpeakerphoneOn(true);
                isSpeakerOn = true;
            }
            setSpeakerDrawable();
        } else if (viewTag.equals(getString(R.string.mute))) {
            AudioMedia audMed = CallManager.getInstance().getActiveCall().getCurrentCall().getAudioMedia();

            // Mute reads AudioManager's microphone state rather than a field here. It also sets
            // the call media's rx level to 0, or back to 1 (no adjustment). A failed level change
            // is ignored, so the microphone state still flips.
            if (MyApplication.getInstance().getAudiomanager().isMicrophoneMute()) {
                MyApplication.getInstance().getAudiomanager().setMicrophoneMute(false);
                try {
                    audMed.adjustRxLevel(1);
                } catch (Exception ignored) {
                }
            } else {
                // The audio mode is forced to MODE_IN_CALL only when muting.
                MyApplication.getInstance().getAudiomanager().setMode(AudioManager.MODE_IN_CALL);
                MyApplication.getInstance().getAudiomanager().setMicrophoneMute(true);
                try {
                    audMed.adjustRxLevel(0);
                } catch (Exception ignored) {
                }
            }
            setMuteDrawable();
        } else if (viewTag.equals(getString(R.string.keypad))) {

            // The slide-up listener makes the keypad visible as the animation starts. The entry
            // field is cleared for new DTMF digits.
            inCallKeyPadLayout.startAnimation(slideUpAnimation);
            numberTextView.setText("");

        } else if (viewTag.equals(getString(R.string.check))) {

            // Toggles the ping worker. Stopping interrupts it so a pending sleep ends at once;
            // starting always creates a new thread.
            if (internetCheck) {
                internetCheck = false;
                internetSpeedTextView.setVisibility(View.GONE);
                if (internetSpeedThread != null)
                    internetSpeedThread.interrupt();
            } else {
                internetSpeedTextView.setVisibility(View.VISIBLE);
                internetCheck = true;
                internetSpeedThread = new Thread(internetSpeedRunnable);
                internetSpeedThread.start();
            }

        } else if (viewTag.equals(getString(R.string.video))) {

            // Handles three cases. If video is not enabled at all, it is turned on through
            // CallManager. If video is on but not sending, outgoing video starts and the preview
            // is shown. If video is sending, outgoing video stops. Turning outgoing video on sends
            // the in-call message "1" and turning it off sends "0"; both "on" paths also force the
            // speaker on.
            if (!CallManager.getInstance().isVideoEnable()) {
                ((TextView) findViewById(R.id.active_call_video_text))
                        .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.video_filled, 0, 0);

                CallManager.getInstance().setOutgoingVideoEnable(true);
                CallManager.getInstance().enableVideo();
                CallManager.getInstance().sendInstantMessage("1");
                MyApplication.getInstance().getAudiomanager().setSpeakerphoneOn(true);
                isSpeakerOn = true;
            } else {
                if (!CallManager.getInstance().isOutgoingVideoEnable()) {

                    ((TextView) findViewById(R.id.active_call_video_text)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.video_filled, 0, 0);

                    CallManager.getInstance().setOutgoingVideoEnable(true);

                    // In portrait the hide button is shown next to the preview; in landscape only
                    // the preview is shown.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        surfacePreview.setVisibility(View.VISIBLE);
                        previewShowImageView.setVisibility(View.GONE);
                        previewHideImageView.setVisibility(View.VISIBLE);
                    } else {
                        surfacePreview.setVisibility(View.VISIBLE);
                    }

                    CallManager.getInstance().sendInstantMessage("1");
                    MyApplication.getInstance().getAudiomanager().setSpeakerphoneOn(true);
                    isSpeakerOn = true;
                    // Removing the pending fade and then calling cancelFadeOutAnimation restarts
                    // the 2 s countdown, so the controls hide while video plays.
                    fadeOutHandler.removeCallbacks(fadeOutRunnable);
                    cancelFadeOutAnimation();

                } else {
                    ((TextView) findViewById(R.id.active_call_video_text)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.video_selector, 0, 0);

                    CallManager.getInstance().setOutgoingVideoEnable(false);
                    CallManager.getInstance().sendInstantMessage("0");

                    previewHideImageView.setVisibility(View.GONE);
                    previewShowImageView.setVisibility(View.GONE);
                    surfacePreview.setVisibility(View.GONE);
                    // Stops local preview and transmission. The fade is cleared only when no video
                    // is left in either direction, so the controls stay visible for audio-only
                    // calls.
                    stopVideoPreview();

                    if (!CallManager.getInstance().isIncomingVideoEnable()
                            && !CallManager.getInstance().isOutgoingVideoEnable()) {
                        clearFadeOutAnimation();
                    }
                }
            }
            // Refreshes the speaker icon after every video branch, because switching video on
            // forces the speaker on.
            setSpeakerDrawable();
        } else if (viewTag.equals(getString(R.string.contacts))) {
            startActivity(new Intent(this, ContactsListActivity.class));
        }
    }

    /**
     * On Lollipop and later, makes the window draw its own status bar background and colours it
     * green. Older versions keep the theme's bar.
     */
    void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Utils.getColor(this, R.color.green));
        }
    }

    /**
     * The icon follows AudioManager's actual speakerphone state, not isSpeakerOn.
     */
    private void setSpeakerDrawable() {

        if (MyApplication.getInstance().getAudiomanager().isSpeakerphoneOn())
            ((TextView) findViewById(R.id.active_call_speaker_text))
                    .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.speaker_filled, 0, 0);
        else
            ((TextView) findViewById(R.id.active_call_speaker_text))
                    .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.speaker, 0, 0);
    }

    /**
     * Shows the mute icon while the microphone is muted and mute_off otherwise.
     */
    private void setMuteDrawable() {
        if (MyApplication.getInstance().getAudiomanager().isMicrophoneMute())
            ((TextView) findViewById(R.id.active_call_mute_text))
                    .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mute, 0, 0);
        else
            ((TextView) findViewById(R.id.active_call_mute_text))
                    .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mute_off, 0, 0);
    }

    /**
     * Handles SipCall notifications. When the call has a video window, it reapplies the current
     * configuration and attaches the remote surface. A null call, or a call with no window,
     * detaches it.
     */
    private void updateCallMedia(Object data) {
        SipCall call = (SipCall) data;
        if (call != null) {
            if (call.getVidWin() != null) {
                onConfigurationChanged(getResources().getConfiguration());
                setupVideoSurface(true);
            } else setupVideoSurface(false);
        } else setupVideoSurface(false);
    }

    /**
     * Acts only while the worker is alive. Clearing internetCheck ends the loop even if the
     * interrupt arrives outside the sleep.
     */
    private void stopInternetSpeedCheck() {
        if (internetSpeedThread != null && internetSpeedThread.isAlive()) {
            internetCheck = false;
            internetSpeedThread.interrupt();
        }
    }

    /**
     * Handles Bundle notifications carrying role, state and reason; a null bundle counts as a
     * disconnect with role 0 and an empty reason. The steps run in order. First, a
     * non-disconnected state with no active call finishes at once. Next, a disconnect shows the
     * end text and schedules the 1.5 s finish. Last, if a call still exists, its name, photo and
     * role-based layout are refreshed.
     */
    private void updateCallState(Object data) {
        int role = 0;
        int state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue();
        String reason = "";
        Bundle bundle = (Bundle) data;
        if (bundle != null) {
            role = bundle.getInt("role", 0);
            state = bundle.getInt("state", pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue());
            reason = bundle.getString("reason", "");

        }
        if (CallManager.getInstance().getActiveCall() == null && state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue()) {
            finish();
            return;
        }
        if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue()) {
            internetCheck = false;
            stopInternetSpeedCheck();
            // Only an outgoing (UAC) call ending with the SIP reason "Busy Here" shows the busy
            // text. The bundle built in onResume carries no reason, so that path always shows the
            // call-ended text.
            if (role == pjsip_role_e.PJSIP_ROLE_UAC.swigValue() && reason.equals("Busy Here")) {
                singleCallTimerTextView.setText(R.string.line_busy_text);
            } else
                singleCallTimerTextView.setText(R.string.call_ended_text);

            callEndedHandler.postDelayed(callEndedRunnable, 1500);
            timerHandler.removeCallbacks(timerRunnable);
            isSpeakerOn = false;
        }


        if (CallManager.getInstance().getActiveCall() != null) {

            ((TextView) findViewById(R.id.active_call_display_name))
                    .setText(CallManager.getInstance().getActiveCall().getDisplayName());

            // Reads only the image bounds first (inJustDecodeBounds) to size the view at screen
            // width with the image's aspect ratio. For example, a 400×300 image on a
            // 1080-pixel-wide screen gets height 1080*300/400 = 810. setUserResource repeats the
            // same steps.
            if (!TextUtils.isEmpty(CallManager.getInstance().getActiveCall().getPhotoUri())) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    InputStream stream = getContentResolver().openInputStream(
                            Uri.parse(CallManager.getInstance().getActiveCall().getPhotoUri()));
                    BitmapFactory.decodeStream(stream, null, options);
                    stream.close();

                    int imageHeight = options.outHeight;
                    int imageWidth = options.outWidth;
                    int width = Utils.getScreenSizes(this)[0];
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, width * imageHeight / imageWidth);
                    userPhoto.setLayoutParams(layoutParams);

                    userPhoto.setImageURI(Uri.parse(CallManager.getInstance().getActiveCall().getPhotoUri()));
                } catch (IOException ignored) {
                }
            }
            // States numbered below CONFIRMED are the setup phases. The callee side (UAS) gets the
            // accept/reject layout; the caller side (UAC) gets the end-call button.
            if (state < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
                if (role == pjsip_role_e.PJSIP_ROLE_UAS.swigValue()) {
                    singleCallTimerTextView.setText("Incoming Call");
                    setupIncomingCall();
                } else if (role == pjsip_role_e.PJSIP_ROLE_UAC.swigValue()) {
                    singleCallTimerTextView.setText("Connecting...");
                    setupSingleCall();
                }
            } else {
                // On CONFIRMED, the speaker and video controls are enabled, the timer starts and
                // any local preview is stopped. States numbered above CONFIRMED change no layout
                // here.
                if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
                    setupSingleCall();
                    speakerLayout.setEnabled(true);
                    speakerLayout.setAlpha(1.0f);
                    videoLayout.setEnabled(true);
                    videoLayout.setAlpha(1.0f);
                    timerHandler.post(timerRunnable);
                    stopVideoPreview();

                }
            }

        }
        // Runs on every path, including disconnect, so the speaker and mute icons are redrawn from
        // AudioManager.
        setupCallActions();
    }


    /**
     * Called once from onCreate to fill in the name and photo before the first state notification
     * and to show the outgoing layout with "Connecting...". It returns early when there is no
     * active call; onResume then finishes the activity.
     */
    private void setUserResource() {
        if (CallManager.getInstance().getActiveCall() == null) {
            return;
        }

        ((TextView) findViewById(R.id.active_call_display_name))
                .setText(CallManager.getInstance().getActiveCall().getDisplayName());

        if (!TextUtils.isEmpty(CallManager.getInstance().getActiveCall().getPhotoUri())) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                InputStream stream = getContentResolver().openInputStream(
                        Uri.parse(CallManager.getInstance().getActiveCall().getPhotoUri()));
                BitmapFactory.decodeStream(stream, null, options);
                stream.close();

                int imageHeight = options.outHeight;
                int imageWidth = options.outWidth;
                int width = Utils.getScreenSizes(this)[0];
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, width * imageHeight / imageWidth);
                userPhoto.setLayoutParams(layoutParams);

                userPhoto.setImageURI(Uri.parse(CallManager.getInstance().getActiveCall().getPhotoUri()));
            } catch (IOException ignored) {
            }
        }

        singleCallTimerTextView.setText("Connecting...");
        setupSingleCall();
    }


    /**
     * Answering is left to CallManager. The layout switches when the resulting CONFIRMED state
     * arrives through update.
     */
    public void acceptCall(View view) {
        CallManager.getInstance().acceptCall();
    }

    /**
     * Marks the call as cancelled and hangs up if a call exists. The end-call button (tag "end")
     * keeps the screen open for 1.5 s with the ended text and disables itself to block repeat
     * taps. Any other view finishes the activity at once.
     */
    public void rejectCall(View view) throws Exception {
        isSpeakerOn = false;
        CallManager.getInstance().setCallCancelled(true);
        if (CallManager.getInstance().getActiveCall() != null) {
            CallManager.getInstance().hangupCall();

        }
        String tag = (String) view.getTag();
        if (!TextUtils.isEmpty(tag) && tag.equals("end")) {
            timerHandler.removeCallbacks(timerRunnable);
            endCallImageView.setEnabled(false);
            callStatusTextView.setText(R.string.call_ended_text);
            callEndedHandler.postDelayed(callEndedRunnable, 1500);
        } else finish();

    }

    /**
     * Shows the answer/reject layout in place of the end-call button and dims the disabled speaker
     * control until the call is confirmed.
     */
    private void setupIncomingCall() {
        speakerLayout.setEnabled(false);
        speakerLayout.setAlpha(0.4f);
        incomingCallLayout.setVisibility(View.VISIBLE);
        endCallImageView.setVisibility(View.GONE);

    }

    /**
     * Requires an active call, because it reads that call's display name.
     */
    private void setupSingleCall() {
        endCallImageView.setVisibility(View.VISIBLE);
        incomingCallLayout.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.active_call_display_name))
                .setText(CallManager.getInstance().getActiveCall().getDisplayName());
        setupCallActions();
    }

    private void setupCallActions() {
        setSpeakerDrawable();
        setMuteDrawable();
    }

    /**
     * Replaces the current selection in the keypad field with the digit, or inserts it at the
     * cursor when start equals end. Clamping to 0 covers a field with no selection (-1), and
     * min/max cover a selection made backwards. The same character is then sent to the call as
     * DTMF.
     */
    private void clickedCharacter(String character) {
        int start = Math.max(numberTextView.getSelectionStart(), 0);
        int end = Math.max(numberTextView.getSelectionEnd(), 0);
        numberTextView.getText().replace(Math.min(start, end), Math.max(start, end),
                character, 0, character.length());
        CallManager.getInstance().dialDtmf(character);

    }


    /**
     * Each keypad key carries its character as its String tag.
     */
    public void inCallKeypadPush(View view) {
        clickedCharacter((String) view.getTag());
    }

    /**
     * Returns true when either the active call or its current SipCall is missing.
     */
    private boolean returnIfCallIsNull() {
        if (CallManager.getInstance().getActiveCall() == null)
            return true;

        if (CallManager.getInstance().getActiveCall().getCurrentCall() == null)
            return true;

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_active_call);
        // Lets the call screen appear over the lock screen, wake the display and stay on for the
        // duration of the call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        activeCallLayout = (RelativeLayout) findViewById(R.id.active_call_active_layout);
        speakerLayout = (ViewGroup) findViewById(R.id.active_call_layout_3);
        videoLayout = (ViewGroup) findViewById(R.id.active_call_layout_4);
        // Video stays disabled and dimmed until updateCallState sees CONFIRMED.
        videoLayout.setEnabled(false);
        videoLayout.setAlpha(0.4f);
        surfaceInVideo = (SurfaceView) findViewById(R.id.surfaceIncoming);
        surfacePreview = (SurfaceView) findViewById(R.id.surfacePreview);
        previewHideImageView = (ImageView) findViewById(R.id.active_call_preview_hide_img);
        previewShowImageView = (ImageView) findViewById(R.id.active_call_preview_show_img);
        formatter = new SimpleDateFormat("mm:ss", getResources().getConfiguration().locale);
        // The elapsed time is formatted as a time since the epoch, in UTC, whatever the zone.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        userPhoto = (ImageView) findViewById(R.id.active_call_image);
        incomingCallLayout = (LinearLayout) findViewById(R.id.active_call_incoming_layout);
        endCallImageView = (ImageView) findViewById(R.id.active_call_end_call);

        inCallKeyPadLayout = (LinearLayout) findViewById(R.id.active_call_in_in_call_keypad);
        numberTextView = (EditText) findViewById(R.id.active_call_number_text_view);
        internetSpeedTextView = (TextView) findViewById(R.id.active_call_internet_speed);

        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        // onAnimationEnd hides the layout only if animationStarted is still true. A tap during the
        // fade clears the flag, so the controls stay on screen.
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animationStarted = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (animationStarted) {
                    activeCallLayout.setVisibility(View.GONE);
                    animationStarted = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Slide-down hides the keypad only after its animation ends, while slide-up shows it as
        // soon as its animation starts.
        slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                inCallKeyPadLayout.setVisibility(View.GONE);
            }
        });

        slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                inCallKeyPadLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        // The 12-key input type makes the field expect digits, and selectable text lets the user
        // place the cursor used by clickedCharacter.
        numberTextView.setRawInputType(Configuration.KEYBOARD_12KEY);
        numberTextView.setTextIsSelectable(true);
        singleCallTimerTextView = (TextView) findViewById(R.id.active_call_single_timer);
        callStatusTextView = (TextView) findViewById(R.id.active_call_call_status);


        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // May be null on devices without a proximity sensor. The listener is registered with this
        // sensor in onResume.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        proximityLayout = (LinearLayout) findViewById(R.id.active_call_proximity_near);


        // Runs before the surface callbacks and observer registration, so the first layout comes
        // from the call CallManager already holds.
        setUserResource();
        surfacePreview.getHolder().addCallback(callPreview);
        // Keeps the small preview drawn above the remote video surface.
        surfacePreview.setZOrderOnTop(true);
        // The remote-video surface is attached to the call's video window whenever its size
        // changes and detached when it is destroyed.
        surfaceInVideo.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                incomingSurfaceHolder = holder;
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                incomingSurfaceHolder = holder;
                setupVideoSurface(true);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                setupVideoSurface(false);
            }
        });
        // The observer is removed in onPause only when finishing, so notifications keep arriving
        // while the screen is in the background.
        CallManager.getInstance().addObserver(this);
        changeStatusBarColor();
        // When video is already on and the device is in landscape, the screen starts with the
        // controls hidden.
        if (CallManager.getInstance().isVideoEnable()) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                activeCallLayout.setVisibility(View.GONE);
            }
        }

        // The delayed ringtone stop is posted only from onPause, so removing it here on a new
        // handler does nothing.
        stopRingtonHandler = new Handler(getMainLooper());
        stopRingtonHandler.removeCallbacks(stopRingtonRunnable);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Returning within one second of onPause cancels the delayed ringtone stop.
        stopRingtonHandler.removeCallbacks(stopRingtonRunnable);
    }

    /**
     * Handles taps on the video area. With no video in either direction, the controls are pinned
     * visible; otherwise they are shown again and the 2 s fade restarts.
     */
    public void onVideoClick(View view) {

        if (!CallManager.getInstance().isIncomingVideoEnable()
                && !CallManager.getInstance().isOutgoingVideoEnable()) {
            clearFadeOutAnimation();
        } else {
            if (animationStarted) {
                animationStarted = false;
            }
            fadeOutHandler.removeCallbacks(fadeOutRunnable);
            cancelFadeOutAnimation();
        }
    }

    /**
     * A tap on the control layout during the fade clears the flag, so onAnimationEnd keeps the
     * layout visible.
     */
    public void onAvtiveCallLayoutClick(View view) {
        if (animationStarted) {
            animationStarted = false;
        }
    }

    /**
     * Hides the preview view and stops local preview rendering but leaves video transmission as it
     * is. onPreviewShow only makes the view visible again; rendering restarts when the recreated
     * surface reaches VideoPreviewHandler.
     */
    public void onPreviewHideClick(View view) {
        surfacePreview.setVisibility(View.GONE);
        if (CallManager.getInstance().getActiveCall() != null &&
                CallManager.getInstance().getActiveCall().getCurrentCall() != null
                && CallManager.getInstance().getActiveCall().getCurrentCall().vidPrev != null) {
            try {
                CallManager.getInstance().getActiveCall().getCurrentCall().vidPrev.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        previewShowImageView.setVisibility(View.VISIBLE);
        previewHideImageView.setVisibility(View.GONE);
    }


    public void onPreviewShow(View view) {
        surfacePreview.setVisibility(View.VISIBLE);
        previewShowImageView.setVisibility(View.GONE);
        previewHideImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Volume keys change both the voice-call and ring streams with flags 0, so no volume UI is
     * shown. The key is then still passed to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            MyApplication.getInstance().getAudiomanager().adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    AudioManager.ADJUST_RAISE, 0);
            MyApplication.getInstance().getAudiomanager().adjustStreamVolume(AudioManager.STREAM_RING,
                    AudioManager.ADJUST_RAISE, 0);
            result = super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            MyApplication.getInstance().getAudiomanager().adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    AudioManager.ADJUST_LOWER, 0);
            MyApplication.getInstance().getAudiomanager().adjustStreamVolume(AudioManager.STREAM_RING,
                    AudioManager.ADJUST_LOWER, 0);
            result = super.onKeyDown(keyCode, event);
        } else result = super.onKeyDown(keyCode, event);
        return result;
    }

    /**
     * Back only slides the in-call keypad down. The superclass is never called, so back cannot
     * leave the call screen.
     */
    @Override
    public void onBackPressed() {
        if (inCallKeyPadLayout.getVisibility() == View.VISIBLE) {
            inCallKeyPadLayout.startAnimation(slideDownAnimation);
        }
    }

    /**
     * Ends the ping worker once the screen is no longer visible; a later tap on the check button
     * starts a new one.
     */
    @Override
    protected void onStop() {
        super.onStop();

        stopInternetSpeedCheck();


    }

    /**
     * Undoes onResume's registrations: the sensor listener, the proximity cover and the three
     * local receivers. It then schedules the ringtone stop for one second later. The timer and
     * observer are dropped only when finishing.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (isFinishing()) {
            timerHandler.removeCallbacks(timerRunnable);
            CallManager.getInstance().deleteObserver(this);
        }

        mSensorManager.unregisterListener(this);
        proximityLayout.setVisibility(View.GONE);

        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(incomingVideoEnableReceiver);
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(outgoingVideoEnableReceiver);
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(phoneIncomingCallReceiver);
        stopRingtonHandler.postDelayed(stopRingtonRunnable, 1000);
    }

    /**
     * Finishes if no call is left. Otherwise it builds a role/state Bundle from the live call and
     * passes it through update, so the layout matches the current call state; native errors are
     * printed. It then re-registers the sensor and receivers, restores the video views and, in
     * portrait with any video, restarts the fade countdown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (CallManager.getInstance().getActiveCall() == null) {
                finish();
            } else if (CallManager.getInstance().getActiveCall().getCurrentCall() != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("role", CallManager.getInstance()
                        .getActiveCall().getCurrentCall().getInfo().getRole().swigValue());
                bundle.putInt("state", CallManager.getInstance()
                        .getActiveCall().getCurrentCall().getInfo().getState().swigValue());
                update(null, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(incomingVideoEnableReceiver,
                        new IntentFilter("ge.lemondo.myphone.show_hide_incoming_video"));
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(outgoingVideoEnableReceiver,
                        new IntentFilter("ge.lemondo.myphone.show_hide_outgoing_video"));
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(phoneIncomingCallReceiver,
                        new IntentFilter("ge.lemondo.myphone.phone_incoming_phone"));


        // When outgoing video is on, the preview is shown together with its hide button.
        if (CallManager.getInstance().isOutgoingVideoEnable()) {
            onPreviewShow(null);
            previewHideImageView.setVisibility(View.VISIBLE);
        }
        if (CallManager.getInstance().isIncomingVideoEnable())
            surfaceInVideo.setVisibility(View.VISIBLE);

        stopRingtonHandler.removeCallbacks(stopRingtonRunnable);

        if (CallManager.getInstance().isOutgoingVideoEnable()
                || CallManager.getInstance().isIncomingVideoEnable()) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                fadeOutHandler.removeCallbacks(fadeOutRunnable);
                cancelFadeOutAnimation();
            }
        }
    }

    /**
     * Releases the view's reference to the photo drawable when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (userPhoto != null)
            userPhoto.setImageDrawable(null);

    }


    /**
     * A Bundle is a call state, a SipCall a media state; none is handled once the activity is
     * finishing.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (!isFinishing()) {
            if (data instanceof Bundle)
                updateCallState(data);
            else if (data instanceof SipCall)
                updateCallMedia(data);
        }
    }

    /**
     * Receives the local broadcast sent when incoming video is switched, and shows or hides the
     * remote surface from CallManager's flag. When no video is left, portrait pins the controls
     * visible, while landscape forces portrait orientation instead.
     */
    private BroadcastReceiver incomingVideoEnableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

                if (CallManager.getInstance().isIncomingVideoEnable())
                    surfaceInVideo.setVisibility(View.VISIBLE);
                else
                    surfaceInVideo.setVisibility(View.GONE);

                if (!CallManager.getInstance().isIncomingVideoEnable()
                        && !CallManager.getInstance().isOutgoingVideoEnable()) {
                    clearFadeOutAnimation();
                }

            } else {
                if (CallManager.getInstance().isIncomingVideoEnable())
                    surfaceInVideo.setVisibility(View.VISIBLE);
                else
                    surfaceInVideo.setVisibility(View.GONE);

                if (!CallManager.getInstance().isIncomingVideoEnable()
                        && !CallManager.getInstance().isOutgoingVideoEnable()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

            }
        }
    };

    private BroadcastReceiver outgoingVideoEnableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };


    /**
     * Each pass of the worker runs ping with 4 probes and keeps only its last output line. When
     * that line is the rtt summary, it takes the second slash-separated field, the average. For
     * example, "rtt min/avg/max/mdev = 20.1/35.4/60.2/5.0 ms" gives 35.4, shown as Excellent; 50
     * to under 100 is Good and anything else Poor. The label is posted to the UI thread. Any
     * exception, including an interrupt during sleep, ends the thread silently.
     */
    private Runnable internetSpeedRunnable = new Runnable() {
        public void run() {
            try {
                while (internetCheck) {

                    String result = "  ";
                    Process p = Runtime.getRuntime().exec(new String[]{"ping", "-c 4", "www.google.com"});
                    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        result = inputLine;
                    }
                    in.close();
                    if (result.contains("min/avg/max/mdev")) {
                        final String[] array = result.substring(result.indexOf("= ") + 2).split("/");
                        final float speed = Float.parseFloat(array[1]);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (speed < 50) {
                                    internetSpeedTextView.setText("Excellent");
                                    internetSpeedTextView.setTextColor(Utils.getColor(ActiveCallActivity.this, R.color.green));

                                } else if (speed >= 50 && Float.parseFloat(array[1]) < 100) {
                                    internetSpeedTextView.setText("Good");
                                    internetSpeedTextView.setTextColor(Utils.getColor(ActiveCallActivity.this, R.color.yellow));

                                } else {
                                    internetSpeedTextView.setText("Poor");
                                    internetSpeedTextView.setTextColor(Utils.getColor(ActiveCallActivity.this, R.color.red));
                                }

                            }
                        });
                        // The one-second pause runs only after a parsed summary. When ping prints
                        // no summary, the next pass starts at once.
                        Thread.sleep(1000);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    };

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * A reading of 0 (near) shows the proximity cover layout and any other value hides it.
     * Readings with LOW accuracy or worse are ignored.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            if (event.accuracy > SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
                if (event.values[0] == 0) {
                    proximityLayout.setVisibility(View.VISIBLE);
                } else
                    proximityLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives the local broadcast for an incoming phone call. It marks the SIP call as cancelled
     * and, if a call exists, hangs it up and closes the screen.
     */
    private BroadcastReceiver phoneIncomingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isSpeakerOn = false;
            CallManager.getInstance().setCallCancelled(true);
            if (CallManager.getInstance().getActiveCall() != null) {
                CallManager.getInstance().hangupCall();
                finish();
            }
        }
    };

    /**
     * Stops local preview rendering, then stops transmitting video from account 0's default
     * capture device. The native parameter object is freed with delete, and errors are printed.
     */
    private void stopVideoPreview() {
        try {
            if (returnIfCallIsNull())
                return;
            SipCall call = CallManager.getInstance().getActiveCall().getCurrentCall();
            if (call == null || call.vidPrev == null)
                return;
            call.vidPrev.stop();
            CallVidSetStreamParam callVidSetStreamParam = new CallVidSetStreamParam();
            int cap_dev = CallManager.getInstance().getSipManager().
                    getAccount(0).cfg.getVideoConfig().getDefaultCaptureDevice();
            callVidSetStreamParam.setCapDev(cap_dev);
            call.vidSetStream(pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_STOP_TRANSMIT, callVidSetStreamParam);
            callVidSetStreamParam.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts transmitting from account 0's default capture device and sets that device's capture
     * orientation to a 270-degree rotation. Any exception is caught and printed.
     */
    private void startVideoPreview() {
        try {
            SipCall call = CallManager.getInstance().getActiveCall().getCurrentCall();
            if (call == null || call.vidPrev == null)
                return;
            CallVidSetStreamParam callVidSetStreamParam = new CallVidSetStreamParam();
            int cap_dev = CallManager.getInstance().getSipManager()
                    .getAccount(0).cfg.getVideoConfig().getDefaultCaptureDevice();
            callVidSetStreamParam.setCapDev(cap_dev);
            call.vidSetStream(pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_START_TRANSMIT, callVidSetStreamParam);
            callVidSetStreamParam.delete();

            AccountConfig accCfg = CallManager.getInstance().getSipManager().getAccount(0).cfg;
            int capDev = accCfg.getVideoConfig().getDefaultCaptureDevice();
            CallManager.getInstance().getSipManager().getEndpoint().vidDevManager()
                    .setCaptureOrient(capDev, pjmedia_orient.PJMEDIA_ORIENT_ROTATE_270DEG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders the local preview into surfacePreview's current surface and frees the native
     * parameter objects after start. It then starts transmission through startVideoPreview. It
     * needs a live surface, so it is driven from surfaceChanged.
     */
    private void updateVideoPreview() {
        try {
            if (returnIfCallIsNull())
                return;
            SipCall call = CallManager.getInstance().getActiveCall().getCurrentCall();
            if (call == null || call.vidPrev == null)
                return;
            VideoPreviewOpParam videoPreviewOpParam = new VideoPreviewOpParam();
            VideoWindowHandle videoWindowHandle = new VideoWindowHandle();
            videoWindowHandle.getHandle().setWindow(surfacePreview.getHolder().getSurface());
            videoPreviewOpParam.setWindow(videoWindowHandle);
            call.vidPrev.start(videoPreviewOpParam);
            videoPreviewOpParam.delete();
            videoWindowHandle.delete();
            startVideoPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted from onPause. It stops the ringtone only while a call with a current SipCall still
     * exists.
     */
    private Runnable stopRingtonRunnable = new Runnable() {
        @Override
        public void run() {
            if (CallManager.getInstance().getActiveCall() != null && CallManager.getInstance().getActiveCall().getCurrentCall() != null)
                CallManager.getInstance().stopRington();
        }
    };


    /**
     * Stores the latest preview holder and restarts the preview on each surface change. Surface
     * destruction needs no handling here.
     */
    class VideoPreviewHandler implements SurfaceHolder.Callback {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format,
                                   int w, int h) {
            try {
                outgoingSurfaceHolder = holder;
                updateVideoPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            outgoingSurfaceHolder = holder;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }

    /**
     * Finishes the activity 1.5 s after a call ends, from updateCallState or the end-call button,
     * so the end text stays visible meanwhile.
     */
    private Handler callEndedHandler = new Handler();
    private Runnable callEndedRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
}
