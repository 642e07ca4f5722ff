/* Stand-in for the application server's API (it can't be had): only the members the endpoint calls. */
package de.seldelia.wwt.logic.ejb.general.custom;

public interface CustomScriptFacadeLocal {

	/** @return the source of the custom script */
	String getScript(String entryPoint);
}
