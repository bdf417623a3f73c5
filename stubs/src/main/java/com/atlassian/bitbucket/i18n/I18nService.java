// Stand-in for the host's Java API: messages of the loaded plugins' i18n resources.
package com.atlassian.bitbucket.i18n;

public interface I18nService {
    String getMessage(String key, Object... arguments);
    String getKeyedText(I18nKey key);
}
