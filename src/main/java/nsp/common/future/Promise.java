package nsp.common.future;

/**
 * The completing side of an Eventual. Only the first completion counts.
 */
public class Promise<T> {
	private final Eventual<T> eventual = new Eventual<>();

	/**
	 * @return false when it was already complete
	 */
	public boolean setValue(T value){
		return eventual.complete(value, null);
	}

	public boolean setException(Exception exception){
		return eventual.complete(null, exception);
	}

	public Eventual<T> getEventual(){
		return eventual;
	}
}
