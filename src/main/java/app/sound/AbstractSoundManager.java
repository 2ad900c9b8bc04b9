/*
 * Plays call-related audio on top of MediaSession. Construction copies the bundled sound resources
 * into the app files directory, records the speakerphone and audio mode in force at that moment,
 * and creates a ToneGenerator on the voice-call stream. setVolume maps a code to a ToneGenerator
 * tone and plays it in communication mode, stopTone ends it and returns the mode to normal,
 * releaseTone frees the generator, and resetState tears everything down and restores the recorded
 * audio settings. The tone methods are synchronized on the instance and share toneGenerator and
 * toneState, whose bit flags track which sound kinds are active.
 */
package app.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.provider.Settings;

import app.util.Logger;

import com.altaria.android.ims.call.ResourceIds.RawIds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sip.session.MediaSession;

/**
 * サウンド.
 *
 */
public abstract class AbstractSoundManager extends MediaSession {

  private static final String TAG = "AbstractSoundMgr";

  /**
   * Describes one bundled sound: its raw resource id, its file name in the files directory, and
   * the copied File, which stays null when the resource id is not positive.
   */
  static protected final class SoundResource {
    private SoundResource(int index, int resId, String fileName, boolean loop, boolean preload) {
      this.index = index;
      this.resId = resId;
      this.fileName = fileName;
      this.loop = loop;
      this.preload = preload;
    }

    int index;
    int resId;
    String fileName;
    File file;
    boolean loop;    // リピート再生を行うか
    boolean preload; // 起動時にの読み込みを行うか

    File getFile() {
      return file;
    }

    String getFileName() {
      return fileName;
    }

    int getResId() {
      return resId;
    }

    boolean hasFile() {
      return file != null;
    }

    boolean isPreload() {
      return preload;
    }

    boolean isLoop() {
      return loop;
    }

    void setFile(File file) {
      this.file = file;
    }
  };

  /**
   * 配列の位置とSoundResource.indexは値を一致させる.
   */
  static protected SoundResource[] soundResources = new SoundResource[] {
      new SoundResource(0, RawIds.ringback(),             "ringback.wav", true, false),
      new SoundResource(1, RawIds.onHold(),               "onhold.wav",   true, false),
      new SoundResource(2, RawIds.sdt5s(),                "sdt5s.wav",    true, false),
      new SoundResource(3, RawIds.bt(),                   "bt.wav",       true, false),
      new SoundResource(4, RawIds.sst(),                  "sst.wav",      true, false),
  };

  static protected final long[] vibratePattern = {0, 1000, 1000};

  /**
   * Packs the active sound kinds into one int, one bit per kind; each setter ORs in or masks out
   * only its own bit, so the others are kept. Example: tone on gives 0x040000, DTMF on then makes
   * 0x0C0000, and tone off leaves 0x080000, so isIdle stays false until every bit is cleared or
   * clearFlags runs.
   */
  protected final class ToneState {
    int flags = 0;

