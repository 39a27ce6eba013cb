/*
 * Runs a dial-pad screen in which fourteen image keys each get their own touch listener, which
 * swaps pressed and released images and, on release, appends a character to the entry box and
 * plays that key's sound from StartService. The call key and the headset hook key place a call
 * through StartService's first registered account and then open the outcall screen. Holding 0 or
 * backspace is timed by a Timer whose timer, task and timeFlag fields are shared by both keys. The
 * static views, handlers and context are filled in by onCreate, so they stay null until the
 * activity has been created. Two handlers, created on the UI thread, let messages refresh the
 * signal indicator or load an account's details into this activity.
 */
package com.obdefen.ephone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdefen.ephone.util.ObdefenUtils;
import com.rallanex.asip.general.general;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The static fields hold references from the most recent onCreate, so they point at the latest
 * instance's views and handlers.
 */
public class menu extends Activity {
    public static final String TAG = "menu";
    public static LinearLayout logo;
    public static TextView tv1;
    public static TextView tv2;
    public static TextView tv3;
    public static TextView tv4;
    public static TextView tv5;
    public static TextView sipnum = null;  // SIP number of the account;
    public static TextView signer = null; // signal strength
    public static ImageView tower = null; // the signal ico;

    public static Handler mhandler = null;
    public static Handler handler = null;
    
    // 提供Android应用运行的环境  
    public static Context context = null;

    /**
     * entry is the same R.id.entry view as sip_uri_box. It is looked up again before each call
     * attempt, and doCall and the failure dialogs clear it.
     */
    AutoCompleteTextView entry;
    private String domain;
    private String username;
    private String displayname;
    private String password;
    private String phonenumber;
    /**
     * sipaccount and the five strings above are set only by mhandler; the dialing paths read from
     * StartService's first registered account instead.
     */
    private Account sipaccount;
    public String[] keys;

    private ImageView image_call;
    private AutoCompleteTextView sip_uri_box;
    public static String[] PHONENUMBERLIST = new String[] {"123456", "234567",
            "345678", "456789", "567890", "678901", "789012", "890123" };

    /**
     * Static store for the last dialled number, kept under the key "perNumber". doCall writes it,
     * and the call key reads it back when the entry box is empty.
     */
    private static SharedPreferences numberPreferences;

    private AudioManager audioManager;
    Vibrator vibrator;

    /**
     * timer, task and timeFlag are shared by the 0 and backspace keys. Each press on either key
     * replaces them with a new Timer and task, and each release cancels them.
     */
    private Timer timer = null;

    private TimerTask task = null;

    /**
     * timeFlag counts timer ticks. With a 0 ms delay and a 1000 ms period, tick 1 comes at once
     * and tick 2 about one second later, which is when a hold takes effect.
     */
    private int timeFlag = 0;

    // 判断时间是否为长按触发的时间;

    private boolean isLongClick = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 调用父类的onCreate函数
        Log.v(TAG, "onCreate()");
        // The layout has to be set before any findViewById call below, or those lookups return
        // null.
        setContentView(R.layout.menu);

        // 用于判断当前的context
        context = this;

        // 保存数字在本地sharePreference
        numberPreferences = getSharedPreferences("perNumber",
                Context.MODE_PRIVATE);
        // 取得编辑该AutoCompleteTextView的id
        sip_uri_box = (AutoCompleteTextView) findViewById(R.id.entry);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        
        // 得到voi各按钮的id
        ImageView image_0 = (ImageView) findViewById(R.id.dial_num_0);
        ImageView image_1 = (ImageView) findViewById(R.id.dial_num_1);
        ImageView image_2 = (ImageView) findViewById(R.id.dial_num_2);
        ImageView image_3 = (ImageView) findViewById(R.id.dial_num_3);
        ImageView image_4 = (ImageView) findViewById(R.id.dial_num_4);
        ImageView image_5 = (ImageView) findViewById(R.id.dial_num_5);
        ImageView image_6 = (ImageView) findViewById(R.id.dial_num_6);
        ImageView image_7 = (ImageView) findViewById(R.id.dial_num_7);
        ImageView image_8 = (ImageView) findViewById(R.id.dial_num_8);
        ImageView image_9 = (ImageView) findViewById(R.id.dial_num_9);
        ImageView image_star = (ImageView) findViewById(R.id.dial_num_star);
        ImageView image_pound = (ImageView) findViewById(R.id.dial_num_pound);
        ImageView image_back = (ImageView) findViewById(R.id.backspace);

