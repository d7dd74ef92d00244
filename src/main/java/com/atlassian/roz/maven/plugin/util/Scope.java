/*
 * Maps Maven dependency scope names, including the combined names compile+runtime and
 * runtime+system, to enum constants and back.
 */
package com.atlassian.roz.maven.plugin.util;

public enum Scope {
    //Maven Managed Scopes
    SCOPE_IMPORT("import"),
    SCOPE_COMPILE("compile"),
    SCOPE_COMPILE_PLUS_RUNTIME("compile+runtime"),
    SCOPE_PROVIDED("provided"),
    SCOPE_RUNTIME("runtime"),
    SCOPE_RUNTIME_PLUS_SYSTEM("runtime+system"),
    SCOPE_SYSTEM("system"),
    SCOPE_TEST("test");

    final String scopeName;

    Scope(String scopeName) {
        this.scopeName = scopeName;
    }

    public String getName() {
        return scopeName;
    }

    /**
     * The match ignores case, so "TEST" yields SCOPE_TEST. Null or an unknown name matches nothing
     * and throws IllegalArgumentException.
     */
    public static Scope getScopeByName(String name) {
        for (Scope scope : Scope.values()) {
            if (scope.getName().equalsIgnoreCase(name)) {
                return scope;
            }
        }
        throw new IllegalArgumentException();
    }
}
