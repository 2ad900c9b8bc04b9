/*
 * Apache HttpClient CookieStore that keeps all cookies in one app-private file as a serialized
 * HashMap keyed by cookie name. Each operation reads the whole map from the file, and each change
 * writes the whole map back; nothing is cached in memory between calls. All file access
 * synchronizes on the class object, so every instance in the process is serialized, and the nested
 * locking in addCookie and clearExpired works because Java monitors are reentrant. addCookie wraps
 * the cookie in SerializableCookie before storing it; getCookies returns a new list that is empty
 * when the file is missing or unreadable; clearExpired filters and rewrites the file; clear
 * deletes it. Failures are logged rather than thrown to callers.
 */
package com.garrebex.voip.android.client.http;

import android.content.Context;

import app.util.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * Cookieを永続化するクラス.
 *
 */
public class FileCookieStore implements CookieStore {

    /**
     * Cookie情報の永続化先のファイル名.
     */
    private String cookieFileName;

    /**
     * Context.
     */
    private Context context;

    /**
     * コンストラクタ.
     *
     * @param context Context
     * @param cookieFileName Cookie情報の永続化先のファイル名
     */
    public FileCookieStore(Context context, String cookieFileName){
        // Only stores the references; the file is first touched by the first read or write.
        this.context = context;
        this.cookieFileName = cookieFileName;
    }

    /**
     * Contextを取得する.
     *
     * @return Contextインスタンス
     */
    private Context getContext(){
        return this.context;
    }

    /**
     * Cookie情報の永続化先のファイル名を返す.
     *
     * @return Cookie情報の永続化先のファイル名
     */
    private String getCookieFileName(){
        return this.cookieFileName;
    }

    @Override
    public void addCookie(final Cookie cookie) {
        // Cookieインスタンスをシリアライズ化する
        SerializableCookie serializableCookie = new SerializableCookie(cookie);

        // The lock is class-wide, so two stores with different file names still block each other.
        synchronized (FileCookieStore.class) {
            String errorMsg = "";
            // Because the key is the name alone, a cookie with the same name replaces the earlier
            // one whatever its domain or path. If the load or save fails, the error is logged and
            // the new cookie is not kept.
            try {
                // すでにあるCookie情報を読み込む
                HashMap<String, SerializableCookie> cookies = loadCookies();

                // 既存のCookie情報にCookie情報を追加する
                cookies.put(serializableCookie.getName(), serializableCookie);

                // 既存にCookie情報を追加したものをファイルに上書きする
                saveCookies(cookies);
            } catch (ClassNotFoundException e) {
                errorMsg = "Failed to deserialize. ";
                Logger.error("FileCookieStore", errorMsg, e);
            } catch (IOException e) {
                errorMsg = "Failed to serialize. ";
                Logger.error("FileCookieStore", errorMsg, e);
            }
        }
    }

