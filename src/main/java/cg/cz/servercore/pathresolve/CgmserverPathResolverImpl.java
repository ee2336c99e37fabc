/*
 * Returns the server root as the absolute path of the parent of the directory named by the
 * jetty.base system property.
 */
package cg.cz.servercore.pathresolve;

import cg.cz.servercore.dbidresolve.CgmserverPathResolver;

import java.nio.file.Path;
import java.nio.file.Paths;

public class CgmserverPathResolverImpl implements CgmserverPathResolver {

    @Override
    public String resolveRootPath() {
        // The property must be set, because Paths.get throws on null. The path must also have a
        // parent: "/srv/app/base" gives "/srv/app", but a lone name like "base" has no parent, so
        // toAbsolutePath would be called on null.
        String jettyBaseProperty = System.getProperty("jetty.base");
        Path jettyBasePath = Paths.get(jettyBaseProperty);
        Path rootPath = jettyBasePath.getParent();
        return rootPath.toAbsolutePath().toString();
    }
}
