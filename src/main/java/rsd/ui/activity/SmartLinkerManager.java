/*
 * Turns a stream of phase events into a progress value from 0 to 100 for a listener. start()
 * creates a new PublishSubject and a 3-second interval. It combines their latest values through a
 * stateful function that maps each phase code and tick count to a percentage, and it delivers the
 * result on the Android main thread. The post* methods push phase codes, an error or completion
 * into that subject, so they only take effect after start(). A value of 100 stops every
 * subscription before onSuccess, and the error from postTimeout ends in onFailed.
 */
package rsd.ui.activity;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.util.Log;

import java.util.concurrent.TimeUnit;

public class SmartLinkerManager {
    /**
     * 进度阶段
     * <p>
     * 阶段progressUpdate 0  -- 45
     * 阶段LoopTimeOut   50 -- 95
     * 阶段SmartLinkerComplete  100
     */
    final static int progressUpdate = 0;
    final static int LoopTimeOut = 1;
    final static int SmartLinkerComplete = 2;

    /**
     * Subscription to the combined progress stream. Disposing it also drops the per-run mapping
     * state created in start().
     */
    private Disposable linkDisposable;
    private Disposable intervalDisposable;
    private Disposable busDisposable;
    /**
     * Public, so callers can assign it directly as well as through setListener. onProgress,
     * onError and onComplete each check it for null.
     */
    public SmartLinkerListener listener;

    public interface SmartLinkerListener {
        void onProgress(int progress);

        void onFailed();

        void onSuccess();
    }

    public void setListener(SmartLinkerListener listener) {
        this.listener = listener;
    }

    public static SmartLinkerManager create() {
        return new SmartLinkerManager();
    }


    /**
     * Each check skips a subscription that is null or already disposed, so calling this repeatedly
     * or before start() does no harm. The events subject is kept, so post* calls after stop()
     * still reach it, but no progress subscriber is left to receive them.
     */
    public void stop() {
        if (null != linkDisposable && !linkDisposable.isDisposed()) {
            linkDisposable.dispose();
            linkDisposable = null;
        }

        if (null != busDisposable && !busDisposable.isDisposed()) {
            busDisposable.dispose();
            busDisposable = null;
        }

        disposeInterval();

    }


    private void disposeInterval() {
        if (null != intervalDisposable && !intervalDisposable.isDisposed()) {
            intervalDisposable.dispose();
            intervalDisposable = null;
        }
    }

    private io.reactivex.subjects.PublishSubject<Integer> events;

