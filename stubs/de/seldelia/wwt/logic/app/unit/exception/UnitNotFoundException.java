/* Stand-in for the application server's API (it can't be had): only the members the endpoint calls. */
package de.seldelia.wwt.logic.app.unit.exception;

public class UnitNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnitNotFoundException(String message) {
		super(message);
	}
}
