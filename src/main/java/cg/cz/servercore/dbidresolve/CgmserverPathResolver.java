/*
 * Supplies one root path string, used to read configuration and build manifests.
 */
package cg.cz.servercore.dbidresolve;

public interface CgmserverPathResolver {

	String resolveRootPath();

}