    /**
     * ファイルからCookie情報を読み込む.
     *
     * @return Cookie情報のHashMap
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @SuppressWarnings("unchecked")
    private HashMap<String, SerializableCookie> loadCookies() throws IOException, ClassNotFoundException {
        HashMap<String, SerializableCookie> cookies;

        synchronized (FileCookieStore.class) {
            FileInputStream fis = null;
            try {
                // A missing file is the normal empty state, for example before the first addCookie
                // or after clear.
                fis = this.getContext().openFileInput(this.getCookieFileName());
            } catch (FileNotFoundException e1) {
                // Cookieが保存されているファイルが無い場合。空のHashMapを返す
                Logger.info("FileCookieStore", "Return empty HashMap, because the file not found.");
                return new HashMap<String, SerializableCookie>();
            }
            ObjectInputStream inputStream;
            try {
                inputStream = new ObjectInputStream(fis);
            } catch (IOException e) {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ioex) {
                    }
                }
                
                String errorMsg = "Failed to create ObjectInputStream instance. ";
                Logger.error("FileCookieStore", errorMsg, e);
                // Rethrowing makes addCookie skip its save, so an unreadable file is left as it is
                // rather than overwritten.
                throw e;
            }

            try {
                // HashMapをストリームから読み込む
                cookies = (HashMap<String, SerializableCookie>) inputStream.readObject();
            } catch (ClassNotFoundException e) {
                String errorMsg = "Failed to readObject. ";
                Logger.error("FileCookieStore", errorMsg, e);
                throw e;
            } catch (IOException e) {
                String errorMsg = "Failed to readObject. ";
                Logger.error("FileCookieStore", errorMsg, e);
                throw e;
            } finally {
                // Closing the object stream also closes the underlying file stream.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) { }
                }
            }
        }
        return cookies;
    }

    /**
     * Cookie情報を保存する.
     *
     * @param cookies 保存するCookie情報のHashMap
     * @throws IOException
     */
    private void saveCookies(HashMap<String, SerializableCookie> cookies) throws IOException {
        synchronized (FileCookieStore.class) {
            // ファイルの出力ストリームを開く
            FileOutputStream fs;
            ObjectOutputStream objectOS;
            try {
                // Without MODE_APPEND the existing file is replaced, so the map written here
                // becomes the complete cookie set.
                fs = this.getContext().openFileOutput(this.getCookieFileName(), Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {
                String errorMsg = "Faield to create openFileOutput(). ";
                Logger.error("FileCookieStore", errorMsg, e);
                throw e;
            }
            
            try {
                // オブジェクトをストリームに変換する
                objectOS = new ObjectOutputStream(fs);
            } catch (IOException e) {
                if (fs != null) {
                    try {
                        fs.close();
                    } catch (IOException ioex){ }
                }

                String errorMsg = "Faield to create ObjectOutputStream. ";
                Logger.error("FileCookieStore", errorMsg, e);
                throw e;
            }
            
            try {
                objectOS.writeObject(cookies);
            } catch (IOException e) {
                String msg = "Failed to writeObject(). ";
                Logger.error("FileCookieStore", msg, e);
                throw e;
            } finally {
                // Closing flushes the serialized map and closes the file stream underneath.
                if (objectOS != null) {
                    try {
                        objectOS.close();
                    } catch (IOException e) { }
                }
            }
        }
    }

    /**
     * 期限切れのCookieを削除する.
     *
     * @param date 期限を判断する日
     * @return true 1件以上のCookieが削除された場合。false 1件も削除されなかった場合
     */
    public boolean clearExpired(final Date date) {
        synchronized (FileCookieStore.class) {
            boolean removed = false;

            // 現状のCookie情報を取得する
            List<Cookie> cookies = this.getCookies();
            // An empty list, which is also what a read failure yields, returns false without
            // writing.
            if (cookies == null || cookies.size() == 0)
                return false;

            Date currentDate = new Date();
            for (Iterator<Cookie> it = cookies.iterator(); it.hasNext();) {
                Cookie currentCookie = it.next();

                // 期限切れのCookieの場合削除する
                if (currentCookie.isExpired(currentDate)) {
                    // This removes from the fresh list built by getCookies, so the file is
                    // unchanged until the save below.
                    it.remove();
                    removed = true;
                }
            }
            if (removed) {
                // 残ったCookie情報をファイルに上書きする
                HashMap<String, SerializableCookie> remaining = new HashMap<String, SerializableCookie>();
                for (Cookie c : cookies) {
                    // The cast holds because every value in the list came from the stored map of
                    // SerializableCookie. The map is rebuilt keyed by name, as addCookie keys it.
                    remaining.put(c.getName(), (SerializableCookie) c);
                }
                try {
                    saveCookies(remaining);
                } catch (IOException e) {
                    Logger.error("FileCookieStore", "Failed to serialize. ", e);
                    // A failed write returns false even though expired cookies were found,
                    // matching the file, which still holds them.
                    return false;
                }
            }
            return removed;
        }
    }

    /*
     * (non-Javadoc)
     * @see org.apache.http.client.CookieStore#clear()
     */
    @Override
    public void clear() {
        // ファイルを消す
        synchronized (FileCookieStore.class) {
            // After deletion, loadCookies finds no file and returns an empty map.
            this.getContext().deleteFile(this.getCookieFileName());
        }
    }

    @Override
    public List<Cookie> getCookies() {
        synchronized (FileCookieStore.class) {
            List<Cookie> currentCookies = null;
            String errorMsg = "";
            try {
                // ファイルからCookie情報を読み込む
                HashMap<String, SerializableCookie> cookies = loadCookies();
    
                // ArrayListをインスタンス化し、Cookie情報を詰める
                currentCookies = new ArrayList<Cookie>();
                // The values are copied into a new list, so callers can change it without
                // affecting the stored file.
                currentCookies.addAll(cookies.values());
                return currentCookies;
    
            } catch (ClassNotFoundException e) {
                errorMsg = "Failed to deserialize cookie. ";
                Logger.error("FileCookieStore", errorMsg, e);
            } catch (IOException e) {
                errorMsg = "Failed to deserialize cookie. ";
                Logger.error("FileCookieStore", errorMsg, e);
            }
    
            // 例外が起きた場合は、空のArrayListを返す
            return new ArrayList<Cookie>();
        }
    }
}
