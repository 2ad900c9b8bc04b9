/*
 * Supplies executors through a shared factory that starts as DefaultExecutorProvider; the volatile
 * field lets any thread read the current factory without locking.
 */
package util.executor;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * エグゼキュータの提供
 */
public class ExecutorProvider {

    /**
     * ファクトリーのインスタンス
     */
    private static final ExecutorFactory DEFAULT = new DefaultExecutorProvider();

    /**
     * ファクトリー
     */
    private static volatile ExecutorFactory instance = DEFAULT;

    /**
     * ファクトリーの取得
     *
     * @return ファクトリー
     */
    public static ExecutorFactory getInstance() {
        return instance;
    }

    /**
     * エグゼキュータの提供を行うクラス
     */
    private static class DefaultExecutorProvider implements ExecutorFactory {

        /**
         * 単一スレッドのエグゼキュータを作成します。
         *
         * @param factory スレッドファクトリ
         * @return 単一スレッドスレッドプールを実行するエグゼキュータ
         */
        @NonNull
        @Override
        public ExecutorService createExecutor(final ThreadFactory factory, final ThreadPoolConfig config) {
            // A pool of size 1, so tasks run one at a time in submission order.
            return createPool(1, factory, config);
        }

        /**
         * スレッドプールを作成します。
         *
         * @param factory  スレッドファクトリ
         * @param config 設定
         * @return スレッドプール
         */
        @SuppressLint("ThreadPoolCreation")
        @NonNull
        public ExecutorService createPool(final int poolSize,
                                          final ThreadFactory factory,
                                          final ThreadPoolConfig config) {
            // Core and maximum size are both poolSize and the queue is unbounded, so extra tasks
            // wait in the queue instead of adding threads.
            final ThreadPoolExecutor executor = new ThreadPoolExecutor(
                    poolSize,
                    poolSize,
                    60L,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(),
                    factory
            );
            // Idle threads, core ones included, end after 60 seconds and are created again for new
            // work.
            executor.allowCoreThreadTimeOut(true);
            // The wrapper hides the ThreadPoolExecutor setters, so callers cannot resize or
            // reconfigure the pool.
            return Executors.unconfigurableExecutorService(executor);
        }
    }
}