    public void start() {
        // Calling stop() first keeps a second start() from leaving the previous run's
        // subscriptions delivering to the listener.
        stop();
        // A new subject for each run means an error or completion from an earlier run does not
        // block this one.
        events = io.reactivex.subjects.PublishSubject.create();

        // Interval is cold: each subscriber gets its own ticks, and the first tick arrives after 3
        // seconds with count 0.
        final Observable<Long> timer = Observable.interval(3L, TimeUnit.SECONDS);
        // combineLatest emits nothing until both the subject and the timer have produced a value.
        // After that it emits again on each new event or tick, passing the latest phase code and
        // tick count.
        linkDisposable = Observable
                .combineLatest(events, timer, new io.reactivex.functions.BiFunction<Integer, Long, Integer>() {
                    /**
                     * 进度计算逻辑
                     * 计数每3秒加1, 每次增加5%
                     * 1. progressUpdate 阶段: 从0开始, 最多45
                     * 2. LoopTimeOut 阶段: 从50开始, 最多95
                     */

                    long zeroStart;
                    // A new function instance is created on each start(), so these start markers
                    // reset with every run.
                    long oneStart;
                    boolean zeroFirst = true;
                    boolean oneFirst = true;

                    @Override
                    public Integer apply(Integer code, Long count) {
                        Log.e("startSmartLinker", "count=" + count + " evnets=" + code);
                        // Stays -1 for any code outside the three phases, and that value is passed
                        // on unchanged.
                        int value = -1;
                        switch (code) {
                            case progressUpdate:
                                // The first tick seen in this phase becomes its zero point.
                                // Example: with zeroStart 2, count 6 gives (6-2)*5 = 20, and from
                                // count 11 on the value stays at 45.
                                if (zeroFirst) {
                                    zeroFirst = false;
                                    zeroStart = count;
                                }
                                value = (int) (count - zeroStart) * 5;
                                // Clamps to 0 if the count is ever below the recorded start.
                                if (value < 0) return 0;
                                return value > 45 ? 45 : value;
                            case LoopTimeOut:
                                // The first LoopTimeOut value is always 50, whatever the count.
                                // Example: with oneStart 10, count 13 gives 50 + 15 = 65, and the
                                // value is capped at 95 from count 19.
                                if (oneFirst) {
                                    oneFirst = false;
                                    oneStart = count;
                                    return 50;
                                }
                                value = 50 + (int) (count - oneStart) * 5;
                                if (value < 0) return 50;
                                return value > 95 ? 95 : value;
                            case SmartLinkerComplete:
                                return 100;
                        }
                        return value;
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Integer value) -> {
                    onProgress(value);
                }, (Throwable e) -> {
                    onError(e);
                }, () -> {
                    onComplete();
                });

        // Separate subscription to the cold timer, used only for logging. Its tick count runs
        // independently of the one fed to combineLatest.
        intervalDisposable = timer.subscribe((Long l) -> logInterval(l));
        busDisposable = events.subscribe((Integer i) -> logEvent(i), (Throwable t) -> logError(t), () -> logComplete());
        // Posted only after both subscriptions exist, because a PublishSubject does not replay and
        // the first phase event would otherwise be lost.
        postStart();
    }

    private void onProgress(Integer integer) throws Exception {
        Log.e("startSmartLinker", "progress" + integer);
        // 100 or more means success, which ends the run; every other value, including -1, is
        // forwarded as progress.
        if (integer >= 100) {
            // Stopping before the listener call means no further progress reaches the listener
            // after success.
            stop();
            if (null == listener) return;
            Log.e("startSmartLinker", "onSuccess");
            listener.onSuccess();
        } else {
            if (null == listener) return;
            listener.onProgress(integer);
        }
    }

    private void onError(Throwable e) throws Exception {
        // Only the tick logger needs disposing, because the failed progress stream has already
        // terminated.
        disposeInterval();
        if (null == listener) return;
        Log.e("startSmartLinker", e.getMessage());
        listener.onFailed();
    }

    private void onComplete() throws Exception {
        disposeInterval();
        if (null == listener) return;
        Log.e("startSmartLinker", "onSuccess end");
        listener.onSuccess();
    }

    private static void logInterval(Long l) throws Exception {
        Log.e("interval", "interval: l = " + l);
    }

    private static void logEvent(final Integer i) throws Exception {
        Log.e("events", "bus: i = " + i);
    }

    private static void logError(Throwable throwable) throws Exception {
        Log.e("events", "bus", throwable);
    }

    private static void logComplete() throws Exception {
        Log.e("events", "bus:onCompleted");
    }

    public void postStart() {
        // Before start() there is no subject, so the call is ignored.
        if (events == null) return;
        Observable
                .create((ObservableEmitter<Integer> e) -> emitStart(e))
                .subscribe(events);
    }

    private static void emitStart(final ObservableEmitter<Integer> e) throws Exception {
        e.onNext(progressUpdate);
    }

    public void postAck() {
        if (events == null) return;
        Observable
                .create((ObservableEmitter<Integer> e) -> emitAck(e))
                .subscribe(events);
    }

    private static void emitAck(final ObservableEmitter<Integer> e) throws Exception {
        e.onNext(LoopTimeOut);
    }

    public void postTimeout() {
        if (events == null) return;
        Observable
                .create((ObservableEmitter<Integer> e) -> emitTimeout(e))
                .subscribe(events);
    }

    private static void emitTimeout(final ObservableEmitter<Integer> e) throws Exception {
        // The error terminates the subject, so combineLatest fails and onError calls onFailed. The
        // subject stays terminated until the next start().
        e.onError(new Exception("Timeout"));
    }


    public void postDone() {
        if (events == null) return;
        Observable
                .create((ObservableEmitter<Integer> e) -> emitDone(e))
                .subscribe(events);
    }

    private static void emitDone(final ObservableEmitter<Integer> e) throws Exception {
        // Phase 2 maps to 100, which onProgress treats as success and uses to stop the run.
        e.onNext(SmartLinkerComplete);
        e.onComplete();
    }

}
