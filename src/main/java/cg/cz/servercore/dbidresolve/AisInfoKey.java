package cg.cz.servercore.dbidresolve;

/**
 * Key of TenantCatalog: an AIS type and URL, equal when both values are.
 */
public record AisInfoKey(String aisType, String aisUrl) {
}
