// Stand-in for the Google Play services class Task, not served here.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** Already finished when returned. */
public class Task<T> {
	private final T mResult;
	private final Exception mError;

	private Task(T result, Exception error) {
		mResult = result;
		mError = error;
	}

	public static <T> Task<T> succeeded(T result) { return new Task<>(result, null); }
	public static <T> Task<T> failed(Exception error) { return new Task<>(null, error); }

	public boolean isSuccessful() { return mError == null; }
	public Exception getException() { return mError; }

	public T getResult() {
		if (mError != null) throw new IllegalStateException(mError);
		return mResult;
	}

	public <X extends Throwable> T getResult(Class<X> type) throws X {
		if (type.isInstance(mError)) throw type.cast(mError);
		return getResult();
	}

	public Task<T> addOnCompleteListener(Activity activity, final OnCompleteListener<T> l) {
		post(new Runnable() { public void run() { l.onComplete(Task.this); } });
		return this;
	}

	public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> l) {
		if (mError == null) post(new Runnable() { public void run() { l.onSuccess(mResult); } });
		return this;
	}

	private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
