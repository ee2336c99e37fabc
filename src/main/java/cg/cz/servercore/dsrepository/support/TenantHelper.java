/*
 * Builds a name by joining module and dbid with a hyphen, so "a" and "b" give "a-b".
 */
package cg.cz.servercore.dsrepository.support;

public class TenantHelper {

    public static String getDatasourceName(String module, String dbid){
        return  String.format("%s-%s", module, dbid);
    }
}