    boolean isRingtoneActive() {
      return (flags & 0x100000) != 0;
    }
    boolean isVibrationActive() {
      return (flags & 0x020000) != 0;
    }
    boolean isFileActive() {
      return (flags & 0x010000) != 0;
    }
    boolean isDtmfActive() {
      return (flags & 0x080000) != 0;
    }
    boolean isToneActive() {
      return (flags & 0x040000) != 0;
    }
    boolean isIdle() {
      return flags == 0;
    }
    void setRingtoneActive(boolean active) {
      flags = (active) ? (flags | 0x100000) : (flags & (~0x100000));
    }
    void setVibrationActive(boolean active) {
      flags = (active) ? (flags | 0x020000) : (flags & (~0x020000));
    }
    void setFileActive(boolean active) {
      flags = (active) ? (flags | 0x010000) : (flags & (~0x010000));
    }
    void setPlaybackActive(boolean active) {
      final int newFlags = (active) ? (flags | 0x200000) : (flags & (~0x200000));
      flags = newFlags;
    }
    void setDtmfActive(boolean active) {
      flags = (active) ? (flags | 0x080000) : (flags & (~0x080000));
    }
    void setToneActive(boolean active) {
      flags = (active) ? (flags | 0x040000) : (flags & (~0x040000));
    }
    void clearFlags() {
      flags = 0;
    }
    boolean isRingingKept() {
      return (flags & 0x001000) != 0;
    }
    boolean isSdtPlaying() {
      return (flags & 0x000100) != 0;
    }
    boolean isBtPlaying() {
      return (flags & 0x000200) != 0;
    }
    boolean isRingbackPlaying() {
      return (flags & 0x000400) != 0;
    }
    void setSdtPlaying(boolean playing) {
      flags = (playing) ? (flags | 0x000100) : (flags & (~0x000100));
    }
    void setBtPlaying(boolean playing) {
      flags = (playing) ? (flags | 0x000200) : (flags & (~0x000200));
    }
    void setRingbackPlaying(boolean playing) {
      flags = (playing) ? (flags | 0x000400) : (flags & (~0x000400));
    }
    void setSstPlaying(boolean playing) {
      flags = (playing) ? (flags | 0x000800) : (flags & (~0x000800));
    }
  }

  /** 音声出力プレイヤ */
  protected MediaPlayer mediaPlayer;

  /**
   * Used for the files directory, the raw resources and the content resolver.
   */
  protected Context context;
  /** 呼び出し音 */
  protected Ringtone ringtone;
  /** バイブレーション */
  protected Vibrator vibrator;
  /** トーン生成器 */
  protected ToneGenerator toneGenerator;
  /** 利用中のサウンド種別 */
  protected ToneState toneState;

  protected AudioManager audioManager;

  /**
   * 開始時のSpeakerphoneOnを保持.
   * 終了時に復活させる.
   */
  private final boolean speakerphoneDefault;

  /**
   * 開始時の、AudioMode状態を保持
   * 終了時に復活させる.
   */
  private final int audioModeDefault;


  public AbstractSoundManager(Context context) {
    super();
    this.context = context;

    // Sounds are copied first; loadSoundFile needs only context, so it does not matter that
    // audioManager is still unset here.
    loadAllSounds();

    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    // Snapshot taken once; resetState writes these values back.
    speakerphoneDefault = audioManager.isSpeakerphoneOn();
    audioModeDefault = audioManager.getMode();

    // A creation failure is logged and swallowed, leaving toneGenerator null; setVolume then
    // returns without playing.
    try {
      toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,
          ToneGenerator.MAX_VOLUME);
      Logger.verbose(TAG, "construct toneGen: " + toneGenerator.hashCode() + " mode: " + audioModeDefault);
    } catch (Exception e) {
      Logger.error(TAG, "ToneGenerator create failed...", e);
    }

