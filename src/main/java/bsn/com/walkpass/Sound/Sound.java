/*
 * Maps each string resource's text to a sound loaded into a SoundPool at construction. play then
 * plays every loaded sound whose text equals the given string, at the current music stream volume.
 * getInstance creates one shared instance on its first call; later calls return it and ignore
 * their context.
 */
package bsn.com.walkpass.Sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import bsn.com.walkpass.R;
import bsn.com.walkpass.util.BsnLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 语音播放
 */
public class Sound {
    private static final String TAG = "Sound";
    private static final String SundStr = "SundStr";
    private static final String SoundID = "SoundID";
    private static final String Soundpool = "Soundpool";

    private static Sound sound = null;
    private AudioManager audioManager;
    /**
     * Each row pairs a string resource with a raw sound resource. The constructor resolves the
     * string to its text, so play must be given the exact localized text, not the resource ID.
     */
    private int[][] StrSoundArray = new int[][]{
            {R.string.black_visitor, R.raw.black_visitor},
            {R.string.idc_outdate, R.raw.idc_outdate},
            {R.string.illeage_check, R.raw.illeage_check},
            {R.string.neterror, R.raw.neterror},
            {R.string.no_auth, R.raw.no_auth},
            {R.string.nobody, R.raw.nobody},
            {R.string.nobodyormuch, R.raw.nobodyormuch},
            {R.string.out_date, R.raw.out_date},
            {R.string.outpasstimes, R.raw.outpasstimes},
            {R.string.recognizing, R.raw.recognizing},
            {R.string.signoff, R.raw.signoff},
            {R.string.unknow_person, R.raw.unknow_person},
            {R.string.usbcamera_error, R.raw.usbcamera_error},
            {R.string.use_own_idc, R.raw.use_own_idc},
            {R.string.wait_check, R.raw.wait_check},
            {R.string.welcome, R.raw.welcome},
            {R.string.ok, R.raw.ok},
            {R.string.tkterr, R.raw.tkterr},
            {R.string.didi, R.raw.promptsound},
            {R.string.error_park,R.raw.error_park},
            {R.string.error_full_today, R.raw.error_full_today},
            {R.string.error_date, R.raw.error_date},
            {R.string.error_has_in, R.raw.error_has_in},
            {R.string.error_time, R.raw.error_time},
            {R.string.tuiganruyuan,R.raw.app_tuiganruyuan},
            {R.string.yilupingan,R.raw.app_yilupingan},
    };

    /**
     * Allows up to 100 simultaneous streams on the music stream; the third argument is the
     * sample-rate quality value.
     */
    private SoundPool soundPool = new SoundPool(100, AudioManager.STREAM_MUSIC, 100);
    private List<Map<String, Object>> soundList = new ArrayList<>();

    public Sound(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        BsnLog.d(TAG, "StrSoundArray.length: " + StrSoundArray.length);
        // Builds one map per row, in row order, holding the resolved text and the sound ID.
        // SoundPool.load returns that ID at once and decodes in the background, so a play right
        // after construction may not sound yet.
        for (int mm = 0; mm < StrSoundArray.length; mm++) {
            Map<String, Object> map = new HashMap<>();
            map.put(SundStr, context.getString(StrSoundArray[mm][0]));
            map.put(SoundID, soundPool.load(context, StrSoundArray[mm][1], 1));
            soundList.add(map);
        }
    }

    /**
     * The instance is created lazily on the first call.
     */
    public static Sound getInstance(Context ctx) {
        if (sound == null) {
            sound = new Sound(ctx);
        }
        return sound;
    }

    public void init() {

    }

    /**
     * Scans every entry without stopping at the first match, so if two rows resolve to the same
     * text, both sounds play. A string with no match plays nothing. The current music stream
     * volume index is passed as both left and right volume, with priority 1, no loop and rate 1.
     */
    public void play(String sundStr) {
        int amValue = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        for (int mm = 0; mm < soundList.size(); mm++) {
            if( soundList.get(mm).get(SundStr).toString().equals(sundStr)){
                soundPool.play((int) soundList.get(mm).get(SoundID), amValue, amValue, 1, 0, 1f);
            }
        }
    }
}
