package ru.daltevan.util;

/**
 * <p>Selects objects that match some criteria.</p>
 */
public interface Selector extends Cloneable {
	/**
	 * This is redeclared public so a selector can be copied through the interface. Object.clone is
	 * protected.
	 */
	public Object clone();
	public boolean match(Object obj);
}
