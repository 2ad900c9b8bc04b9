package app.perf;

import com.google.firebase.perf.session.PerfSession;

/**
 * Firebase Performance Monitoring セッション通知用リスナー
 */
public interface PerfSessionListener {
    /**
     * セッションを通知する
     * 
     * @param perfSession セッション
     */
    void onPerfSession(PerfSession perfSession);
}
