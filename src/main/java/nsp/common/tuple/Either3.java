/*
 * A tagged union: which records 1, 2 or 3 depending on the factory used, and the getters cast the
 * single stored Object without checking. Because of erasure, calling the wrong getter fails only
 * where the caller uses the result as its type.
 */
package nsp.common.tuple;

/**
 * Holds exactly one of three values; which one is fixed when it is made.
 */
public class Either3<A, B, C> {
	private final int which;
	private final Object value;

	private Either3(int which, Object value){
		this.which = which;
		this.value = value;
	}

	public static <A, B, C> Either3<A, B, C> make1(A value){
		return new Either3<>(1, value);
	}

	public static <A, B, C> Either3<A, B, C> make2(B value){
		return new Either3<>(2, value);
	}

	public static <A, B, C> Either3<A, B, C> make3(C value){
		return new Either3<>(3, value);
	}

	public boolean is1(){
		return which == 1;
	}

	public boolean is2(){
		return which == 2;
	}

	public boolean is3(){
		return which == 3;
	}

	@SuppressWarnings("unchecked")
	public A get1(){
		return (A) value;
	}

	@SuppressWarnings("unchecked")
	public B get2(){
		return (B) value;
	}
}
