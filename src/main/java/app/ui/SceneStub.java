/*
 * Declares package-private open and close operations; calling either one throws a
 * NullPointerException.
 */
package app.ui;

public class SceneStub {

	void open() {
		throw null;
	}

	void close() {
		throw null;
	}
}
