package de.seldelia.wwt.logic.ejb.general.custom;

import groovy.lang.GroovyClassLoader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * compiles custom Groovy scripts and creates instances of their class
 *
 * @param <T> the type the scripts implement
 */
public class ScriptLoader<T> {

	/** name the scripts are compiled under */
	private final String name;

	private final GroovyClassLoader classLoader;

	/** compiled classes by source text */
	private final Map<String, Class<?>> classes = new ConcurrentHashMap<String, Class<?>>();

	/**
	 * @param name name the scripts are compiled under
	 * @param parent the class loader that knows the types the scripts use
	 */
	public ScriptLoader(String name, ClassLoader parent) {
		this.name = name;
		this.classLoader = new GroovyClassLoader(parent);
	}

	/**
	 * @param source the Groovy source, compiled once
	 * @return a new instance of the class of the source
	 * @throws Exception if the source does not compile or its class can't be created
	 */
	@SuppressWarnings("unchecked")
	public T load(String source) throws Exception {
		// Keyed by the full source text, so an edited script is compiled anew, and the old class
		// stays in the map and in the class loader.
		Class<?> type = classes.get(source);
		if(type == null) {
			// Every script is compiled under the same file name; only the source text tells them
			// apart.
			type = classLoader.parseClass(source, name + ".groovy");
			classes.put(source, type);
		}
		// A new instance on every call, so the script class needs a no-argument constructor.
		return (T) type.getDeclaredConstructor().newInstance();
	}
}
