/*
 * Builds an HTML-escaped greeting from a name whose first letter is capitalized.
 */
package com.example;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class Greeter {
    public String greet(String name) {
        return StringEscapeUtils.escapeHtml4("Hello, " + StringUtils.capitalize(name));
    }
}
