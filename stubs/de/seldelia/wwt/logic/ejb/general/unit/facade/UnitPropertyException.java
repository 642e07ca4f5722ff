/* Stand-in for the application server's API (it can't be had): only the members the endpoint calls. */
package de.seldelia.wwt.logic.ejb.general.unit.facade;

public class UnitPropertyException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnitPropertyException(String message) {
		super(message);
	}
}
