package app.device;

import java.util.HashMap;

/**
 * 整数キーでオブジェクトを保持するキャッシュ
 */
public class ObjectCache {
    /**
     * One static map shared by the whole process. Every access synchronizes on the class.
     */
    private static HashMap<Integer, Object> cache = new HashMap<Integer, Object>();


    /**
     * @param k key
     * @param v value
     */
    public synchronized static void put(int k, Object v) {
        cache.put(k, v);
    }

    /**
     * @param cType key
     * @return the value
     */
    public synchronized static Object get(int cType) {
        // Null means either no entry for the key or a stored null value.
        return cache.get(cType);
    }



    /**
     * キャッシュを全て消去する
     */
    public static synchronized void clear() {
        cache.clear();
    }
}
