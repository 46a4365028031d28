/*
 * Holds the entries of the history strip as maps and builds a view per entry on request; the
 * constructor flag picks small thumbnails or big cards. DisplayTV appends through setPersonInfo,
 * trims through delPersionINfo and then calls notifyDataSetChanged. The static delFalg records
 * whether the last change was a removal, so the grow-in animation on the newest item runs only
 * after an addition; being static, it is shared by every adapter instance. Each getView inflates a
 * new view rather than reusing convertView.
 */
package bsn.com.walkpass.DisplayInfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bsn.com.walkpass.R;
import bsn.com.walkpass.util.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HorizontalListViewAdapter extends BaseAdapter {

    private static final String TAG = "HLVAdapter";
    private List<Map<String, Object>> arrList;
    private Context context;
    private LayoutInflater inflater;
    private boolean isHostory;
    private static boolean delFalg;
    private static final int TVScreenHeight = 1080;
    private static final int TVMaxMarginLeft = 1920;  //margin
    private static final int TVMinMarginLeft = 21;
    private static final int TVScreenWidth = 1920;
    private static final int TVCurrentWidgetWidth = 518;
    private static final int doScrollView = 1;
    private static final int ShowLog = 2;
    private Handler mHandler;

    public HorizontalListViewAdapter(Context context, boolean isHostory) {
        this.context = context;
        this.isHostory = isHostory;
        inflater = LayoutInflater.from(context);
        delFalg = false;

        arrList = new ArrayList<Map<String, Object>>();
    }

    private void initHandler(Context context) {
        // Posts to the main looper; ShowLog is the only code handled, logging msg.obj at error
        // level.
        mHandler = new Handler(context.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case ShowLog:
                        Log.e(TAG, "ShowLog: " + msg.obj);
                        break;

                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Appends an entry at the end; the adapter then owns the bitmap and recycles it in
     * delPersionINfo. Clearing delFalg lets the next getView animate this new last item.
     */
    public void setPersonInfo(Bitmap bitmap, String name, String department, String recognizeType, boolean isRecognize, String reason) {
        delFalg = false;
        List<Map<String, Object>> arrList1 = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("DispalyPersonPhoto", bitmap);
        map.put("DisplayPersonName", name);
        map.put("DisplayPersonDepartment", department);
        map.put("TVDisplauPersonRecognizeType", recognizeType);
        map.put("TVIsRecognize", isRecognize);
        map.put("TVDispalyReason", reason);
        map.put("DisplayPersonTime", 20);
        arrList.add(map);
    }


    /**
     * position must be a valid index. Setting delFalg keeps the redraw that follows from
     * re-running the grow-in animation on the last item.
     */
    public void delPersionINfo(int position) {
        delFalg = true;
        Bitmap photo = (Bitmap) arrList.get(position).get("DispalyPersonPhoto");
        if (photo != null) {
            photo.recycle();
        }
        arrList.remove(position);
    }


    /**
     * Each call walks the entries in order, decrementing every DisplayPersonTime until it meets
     * one already at 0 or below and returns that index, or -1 after the whole list. As entries
     * start at 20, a lone entry counts down to 0 over 20 calls and its index comes back on the
     * 21st.
     */
    public int getTimeoutPosistion() {
        int timeout = 0;
        for (int mm = 0; mm < arrList.size(); mm++) {
            timeout = Integer.valueOf(arrList.get(mm).get("DisplayPersonTime").toString());
            if (timeout <= 0) {
                return mm;
            } else {
                timeout -= 1;
                arrList.get(mm).put("DisplayPersonTime", timeout);
            }
        }

        return -1;
    }

    /**
     * Matches against the part of each stored name before the first '&'; a name with no '&' is
     * compared whole.
     */
    public boolean checkPersonExsit(String name) {
        boolean flag = false;
        for (int mm = 0; mm < arrList.size(); mm++) {
            String tmp = String.valueOf(arrList.get(mm).get("DisplayPersonName"));
            String[] nameinfo = tmp.split("&");
            if (nameinfo[0].equals(name)) {
                return true;
            }
        }
        return flag;
    }

    @Override
    public int getCount() {
        return arrList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the entry map.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        if (isHostory) {
            view = showHistory(position, convertView, parent);
        } else {
            view = showBigPerson(position, convertView, parent);
        }

        return view;
    }

    private void setDoScrollView(int current, int right, View view) {
        current = current < right ? right : current;
        ViewGroup.LayoutParams linearParams = view.getLayoutParams();
        linearParams.width = current;
        view.setLayoutParams(linearParams);

        if (current != right) {
            Message message = new Message();
            message.what = doScrollView;
            message.obj = view;
            message.arg1 = current;
            message.arg2 = right;
            mHandler.sendMessageDelayed(message, 100);
        }

    }

    private View showHistory(int position, View convertView, ViewGroup parent) {
        View view = null;


        // The success string selects the legal thumbnail layout, anything else the illegal one; a
        // null photo leaves the layout's own image in place.
        if (arrList.get(position).get("TVDispalyReason").toString().equals(context.getString(R.string.success))) {
            view = inflater.inflate(R.layout.legalperson_small, null);
            ImageView personbitmap = view.findViewById(R.id.legalperson_smallimg);
            Bitmap photo = (Bitmap) arrList.get(position).get("DispalyPersonPhoto");

            personbitmap.setScaleType(ImageView.ScaleType.FIT_XY);
            if (photo != null) {
                personbitmap.setImageBitmap(photo);

            }
        } else {
            view = inflater.inflate(R.layout.illegalperson_small, null);
            ImageView personbitmap = view.findViewById(R.id.illegalperson_smallimg);
            Bitmap photo = (Bitmap) arrList.get(position).get("DispalyPersonPhoto");

            personbitmap.setScaleType(ImageView.ScaleType.FIT_XY);
            if (photo != null) {
                personbitmap.setImageBitmap(photo);
            }
        }


        //add animation
        if (position == arrList.size() - 1) {
            // Only the newest item grows from 0 to full size, and only when the last change was an
            // addition.
            if (!delFalg) {
                util.setViewScaleAnimation(view, 0f, 1f, 0f, 1f);
            }
        }
        // The built view is stored back in the entry under TVDisplayPersonView.
        arrList.get(position).put("TVDisplayPersonView", view);
        return view;
    }

    /**
     * Builds a big card with a circular copy of the photo; the newest item zooms in from 20% only
     * once there are 8 or more entries.
     */
    private View showBigPerson(int position, View convertView, ViewGroup parent) {
        View view = null;

        if (arrList.get(position).get("TVDispalyReason").toString().equals(context.getString(R.string.success))) {
            view = inflater.inflate(R.layout.legalperson_big, null);
            ImageView personbitmap = view.findViewById(R.id.legalperson_img);
            TextView personname = view.findViewById(R.id.legalperson_name);
            TextView personDepartment = view.findViewById(R.id.legalperson_department);
            TextView recgType = view.findViewById(R.id.legalperson_recgtype);

            personbitmap.setImageBitmap(util.createCircleImage((Bitmap) arrList.get(position).get("DispalyPersonPhoto")));
            personbitmap.setScaleType(ImageView.ScaleType.FIT_XY);
            personname.setText((String) arrList.get(position).get("DisplayPersonName"));
            personDepartment.setText((String) arrList.get(position).get("DisplayPersonDepartment"));
            recgType.setText((String) arrList.get(position).get("TVDisplauPersonRecognizeType"));
        } else {
            view = inflater.inflate(R.layout.illegalperson_big, null);
            ImageView personbitmap = view.findViewById(R.id.illegalperson_img);
            TextView reason = view.findViewById(R.id.illegalperson_reason);

            personbitmap.setImageBitmap(util.createCircleImage((Bitmap) arrList.get(position).get("DispalyPersonPhoto")));
            reason.setText((String) arrList.get(position).get("TVDispalyReason"));
        }


        if (position == arrList.size() - 1) {
            if (arrList.size() >= 8) {
                util.setViewScaleAnimation(view, 0.2f, 1f, 0.2f, 1f);
            }
        }
        return view;
    }

}
