// Stand-in for the host's Java API: a message key with its arguments.
package com.atlassian.bitbucket.i18n;

public class I18nKey {
    private final String key;
    private final Object[] arguments;

    public I18nKey(String key, Object... arguments) { this.key = key; this.arguments = arguments; }
    public String getKey() { return key; }
    public Object[] getArguments() { return arguments; }
}