        image_call = (ImageView) findViewById(R.id.dial_call);

        logo = (LinearLayout) findViewById(R.id.Accountstatus);
        sipnum = (TextView) findViewById(R.id.tv_sipnum);
        signer = (TextView) findViewById(R.id.tv_sign);
        tower = (ImageView) findViewById(R.id.iv_tower);

        // 初始化数字键盘的触摸监听器 (0-9 digits, 10 star, 11 pound, 12 backspace, 13 call)
        image_0.setOnTouchListener(new ClickGestureListener(image_0, 0));
        image_1.setOnTouchListener(new ClickGestureListener(image_1, 1));
        image_2.setOnTouchListener(new ClickGestureListener(image_2, 2));
        image_3.setOnTouchListener(new ClickGestureListener(image_3, 3));
        image_4.setOnTouchListener(new ClickGestureListener(image_4, 4));
        image_5.setOnTouchListener(new ClickGestureListener(image_5, 5));
        image_6.setOnTouchListener(new ClickGestureListener(image_6, 6));
        image_7.setOnTouchListener(new ClickGestureListener(image_7, 7));
        image_8.setOnTouchListener(new ClickGestureListener(image_8, 8));
        image_9.setOnTouchListener(new ClickGestureListener(image_9, 9));
        image_star.setOnTouchListener(new ClickGestureListener(image_star, 10));
        image_pound.setOnTouchListener(new ClickGestureListener(image_pound, 11));
        image_back.setOnTouchListener(new ClickGestureListener(image_back, 12));
        image_call.setOnTouchListener(new ClickGestureListener(image_call, 13));

