/* Host stand-in: the framework's i18n service, reading the plugin's bundles. */
package com.jadaptive.app;

import com.jadaptive.api.i18n.I18nService;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;

public class I18nServiceImpl implements I18nService {

	@Autowired
	private HostPluginManager pluginManager;

	@Override
	public String format(String bundle, Locale locale, String key, Object... args) {
		return I18nService.format(pluginManager.getPluginClassLoader(), bundle, locale, key, args);
	}
}