    // Starts with no flags set, which isIdle reports as idle.
    toneState = new ToneState();
  }

  //
  // DTMF
  //
  /** dtmf tone -> toneGenerator.tone 変換 */
  private static final int mapToneCode(int dtmf) {
    // Codes 0 to 15 map to DTMF keys in order: 0 to 9, then A to D, P and S. Codes 16 to 28 map to
    // progress and supervisory tones, and any other value, including negatives, yields
    // TONE_UNKNOWN. Example: 10 gives TONE_DTMF_A and 22 gives TONE_SUP_CALL_WAITING.
    switch (dtmf) {
      /* 共通定義 */
      case 0  : return ToneGenerator.TONE_DTMF_0;
      case 1  : return ToneGenerator.TONE_DTMF_1;
      case 2  : return ToneGenerator.TONE_DTMF_2;
      case 3  : return ToneGenerator.TONE_DTMF_3;
      case 4  : return ToneGenerator.TONE_DTMF_4;
      case 5  : return ToneGenerator.TONE_DTMF_5;
      case 6  : return ToneGenerator.TONE_DTMF_6;
      case 7  : return ToneGenerator.TONE_DTMF_7;
      case 8  : return ToneGenerator.TONE_DTMF_8;
      case 9  : return ToneGenerator.TONE_DTMF_9;
      case 10 : return ToneGenerator.TONE_DTMF_A;
      case 11 : return ToneGenerator.TONE_DTMF_B;
      case 12 : return ToneGenerator.TONE_DTMF_C;
      case 13 : return ToneGenerator.TONE_DTMF_D;
      case 14 : return ToneGenerator.TONE_DTMF_P;
      case 15 : return ToneGenerator.TONE_DTMF_S;
      /* 拡張 */
      case 16 : return ToneGenerator.TONE_PROP_ACK;
      case 17 : return ToneGenerator.TONE_PROP_BEEP;
      case 18 : return ToneGenerator.TONE_PROP_BEEP2;
      case 19 : return ToneGenerator.TONE_PROP_NACK;
      case 20 : return ToneGenerator.TONE_PROP_PROMPT;
      case 21 : return ToneGenerator.TONE_SUP_BUSY;
      case 22 : return ToneGenerator.TONE_SUP_CALL_WAITING;
      case 23 : return ToneGenerator.TONE_SUP_CONGESTION;
      case 24 : return ToneGenerator.TONE_SUP_DIAL;
      case 25 : return ToneGenerator.TONE_SUP_ERROR;
      case 26 : return ToneGenerator.TONE_SUP_RADIO_ACK;
      case 27 : return ToneGenerator.TONE_SUP_RADIO_NOTAVAIL;
      case 28 : return ToneGenerator.TONE_SUP_RINGTONE;

      default :
        return ToneGenerator.TONE_UNKNOWN;
    }
  }


  /**
   * リソースの読み込み.
   */
  private void loadAllSounds() {
    // Indexes are listed one by one, so a new entry in soundResources is not copied unless a line
    // is added here.
    loadSoundFile(soundResources[0]);
    loadSoundFile(soundResources[1]);
    loadSoundFile(soundResources[2]);
    loadSoundFile(soundResources[3]);
    loadSoundFile(soundResources[4]);
  }

  /**
   * 着信時にバイブレーションするかを端末設定から判定する.
   *
   */
  private boolean shouldVibrateOnRing() {
    // Vibrate mode always vibrates; normal mode vibrates only when VIBRATE_WHEN_RINGING is 1, read
    // as 0 if unset; silent or any other mode does not.
    final int rmode = audioManager.getRingerMode();
    int vset = Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0);
    Logger.debug(TAG, "    rmode = [" + rmode + "] vset = [" + vset + "]");

    if (rmode == AudioManager.RINGER_MODE_VIBRATE) {
      return true;

    } else if (rmode == AudioManager.RINGER_MODE_NORMAL) {
      return vset == 1;
    }

    // RINGER_MODE_SILENT
    return false;
  }

  /**
   * 指定のサウンドの読み込み.<br>
   */
  private void loadSoundFile(SoundResource soundFile) {
    int resId = soundFile.getResId();

    // A non-positive id leaves the file null, so hasFile reports false and nothing is copied.
    if (resId <= 0) {
      Logger.warn(TAG, "sound file: resId not found. file=["+soundFile.getFileName()+"]");
      soundFile.setFile(null);
      return;
    }

    // ここからサウンドファイルの読込開始
    File file = new File(context.getFilesDir(), soundFile.getFileName());
    soundFile.setFile( file );

    // An existing copy is kept when its length equals the raw resource length; on a mismatch it is
    // deleted and copied again.
    if (file.exists()) {
      long size;
      final AssetFileDescriptor afd = context.getResources().openRawResourceFd(soundFile.getResId());
      size = afd.getLength();
      if (size == file.length()) {
        Logger.verbose(TAG, "skip copying sound file. file=[" + soundFile.getFileName() + "], size=[" + file.length() + "]");
        return ;

      } else {
        Logger.info(TAG,
            "sound file is updated. file=[" + soundFile.getFileName() + "], size=["
                + size + "]->[" + file.length() + "]");

        file.delete();
      }
    }

    InputStream is = null;
    int total = 0;
    OutputStream os = null;

    try {
      is = context.getResources().openRawResource(soundFile.getResId());
      os = new FileOutputStream(file);

      byte[] buf = new byte[4096];
      int len;
      // read returns -1 at the end of the stream, which ends the loop; total counts the bytes
      // written.
      while ((len = is.read(buf)) > 0) {
        os.write(buf, 0, len);
        total += len;
      }

    } catch (IOException e) {
      // A partial copy left by a failure is shorter than the resource, so the length check
      // recopies it on the next load.
      Logger.error(TAG, "failed to load sound file. file=[" + soundFile.getFileName() + "]", e);

    } finally {
      // Runs on success and failure alike, so total shows the bytes written before any error.
      Logger.info(TAG, "sound file: file copy done. file=[" + soundFile.getFileName() + "], total=[" + total + "]");

      // Each stream is closed on its own, so a close failure on one does not skip the other.
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {}
      }

      if (os != null) {
        try {
          os.close();
        } catch (IOException e) {}
      }
    }
  }

  /**
   * 端末設定でバイブレーションが有効かを返す.
   *
   * @return boolean trueはバイブをならす設定 : falseはバイブをならさない設定
   *
   */
  protected boolean isVibrationEnabled() {
    Logger.debug(TAG, "isVibrationEnabled");

    // Delegates to shouldVibrateOnRing and only adds logging.
    final boolean ret = shouldVibrateOnRing();
    Logger.debug(TAG, "    isVibrateWhenRinging = [" + ret +"]");

    return ret;
  }


  /**
   * トーンを解放する.
   */
  synchronized protected void releaseTone() {
    Logger.verbose(TAG, "releaseTone");

    // stopTone runs before release so the audio mode is reset and the tone flag cleared. Nulling
    // the field afterwards makes repeat calls no-ops and makes setVolume abort.
    if (toneGenerator != null) {
      stopTone();
      toneGenerator.release();
      Logger.verbose(TAG, "release toneGen: " + toneGenerator.hashCode());
      toneGenerator = null;
    }
  }


  /**
   * トーンを停止する.
   */
  synchronized protected void stopTone() {
    Logger.info(TAG, "stopTone");

    if (toneGenerator != null) {
      toneGenerator.stopTone();
    }

    // The mode is reset only when a tone was started here, so calling stopTone while idle leaves
    // the current audio mode alone.
    if (toneState.isToneActive()) {
      audioManager.setMode(AudioManager.MODE_NORMAL);

      toneState.setToneActive(false);
    }
  }


  /**
   * トーン再生開始
   *
   * @param dtmf トーン再生する dtmf
   */
  @Override
  synchronized public void setVolume(int dtmf) {

    // ここで止める
    stopTone();

    // The previous tone is stopped first, so at most one tone plays; if no generator exists, the
    // mode has already been handled by stopTone and nothing starts.
    if (toneGenerator == null) {
      Logger.warn(TAG, "playTone abort: ToneGenerator is null.");
      return ;
    }

    // Communication mode is set before the tone starts, and the tone flag set afterwards lets
    // stopTone return the mode to normal. Example: 5 plays TONE_DTMF_5, while 99 passes
    // TONE_UNKNOWN to startTone.
    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    int tone = mapToneCode(dtmf);
    Logger.info(TAG, "playTone: tone=[" + MediaSession.DtmfCodes.digitName(dtmf) + "], mode=[" + audioManager.getMode() + "]");

    toneGenerator.startTone(tone);
    toneState.setToneActive(true);
  }


  @Override
  synchronized public void resetState() {
    Logger.info(TAG, "release");

    hold();

    // Each resource is checked for null, since any of them may never have been created.
    if (ringtone != null) {
      ringtone.stop();
    }

    if (mediaPlayer != null) {
      mediaPlayer.release();
    }

    releaseTone();

    // Restored last, after releaseTone may have set normal mode, so the settings recorded at
    // construction are what remains.
    if (audioManager != null) {
      audioManager.setSpeakerphoneOn(speakerphoneDefault);
      audioManager.setMode(audioModeDefault);
    }
  }

}