        // Whatever its what value, any message first sets StartService.regFlag to 0 and then
        // refreshes the signal and tower views. Being created here, the handler runs handleMessage
        // on the UI thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                StartService.regFlag = 0;
                ObdefenUtils.getInstance().updateSignTowerStatus(menu.this);
                super.handleMessage(msg);
            }
        };

        // A what of 0 clears the selected account. Any other value is used as the key for
        // StartService.getAccount, and its fields are then read with no null check, so a non-zero
        // what must match an account that getAccount returns.
        mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    sipaccount = null;
                    break;
                default:
                    sipaccount = StartService.getAccount(msg.what);
                    domain = sipaccount.domain;
                    username = sipaccount.username;
                    displayname = sipaccount.displayname;
                    password = sipaccount.password;
                    phonenumber = sipaccount.phonenumber;
                    Log.v("=====account=====", StartService.displayname);
                    break;
                }
                super.handleMessage(msg);
            }
        };

        // Calling onStart directly refreshes the signal status right away. audioManager is still
        // null at this point, so the speakerphone step inside onStart is skipped.
        onStart();

        // keep the soft keyboard hidden;
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The audio mode is switched to MODE_IN_CALL and then back to MODE_NORMAL, which leaves
        // the device in normal mode with the speakerphone off.
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setMode(audioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        // 默认控制音频音量
        setVolumeControlStream(android.media.AudioManager.STREAM_RING);

        // get default text size
        final float size = sip_uri_box.getTextSize();
        // hide the cursor
        sip_uri_box.setCursorVisible(false);
        // With a box size of 60 px, up to 15 characters show at 60 px and 16 to 25 characters at
        // 42 px, which is 60 times 0.7. Beyond 25 characters the box becomes two lines and keeps
        // the last size it was set to.
        final int SPLIT_TEXT_LEN = 15;
        final int SPLIT_TEXT_LEN2 = 25;
        final float SCALE = 0.7f;
        sip_uri_box.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            public void afterTextChanged(Editable s) {
                // If getText() returns null, fixed pixel sizes are used instead: 60 up to 20
                // characters, 50 up to 24, 40 up to 31, and 30 above that.
                if (sip_uri_box.getText() != null) {
                    if (s.toString().length() <= SPLIT_TEXT_LEN) {
                        sip_uri_box.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX, size);
                    } else if (s.toString().length() <= SPLIT_TEXT_LEN2) {
                        sip_uri_box.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX, size * SCALE);
                    } else {
                        // Once the box is multi-line, deleting back below 26 characters only
                        // changes the text size; it does not turn single-line mode back on.
                        sip_uri_box.setSingleLine(false); // 单行显示false
                        sip_uri_box.setMaxLines(2);
                    }
                } else {
                    if (s.toString().length() <= 20) {
                        sip_uri_box.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX, 60);
                    } else if (s.toString().length() <= 24) {
                        sip_uri_box.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX, 50);
                    } else if (s.toString().length() <= 31) {
                        sip_uri_box.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX, 40);
                    } else {
                        sip_uri_box.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX, 30);
                    }
                }
            }
        });
    }

    /**
     * One instance is attached to each key, and flag selects that key's behaviour. Every event is
     * also passed to gd, and the value gd returns becomes this listener's return value.
     */
    class ClickGestureListener implements View.OnTouchListener,
            GestureDetector.OnGestureListener {
        private final GestureDetector gd = new GestureDetector(this);
        private final ImageView view;
        private final int flag;

        /**
         * lastX and lastY hold the raw screen position at ACTION_DOWN. dx and dy hold the absolute
         * distance moved since then, updated only on ACTION_MOVE.
         */
        private int lastX;

        private int lastY;

        private int dx = 0;

        private int dy = 0;

        private int no;

        public ClickGestureListener(ImageView image, int flag) {
            // The hold actions on 0 and backspace do not use this setting, because onLongPress is
            // empty; they rely on the Timer started in onTouch.
            gd.setIsLongpressEnabled(true);
            this.view = image;
            this.flag = flag;
        }

        public boolean onTouch(View v, MotionEvent event) {
            // v is the key this listener was attached to, so image and view are the same widget.
            // image is used for the size checks and view for the image swaps.
            ImageView image = (ImageView) v;
            int eventAction = event.getAction();
            switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                Log.i(TAG, "ACTION_DOWN");
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                // dx and dy are reset on each press, so a tap with no movement counts as having
                // stayed on the key.
                dx = 0;
                dy = 0;
                Log.v(TAG, "ACTION_DOWN : dx = " + dx + ";dy = " + dy);
                switch (flag) {
                case 0:
                    // a press held for a second on 0 enters "+"
                    timeFlag = 0;
                    // A press on 0 clears isLongClick so that the previous press's state does not
                    // carry over.
                    isLongClick = false;
                    timer = new Timer();
                    task = new TimerTask() {
                        @Override
                        public void run() {
                            timeFlag++;
                            // Tick 2 comes about one second into the hold and marks it as a long
                            // click. "+" is added only when the box is empty, but the flag is set
                            // either way, so holding 0 in the middle of a number adds nothing.
                            if (timeFlag == 2) {
                                isLongClick = true;
                                // The TimerTask runs on the Timer's own thread, so changes to the
                                // text and the image are posted to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (sip_uri_box.getText()
                                                .toString() == null
                                                || sip_uri_box.getText()
                                                        .toString()
                                                        .equals("")) {
                                            sip_uri_box.append("+");
                                            StartService.snd.play(
                                                    StartService.hitOkSfx0, 1f,
                                                    1f, 0, 0, 1f);
                                            // The key shows its released image once the hold
                                            // fires, even though the finger is still down.
                                            view
                                                    .setImageResource(
                                                            R.drawable.text_0_sleep);
                                          
                                        }
                                    }
                                });
                                // Cancelling inside the task stops any further ticks; the release
                                // path cancels again, which is harmless.
                                timer.cancel();
                                task.cancel();
                            }
                        }
                    };
                    // The pressed image is set after scheduling, and the first tick, which comes
                    // at once, only raises timeFlag to 1.
                    timer.schedule(task, 0, 1000);
                    view.setImageResource(R.drawable.text_0);
                    break;
                case 1:
                    view.setImageResource(R.drawable.text_1);
                    break;
                case 2:
                    view.setImageResource(R.drawable.text_2);
                    break;
                case 3:
                    view.setImageResource(R.drawable.text_3);
                    break;
                case 4:
                    view.setImageResource(R.drawable.text_4);
                    break;
                case 5:
                    view.setImageResource(R.drawable.text_5);
                    break;
                case 6:
                    view.setImageResource(R.drawable.text_6);
                    break;
                case 7:
                    view.setImageResource(R.drawable.text_7);
                    break;
                case 8:
                    view.setImageResource(R.drawable.text_8);
                    break;
                case 9:
                    view.setImageResource(R.drawable.text_9);
                    break;
                case 10:
                    view.setImageResource(R.drawable.text_star);
                    break;
                case 11:
                    view.setImageResource(R.drawable.text_pound);
                    break;
                case 12:
                    // a press held for a second on backspace clears the entry
                    timeFlag = 0;
                    // Backspace has no long-click flag. After a hold empties the box, the release
                    // still runs the backspace case, which finds the box empty and only resets the
                    // background.
                    timer = new Timer();
                    task = new TimerTask() {
                        @Override
                        public void run() {
                            timeFlag++;
                            if (timeFlag == 2) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Emptying the box triggers the TextWatcher, which brings
                                        // the text back to its original size.
                                        sip_uri_box.setText("");
                                        view
                                                .setBackgroundResource(
                                                        R.drawable.text_back_sleep);
                                    }

                                });
                                timer.cancel();
                                task.cancel();
                            }
                        }
                    };
                    timer.schedule(task, 0, 1000);
                    // Unlike the other keys, backspace shows its pressed and released states
                    // through its background resource.
                    view.setBackgroundResource(R.drawable.text_back);
                    break;
                case 13:
                    view.setImageResource(R.drawable.call_normal);
                    break;

                }
                break;
            // ACTION_CANCEL shares this path, so it stops the timers, but the ACTION_UP check
            // below stops it from entering a character or dialing.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                Log.i(TAG, "ACTION_UP");
                Log.v(TAG, "before up : dx = " + dx + ";dy = " + dy);
                Log.v(TAG, "v.getWidth()*0.75 = " + image.getWidth() * 0.75
                        + "; v.getHeight()*0.75 = " + image.getHeight() * 0.75);
                // The key only acts on release if the finger stayed within 75% of the key's width
                // and height from where it went down. For an 80 x 80 px key that is under 60 px
                // each way. Sliding off or a cancelled gesture cancels the press, and the hold
                // timers of 0 and backspace stop on every release.
                if (flag == 0 || flag == 12) {
                    timer.cancel();
                    task.cancel();
                }
                if (eventAction == MotionEvent.ACTION_UP && dx < image.getWidth() * 0.75
                        && dy < image.getHeight() * 0.75) {
                    switch (flag) {
                    case 0:
                        // After a hold, this release only clears the flag, so neither "0" nor its
                        // sound is produced.
                        if (!isLongClick) {
                            sip_uri_box.append("0");
                            // Each key has its own sound id in StartService, played here with the
                            // same arguments for every key.
                            StartService.snd.play(StartService.hitOkSfx0, 1f,
                                    1f, 0, 0, 1f);
                        }
                        isLongClick = false;
                        view.setImageResource(R.drawable.text_0_sleep);
                        break;
                    case 1:
                        sip_uri_box.append("1");
                        StartService.snd.play(StartService.hitOkSfx1, 1f, 1f,
                                0, 0, 1f);
                        view.setImageResource(R.drawable.text_1_sleep);
                        break;
                    case 2:
                        sip_uri_box.append("2");
                        StartService.snd.play(StartService.hitOkSfx2, 1f, 1f,
                                0, 0, 1f);
                        view.setImageResource(R.drawable.text_2_sleep);
                        break;
                    case 3:
                        sip_uri_box.append("3");
                        StartService.snd.play(StartService.hitOkSfx3, 1f, 1f,
                                0, 0, 1f);
                        view.setImageResource(R.drawable.text_3_sleep);
                        break;
                    case 4:
                        sip_uri_box.append("4");
                        StartService.snd.play(StartService.hitOkSfx4, 1f, 1f,
                                0, 0, 1f);
                        view.setImageResource(R.drawable.text_4_sleep);
                        break;
                    case 5:
                        sip_uri_box.append("5");
                        StartService.snd.play(StartService.hitOkSfx5, 1f, 1f,
                                0, 0, 1f);
                        view.setImageResource(R.drawable.text_5_sleep);
                        break;
                    case 6:
                        sip_uri_box.append("6");
                        StartService.snd.play(StartService.hitOkSfx6, 1f, 1f,
                                0, 0, 1f);
                        view.setImageResource(R.drawable.text_6_sleep);
                        break;
                    case 7:
                        sip_uri_box.append("7");
                        StartService.snd.play(StartService.hitOkSfx7, 1f, 1f,
                                0, 0, 1f);
                        view.setImageResource(R.drawable.text_7_sleep);
                        break;
                    case 8:
                        sip_uri_box.append("8");
                        StartService.snd.play(StartService.hitOkSfx8, 1f, 1f,
                                0, 0, 1f);
                        view.setImageResource(R.drawable.text_8_sleep);
                        break;
                    case 9:
                        sip_uri_box.append("9");
                        StartService.snd.play(StartService.hitOkSfx9, 1f, 1f,
                                0, 0, 1f);
                        view.setImageResource(R.drawable.text_9_sleep);
                        break;
                    case 10:
                        sip_uri_box.append("*");
                        StartService.snd.play(StartService.hitOkSfx10, 1f, 1f,
                                0, 0, 1f);
                        view.setImageResource(R.drawable.text_star_sleep);
                        break;
                    case 11:
                        sip_uri_box.append("#");
                        StartService.snd.play(StartService.hitOkSfx11, 1f, 1f,
                                0, 0, 1f);
                        view.setImageResource(R.drawable.text_pound_sleep);
                        break;
                    case 12:
                        // Removes the last character, so "1234" becomes "123". An empty box is
                        // left as it is, and focus is cleared so the cursor stays hidden.
                        if (sip_uri_box.getText().toString().length() > 0) {
                            sip_uri_box.setText(sip_uri_box.getText()
                                    .toString().substring(
                                            0,

                                            sip_uri_box.getText().toString()
                                                    .length() - 1));
                            sip_uri_box.clearFocus();
                        }
                        view.setBackgroundResource(R.drawable.text_back_sleep);
                        break;
                    case 13:
                        // The call key does nothing beyond a toast when no network is available.
                        if (ObdefenUtils.getInstance().isNetworkAvailable(menu.this)) {
                            SharedPreferences shares = getSharedPreferences("sipsetting", MODE_PRIVATE);
                            // The "allow3g4gcalls" setting in "sipsetting" defaults to 1. A call
                            // is blocked only when getNetWorkType returns 1 and the setting has
                            // been stored as 0.
                            int allow3g4g = shares.getInt("allow3g4gcalls", 1);
                            int type = ObdefenUtils.getInstance().getNetWorkType(menu.this);
                            if(type == 1 && allow3g4g == 0){
                                String connectMsg = getString(R.string.use3gor4g);
                                ObdefenUtils.getInstance().buildToast(context, connectMsg).show();
                            }else{
                              
                                                // 获取sipuri的账号
                        entry = (AutoCompleteTextView) findViewById(R.id.entry);
                        // This local phonenumber shadows the field of the same name; only this
                        // local value is dialed.
                        String phonenumber = null;
                        if (entry != null) {
                            phonenumber = entry.getText().toString();
                        }
                        // A non-empty box is dialed. If the box is empty, the last dialled number
                        // is put into it without calling, so a second press dials that number.
                        if (!"".equals(phonenumber) && phonenumber != null) {
                            doCall(phonenumber);
                        } else {
                            // 查找本地轨迹的sharePreference
                            phonenumber = numberPreferences.getString("perNumber",
                                    "");
                            if (!"".equals(phonenumber) && phonenumber != null) {
                                // 将本地的号码显示到textView中,并供用户选择
                                if (entry != null) {
                                    entry.setText(phonenumber);
                                }
                            } else {
                                // 出提示,我们需要填写phonenumber
                                String inputmessage = getString(R.string.inputmessage);
                                // If no number has been saved yet, pressing call with an empty box
                                // only prompts for a number.
                                ObdefenUtils.getInstance().buildToast(context, inputmessage)
                                        .show();

                            }
                        }
                            }
                        } else {
                            String connectMsg = getString(R.string.networktip);
                            ObdefenUtils.getInstance().buildToast(context, connectMsg).show();
                        }
                        // The call key goes back to its released image whatever the outcome,
                        // including the toast cases.
                        view.setImageResource(R.drawable.call_sleep);

                        break;

                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // dx and dy are recomputed on every move, so sliding back within range before
                // lifting still lets the release act, even though the key then shows its released
                // image. The timers for 0 and backspace keep running while the finger is off the
                // key.
                dx = Math.abs((int) event.getRawX() - lastX);
                dy = Math.abs((int) event.getRawY() - lastY);
                if (dx > image.getWidth() * 0.75
                        || dy > image.getHeight() * 0.75) {
                    switch (flag) {
                    case 0:
                        view.setImageResource(R.drawable.text_0_sleep);
                        break;
                    case 1:
                        view.setImageResource(R.drawable.text_1_sleep);
                        break;
                    case 2:
                        view.setImageResource(R.drawable.text_2_sleep);
                        break;
                    case 3:
                        view.setImageResource(R.drawable.text_3_sleep);
                        break;
                    case 4:
                        view.setImageResource(R.drawable.text_4_sleep);
                        break;
                    case 5:
                        view.setImageResource(R.drawable.text_5_sleep);
                        break;
                    case 6:
                        view.setImageResource(R.drawable.text_6_sleep);
                        break;
                    case 7:
                        view.setImageResource(R.drawable.text_7_sleep);
                        break;
                    case 8:
                        view.setImageResource(R.drawable.text_8_sleep);
                        break;
                    case 9:
                        view.setImageResource(R.drawable.text_9_sleep);
                        break;
                    case 10:
                        view.setImageResource(R.drawable.text_star_sleep);
                        break;
                    case 11:
                        view.setImageResource(R.drawable.text_pound_sleep);
                        break;
                    case 12:
                        view.setBackgroundResource(R.drawable.text_back_sleep);
                        break;
                    case 13:
                        view.setImageResource(R.drawable.call_sleep);
                        break;

                    }
                }
                break;
            }
            // Because onDown returns true, gd returns true for ACTION_DOWN, and that keeps the
            // following MOVE and UP events coming to this listener.
            return gd.onTouchEvent(event);
        }

        public boolean onDown(MotionEvent arg0) {
            return true;
        }

        public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
                float arg3) {
            return false;
        }

        public void onLongPress(MotionEvent arg0) {

        }

        public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
                float arg3) {
            return false;
        }

        public void onShowPress(MotionEvent arg0) {

        }

        public boolean onSingleTapUp(MotionEvent arg0) {
            return false;
        }

        /**
         * The number is saved before any account check, so it is remembered even when the call
         * cannot be placed. It is passed to MakeCall unchanged as the SIP target, together with
         * the first registered account's regid, and the returned id is stored in general.callid
         * before outcall opens.
         */
        private void doCall(String phonenumber) {
            SharedPreferences.Editor editor = numberPreferences.edit();
            editor.putString("perNumber", phonenumber);
            // commit writes synchronously, so the saved number is on disk before the next activity
            // starts.
            editor.commit();
            Intent intent = new Intent();
            intent.setClass(menu.this, outcall.class);
            Account account = StartService.getFirstRegisteredAccount();
            if (account != null) {
                String sipurl;
                Log.v("test", "********acc.regid=" + account.regid);
                sipurl = phonenumber;
                general.callid = general.getInstance().MakeCall(account.regid,
                        sipurl);

                startActivity(intent);
                if (entry != null) {
                    entry.setText("");
                }
            } else {
                // 没有找到合适的账号
                String titletxt = getString(R.string.attention);
                String messagetxt = getString(R.string.callfail);
                AlertDialog.Builder builder = ObdefenUtils.getInstance()
                        .buildDialog(context, titletxt, messagetxt);
                // Without a registered account, the box is cleared only when the dialog's button
                // is pressed.
                builder.setNeutralButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (entry != null) {
                                    entry.setText("");
                                }
                            }
                        }).show();
            }
        }
    }

    @Override
    protected void onRestart() {
        Log.v(TAG, "onRestart()");
        super.onRestart();
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        ObdefenUtils.getInstance().updateSignTowerStatus(this);
        
        if (null != audioManager) {
        	audioManager.setSpeakerphoneOn(false);
        }
    }

    /**
     * onKey hands the key to Activity's default onKeyDown, skipping the override below.
     */
    public void onKey(int keyCode, KeyEvent event)
    {            
        super.onKeyDown(keyCode, event);
    }
	
    /**
     * onResume refreshes the signal status and records that this screen is active. If StartService
     * is marked as bound, it clears that flag, cancels the notification with this fixed id and
     * unbinds the connection through the application context.
     */
    @Override
    protected void onResume() {
    	
        Log.v(TAG, "on resume works");
        super.onResume();
        
        if (null != audioManager) {
        	audioManager.setSpeakerphoneOn(false);
        }
        
        ObdefenUtils.getInstance().updateSignTowerStatus(this);
        StartService.menuContext = true;
        if (StartService.mIsBound) {
            StartService.mIsBound = false;
            AsipService.mNM.cancel(331079241);
            getApplicationContext().unbindService(StartService.mConnection);
        }
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent kevent) {
    	
        // The back and headset hook keys are reported as handled, whatever the default handling
        // returns for back.
        boolean ret = true;
        /* 
         * 判断keyCode是否为KEYCODE_BACK
         * 判断kevent.getRepeatCount()是否为0
         * 
         */
        if (keyCode == KeyEvent.KEYCODE_BACK && kevent.getRepeatCount() == 0) {
            StartService.runInBackground = true;
            onKey(keyCode, kevent);
            // Before the task id is recorded in AsipService.taskid, runInBackground is set, and
            // the key is passed to the default handling.
            AsipService.taskid = getTaskId();
        }
        //If the headset hook key is clicked;
        else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                && kevent.getRepeatCount() == 0) {
            String phonenumber = null;
            // The box is looked up again here, just as the on-screen call key does.
            entry = (AutoCompleteTextView) findViewById(R.id.entry);
            if (entry != null) {
                phonenumber = entry.getText().toString();
            }

            // The headset hook dials whatever is in entry directly, without the network checks or
            // number recall of the on-screen call key.
            if (phonenumber != null && !"".equals(phonenumber)) {
                Intent intent = new Intent();
                intent.setClass(menu.this, outcall.class);

                // Unlike doCall, this path does not save the number under "perNumber", so the call
                // key cannot later recall a number dialed with the headset.
                Account account = StartService.getFirstRegisteredAccount();
                if (account != null) {
                    String sipurl;
                    sipurl = phonenumber;
                    general.callid = general.getInstance().MakeCall(
                            account.regid, sipurl);

                    startActivity(intent);
                    if (entry != null) {
                        entry.setText("");
                    }
                } else {
                    // 没有找到合适的账号
                    String titletxt = getString(R.string.callfail);
                    // This failure dialog uses callfail as its title and has no message, whereas
                    // doCall pairs the attention title with a callfail message.
                    AlertDialog.Builder builder = ObdefenUtils
                            .getInstance().buildDialog(context, titletxt, null);
                    builder.setNeutralButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    if (entry != null) {
                                        entry.setText("");
                                    }
                                }
                            }).show();
                }
            } else {
                // 用户没有输入电话号码
                String inputmessage = getString(R.string.inputmessage);
                ObdefenUtils.getInstance().buildToast(context,
                        inputmessage).show();
            }
        } else {
            // All other keys, including repeated back or hook events, get the default Activity
            // handling and its return value.
            ret = super.onKeyDown(keyCode, kevent);
        }
        return ret;
    }
}
