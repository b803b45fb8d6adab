/*
 * Base class for events handlers whose catching loop is native and is started for a
 * BRNGEntropyGenerator.
 */
package ru.daltevan.crypto.rand;

abstract class CirclesAbstractHandler extends EventsHandler {

	CirclesAbstractHandler(EntropyGenerator generator) {
		super(generator);
	}
	
	protected native boolean startNativeCatcher(BRNGEntropyGenerator brngEntropyGenerator);

}
