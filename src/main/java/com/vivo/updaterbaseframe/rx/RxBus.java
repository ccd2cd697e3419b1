/*
 * Process-wide publish and subscribe bus built on a serialized RxJava PublishSubject. register
 * scans a target's declared methods for the Subscribe annotation, subscribes each one to posted
 * objects matching its first parameter type on the scheduler chosen by threadType, and records the
 * Subscription under the target; unregister cancels and forgets them. post hands an object to the
 * current matching subscribers, and postDelayed does so after a timer. Because the subject is a
 * PublishSubject, events posted before a target registers are not replayed to it.
 */
package com.vivo.updaterbaseframe.rx;

import android.util.ArrayMap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * 线程安全的匿名事件 总线
 */
public class RxBus {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private volatile static RxBus instance;
    /**
     * SerializedSubject lets post be called from several threads at once without breaking the
     * Observer contract.
     */
    private final Subject<Object, Object> subject =
            new SerializedSubject<Object, Object>(PublishSubject.create());
    /**
     * key:观察者        value:订阅事件
     * <p/>
     * 用于管理 一个 Observer 中的 所有 Subscription
     */
    private final ArrayMap<Object, List<Subscription>> subscriptionsByTarget
            = new ArrayMap<Object, List<Subscription>>();

    private RxBus() {
    }

    public static RxBus getInstance() {
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    /**
     * 加载注册了  {@link Subscribe}注解的方法。并注册到总线
     *
     * @param target 订阅者对象
     */
    public synchronized void register(final Object target) {
        //采用的是 Java中的 反射技术（语言运行时的观察与交互能力）
        Method[] ms = target.getClass().getDeclaredMethods();
        // getDeclaredMethods returns only methods declared on the target's own class, so annotated
        // methods inherited from a superclass are not registered; if none is found, register
        // throws at the end.
        boolean hasAnnotation = false;
        for (final Method method : ms) {

            // 判断是否有 Subscribe 的注解
            if (method.isAnnotationPresent(Subscribe.class)) {

                hasAnnotation = true;
                // The first parameter type is the filter: ofType passes only posted objects that
                // are instances of it, so a handler taking BaseEvent also receives
                // BaseInstallEvent. A method with no parameters makes the array access throw.
                final Subscribe subscribe = method.getAnnotation(Subscribe.class);

                // 获取加了注解的方法 fun(Object arg) 的Object的实现类
                Class<?> type = method.getParameterTypes()[0];

                // observeOn moves delivery to the handler's chosen scheduler; with the default
                // immediate, the handler runs on the posting thread inside post.
                Subscription sb = subject.ofType(type).
                        observeOn(toScheduler(subscribe.threadType())).
                        //内部调用 Action1 去注册观察者
                        subscribe(new Action1<Object>() {
                            @Override
                            public void call(Object o) {
                                try {
                                    // setAccessible allows private handler methods to be invoked
                                    // by reflection.
                                    method.setAccessible(true);
                                    //如果 threadMode是mainThread，直接运行于主线程
                                    method.invoke(target, o);
                                } catch (IllegalAccessException e) {
                                    // Both an access failure and an exception thrown inside the
                                    // handler, which arrives wrapped as InvocationTargetException,
                                    // surface from the subscriber as a RuntimeException.
                                    throw new RuntimeException(target + " isn't allowed to register!", e);
                                } catch (InvocationTargetException e) {
                                    throw new RuntimeException(target + " isn't allowed to register!", e);
                                }
                            }
                        });

                // 同一个被观察者 有多个订阅事件
                // 通过subscriptionsByTarget这个ArrayMap来找到保存的订阅事件 subscriptions
                // subscriptions 添加到 subscriptionsByTarget
                List<Subscription> subscriptions;
                // All subscriptions of one target share a single list so unregister can cancel
                // them together. Registering the same target twice appends a second set, and each
                // matching event is then delivered to each handler twice.
                if (subscriptionsByTarget.containsKey(target))
                    subscriptions = subscriptionsByTarget.get(target);
                else
                    subscriptions = new ArrayList<>();
                subscriptions.add(sb);
                subscriptionsByTarget.put(target, subscriptions);
            }
        }

        if (!hasAnnotation)
            throw new RuntimeException(target + " has no any RxBuxSubscribe Event!");

    }

    //枚举类型 配置事件执行的线程
    public enum RunningThreadType {
        /**
         * Each constant maps to one RxJava scheduler in toScheduler; mainThread delivers on the
         * Android main looper.
         */
        immediate, trampoline, newThread, computation, io, mainThread
    }

    //加入运行线程的注解
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Subscribe {
        /**
         * With the immediate default, a handler runs synchronously on the thread that calls post.
         */
        RunningThreadType threadType() default RunningThreadType.immediate;
    }

    private Scheduler toScheduler(RunningThreadType threadMode) {
        switch (threadMode) {
            case computation:
                return Schedulers.computation();
            case io:
                return Schedulers.io();
            case immediate:
                return Schedulers.immediate();
            case mainThread:
                return AndroidSchedulers.mainThread();
            case newThread:
                return Schedulers.newThread();
            case trampoline:
                return Schedulers.trampoline();
            default:
                return Schedulers.immediate();
        }
    }

    //取消对应 观察者的事件订阅
    public synchronized void unregister(final Object target) {
        // Unregistering a target that was never registered, or a second time, returns without
        // effect.
        if (!subscriptionsByTarget.containsKey(target))
            return;

        for (Subscription subscription : subscriptionsByTarget.get(target)) {
            if (!subscription.isUnsubscribed())
                subscription.unsubscribe();
        }
        // Removing the entry lets the target register again starting from an empty list.
        subscriptionsByTarget.remove(target);
    }

    //触发后续的目标对象的方法
    public void post(Object o) {
        // Handlers on the immediate scheduler run before post returns; others are queued on their
        // schedulers.
        subject.onNext(o);
    }

    //延时处理事件
    public void postDelayed(final Object target, long time) {
        // The timer emits one value after time milliseconds and then completes; onNext passes the
        // value to onDelayed, which ignores it, and onCompleted posts target, so the event is sent
        // from the timer's thread. The returned Subscription is not kept, so a delayed post cannot
        // be cancelled.
        Observable.timer(time, TimeUnit.MILLISECONDS).subscribe(new Observer() {

            @Override
            public void onCompleted() {
                post(target);
            }

            @Override
            public void onError(Throwable e) {

            }

            public void onDelayed(Long aLong) {
            }

            @Override
            public void onNext(Object o) {
                onDelayed((Long) o);
            }
        });
    }
}
