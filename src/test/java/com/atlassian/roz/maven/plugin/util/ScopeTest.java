/*
 * Checks that Scope.getScopeByName matches names in any letter case and throws
 * IllegalArgumentException for an unknown name.
 */
package com.atlassian.roz.maven.plugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ScopeTest {

    @Test
    void findsScopesIgnoringCaseAndRejectsUnknownNames() {
        assertEquals(Scope.SCOPE_COMPILE, Scope.getScopeByName("Compile"));
        assertEquals(Scope.SCOPE_TEST, Scope.getScopeByName("TEST"));
        assertThrows(IllegalArgumentException.class, () -> Scope.getScopeByName("bundle"));
    }
}
