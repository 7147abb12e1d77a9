package nsp.common.future;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import nsp.common.func.SafeProc1;
import nsp.common.func.UnsafeFunc1;

/**
 * A value or an exception that comes later. Callbacks run on the thread that completes it, or at
 * once when it is already complete. A function that throws fails the Eventual it was computing.
 *
 * Callbacks reached while another callback runs on the same thread are queued per thread and run
 * before the outermost call returns, so long chains of Eventuals never deepen the stack.
 */
public class Eventual<T> {
	private static final ThreadLocal<ArrayDeque<Runnable>> queue = new ThreadLocal<>();

	/** Null once complete. */
	private List<Runnable> callbacks = new ArrayList<>();
	private T value;
	private Exception exception;

	Eventual(){
	}

	public static <T> Eventual<T> fromValue(T value){
		Eventual<T> eventual = new Eventual<>();
		eventual.complete(value, null);
		return eventual;
	}

	public static <T> Eventual<T> fromException(Exception exception){
		Eventual<T> eventual = new Eventual<>();
		eventual.complete(null, exception);
		return eventual;
	}

	public <R> Eventual<R> composeSuccess(final UnsafeFunc1<Eventual<R>, T> func){
		return then(new UnsafeFunc1<Eventual<R>, Eventual<T>>(){
			@Override
			public Eventual<R> invoke(Eventual<T> completed) throws Exception{
				return completed.exception != null ? Eventual.<R>fromException(completed.exception)
						: func.invoke(completed.value);
			}
		});
	}

	public <R> Eventual<R> applySuccess(final UnsafeFunc1<R, T> func){
		return composeSuccess(new UnsafeFunc1<Eventual<R>, T>(){
			@Override
			public Eventual<R> invoke(T value) throws Exception{
				return fromValue(func.invoke(value));
			}
		});
	}

	/**
	 * Handles failures of the given class only; other failures and successes pass through.
	 */
	public <E extends Exception> Eventual<T> applyFailure(final Class<E> type, final UnsafeFunc1<T, E> func){
		return then(new UnsafeFunc1<Eventual<T>, Eventual<T>>(){
			@Override
			public Eventual<T> invoke(Eventual<T> completed) throws Exception{
				return type.isInstance(completed.exception) ? fromValue(func.invoke(type.cast(completed.exception)))
						: completed;
			}
		});
	}

	public void onSuccess(final SafeProc1<T> proc){
		listen(new Runnable(){
			@Override
			public void run(){
				if(exception == null){
					proc.invoke(value);
				}
			}
		});
	}

	/**
	 * A failure is rethrown, unchecked, on the thread that completes this.
	 */
	public void throwAll(){
		listen(new Runnable(){
			@Override
			public void run(){
				if(exception instanceof RuntimeException){
					throw (RuntimeException) exception;
				}else if(exception != null){
					throw new RuntimeException(exception);
				}
			}
		});
	}

	boolean complete(T value, Exception exception){
		List<Runnable> toRun;
		synchronized(this){
			if(callbacks == null){
				return false;
			}
			this.value = value;
			this.exception = exception;
			toRun = callbacks;
			callbacks = null;
		}
		for(Runnable callback : toRun){
			run(callback);
		}
		return true;
	}

	private <R> Eventual<R> then(final UnsafeFunc1<Eventual<R>, Eventual<T>> step){
		final Eventual<R> result = new Eventual<>();
		listen(new Runnable(){
			@Override
			public void run(){
				final Eventual<R> next;
				try{
					next = step.invoke(Eventual.this);
				}catch(Exception e){
					result.complete(null, e);
					return;
				}
				next.listen(new Runnable(){
					@Override
					public void run(){
						result.complete(next.value, next.exception);
					}
				});
			}
		});
		return result;
	}

	private void listen(Runnable callback){
		synchronized(this){
			if(callbacks != null){
				callbacks.add(callback);
				return;
			}
		}
		run(callback);
	}

	private static void run(Runnable callback){
		ArrayDeque<Runnable> pending = queue.get();
		if(pending != null){
			pending.add(callback);
			return;
		}
		pending = new ArrayDeque<>();
		queue.set(pending);
		try{
			for(Runnable next = callback; next != null; next = pending.poll()){
				next.run();
			}
		}finally{
			queue.remove();
		}
	}
}
