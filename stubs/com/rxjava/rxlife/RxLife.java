// Stand-in for RxLife: ends an Observable's subscription when its LifecycleOwner is destroyed.
package com.rxjava.rxlife;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableConverter;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

public final class RxLife {

    private RxLife() {
    }

    /** Used as {@code observable.to(RxLife.to(owner)).subscribe(...)}. */
    public static <T> ObservableConverter<T, Observable<T>> to(LifecycleOwner owner) {
        // Gives a plain Observable, whereas the library's converter from RxLife.to gives its own
        // ObservableLife type.
        return upstream -> new Observable<T>() {
            @Override
            protected void subscribeActual(Observer<? super T> observer) {
                upstream.subscribe(new LifeObserver<T>(observer, owner));
            }
        };
    }

    private static final class LifeObserver<T> implements Observer<T>, Disposable, LifecycleEventObserver {

        private final Observer<? super T> downstream;
        private final LifecycleOwner owner;
        private final AtomicBoolean disposed = new AtomicBoolean();
        private Disposable upstream;

        LifeObserver(Observer<? super T> downstream, LifecycleOwner owner) {
            this.downstream = downstream;
            this.owner = owner;
        }

        @Override
        public void onSubscribe(Disposable d) {
            upstream = d;
            onMain(() -> {
                if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                    dispose();
                } else if (!disposed.get()) {
                    owner.getLifecycle().addObserver(this);
                }
            });
            downstream.onSubscribe(this);
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                dispose();
            }
        }

        @Override
        public void onNext(T t) {
            if (!disposed.get()) {
                downstream.onNext(t);
            }
        }

        @Override
        public void onError(Throwable e) {
            if (!disposed.get()) {
                removeObserver();
                downstream.onError(e);
            }
        }

        @Override
        public void onComplete() {
            if (!disposed.get()) {
                removeObserver();
                downstream.onComplete();
            }
        }

        @Override
        public void dispose() {
            if (disposed.compareAndSet(false, true)) {
                upstream.dispose();
                removeObserver();
            }
        }

        @Override
        public boolean isDisposed() {
            return disposed.get();
        }

        private void removeObserver() {
            onMain(() -> owner.getLifecycle().removeObserver(this));
        }

        private static void onMain(Runnable runnable) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runnable.run();
            } else {
                new Handler(Looper.getMainLooper()).post(runnable);
            }
        }
    }
}
