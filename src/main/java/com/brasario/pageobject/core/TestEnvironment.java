/*
 * Loads testenvironment.properties from the classpath root once, during class initialization, and
 * serves its values by key through one shared instance.
 */
package com.brasario.pageobject.core;

import java.io.IOException;
import java.util.Properties;

/** Settings, loaded once from testenvironment.properties on the classpath. */
public class TestEnvironment {

	private static final TestEnvironment ENVIRONMENT = new TestEnvironment();
	private final Properties properties = new Properties();

	private TestEnvironment() {
		try {
			properties.load(getClass().getResourceAsStream("/testenvironment.properties"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static TestEnvironment get() {
		return ENVIRONMENT;
	}

	public String getProperty(String key) {
		// Gives null for a key the file does not define.
		return properties.getProperty(key);
	}
}
