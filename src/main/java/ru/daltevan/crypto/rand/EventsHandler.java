package ru.daltevan.crypto.rand;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ResourceBundle;

public abstract class EventsHandler {

	/**
	 * Collects entropy (trng samples or user's actions)
	 *
	 * @throws UnsatisfiedLinkError
	 * @throws IOException
	 */
	public abstract void collect() throws UnsatisfiedLinkError, IOException;

	private final EntropyGenerator generator;

	protected ResourceBundle resources;

	public EventsHandler(EntropyGenerator generator) {
		// Construction fails with MissingResourceException if the Rand bundle is absent.
		resources = ResourceBundle.getBundle("ru.daltevan.crypto.rand.resources.Rand");
		this.generator = generator;
	}

	/**
	 * Creates instance of events handler
	 *
	 * @param eventsHandler events handler class name, a simple name is resolved in this package
	 * @param generator entropy generator passed to the handler
	 * @return instance of events handler
	 */
	static EventsHandler create(String eventsHandler, EntropyGenerator generator) {
		if (eventsHandler == null)
			throw new IllegalArgumentException("null events handler");
		try {
			// An empty name skips construction and ends in the unknown-handler error.
			if (!eventsHandler.isEmpty()) {
				// Example: "TouchHandler" becomes "ru.daltevan.crypto.rand.TouchHandler".
				if (!eventsHandler.contains("."))
					eventsHandler = EventsHandler.class.getPackage().getName() + "." + eventsHandler;
				// The handler class must declare a constructor taking an EntropyGenerator.
				Constructor<?> c = Class.forName(eventsHandler).getDeclaredConstructor(EntropyGenerator.class);
				return (EventsHandler)c.newInstance(generator);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("could not get events handler: " +
					eventsHandler, e);
		}
		throw new IllegalArgumentException("unknown events handler: " + eventsHandler);
	}

}
