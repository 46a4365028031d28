/*
 * Drives a TV-sized display of recognition results. Each result becomes a large card in an
 * absolute layout, and the cards are slid into a centred row. The oldest card is shrunk, flown
 * toward a horizontal history strip and then handed to the history adapter as a small entry. All
 * timing runs through one Handler: a one-second countdown retires the front card after ten ticks,
 * animation end callbacks post the next step, and when no card remains an advert rotation over
 * scroll screens 1 to 3 resumes. The card list arrList is the shared state, and getInstance
 * returns the cached instance until onFinish resets it.
 */
package bsn.com.walkpass.DisplayInfo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bsn.com.walkpass.R;
import bsn.com.walkpass.ScrollLayout;
import bsn.com.walkpass.util.BsnLog;
import bsn.com.walkpass.util.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DisplayTV {

    private final static String TAG = "DisplayTV";
    private ScrollLayout main_scroll;
    /**
     * The cached instance returned by getInstance; onFinish sets it back to null so the next
     * getInstance builds a fresh one against the current Activity.
     */
    private static DisplayTV displayTV = null;
    /**
     * Cards now on screen in arrival order, index 0 being the oldest and the next to retire; each
     * map holds the person data, the inflated view, the card's last x position (TVDisplayStartX)
     * and a TVDisplayDismissing flag.
     */
    private List<Map<String, Object>> arrList;
    /**
     * Milliseconds between advert screen changes, and the wait before adverts resume after the
     * last card leaves.
     */
    private final int ShowAdvLimit = 5000;
    private HorizontalListView PersonListHistoryView;
    private HorizontalListViewAdapter PersonListViewAdapterHistory;
    private AbsoluteLayout PersonListCurrentView;
    private Context mContext;
    private TextView headtitle;
    private LinearLayout ad1;
    private LinearLayout ad2;
    private LinearLayout ad3;
    private Handler mHandler;
    private int displayID = 0;
    private FrameLayout disp_tvpersoninfo;

    /**
     * Handler message codes dispatched in initHandler; the first three are the steps of retiring
     * the front card: choose and shrink, fly to history, hand over.
     */
    private static final int MuchDisplayPersonCurrent = 1;
    private static final int MoveFirstPersonCurrent = 2;
    private static final int DelFirstPerson = 3;
    private static final int CheckOverTimePerson = 4;
    private static final int ShowAdv = 5;


    /**
     * Countdown length in one-second ticks before the front card is retired; translateView also
     * reuses it as the 10 px spacing when it clamps cards that fall off screen.
     */
    private static final int OnePersonDisplayMaxTime = 10;

    /**
     * Pixel sizes for the layout math: 1920 screen width, 240 per history slot and 442 per
     * on-screen card slot.
     */
    private static final int TVScreenWidth = 1920;
    private static final int TVHistoryWidgetWidth = 240;
    private static final int TVCurrentWidgetWidth = 442;

    public DisplayTV(Context context) {
        Activity act;
        // The context must be the Activity whose layout holds all these ids, since the cast and
        // each findViewById depend on it.
        act = (Activity) context;
        mContext = context;
        displayID = 0;
        arrList = new ArrayList<Map<String, Object>>();

        main_scroll = act.findViewById(R.id.main_scroll);
        PersonListCurrentView = act.findViewById(R.id.PersonListCurrentView);
        disp_tvpersoninfo = act.findViewById(R.id.disp_tvpersoninfo);

        PersonListHistoryView = act.findViewById(R.id.PersonListHistoryView);
        headtitle = act.findViewById(R.id.headtitle);
        ad1 = act.findViewById(R.id.ad1);
        ad2 = act.findViewById(R.id.ad2);
        ad3 = act.findViewById(R.id.ad3);
        PersonListViewAdapterHistory = new HorizontalListViewAdapter(act.getApplicationContext(), true);
        PersonListHistoryView.setAdapter(PersonListViewAdapterHistory);
        disp_tvpersoninfo.setVisibility(View.VISIBLE);
        main_scroll.setIsScroll(false);
        // The handler must exist before showAdv, which posts the first advert step.
        initHandler();
        setAdv();
        // Starts the advert rotation on screen 1, moving forward.
        showAdv(1, 1);

    }


    /**
     * Removes every pending message type before dropping the handler, so no queued countdown, card
     * step or advert step is delivered after teardown; then empties the history strip and the
     * on-screen cards.
     */
    public void onFinish() {
        if (mHandler.hasMessages(MuchDisplayPersonCurrent)) {
            mHandler.removeMessages(MuchDisplayPersonCurrent);
        }
        if (mHandler.hasMessages(MoveFirstPersonCurrent)) {
            mHandler.removeMessages(MoveFirstPersonCurrent);
        }
        if ((mHandler.hasMessages(DelFirstPerson))) {
            mHandler.removeMessages(DelFirstPerson);
        }
        if ((mHandler.hasMessages(ShowAdv))) {
            mHandler.removeMessages(ShowAdv);
        }

        if ((mHandler.hasMessages(CheckOverTimePerson))) {
            mHandler.removeMessages(CheckOverTimePerson);
        }


        mHandler = null;

        // delPersionINfo recycles each history thumbnail as it removes it.
        while (PersonListViewAdapterHistory.getCount() > 0) {
            PersonListViewAdapterHistory.delPersionINfo(0);
        }
        PersonListViewAdapterHistory.notifyDataSetChanged();


        // Each card's view leaves the layout and its original photo bitmap is recycled before the
        // entry is dropped.
        while (arrList.size() > 0) {
            View view = (View) arrList.get(0).get("TVDisplayPersonView");
            Bitmap photo = (Bitmap) arrList.get(0).get("DispalyPersonPhoto");
            PersonListCurrentView.removeView(view);
            if (photo != null) {
                photo.recycle();
            }
            arrList.remove(0);
        }
        arrList.clear();
        arrList = null;

        displayTV = null;
    }


    public void init() {

    }

    public static DisplayTV getInstance(Context context) {
        if (displayTV == null) {
            displayTV = new DisplayTV(context);
        }
        return displayTV;
    }

    public void showTitle(String title) {
        headtitle.setText(title);
    }

    /**
     * Loads up to three advert images from the app's private files directory;
     * BitmapFactory.decodeFile returns null for a missing or unreadable file, and that panel then
     * keeps its current background.
     */
    public void setAdv() {
        String mSampleDirPath = mContext.getApplicationContext().getFilesDir().getAbsolutePath();
        Bitmap bmp_ad1 = BitmapFactory.decodeFile(mSampleDirPath + "/adv1.jpg");
        Bitmap bmp_ad2 = BitmapFactory.decodeFile(mSampleDirPath + "/adv2.jpg");
        Bitmap bmp_ad3 = BitmapFactory.decodeFile(mSampleDirPath + "/adv3.jpg");
        if (bmp_ad1 != null) {
            Drawable drawable = new BitmapDrawable(bmp_ad1);
            ad1.setBackground(drawable);
        }

        if (bmp_ad2 != null) {
            Drawable drawable = new BitmapDrawable(bmp_ad2);
            ad2.setBackground(drawable);
        }

        if (bmp_ad3 != null) {
            Drawable drawable = new BitmapDrawable(bmp_ad3);
            ad3.setBackground(drawable);
        }
    }

    /**
     * Precondition: reason must be non-null, because it is compared with the success string to
     * pick a layout; a match gives the legal card with name, recognition type, department and
     * time, anything else the illegal card with reason and time. The bitmap passed in is stored as
     * the card's photo and later recycled by delFirstPerson or onFinish, so the caller must not
     * use it after this call.
     */
    public void showPersonInfo(Bitmap imageView,
                               String name,
                               String department,
                               String recognizeType,
                               boolean isRecognize,
                               String reason,
                               String datetime) {


        // A new arrival stops the advert rotation and returns to screen 0, where the cards are
        // shown.
        if (mHandler.hasMessages(ShowAdv)) {
            mHandler.removeMessages(ShowAdv);
        }

        main_scroll.snapToScreen(0);
        disp_tvpersoninfo.setVisibility(View.VISIBLE);

        View view;

        if (reason.equals(mContext.getString(R.string.success))) {
            view = LayoutInflater.from(mContext).inflate(R.layout.legalperson_big, null);
            TextView legalperson_name = view.findViewById(R.id.legalperson_name);
            TextView legalperson_recgtype = view.findViewById(R.id.legalperson_recgtype);
            ImageView legalperson_img = view.findViewById(R.id.legalperson_img);
            TextView legalperson_department = view.findViewById(R.id.legalperson_department);
            TextView legalperson_datetime = view.findViewById(R.id.legalperson_datetime);
            legalperson_img.setImageBitmap(util.createCircleImage(imageView));
            legalperson_name.setText(name);
            legalperson_recgtype.setText(recognizeType);
            legalperson_department.setText(department);
            legalperson_datetime.setText(datetime);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.illegalperson_big, null);
            ImageView illegalperson_img = view.findViewById(R.id.illegalperson_img);
            TextView illegalperson_reason = view.findViewById(R.id.illegalperson_reason);
            TextView illegalperson_datetime = view.findViewById(R.id.illegalperson_datetime);
            illegalperson_reason.setText(reason);
            illegalperson_img.setImageBitmap(util.createCircleImage(imageView));
            illegalperson_datetime.setText(datetime);
        }

        PersonListCurrentView.addView(view);

        List<Map<String, Object>> arrList1 = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("DispalyPersonPhoto", imageView);
        map.put("DisplayPersonName", name);
        map.put("DisplayPersonDepartment", department);
        map.put("TVDisplauPersonRecognizeType", recognizeType);
        map.put("TVIsRecognize", isRecognize);
        map.put("TVDispalyReason", reason);
        map.put("DisplayPersonTime", OnePersonDisplayMaxTime * 2);
        // Starting at x 1920, the right screen edge, makes translateView slide the new card in
        // from the right.
        map.put("TVDisplayStartX", TVScreenWidth);
        map.put("TVDisplayPersonView", view);
        map.put("TVDisplayDismissing", false);


        arrList.add(map);

        // Re-centres every card that is not leaving, including the new one.
        translateView();
        // Each arrival restarts the countdown at ten ticks, so the front card is retired about ten
        // seconds after the most recent arrival; removing the old chain keeps only one countdown
        // running.
        if (mHandler.hasMessages(CheckOverTimePerson)) {
            mHandler.removeMessages(CheckOverTimePerson);
        }

        Message message = new Message();
        message.what = CheckOverTimePerson;
        message.arg1 = OnePersonDisplayMaxTime;
        mHandler.sendMessageDelayed(message, 1000);

    }


    /**
     * The Handler binds to the looper of the thread running the constructor, so that must be a
     * thread with a Looper, normally the UI thread, and every step below runs there.
     */
    private void initHandler() {
        mHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MuchDisplayPersonCurrent:
                        MuchDisplayCurrent();
                        break;
                    case MoveFirstPersonCurrent:
                        moveFirstPerson();
                        break;
                    case DelFirstPerson:
                        delFirstPerson();
                        break;
                    // arg1 carries the ticks left: a message with arg1 10 reposts with 9 a second
                    // later, and so on, until the one with arg1 1 reaches 0 and retires the front
                    // card, ten seconds after the first was posted.
                    case CheckOverTimePerson:
                        int currenDispTime = msg.arg1;
                        currenDispTime -= 1;
                        if (currenDispTime <= 0) {
                            MuchDisplayCurrent();
                        } else {
                            Message message = new Message();
                            message.what = CheckOverTimePerson;
                            message.arg1 = currenDispTime;
                            mHandler.sendMessageDelayed(message, 1000);
                        }
                        break;
                    // arg1 is the screen to show and arg2 the step direction, as produced by
                    // showAdv.
                    case ShowAdv:
                        showAdv(msg.arg1, msg.arg2);
                        break;

                    default:
                        break;
                }
                return false;
            }
        });
    }


    /**
     * Retires the oldest card unless the list is empty or that card is already leaving. With 6 to
     * 11 cards it skips the shrink; with 12 or more it goes straight to the history strip without
     * animation.
     */
    private void MuchDisplayCurrent() {
        int currentPersonNum = arrList.size();
        BsnLog.d(TAG, "currentPersonNum: " + currentPersonNum);
        // Card 0 is already leaving (shrinking or moving to the history strip): once is enough.
        if (currentPersonNum == 0 || (boolean) arrList.get(0).get("TVDisplayDismissing")) {
            return;
        }

        if ((currentPersonNum >= 6) && currentPersonNum < 12) {
            moveFirstPerson();
        } else if ((currentPersonNum >= 12)) {
            delFirstPerson();
        } else {
            View view = (View) arrList.get(0).get("TVDisplayPersonView");
            // Sets the card's real layout x to its last animated position, because the scale
            // animation started below replaces the fill-after translation that was holding it
            // there.
            AbsoluteLayout.LayoutParams layoutParam = new AbsoluteLayout.LayoutParams(
                    AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                    AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                    (int) arrList.get(0).get("TVDisplayStartX"),
                    0);
            view.setLayoutParams(layoutParam);
            // Marked before the animation so translateView stops moving this card and a second
            // call meanwhile returns early.
            arrList.get(0).put("TVDisplayDismissing", true);

            AnimationSet animationSet = new AnimationSet(true);
            // Shrinks to 10% around the card's centre in 300 ms.
            ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0.1f,
                    1, 0.1f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(300);
            animationSet.addAnimation(scaleAnimation);
            view.startAnimation(animationSet);
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The next step, moveFirstPerson, runs via the handler once the shrink ends.
                    mHandler.sendEmptyMessage(MoveFirstPersonCurrent);
                }
            });
        }
    }


    /**
     * Flies the front card toward its slot in the history strip, then posts DelFirstPerson to hand
     * it over; the static 0.1 scale keeps the card small once the shrink animation is gone and is
     * applied directly on the 6-to-11 path.
     */
    private void moveFirstPerson() {

        View view = (View) arrList.get(0).get("TVDisplayPersonView");
        view.setScaleX(0.1f);
        view.setScaleY(0.1f);

        int historyViewCount = PersonListViewAdapterHistory.getCount();
        // The slot index is capped at 7, matching the trim below that leaves at most 7 entries
        // before the new one is added.
        if (historyViewCount >= 8) {
            historyViewCount = 7;
        }


        // endX is a delta from the card's recorded x that aims at historyViewCount*240 - 120; e.g.
        // 3 history entries and x 739 give 3*240 - 120 - 739 = -139.
        int endX = historyViewCount * TVHistoryWidgetWidth - 120 - (int) arrList.get(0).get("TVDisplayStartX");

        // Moves from offset (50, 50) to (endX, 500), so the card also drops 450 px, over 600 ms,
        // and stays at the end point.
        TranslateAnimation animation = new TranslateAnimation(50.0f, endX, 50.0f, 500.0f);
        animation.setFillAfter(true);
        animation.setDuration(600);
        view.setAnimation(animation);
        animation.startNow();

        // Set here as well because the 6-to-11 path reaches this method without the shrink step.
        arrList.get(0).put("TVDisplayDismissing", true);

        // Drops the oldest history entries, recycling their thumbnails, until 7 remain, leaving
        // room for the entry delFirstPerson adds.
        while (PersonListViewAdapterHistory.getCount() > 7) {
            PersonListViewAdapterHistory.delPersionINfo(0);
            PersonListViewAdapterHistory.notifyDataSetChanged();
        }


        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mHandler.sendEmptyMessage(DelFirstPerson);
            }
        });

    }

    /**
     * Precondition: arrList is non-empty. Moves card 0 into the history adapter, re-lays the
     * remaining cards, and schedules what comes next: adverts after ShowAdvLimit if no card is
     * left, otherwise a fresh ten-tick countdown for the new front card.
     */
    private void delFirstPerson() {
        View view = (View) arrList.get(0).get("TVDisplayPersonView");
        PersonListCurrentView.removeView(view);
        Bitmap photo = (Bitmap) arrList.get(0).get("DispalyPersonPhoto");
        Bitmap photoHistory = null;
        if (photo != null) {
            // The rounded-corner copy (radius 20) must be made before the original is recycled,
            // since a recycled bitmap can't be read.
            photoHistory = util.getRoundCornerImage(photo, 20);
            photo.recycle();
        }

        PersonListViewAdapterHistory.setPersonInfo(photoHistory,
                (String) arrList.get(0).get("DisplayPersonName"),
                (String) arrList.get(0).get("DisplayPersonDepartment"),
                (String) arrList.get(0).get("TVDisplauPersonRecognizeType"),
                true,
                (String) arrList.get(0).get("TVDispalyReason")
        );

        PersonListViewAdapterHistory.notifyDataSetChanged();
        // Removed before translateView so the new layout counts only the remaining cards.
        arrList.remove(0);
        translateView();
        if (mHandler.hasMessages(CheckOverTimePerson)) {
            mHandler.removeMessages(CheckOverTimePerson);
        }
        if (arrList.size() <= 0) {
            Message message = new Message();
            message.what = ShowAdv;
            message.arg1 = 1;
            message.arg2 = 1;
            mHandler.sendMessageDelayed(message, ShowAdvLimit);
        } else {
            Message message = new Message();
            message.what = CheckOverTimePerson;
            message.arg1 = OnePersonDisplayMaxTime;
            mHandler.sendMessageDelayed(message, 1000);
        }

    }

    /**
     * Caps the on-screen cards at 16 by handing the oldest straight to history without animation.
     * Each delFirstPerson calls translateView, which re-enters this method, so the list may
     * already be down to 16 when the loop re-reads its size.
     */
    private void checkOverCurPersonNum() {
        int curPersonNum = arrList.size();
        while (curPersonNum > 16) {
            delFirstPerson();
            curPersonNum = arrList.size();
        }
    }

    /**
     * Spreads the cards that are not leaving across the screen in 442 px slots centred on 1920 px;
     * the count includes leaving cards, whose slots stay reserved. With 3 cards the first x is
     * (1920 - 3*442)/2 = 297, giving 297, 739 and 1181.
     */
    private void translateView() {
        checkOverCurPersonNum();
        int ViewNum = arrList.size();
        if (ViewNum > 0) {
            for (int mm = 0; mm < ViewNum; mm++) {
                if (!(boolean) arrList.get(mm).get("TVDisplayDismissing")) {
                    View view = (View) arrList.get(mm).get("TVDisplayPersonView");
                    int endX = (TVScreenWidth - TVCurrentWidgetWidth * ViewNum) / 2;
                    endX += mm * TVCurrentWidgetWidth;
                    int startX = ((int) arrList.get(mm).get("TVDisplayStartX"));

                    // When the row is wider than the screen, edge cards stack 10 px apart at the
                    // edges: with 5 cards the first slot would be -145 and becomes 0, and the last
                    // would be 1623 (over 1478) and becomes 1880 - 1*10 = 1870.
                    if (endX < 0) {
                        endX = mm * OnePersonDisplayMaxTime;
                    } else if (endX > (1478)) {
                        endX = 1880 - (ViewNum - mm) * OnePersonDisplayMaxTime;
                    }
                    arrList.get(mm).put("TVDisplayStartX", endX);

                    // Duration in ms equals the distance in pixels, so cards move at 1 px per ms;
                    // a new card going from 1920 to 1181 takes 739 ms.
                    int duration = startX - endX;
                    if (duration < 0) {
                        duration = -duration;
                    }
                    TranslateAnimation translateAnimation = new TranslateAnimation(startX, endX, 0, 0);
                    translateAnimation.setFillAfter(true);
                    translateAnimation.setDuration(duration);
                    view.setAnimation(translateAnimation);
                    translateAnimation.startNow();
                    // From 4 cards up, the end of the last card's slide posts
                    // MuchDisplayPersonCurrent, so the oldest card starts leaving as soon as the
                    // new one arrives instead of waiting for the countdown.
                    if ((ViewNum >= 4) && (mm == ViewNum - 1)) {
                        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mHandler.sendEmptyMessage(MuchDisplayPersonCurrent);
                            }
                        });
                    }
                }
            }
        }
    }


    /**
     * Shows screen i and schedules the next one ShowAdvLimit later; add flips to 1 at screen 1 and
     * to -1 at screen 3, so screens cycle 1, 2, 3, 2, 1, 2, ... until showPersonInfo removes the
     * pending message.
     */
    private void showAdv(int i, int add) {
        main_scroll.snapToScreen(i);
        if (i <= 1) {
            add = 1;
        } else if (i >= 3) {
            add = -1;
        }

        i = i + add;

        Message message = new Message();
        message.what = ShowAdv;
        message.arg1 = i;
        message.arg2 = add;

        mHandler.sendMessageDelayed(message, ShowAdvLimit);
    }


}
